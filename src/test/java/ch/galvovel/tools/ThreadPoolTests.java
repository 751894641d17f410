/*
 * Checks that ThreadPool runs every queued task across stop and restart sequences, and that a
 * restarted pool does not run more workers than its size. The tasks count their runs or their
 * concurrency in atomic counters, and waitTermination is called before each assertion.
 */
package ch.galvovel.tools;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadPoolTests {

	@Test
	public void everyQueuedTaskRunsAcrossStopAndRestart() {
		final AtomicInteger done = new AtomicInteger();
		// Twelve 20 ms tasks on three workers are still queued when stop(true) is called, so the
		// assertion requires the second start to run whatever the first start left over.
		ThreadPool tp = new ThreadPool(3, false);
		for (int i = 0; i < 12; i++) {
			tp.execute(new Runnable() {
				public void run() {
					try { Thread.sleep(20); } catch (InterruptedException e) { }
					done.incrementAndGet();
				}
			});
		}
		tp.start();
		tp.stop(true);
		tp.start();
		tp.waitTermination();
		assertEquals(12, done.get());
	}

	@Test
	public void restartAfterStopWithoutWaitingKeepsThePoolSize() throws Exception {
		final AtomicInteger busy = new AtomicInteger(), most = new AtomicInteger();
		Runnable task = new Runnable() {
			public void run() {
				// Records the highest number of tasks running at the same time.
				most.accumulateAndGet(busy.incrementAndGet(), Math::max);
				try { Thread.sleep(100); } catch (InterruptedException e) { }
				busy.decrementAndGet();
			}
		};
		ThreadPool tp = new ThreadPool(1, true);
		tp.execute(task);
		// Because the task sleeps 100 ms, the 30 ms pause leaves the worker inside it when
		// stop(false) is called.
		Thread.sleep(30); // the worker is in the task
		tp.stop(false);
		tp.start();
		for (int i = 0; i < 4; i++)
			tp.execute(task);
		tp.waitTermination();
		// If the worker that was stopped without waiting kept going alongside a new one, two tasks
		// would overlap and the maximum would be 2.
		assertEquals(1, most.get());
	}

	@Test
	public void restartAfterWaitTerminationRunsTheQueue() {
		final AtomicInteger done = new AtomicInteger();
		ThreadPool tp = new ThreadPool(2, true);
		// one worker ends its task and stops the pool while the other is still busy
		tp.execute(sleeper(20));
		tp.execute(sleeper(300));
		tp.waitTermination();
		for (int i = 0; i < 4; i++) {
			tp.execute(new Runnable() {
				public void run() { done.incrementAndGet(); }
			});
		}
		tp.start();
		tp.waitTermination();
		assertEquals(4, done.get());
	}

	private static Runnable sleeper(final long ms) {
		return new Runnable() {
			public void run() {
				try { Thread.sleep(ms); } catch (InterruptedException e) { }
			}
		};
	}
}

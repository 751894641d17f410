package ch.galvovel.tools;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadPoolTests {

	@Test
	public void everyQueuedTaskRunsAcrossStopAndRestart() {
		final AtomicInteger done = new AtomicInteger();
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
}

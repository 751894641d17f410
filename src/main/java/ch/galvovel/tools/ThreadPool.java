package ch.galvovel.tools;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A pool of threads that can be used to execute tasks
 * (<tt>Runnable</tt> objects) asynchronously.  As soon as
 * a thread becomes available, it will execute the next
 * task.  Once a task is started, it will run to 
 * completion.  No mechanism is provided for stopping
 * or cancelling a task.  (You can only stop the entire 
 * pool.)
 */
public class ThreadPool {
	
	private PoolWorker[] threads; // The worker threads that make up the pool.
	private LinkedList queue; // A queue of Runnables waiting to be executed.
	private boolean running = true;
	public boolean debug = true;
	/**
	 * True while the workers exist but have never been started, so start() can use them once. A
	 * Thread cannot be started twice, so later starts build new workers.
	 */
	private boolean first_start = true;

	/** 
	 * Constructs a thread pool.  
	 * A thread pool is created with a specified number of 
	 * threads.  Those threads are created and, if <tt>start</tt> is
	 * <tt>true</tt>, started.  
	 * The threads will not terminate until stop() is called.
	 * 
	 * @param nThreads Number of threads in the Thread Pool
	 * @param start if true, start the threads immediately
	 * @param debug if true, display the debug messages
	 */
   public ThreadPool(int nThreads, boolean start, boolean debug) {
		running = start;
		first_start = ! start;
      queue = new LinkedList();
      // With nThreads at 0, the pool queues work but never runs any; a negative value throws
      // NegativeArraySizeException.
      threads = new PoolWorker[nThreads];
		this.debug = debug;
		for( int i=0; i<threads.length; i++) {
			threads[i] = new PoolWorker(this, i);
			if( start) threads[i].start();
		}
		if( debug && start) {
			System.out.println("ThreadPool created and started.");
		} else if( debug) {
			System.out.println("ThreadPool created but not started.");
		}
   }

	/** 
	 * Calls <tt>ThreadPool(nThreads, start, false)</tt>.
	 *
	 * @see ThreadPool#ThreadPool(int nThreads, boolean start, boolean debug)
	 */
   public ThreadPool(int nThreads, boolean start) {
		this( nThreads, start, false);
   }

	/**
	 * Starts the thread pool.
	 */
	public void start() {
		if( running) return;
		// Workers of a stop(false) may still be running a task: let them end first, or they would
		// see running again and keep going beside the new ones.
		if( ! first_start) internal_wait_termination();
		running = true;
		if( debug) System.out.println("ThreadPool started.");
		for( int i=0; i<threads.length; i++) {
			// Workers from a previous run have ended and cannot be restarted, so fresh ones
			// replace them.
			if( ! first_start) {
				threads[i] = new PoolWorker(this, i);
			}
			threads[i].start();
		}
		first_start = false;
	}

	/**
	 * Add a <tt>Runnable</tt> object to the thread pool queue. A thread waiting
	 * for a job will take it as soon as possible.
	 */
   public void execute(Runnable r) {
      synchronized(queue) {
			if( debug) System.out.println("Thread added: "+r.toString());
			queue.addLast(r);
			// notify wakes a single waiter, matching the single item added.
			queue.notify();
      }
   }
	
	/**
	 * Stops the pool and, if <tt>wait_termination</tt> is <tt>true</tt>, waits
	 * the end of the <tt>PoolWorker</tt>s before returning. <p>
	 *
	 * It waits the end of the execution of current <tt>Runnable</tt>s. By doing
	 * this, if the <tt>Runnable</tt>s have waits (<tt>Thread.sleep</tt>), these
	 * waits can not be interrupted and are terminated only after they have been
	 * finished (ie <tt>Thread.sleep</tt> can delay the end of <tt>stop</tt>).
	 *
	 * @param wait_termination <tt>true</tt> if you want that the
	 * <tt>Thread</tt> waits the termination of all <tt>Runnable</tt>s
	 */
	public void stop(boolean wait_termination) {
		if( ! running) return;

		running = false;
		if( debug) System.out.println("Stopping the threadpool...");

		// The Thread here serves only as a Runnable whose run does nothing. Each one wakes a
		// worker blocked on the queue so it sees running is false and exits. Each worker still
		// runs at most one more item, and anything left in the queue, real tasks included, stays
		// there for a later start().
		for( int i=0; i<threads.length; i++) {
			// Ajout d'un thread sans events qui sera les derniers
			// threads executes (stoppe le thread)
			execute(new Thread("LiberationThread"));
		}

		// Attente de la terminaison des threads dans le stop() ?
		if( wait_termination) {
			internal_wait_termination();
		}
	}

	/**
	 * Waits the execution of the queued <tt>Runnable</tt>s and the end of the
	 * <tt>PoolWorker</tt>s before returning.
	 * <p>
	 * It waits the end of the execution of current <tt>Runnable</tt>s. By doing
	 * this, if the <tt>Runnable</tt>s have waits (<tt>Thread.sleep</tt>), these
	 * waits can not be interrupted and are terminated only after they have been
	 * finished (ie <tt>Thread.sleep</tt> can delay the end of <tt>stop</tt>).
	 */
	public void waitTermination() {
		if( ! running) return;
		
		// Ajout d'un thread sans events qui terminera plus tard
		// pour chaque PoolWorker actif
		for( int i=0; i<threads.length; i++) {
			// Added at the tail, so in FIFO order every task queued before this call is taken by a
			// worker before the first of these runs and clears running. Workers then end after
			// their current item.
			execute(new TerminationThread(this));
		}
		
		// Attente et fin
		internal_wait_termination();
		// Workers that ended on running alone left their TerminationThread queued: drop it, or a
		// later start() would stop at once.
		synchronized( queue) {
			for( Iterator it = queue.iterator(); it.hasNext(); ) {
				if( it.next() instanceof TerminationThread) it.remove();
			}
		}
	}
	
	/**
	 * @see ThreadPool#stop(boolean)
	 * @see ThreadPool#waitTermination()
	 */
	private void internal_wait_termination() {
		// Attente de la fin des threads
		if( debug) System.out.println("Attente de la fin des PoolWorkers...");
		for( int i=0; i<threads.length; i++) {
			try {
				// A join on a worker that was never started returns at once.
				threads[i].join();
			} catch( Exception e) {
				e.printStackTrace();
			}
		}
		if( debug) System.out.println("Attente de la fin des PoolWorkers terminee.");
		if( debug) System.out.println("Taches non executees: "+queue.toString());
	}

	/**
	 * Thread used to execute <tt>Runnable</tt>s and get the new queued entries.
	 */
   private static class PoolWorker extends Thread {
		
		// Pool associé
		final ThreadPool pool;

		// Id du PoolWorker (pour le mettre dans les messages)
		int pool_worker_id;

		/**
		 * Constructor of <tt>PoolWorker</tt>. The thread is not started (you have
		 * to call the <tt>start</tt> method).
		 */
      public PoolWorker(ThreadPool pool, int pool_worker_id) {
			this.pool = pool;
			this.pool_worker_id = pool_worker_id;
      }
      
		/**
		 * Obtains the <tt>Runnable</tt>s from the <tt>ThreadPool</tt>'s queue and
		 * executes them. Returns if the <tt>ThreadPool</tt> has been stopped.
		 */
      public void run() {
			if( pool.debug) System.out.println("PoolWorker "+pool_worker_id+" started.");
			// running is checked only between items, so a stop lets the current item finish.
			while( pool.running) {
				Runnable r;

				// Elements à executer
				synchronized( pool.queue) {
					// Au cas ou l'element a ete enleve par un autre
					// thread utilise pour terminer le processus en attente
					while( pool.queue.isEmpty()) {
						if( pool.debug) System.out.println("PoolWorker "+pool_worker_id+" waiting for work...");
						try {
							pool.queue.wait();
						} catch (InterruptedException e) {
							// Ne rien faire dans ce catch (les messages sont geres
							// dans la boucle)
						}
					}
					// Récupérer le prochain élement
					r = (Runnable)pool.queue.removeFirst();
				}

				// Execution de l'objet
				try {
					// Only RuntimeException is absorbed; an Error thrown by a task ends this
					// worker.
					r.run();
				} catch(RuntimeException e) {
					// On ne peut pas laisser une exception arrêter le processus
					// d'exécution des threads. Ce catch est obligatoire
				}
			}
			if( pool.debug) System.out.println("PoolWorker "+pool_worker_id+" stopped.");
      }
	}
   
	/**
	 * Easy <tt>Thread</tt> which terminates a <tt>PoolWorker</tt> at the
	 * execution of its <tt>run</tt> method (to stop the <tt>PoolWorker</tt>'s
	 * thread).
	 */
   private static class TerminationThread extends Thread {
	
		final ThreadPool pool;

		private TerminationThread(ThreadPool pool) {
			this.pool = pool;
		}

		public void run() {
			pool.running = false;
		}
		
		public String toString() {
			return "TerminationThread";
		}
   }
}

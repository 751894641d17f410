package ch.galvovel.tools;

/**
 * A silly class to test ThreadPool.  Defines a Runnable
 * class whose run() method prints its progress from
 * 0% to 90%, pausing for a random time after each step.
 * In main(), a bunch of tasks are added to a pool,
 * the pool is started, stopped, restarted and then
 * waited for termination.
 */
public class ThreadPoolTest implements Runnable {
  
    private static int count = 0;  // Just keeps track of number of objects created.
    private int taskNumber;        // The number of this object.
    
    public ThreadPoolTest() {
        count++;
        taskNumber = count;
    }
    
    public void run() {
        for(int i = 0 ; i < 100; i += 10) {
            System.out.println("Task number: " + taskNumber + ", " + i + "% completed");
            try {
                // Pauses 0 to 99 ms after each of the ten steps.
                Thread.sleep((int)(100*Math.random()));
            }
            catch(InterruptedException e) {
            }
        }
    }
    
    public String toString() { // make it easier to identify the output
        return ""+taskNumber;
    }
    
    public static final void main(String[] args) {
        // Tasks are queued before start, so they wait until workers exist.
        ThreadPool tp = new ThreadPool(5,false);  // create pool with 5 threads
        for (int i = 0; i < 10; i++)
            tp.execute(new ThreadPoolTest());       // add 10 ThreadPoolTest objects to pool
			// Only the preceding line is in the loop body; the lines below run once.
			tp.start();
		try { Thread.sleep(200); } catch( InterruptedException e) {}
			// After 200 ms, each worker ends after its current task and the rest stay queued. The
			// following start() runs them with new workers.
			tp.stop(true);			// stop the ThreadPool (wait until all threads ended)
			tp.start();
		try { Thread.sleep(2000); } catch( InterruptedException e) {}
			tp.waitTermination();
			System.out.println("end main");
    }
} // end class ThreadPoolTest

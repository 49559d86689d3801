/*
 * Thread subclass that only passes its Runnable to Thread's constructor.
 */
package worker;

/** A plain thread for the printer SDK's pools. */
public class WorkerThread extends Thread {
    public WorkerThread(Runnable runnable) {
        super(runnable);
    }
}

/*
 * Linked node holding a thread and the next node; the no-argument constructor stores the current
 * thread.
 */
package unnamed;

public final class Waiter {

    public static final Waiter TERMINATED = new Waiter(0);

    public volatile Thread waiter;

    public volatile Waiter next;


    public Waiter() {
        QueueState.casStrategy.lazySetThread(this, Thread.currentThread());
    }

    public Waiter(int unused) {

    }
}

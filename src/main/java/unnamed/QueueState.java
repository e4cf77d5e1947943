/*
 * State that the compare-and-set strategies update: a NodeState, a value and the head of a Waiter
 * stack. casStrategy is chosen once per process: field updaters when they can be made, else the
 * monitor-based SynchronizedCas.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class QueueState
{
    public static final CasStrategy casStrategy;

    static
    {
        CasStrategy strategy;
        try
        {
            strategy = new FieldUpdaterCas(
                    AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Thread.class, "waiter"),
                    AtomicReferenceFieldUpdater.newUpdater(Waiter.class, Waiter.class, "next"),
                    AtomicReferenceFieldUpdater.newUpdater(QueueState.class, Waiter.class, "head"),
                    AtomicReferenceFieldUpdater.newUpdater(QueueState.class, NodeState.class, "state"),
                    AtomicReferenceFieldUpdater.newUpdater(QueueState.class, Object.class, "value"));
        }
        catch(RuntimeException | Error unavailable)
        {
            strategy = new SynchronizedCas();
        }
        casStrategy = strategy;
    }

    public volatile NodeState state;
    public volatile Object value;
    public volatile Waiter head;
}

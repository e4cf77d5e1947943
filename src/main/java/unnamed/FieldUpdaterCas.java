/*
 * Implements the CasStrategy operations on QueueState and Waiter fields with
 * AtomicReferenceFieldUpdater instances supplied by the caller. Each update is therefore a
 * compare-and-set on the field itself rather than a lock. SynchronizedCas offers the same
 * operations under the object's monitor.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class FieldUpdaterCas extends CasStrategy {

    public final AtomicReferenceFieldUpdater<QueueState, NodeState> stateUpdater;
    public final AtomicReferenceFieldUpdater<QueueState, Waiter> headUpdater;
    public final AtomicReferenceFieldUpdater<Waiter, Thread> threadUpdater;
    public final AtomicReferenceFieldUpdater<Waiter, Waiter> nextUpdater;
    public final AtomicReferenceFieldUpdater<QueueState, Object> valueUpdater;

    /**
     * Each updater must target the matching field type of QueueState or Waiter. Parameter order
     * differs from field order, so every argument is assigned by name.
     */
    public FieldUpdaterCas(AtomicReferenceFieldUpdater<Waiter, Thread> threadUpdater, AtomicReferenceFieldUpdater<Waiter, Waiter> nextUpdater, AtomicReferenceFieldUpdater<QueueState, Waiter> headUpdater, AtomicReferenceFieldUpdater<QueueState, NodeState> stateUpdater, AtomicReferenceFieldUpdater<QueueState, Object> valueUpdater) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.headUpdater = headUpdater;
        this.stateUpdater = stateUpdater;
        this.valueUpdater = valueUpdater;
    }

    @Override
    public boolean compareAndSetState(QueueState queueState, NodeState expected) {
        // The loop retries while the field still reads as expected. A false result therefore means
        // another writer really changed the field, not just a failed attempt.
        while(true) {
            AtomicReferenceFieldUpdater<QueueState, NodeState> updater = this.stateUpdater;
            // The new state is always NodeState.CLEARED; callers only choose which state they
            // expect to replace.
            if(updater.compareAndSet(queueState, expected, NodeState.CLEARED)) {
                return true;
            }
            if(updater.get(queueState) != expected) {
                return false;
            }
        }
    }

    @Override
    public boolean compareAndSetValue(QueueState queueState, Object expected, Object value) {
        while(true) {
            AtomicReferenceFieldUpdater<QueueState, Object> updater = this.valueUpdater;
            // Same retry rule as for the state: false only once the stored value no longer equals
            // expected by reference.
            if(updater.compareAndSet(queueState, expected, value)) {
                return true;
            }
            if(updater.get(queueState) != expected) {
                return false;
            }
        }
    }

    @Override
    public boolean compareAndSetHead(QueueState queueState, Waiter expected, Waiter waiter) {
        while(true) {
            AtomicReferenceFieldUpdater<QueueState, Waiter> updater = this.headUpdater;
            // The head changes only if it is still the expected Waiter, which lets concurrent
            // pushes and pops detect each other.
            if(updater.compareAndSet(queueState, expected, waiter)) {
                return true;
            }
            if(updater.get(queueState) != expected) {
                return false;
            }
        }
    }

    @Override
    public void lazySetNext(Waiter waiter, Waiter next) {
        // lazySet is an ordered store without the full cost of a volatile write. Other threads may
        // see it later than they would a plain set.
        this.nextUpdater.lazySet(waiter, next);
    }

    @Override
    public void lazySetThread(Waiter waiter, Thread thread) {
        this.threadUpdater.lazySet(waiter, thread);
    }
}

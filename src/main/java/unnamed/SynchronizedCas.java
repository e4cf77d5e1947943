/*
 * Implements CasStrategy by comparing and writing QueueState fields while holding that object's
 * monitor. It gives the same results as FieldUpdaterCas without field updaters. Every
 * compare-and-set on one QueueState must use this lock for the checks to stay atomic.
 */
package unnamed;

public final class SynchronizedCas extends CasStrategy {

    @Override
    public boolean compareAndSetState(QueueState queueState, NodeState expected) {
        synchronized (queueState) {
            // Comparison is by reference, as with compareAndSet; on success the state always
            // becomes NodeState.CLEARED.
            if(queueState.state != expected) {
                return false;
            }
            queueState.state = NodeState.CLEARED;
            return true;
        }
    }

    @Override
    public boolean compareAndSetValue(QueueState queueState, Object expected, Object value) {
        synchronized (queueState) {
            if(queueState.value != expected) {
                return false;
            }
            queueState.value = value;
            return true;
        }
    }

    @Override
    public boolean compareAndSetHead(QueueState queueState, Waiter expected, Waiter waiter) {
        synchronized (queueState) {
            if(queueState.head != expected) {
                return false;
            }
            queueState.head = waiter;
            return true;
        }
    }

    @Override
    public void lazySetNext(Waiter waiter, Waiter next) {
        // The lazy setters are plain writes to volatile fields here, which gives ordering at least
        // as strong as lazySet.
        waiter.next = next;
    }

    @Override
    public void lazySetThread(Waiter waiter, Thread thread) {
        waiter.waiter = thread;
    }
}

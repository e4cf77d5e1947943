/*
 * The states a QueueState can hold; the strategies' compareAndSetState moves it to CLEARED.
 */
package unnamed;

public enum NodeState
{
    CLEARED
}

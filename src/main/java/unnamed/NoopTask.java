/*
 * Declares a QueueState subtype with no members of its own.
 */
package unnamed;

public final class NoopTask extends QueueState
{
}

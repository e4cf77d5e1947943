/*
 * An unchecked exception that carries either a message or a wrapped cause.
 */
package unnamed;

public final class EngineException extends RuntimeException
{
    public EngineException(String msg)
    {
        super(msg);
    }
    public EngineException(Throwable cause)
    {
        super(cause);
    }
}

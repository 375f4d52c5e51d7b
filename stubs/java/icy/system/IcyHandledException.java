// Stand-in for the Icy host's IcyHandledException: an error whose message is meant for the user.
package icy.system;

public class IcyHandledException extends RuntimeException
{
    public IcyHandledException(String message)
    {
        super(message);
    }

    public IcyHandledException(Throwable cause)
    {
        super(cause);
    }

    public IcyHandledException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

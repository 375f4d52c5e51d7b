// Stand-in for the Icy host's ThreadUtil: only sleep().
package icy.system.thread;

public class ThreadUtil
{
    public static void sleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}

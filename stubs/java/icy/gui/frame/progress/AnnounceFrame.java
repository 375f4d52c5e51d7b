// Stand-in for the Icy host's AnnounceFrame: prints its message instead of showing a frame.
package icy.gui.frame.progress;

public class AnnounceFrame
{
    public AnnounceFrame(String message)
    {
        System.out.println(message);
    }

    /**
     * The body is empty here, unlike Icy, where close() closes the announcement frame.
     */
    public void close()
    {
    }
}

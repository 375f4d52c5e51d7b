// Stand-in for the Icy host's FileUtil: only the members CSDenoising calls.
package icy.file;

import java.io.File;

public class FileUtil
{
    public static String getTempDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
    }

    public static String getFileName(String path, boolean withExtension)
    {
        final String name = new File(path).getName();
        final int dot = name.lastIndexOf('.');
        return (withExtension || dot < 0) ? name : name.substring(0, dot);
    }

    public static boolean delete(String path, boolean recursive)
    {
        final File file = new File(path);
        final File[] children = file.listFiles();
        if (recursive && children != null)
            for (File child : children)
                delete(child.getPath(), true);
        return file.delete();
    }
}

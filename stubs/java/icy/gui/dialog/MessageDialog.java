// Stand-in for the Icy host's MessageDialog: a plain Swing message dialog.
package icy.gui.dialog;

import javax.swing.JOptionPane;

public class MessageDialog
{
    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;

    public static void showDialog(String message, int messageType)
    {
        JOptionPane.showMessageDialog(null, message, "CSDenoising", messageType);
    }
}

// Stand-in for EzPlug: a plug-in with a parameter form and a Run button, run by the host either in
// its window or, as a block, with no window.
package plugins.adufour.ezplug;

import icy.gui.dialog.MessageDialog;
import icy.sequence.Sequence;
import icy.system.IcyHandledException;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class EzPlug
{
    /** The images open in the host, which a sequence field offers. */
    static final DefaultComboBoxModel<Sequence> openSequences = new DefaultComboBoxModel<Sequence>();

    private final List<EzVar<?>> components = new ArrayList<EzVar<?>>();

    protected abstract void initialize();

    protected abstract void execute();

    public abstract void clean();

    protected void addEzComponent(EzVar<?> component)
    {
        components.add(component);
    }

    /**
     * Only the JVM's headless mode counts here; EzPlug also reports headless when it runs as a
     * block with no window.
     */
    public boolean isHeadLess()
    {
        return GraphicsEnvironment.isHeadless();
    }

    /** A block run: the host has set the input variables. */
    public void run()
    {
        execute();
    }

    protected URL getResource(String name)
    {
        return getClass().getClassLoader().getResource(name);
    }

    /** Copies the resource to the file at path, making its folders; null on failure. */
    protected File extractResource(String path, URL resource)
    {
        final File file = new File(path);
        file.getParentFile().mkdirs();
        try (InputStream in = resource.openStream())
        {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** Opens the image in the host: a window showing it, its values stretched to black..white. */
    protected void addSequence(final Sequence sequence)
    {
        final int width = sequence.getWidth();
        final int height = sequence.getHeight();
        final double[] data = sequence.getData();
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (double value : data)
        {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        for (int i = 0; i < data.length; i++)
            image.getRaster().setSample(i % width, i / width, 0,
                    max > min ? Math.round(255 * (data[i] - min) / (max - min)) : 0);
        final int zoom = Math.max(1, 256 / Math.max(width, height));

        SwingUtilities.invokeLater(() -> {
            openSequences.addElement(sequence);
            final JFrame frame = new JFrame(sequence.getName());
            frame.add(new JLabel(new ImageIcon(image.getScaledInstance(width * zoom, height * zoom, Image.SCALE_FAST))));
            frame.pack();
            frame.setVisible(true);
        });
    }

    /**
     * Opens the plug-in's window (on the Swing thread): one labelled editor per added variable and a
     * Run button. Closing it calls clean().
     */
    public JFrame showWindow()
    {
        initialize();
        final JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
        for (EzVar<?> component : components)
        {
            form.add(new JLabel(component.name));
            form.add(component.getEditor());
        }

        final JButton runButton = new JButton("Run");
        runButton.addActionListener(event -> {
            for (EzVar<?> component : components)
                component.commitEditor();
            new Thread(() -> {
                try
                {
                    execute();
                }
                catch (IcyHandledException e)
                {
                    SwingUtilities.invokeLater(() -> MessageDialog.showDialog(e.getMessage(), MessageDialog.ERROR_MESSAGE));
                }
            }).start();
        });

        final JFrame frame = new JFrame(getClass().getSimpleName());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                clean();
            }
        });
        frame.add(form, BorderLayout.CENTER);
        frame.add(runButton, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }
}

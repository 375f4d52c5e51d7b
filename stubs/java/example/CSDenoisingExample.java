// The host's part, standing in for Icy: opens a grayscale image file as a Sequence, sets the
// block's input ports, then opens the plug-in's window or, headless, runs the block and writes its
// outputs as TIFF files.
//   java -cp target/classes example.CSDenoisingExample IMAGE [OUTPUT_PREFIX] [port=value ...]
package example;

import icy.file.FileUtil;
import icy.sequence.Sequence;
import icy.system.IcyHandledException;
import icy.type.DataType;

import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import plugins.adufour.blocks.util.VarList;
import plugins.adufour.vars.lang.Var;
import plugins.stef.denoising.CSDenoising;

public class CSDenoisingExample
{
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void main(String[] args) throws IOException
    {
        final File file = new File(args[0]);
        final BufferedImage image = ImageIO.read(file);
        if (image == null)
            throw new IOException("Cannot read the image " + file);
        final int width = image.getWidth();
        final int height = image.getHeight();
        // Only band 0 of the raster is read, so a colour file yields its first channel alone,
        // where Icy would open every channel; any sample type other than bytes is taken as USHORT.
        final Sequence input = new Sequence(FileUtil.getFileName(file.getPath(), false), width, height,
                image.getRaster().getTransferType() == DataBuffer.TYPE_BYTE ? DataType.UBYTE : DataType.USHORT,
                image.getRaster().getSamples(0, 0, width, height, 0, (double[]) null));

        final CSDenoising plugin = new CSDenoising();
        final VarList inputs = new VarList();
        plugin.declareInput(inputs);
        inputs.get("input").setValue(input);
        String outputPrefix = null;
        for (int i = 1; i < args.length; i++)
        {
            final String[] setting = args[i].split("=", 2);
            if (setting.length == 1)
            {
                outputPrefix = args[i];
                continue;
            }
            final Var port = inputs.get(setting[0]);
            final Object current = port.getValue();
            if (current instanceof Integer)
                port.setValue(Integer.valueOf(setting[1]));
            else if (current instanceof Double)
                port.setValue(Double.valueOf(setting[1]));
            else
                port.setValue(Enum.valueOf(((Enum) current).getDeclaringClass(), setting[1]));
        }

        if (!GraphicsEnvironment.isHeadless())
        {
            SwingUtilities.invokeLater(() -> plugin.showWindow().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE));
            return;
        }

        final VarList outputs = new VarList();
        plugin.declareOutput(outputs);
        try
        {
            plugin.run();
        }
        catch (IcyHandledException e)
        {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        plugin.clean();
        for (String id : new String[] {"outputImage", "varianceMap"})
        {
            final File output = new File(outputPrefix + "-" + id + ".tif");
            output.getAbsoluteFile().getParentFile().mkdirs();
            writeTiff(outputs.<Sequence> get(id).getValue(), output);
            System.out.println(output.getPath());
        }
    }

    /** 8- or 16-bit for integer types, 32-bit float for DOUBLE. */
    private static void writeTiff(Sequence sequence, File file) throws IOException
    {
        final int width = sequence.getWidth();
        final int height = sequence.getHeight();
        final BufferedImage image;
        if (sequence.getDataType_() == DataType.DOUBLE)
        {
            final ColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
                    Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
            image = new BufferedImage(model, model.createCompatibleWritableRaster(width, height), false, null);
        }
        else
            image = new BufferedImage(width, height, sequence.getDataType_() == DataType.UBYTE
                    ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_USHORT_GRAY);
        image.getRaster().setSamples(0, 0, width, height, 0, sequence.getData());
        if (!ImageIO.write(image, "tiff", file))
            throw new IOException("No TIFF writer for " + file);
    }
}

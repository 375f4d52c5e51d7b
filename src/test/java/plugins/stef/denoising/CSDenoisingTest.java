/*
 * Tests the CSDenoising block end to end. Each test builds a synthetic 8-bit image, adds seeded
 * Gaussian noise, drives the block through runBlock the way a protocol host would, and checks the
 * outputs. Denoising quality is judged by mean squared error against the noise-free image, so
 * clean, noisy and assertDenoises share one layout: row by row, at index y * width + x. Runs call
 * Octave through MatlabFunctionCaller, so a working binary must be configured, as the last test
 * shows.
 */
package plugins.stef.denoising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import icy.file.FileUtil;
import icy.sequence.Sequence;
import icy.system.IcyHandledException;
import icy.type.DataType;

import java.io.File;
import java.util.Random;

import org.junit.Test;

import plugins.adufour.blocks.util.VarList;
import plugins.ylemontag.matlabfunctioncaller.ArgumentSetInput;
import plugins.ylemontag.matlabfunctioncaller.MatlabFunctionCaller;
import plugins.ylemontag.matlabfunctioncaller.Variant;

/** Runs CSDenoising as a block, as the host does: inputs set on the ports, then run(). */
public class CSDenoisingTest
{
    /**
     * The seed makes the noise the same on every run. JUnit creates a new instance for each test
     * method, so every test starts from the same random sequence whatever order the tests run in.
     */
    private final Random random = new Random(7);

    /** Sets the ports, given as id, value pairs after the input image, runs the block and returns its outputs. */
    private static VarList runBlock(CSDenoising plugin, Sequence input, Object... ports)
    {
        final VarList inputs = new VarList();
        plugin.declareInput(inputs);
        inputs.get("input").setValue(input);
        // Ports come in id, value pairs, so an odd count throws ArrayIndexOutOfBoundsException and
        // every even entry must be a String id; a later pair for the same id overwrites an earlier
        // one.
        for (int i = 0; i < ports.length; i += 2)
            inputs.get((String) ports[i]).setValue(ports[i + 1]);
        plugin.run();
        final VarList outputs = new VarList();
        plugin.declareOutput(outputs);
        return outputs;
    }

    /** A width x height UBYTE image: 50 with a 200 square in the middle, or black with a few bright dots. */
    private static double[] clean(int width, int height, boolean dots)
    {
        final double[] data = new double[width * height];
        // Integer division sets the square's bounds. For width 32, width / 2 = 16 and width / 4 =
        // 8, so x runs from 9 to 23, 15 pixels; width 33 gives the same span.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                data[y * width + x] = dots ? 0 : (Math.abs(x - width / 2) < width / 4 && Math.abs(y - height / 2) < height / 4 ? 200 : 50);
        // The dots sit at rows 5, 12, 19 and 26 and columns 3, 11, 19 and 27, with the column
        // wrapped modulo width. The height must therefore exceed 26, or the index runs past the
        // array.
        if (dots)
            for (int i = 0; i < 4; i++)
                data[(5 + 7 * i) * width + (3 + 8 * i) % width] = 230;
        return data;
    }

    /** The clean image plus Gaussian noise of standard deviation 0.1 x 255, rounded and clamped. */
    private Sequence noisy(String name, int width, double[] clean)
    {
        final double[] data = new double[clean.length];
        for (int i = 0; i < data.length; i++)
            data[i] = Math.max(0, Math.min(255, Math.round(clean[i] + 25.5 * random.nextGaussian())));
        // The height comes from the array length, so the length must be a multiple of width: 33 x
        // 31 gives 1023 values, and 1023 / 33 = 31.
        return new Sequence(name, width, clean.length / width, DataType.UBYTE, data);
    }

    /**
     * Averages over a's length, so b must be at least as long; an empty a gives NaN (0 / 0).
     */
    private static double meanSquaredError(double[] a, double[] b)
    {
        double sum = 0;
        for (int i = 0; i < a.length; i++)
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        return sum / a.length;
    }

    private static void assertDenoises(double[] clean, Sequence noisy, Sequence denoised)
    {
        // The block must convert back to the input's UBYTE type, although the Matlab call hands
        // back DOUBLE images.
        assertEquals(DataType.UBYTE, denoised.getDataType_());
        final double before = meanSquaredError(noisy.getData(), clean);
        final double after = meanSquaredError(denoised.getData(), clean);
        // a third at most: the zero-filled inverse transform of the kept coefficients alone halves it,
        // and a black image, for the dots, gives more than half of it
        assertTrue(noisy.getName() + ": " + after + " < " + before + " / 3", after < before / 3);
    }

    @Test
    public void totalVariationDenoisesAndGivesTheVarianceOfTheRuns()
    {
        final double[] clean = clean(32, 32, false);
        final Sequence input = noisy("square", 32, clean);
        final CSDenoising plugin = new CSDenoising();
        final VarList outputs = runBlock(plugin, input, "regularizationMode", CSDenoising.RegularizationMode.TV,
                "nbReconstruction", 3);
        // clean() runs before the outputs are read, so the test also requires the output values to
        // survive it.
        plugin.clean();

        final Sequence denoised = outputs.<Sequence> get("outputImage").getValue();
        assertEquals("square - CS denoised", denoised.getName());
        assertDenoises(clean, input, denoised);

        final Sequence variance = outputs.<Sequence> get("varianceMap").getValue();
        assertEquals("square - CS denoised - variance map", variance.getName());
        assertEquals(DataType.DOUBLE, variance.getDataType_());
        // With three reconstructions the runs must not all agree, so the variance is non-negative
        // everywhere and positive somewhere.
        double max = 0;
        for (double value : variance.getData())
        {
            assertTrue(value >= 0);
            max = Math.max(max, value);
        }
        assertTrue(max > 0);
    }

    @Test
    public void otherSamplingModesAndL1OnASparseImageDenoise()
    {
        // odd and even sizes, whose conjugate frequencies pair differently
        final double[] square = clean(33, 31, false);
        Sequence input = noisy("uniform", 33, square);
        assertDenoises(square, input, runBlock(new CSDenoising(), input, "samplingMode", CSDenoising.SamplingMode.UNI_FC,
                "regularizationMode", CSDenoising.RegularizationMode.TV).<Sequence> get("outputImage").getValue());

        input = noisy("star", 33, square);
        assertDenoises(square, input, runBlock(new CSDenoising(), input, "samplingMode", CSDenoising.SamplingMode.STAR,
                "regularizationMode", CSDenoising.RegularizationMode.TV, "theta", 90, "nbReconstruction", 2)
                        .<Sequence> get("outputImage").getValue());

        final double[] dots = clean(32, 32, true);
        input = noisy("dots", 32, dots);
        final CSDenoising plugin = new CSDenoising();
        // clamped at black, the noise's standard deviation is about 0.06
        final Sequence denoised = runBlock(plugin, input, "noiseStdDev", 0.06).<Sequence> get("outputImage").getValue();
        plugin.clean();
        assertDenoises(dots, input, denoised);
    }

    @Test
    public void noInputImageGivesNoOutput()
    {
        final CSDenoising plugin = new CSDenoising();
        // With a null image the block must still run without error and leave both outputs null.
        final VarList outputs = runBlock(plugin, null);
        plugin.clean();
        assertNull(outputs.get("outputImage").getValue());
        assertNull(outputs.get("varianceMap").getValue());
    }

    @Test
    public void cleanRemovesTheExtractedMatlabFiles()
    {
        final CSDenoising plugin = new CSDenoising();
        runBlock(plugin, null);
        // run() extracts the Matlab files into cs_denoising under the temp directory even when
        // there is no image, and clean() must delete the whole folder, not just its files.
        final File folder = new File(FileUtil.getTempDirectory(), "cs_denoising");
        assertTrue(new File(folder, "NESTA/Misc/LineMask.m").isFile());
        plugin.clean();
        assertFalse(folder.exists());
    }

    @Test
    public void anUnknownSamplingModeIsAMatlabError() throws Exception
    {
        final CSDenoising plugin = new CSDenoising();
        final MatlabFunctionCaller caller = plugin.getMatlabFunctionCaller("plugins/stef/denoising/matlab/cs_denoising.m");
        final ArgumentSetInput arguments = caller.getInputArguments();
        // Every input the function declares is bound, because execute looks up each one by name; a
        // missing binding fails in Java before Octave ever starts.
        arguments.bind("noisy", new Variant(new Sequence("flat", 8, 8, DataType.DOUBLE, new double[64])));
        // The function doesn't accept this mode, so the Octave error text that ExecutionFailed
        // carries must name it.
        arguments.bind("sampling_mode", new Variant("spiral"));
        arguments.bind("sampling_rate", new Variant(0.33));
        arguments.bind("nb_reconstructions", new Variant(1));
        arguments.bind("noise_std", new Variant(0.1));
        arguments.bind("regularization_mode", new Variant("tv"));
        arguments.bind("freq_cut", new Variant(0.0));
        arguments.bind("nb_beams", new Variant(16));
        arguments.bind("theta0", new Variant(0.0));
        try
        {
            caller.execute();
            fail();
        }
        catch (MatlabFunctionCaller.ExecutionFailed e)
        {
            assertTrue(e.getMatlabMessage(), e.getMatlabMessage().contains("unknown sampling mode 'spiral'"));
        }
        finally
        {
            plugin.clean();
        }
    }

    @Test
    public void aBinaryThatDoesNotRunAsksToConfigureMatlabFunctionCaller()
    {
        // With an unusable binary the block must throw IcyHandledException even when there is no
        // image, so the binary is checked before the missing input is handled.
        System.setProperty(MatlabFunctionCaller.BINARY_PROPERTY, "no-such-octave-binary");
        try
        {
            runBlock(new CSDenoising(), null);
            fail();
        }
        catch (IcyHandledException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("MatlabFunctionCaller isn't properly configured"));
        }
        finally
        {
            // Clearing the property restores the default binary for later tests. On its next
            // isValid() call, Options sees that the binary has changed and checks it again.
            System.clearProperty(MatlabFunctionCaller.BINARY_PROPERTY);
        }
    }
}

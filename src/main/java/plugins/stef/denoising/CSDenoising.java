/*
 * Denoises an Icy sequence by compressed sensing: it hands the sequence and the user's sampling
 * and regularization settings to a Matlab function through the MatlabFunctionCaller plugin. On the
 * first execute, the Matlab sources bundled as plugin resources are copied into a cs_denoising
 * folder under Icy's temp directory, and a caller is built for the main script there. That caller
 * is stored in a field and reused by later runs of the same instance. Each run converts integer
 * input to double, binds the inputs by name, runs Matlab, reads back a denoised image and a
 * variance map, restores the input data type on the denoised image and publishes both results. The
 * dialog (through initialize) and the Blocks protocol (through declareInput and declareOutput)
 * share the same parameter variables, and clean deletes the extracted folder.
 */
package plugins.stef.denoising;

import icy.file.FileUtil;
import icy.gui.dialog.MessageDialog;
import icy.gui.frame.progress.AnnounceFrame;
import icy.sequence.Sequence;
import icy.sequence.SequenceUtil;
import icy.system.IcyHandledException;
import icy.system.thread.ThreadUtil;
import icy.type.DataType;

import java.io.IOException;
import java.net.URL;

import plugins.adufour.blocks.lang.Block;
import plugins.adufour.blocks.util.VarList;
import plugins.adufour.ezplug.EzPlug;
import plugins.adufour.ezplug.EzVarDouble;
import plugins.adufour.ezplug.EzVarEnum;
import plugins.adufour.ezplug.EzVarInteger;
import plugins.adufour.ezplug.EzVarSequence;
import plugins.ylemontag.matlabfunctioncaller.ArgumentSetInput;
import plugins.ylemontag.matlabfunctioncaller.ArgumentSetOutput;
import plugins.ylemontag.matlabfunctioncaller.MatlabFunctionCaller;
import plugins.ylemontag.matlabfunctioncaller.Variant;

/**
 * Compressed-sensing denoising Icy plugin<br/>
 * Requires {@link MatlabFunctionCaller} plugin installation (which requires Matlab of course)<br/>
 * Uses NESTA package
 * 
 * @see plugins.ylemontag.matlabfunctioncaller
 */
public class CSDenoising extends EzPlug implements Block
{
    /**
     * Sequence to denoise; execute reads it once for the pixel data sent to Matlab and again, at
     * the end, to build the names of both results.
     */
    protected EzVarSequence inputImage;
    /**
     * Sampling pattern; Matlab receives the lower-case string from the chosen constant's getId
     * under sampling_mode, not the Java enum name.
     */
    protected EzVarEnum<SamplingMode> samplingMode;
    /**
     * Fraction sent as sampling_rate; the variable keeps it between 0.0001 and 1.
     */
    protected EzVarDouble samplingRate;
    /**
     * Sent as nb_reconstructions; the variable keeps it at 1 or more.
     */
    protected EzVarInteger nbReconstruction;
    /**
     * Regularization choice, sent as its getId string under regularization_mode.
     */
    protected EzVarEnum<RegularizationMode> regularizationMode;
    /**
     * Sent as noise_std; the variable keeps it between 0.0001 and 1.
     */
    protected EzVarDouble noiseStdDev;
    /**
     * Sent as freq_cut, between 0 and 1.
     */
    protected EzVarDouble frequencyCut;
    /**
     * Sent as nb_beams; kept between 0 and 64.
     */
    protected EzVarInteger nbBeams;
    /**
     * Entered in whole degrees from 0 to 360; execute converts it to radians before binding it as
     * theta0.
     */
    protected EzVarInteger theta;

    /**
     * Result only: initialize leaves it out of the dialog. It is filled at the end of execute, set
     * to null when there is no input, and exposed to Blocks through declareOutput.
     */
    protected EzVarSequence outputImage;
    /**
     * Second result, holding the variance sequence that Matlab returns as "var". Unlike the
     * denoised image, it is never converted back to the input type.
     */
    protected EzVarSequence varianceMap;

    /**
     * Stays null until the first execute extracts the Matlab resources and builds a caller. After
     * that it is reused for every later run of this instance, so extraction is not repeated.
     */
    protected MatlabFunctionCaller functionCaller = null;

    /**
     * Regularization choices offered to the user; L1 maps to "l1" and TV to "tv", the strings
     * bound for the Matlab function.
     */
    public static enum RegularizationMode
    {
        L1
        {
            /*
             * (non-Javadoc)
             * @see plugins.stef.denoising.CSDenoising$RegularizationMode#getId()
             */
            @Override
            public String getId()
            {
                return "l1";
            }
        },
        TV
        {
            /*
             * (non-Javadoc)
             * @see plugins.stef.denoising.CSDenoising$RegularizationMode#getId()
             */
            @Override
            public String getId()
            {
                return "tv";
            }
        };

        /**
         * Fallback for a constant that does not override it: it returns the upper-case constant
         * name, so such a constant would send "L1" instead of "l1". Both constants here override
         * it.
         */
        public String getId()
        {
            return name();
        }
    }

    /**
     * Sampling methods for the Matlab function; through their getId overrides, UNI_FC maps to
     * "uni_fc", GAUSSIAN to "gaussian" and STAR to "star".
     */
    public static enum SamplingMode
    {
        UNI_FC
        {
            /*
             * (non-Javadoc)
             * @see plugins.stef.denoising.CSDenoising$SamplingMode#getId()
             */
            @Override
            public String getId()
            {
                return "uni_fc";
            }
        },
        GAUSSIAN
        {
            /*
             * (non-Javadoc)
             * @see plugins.stef.denoising.CSDenoising$SamplingMode#getId()
             */
            @Override
            public String getId()
            {
                return "gaussian";
            }
        },
        STAR
        {
            /*
             * (non-Javadoc)
             * @see plugins.stef.denoising.CSDenoising$SamplingMode#getId()
             */
            @Override
            public String getId()
            {
                return "star";
            }
        };

        /**
         * Fallback returning the upper-case constant name; each of the three constants above
         * overrides it with a lower-case string, so this body only matters for a constant without
         * its own getId.
         */
        public String getId()
        {
            return name();
        }
    }

    /**
     * Plugin constructor
     */
    public CSDenoising()
    {
        // All variables are created here because initialize, declareInput and declareOutput only
        // register these existing objects; a field left null would fail there.
        inputImage = new EzVarSequence("Input sequence");

        // Starts on GAUSSIAN, which execute sends as "gaussian" unless the user picks another
        // method.
        samplingMode = new EzVarEnum<SamplingMode>("Sampling method", SamplingMode.values(), SamplingMode.GAUSSIAN);
        // Arguments are label, default, minimum, maximum and step: the default is 0.33, allowed
        // from 0.0001 to 1, and the spinner moves by 0.01.
        samplingRate = new EzVarDouble("Sampling rate", 0.33, 0.0001, 1, 0.01);
        // Default 3 reconstructions; the upper bound is Integer.MAX_VALUE, so in practice only the
        // minimum of 1 is enforced.
        nbReconstruction = new EzVarInteger("Nb reconstruction", 3, 1, Integer.MAX_VALUE, 1);
        regularizationMode = new EzVarEnum<RegularizationMode>("Regularization method", RegularizationMode.values(),
                RegularizationMode.L1);
        // Default 0.1 with the same 0.0001 to 1 range and 0.01 step as the sampling rate.
        noiseStdDev = new EzVarDouble("Noise standard deviation", 0.1, 0.0001, 1, 0.01);
        // The label marks 0 as automatic; execute passes the value to Matlab unchanged, so 0
        // reaches freq_cut as 0.0.
        frequencyCut = new EzVarDouble("Frequency cut (0 = auto)", 0, 0, 1, 0.01);
        // Default 16 beams within 0 to 64, stepping by 2.
        nbBeams = new EzVarInteger("Nb beams", 16, 0, 64, 2);
        // Degrees from 0 to 360 in steps of 15, so 90 is reached in six steps from 0.
        theta = new EzVarInteger("Theta (in degree)", 0, 0, 360, 15);

        // The two result variables start without a value; only execute assigns them.
        outputImage = new EzVarSequence("Result");
        varianceMap = new EzVarSequence("Variance map");
    }

    /**
     * Waits until the MatlabFunctionCaller options finish validating the Matlab path, stops if
     * that path is not valid, then extracts the bundled Matlab files. It returns a caller for the
     * extracted main script, or null if an extraction step reports failure. A resource that cannot
     * be found surfaces as an IOException from the extraction helpers, not as null.
     */
    public MatlabFunctionCaller getMatlabFunctionCaller(String resourceName) throws IOException
    {
        // Options of the MatlabFunctionCaller plugin; their validity is a three-state value in
        // which null means the check is still running, true means valid and false means not valid.
        MatlabFunctionCaller.Options options = MatlabFunctionCaller.getOptions();

        // Shown while polling, so the user sees why the run has not started; the finally block
        // closes it however the wait ends.
        AnnounceFrame waitValid = new AnnounceFrame("Checking Matlab...");

        try
        {
            // wait for the options to check the provided matlab path in case this has just changed
            // and we're still in the middle of the checking process
            while (options.isValid() == null)
                ThreadUtil.sleep(10);
        }
        finally
        {
            // Closing here, before the validity test below, keeps the notice from staying on
            // screen when an invalid path ends the run with an exception.
            waitValid.close();

        }
        // checking the options again. If we aren't still valid then display an error message
        if (!options.isValid())
            throw new IcyHandledException("Plugin MatlabFunctionCaller isn't properly configured, open it and set the matlab binary path.");

        // temp folder for the matlab resources
        final String baseFolder = FileUtil.getTempDirectory() + "/" + "cs_denoising" + "/";

        // The caller is created only when every copy succeeds, and it points at cs_denoising.m at
        // the root of the temp folder, e.g. <temp>/cs_denoising/cs_denoising.m.
        if (extractMatlabResources(baseFolder))
            return new MatlabFunctionCaller(baseFolder + "cs_denoising.m");

        // Reached when some copy returned false; execute turns this null into an IOException with
        // its own message.
        return null;
    }

    /**
     * Copies each bundled Matlab file into the matching subfolder of baseFolder. The main script
     * sits at the root, and the NESTA package keeps its RecPF/solver, RecPF/utilities, Misc and
     * Analysis layout below it. The calls are nested ifs, so they run strictly in the listed
     * order, stop at the first false, and return true only after the last file is copied. Besides
     * .m sources, the list holds a C source and prebuilt hadamard mex binaries for several
     * platforms, so any file added to the bundle also needs a link in this chain.
     */
    private boolean extractMatlabResources(String baseFolder) throws IOException
    {
        // main function
        if (extractSingleResource(baseFolder, "plugins/stef/denoising/matlab/cs_denoising.m"))
        {
            // NESTA package
            if (extractSingleResource(baseFolder + "NESTA/", "plugins/stef/denoising/matlab/NESTA/Setup_Nesta.m"))
            {
                // From here each step is one more nested if. A false anywhere skips the remaining
                // copies and falls through the closing braces to return false, while an
                // IOException from a missing resource leaves the method at once.
                if (extractSingleResource(baseFolder + "NESTA/", "plugins/stef/denoising/matlab/NESTA/NESTA.m"))
                    if (extractSingleResource(baseFolder + "NESTA/", "plugins/stef/denoising/matlab/NESTA/NESTA_UP.m"))
                        if (extractSingleResource(baseFolder + "NESTA/",
                                "plugins/stef/denoising/matlab/NESTA/fastProjection.m"))
                            if (extractSingleResource(baseFolder + "NESTA/",
                                    "plugins/stef/denoising/matlab/NESTA/Core_Nesterov.m"))
                                if (extractSingleResource(baseFolder + "NESTA/",
                                        "plugins/stef/denoising/matlab/NESTA/Core_Nesterov_UP.m"))
                                    // NESTA/RecPF
                                    if (extractSingleResource(baseFolder + "NESTA/RecPF/solver/",
                                            "plugins/stef/denoising/matlab/NESTA/RecPF/solver/RecPF_Modified.m"))
                                        if (extractSingleResource(baseFolder + "NESTA/RecPF/solver/",
                                                "plugins/stef/denoising/matlab/NESTA/RecPF/solver/RecPF.m"))
                                            if (extractSingleResource(baseFolder + "NESTA/RecPF/solver/",
                                                    "plugins/stef/denoising/matlab/NESTA/RecPF/solver/RecPF.asv"))
                                                if (extractSingleResource(baseFolder + "NESTA/RecPF/utilities/",
                                                        "plugins/stef/denoising/matlab/NESTA/RecPF/utilities/dctPhi.m"))
                                                    if (extractSingleResource(
                                                            baseFolder + "NESTA/RecPF/utilities/",
                                                            "plugins/stef/denoising/matlab/NESTA/RecPF/utilities/funcval.m"))
                                                        if (extractSingleResource(
                                                                baseFolder + "NESTA/RecPF/utilities/",
                                                                "plugins/stef/denoising/matlab/NESTA/RecPF/utilities/identityPhi.m"))
                                                            if (extractSingleResource(
                                                                    baseFolder + "NESTA/RecPF/utilities/",
                                                                    "plugins/stef/denoising/matlab/NESTA/RecPF/utilities/MRImask.m"))
                                                                if (extractSingleResource(
                                                                        baseFolder + "NESTA/RecPF/utilities/",
                                                                        "plugins/stef/denoising/matlab/NESTA/RecPF/utilities/selectPF.m"))
                                                                    if (extractSingleResource(
                                                                            baseFolder + "NESTA/RecPF/utilities/",
                                                                            "plugins/stef/denoising/matlab/NESTA/RecPF/utilities/snr.m"))
                                                                        if (extractSingleResource(
                                                                                baseFolder + "NESTA/RecPF/utilities/",
                                                                                "plugins/stef/denoising/matlab/NESTA/RecPF/utilities/Wavedb1Phi.m"))
                                                                            // NESTA/Misc
                                                                            if (extractSingleResource(
                                                                                    baseFolder + "NESTA/Misc/",
                                                                                    "plugins/stef/denoising/matlab/NESTA/Misc/A_f.m"))
                                                                                if (extractSingleResource(
                                                                                        baseFolder + "NESTA/Misc/",
                                                                                        "plugins/stef/denoising/matlab/NESTA/Misc/A_fhp.m"))
                                                                                    if (extractSingleResource(
                                                                                            baseFolder + "NESTA/Misc/",
                                                                                            "plugins/stef/denoising/matlab/NESTA/Misc/A_Subset.m"))
                                                                                        if (extractSingleResource(
                                                                                                baseFolder + "NESTA/Misc/",
                                                                                                "plugins/stef/denoising/matlab/NESTA/Misc/At_f.m"))
                                                                                            if (extractSingleResource(
                                                                                                    baseFolder
                                                                                                            + "NESTA/Misc/",
                                                                                                    "plugins/stef/denoising/matlab/NESTA/Misc/At_fhp.m"))
                                                                                                if (extractSingleResource(
                                                                                                        baseFolder
                                                                                                                + "NESTA/Misc/",
                                                                                                        "plugins/stef/denoising/matlab/NESTA/Misc/At_Subset.m"))
                                                                                                    if (extractSingleResource(
                                                                                                            baseFolder
                                                                                                                    + "NESTA/Misc/",
                                                                                                            "plugins/stef/denoising/matlab/NESTA/Misc/calctv.m"))
                                                                                                        if (extractSingleResource(
                                                                                                                baseFolder
                                                                                                                        + "NESTA/Misc/",
                                                                                                                "plugins/stef/denoising/matlab/NESTA/Misc/CGwrapper.m"))
                                                                                                            if (extractSingleResource(
                                                                                                                    baseFolder
                                                                                                                            + "NESTA/Misc/",
                                                                                                                    "plugins/stef/denoising/matlab/NESTA/Misc/counter.m"))
                                                                                                                if (extractSingleResource(
                                                                                                                        baseFolder
                                                                                                                                + "NESTA/Misc/",
                                                                                                                        "plugins/stef/denoising/matlab/NESTA/Misc/LineMask.m"))
                                                                                                                    if (extractSingleResource(
                                                                                                                            baseFolder
                                                                                                                                    + "NESTA/Misc/",
                                                                                                                            "plugins/stef/denoising/matlab/NESTA/Misc/LSQRwrapper.m"))
                                                                                                                        if (extractSingleResource(
                                                                                                                                baseFolder
                                                                                                                                        + "NESTA/Misc/",
                                                                                                                                "plugins/stef/denoising/matlab/NESTA/Misc/MakeRDSquares.m"))
                                                                                                                            if (extractSingleResource(
                                                                                                                                    baseFolder
                                                                                                                                            + "NESTA/Misc/",
                                                                                                                                    "plugins/stef/denoising/matlab/NESTA/Misc/msp_signal.m"))
                                                                                                                                if (extractSingleResource(
                                                                                                                                        baseFolder
                                                                                                                                                + "NESTA/Misc/",
                                                                                                                                        "plugins/stef/denoising/matlab/NESTA/Misc/my_normest.m"))
                                                                                                                                    // NESTA/Analysis
                                                                                                                                    if (extractSingleResource(
                                                                                                                                            baseFolder
                                                                                                                                                    + "NESTA/Analysis/",
                                                                                                                                            "plugins/stef/denoising/matlab/NESTA/Analysis/hadamard.c"))
                                                                                                                                        if (extractSingleResource(
                                                                                                                                                baseFolder
                                                                                                                                                        + "NESTA/Analysis/",
                                                                                                                                                "plugins/stef/denoising/matlab/NESTA/Analysis/hadamard.m"))
                                                                                                                                            if (extractSingleResource(
                                                                                                                                                    baseFolder
                                                                                                                                                            + "NESTA/Analysis/",
                                                                                                                                                    "plugins/stef/denoising/matlab/NESTA/Analysis/hadamard.mexa64"))
                                                                                                                                                if (extractSingleResource(
                                                                                                                                                        baseFolder
                                                                                                                                                                + "NESTA/Analysis/",
                                                                                                                                                        "plugins/stef/denoising/matlab/NESTA/Analysis/hadamard.mexglx"))
                                                                                                                                                    if (extractSingleResource(
                                                                                                                                                            baseFolder
                                                                                                                                                                    + "NESTA/Analysis/",
                                                                                                                                                            "plugins/stef/denoising/matlab/NESTA/Analysis/hadamard.mexmac"))
                                                                                                                                                        if (extractSingleResource(
                                                                                                                                                                baseFolder
                                                                                                                                                                        + "NESTA/Analysis/",
                                                                                                                                                                "plugins/stef/denoising/matlab/NESTA/Analysis/hadamard.mexmaci"))
                                                                                                                                                            if (extractSingleResource(
                                                                                                                                                                    baseFolder
                                                                                                                                                                            + "NESTA/Analysis/",
                                                                                                                                                                    "plugins/stef/denoising/matlab/NESTA/Analysis/hadamard.mexmaci64"))
                                                                                                                                                                if (extractSingleResource(
                                                                                                                                                                        baseFolder
                                                                                                                                                                                + "NESTA/Analysis/",
                                                                                                                                                                        "plugins/stef/denoising/matlab/NESTA/Analysis/hadamard.mexw32"))
                                                                                                                                                                    if (extractSingleResource(
                                                                                                                                                                            baseFolder
                                                                                                                                                                                    + "NESTA/Analysis/",
                                                                                                                                                                            "plugins/stef/denoising/matlab/NESTA/Analysis/make_window.m"))
                                                                                                                                                                        if (extractSingleResource(
                                                                                                                                                                                baseFolder
                                                                                                                                                                                        + "NESTA/Analysis/",
                                                                                                                                                                                "plugins/stef/denoising/matlab/NESTA/Analysis/makeSnr.m"))
                                                                                                                                                                            if (extractSingleResource(
                                                                                                                                                                                    baseFolder
                                                                                                                                                                                            + "NESTA/Analysis/",
                                                                                                                                                                                    "plugins/stef/denoising/matlab/NESTA/Analysis/PsiTransposeWFF.m"))
                                                                                                                                                                                if (extractSingleResource(
                                                                                                                                                                                        baseFolder
                                                                                                                                                                                                + "NESTA/Analysis/",
                                                                                                                                                                                        "plugins/stef/denoising/matlab/NESTA/Analysis/PsiWFF.m"))
                                                                                                                                                                                    if (extractSingleResource(
                                                                                                                                                                                            baseFolder
                                                                                                                                                                                                    + "NESTA/Analysis/",
                                                                                                                                                                                            "plugins/stef/denoising/matlab/NESTA/Analysis/pulseTrain.m"))
                                                                                                                                                                                        if (extractSingleResource(
                                                                                                                                                                                                baseFolder
                                                                                                                                                                                                        + "NESTA/Analysis/",
                                                                                                                                                                                                "plugins/stef/denoising/matlab/NESTA/Analysis/radar_signal.m"))
                                                                                                                                                                                            return true;
            }
        }

        // Reached when the main script, Setup_Nesta.m or any later file fails to copy; this method
        // does not remove the files already written.
        return false;
    }

    /**
     * Looks up one resource through getResource and writes it under destFolder with its own file
     * name and extension. For example, "plugins/stef/denoising/matlab/NESTA/Misc/A_f.m" with
     * destFolder "<temp>/cs_denoising/NESTA/Misc/" is written to
     * "<temp>/cs_denoising/NESTA/Misc/A_f.m". Returns true when extractResource reports a written
     * file.
     */
    private boolean extractSingleResource(String destFolder, String resourceName) throws IOException
    {
        final URL matURL = getResource(resourceName);

        // A missing resource is treated as an error, not as a false result, so the whole
        // extraction chain aborts with an IOException that names the resource path.
        if (matURL == null)
            throw new IOException("Cannot find resource: " + resourceName);

        // extract to temp folder
        if (extractResource(destFolder + FileUtil.getFileName(resourceName, true), matURL) != null)
            return true;

        // extractResource returned null, which the chain in extractMatlabResources takes as a
        // failed copy, ending with no caller being built.
        return false;
    }

    /**
     * Places only the nine input variables in the dialog, top to bottom in this order; the two
     * result variables are left out and reach users only through declareOutput or the sequences
     * that execute displays.
     */
    @Override
    protected void initialize()
    {
        addEzComponent(inputImage);
        addEzComponent(samplingMode);
        addEzComponent(samplingRate);
        addEzComponent(nbReconstruction);
        addEzComponent(regularizationMode);
        addEzComponent(noiseStdDev);
        addEzComponent(frequencyCut);
        addEzComponent(nbBeams);
        addEzComponent(theta);
    }

    /**
     * Deletes, recursively, the same cs_denoising folder that getMatlabFunctionCaller fills,
     * together with all extracted subfolders and binaries.
     */
    @Override
    public void clean()
    {
        // remove directory with all its content
        FileUtil.delete(FileUtil.getTempDirectory() + "/" + "cs_denoising", true);
    }

    /**
     * Runs one denoising pass in these steps: obtain the caller, check and prepare the input, bind
     * arguments, run Matlab, then convert, name, show and publish the results. Every failure after
     * the input check is thrown as IcyHandledException before the outputs are assigned, so they
     * keep whatever they held before the run.
     */
    @Override
    protected void execute()
    {
        // Setup happens only while the field is null. An invalid Matlab path raises
        // IcyHandledException straight from getMatlabFunctionCaller and is not caught here; only
        // IOExceptions are rewrapped below.
        try
        {
            // get function caller
            if (functionCaller == null)
                functionCaller = getMatlabFunctionCaller("plugins/stef/denoising/matlab/cs_denoising.m");
            // null when a resource was found but could not be extracted
            if (functionCaller == null)
                throw new IOException("Cannot extract the Matlab resources");
        }
        catch (IOException e)
        {
            // The IOException is attached as the cause, so the path of a missing resource or the
            // extraction message stays available.
            throw new IcyHandledException("CSDenoising error: Matlab function caller isn't initialized, can't continue !", e);
        }

        // Read before any conversion; a null value means no sequence was selected.
        Sequence seq = inputImage.getValue();
        if (seq == null)
        {
            // The dialog is skipped when headless, so a run without a GUI only reports on standard
            // error.
            if (!isHeadLess())
                MessageDialog.showDialog("No input image !", MessageDialog.ERROR_MESSAGE);

            System.err.println("CSDenoising error: no input image !");

            // clear output results
            outputImage.setValue(null);
            varianceMap.setValue(null);
            // Returns before any Matlab call, leaving both outputs null instead of holding results
            // from an earlier run.
            return;
        }

        // Captured before the conversion below, so it keeps the original type that the denoised
        // result is converted back to. For example, a UBYTE input is sent to Matlab as DOUBLE and
        // the result comes back as UBYTE, while float input is sent unconverted.
        DataType dataType = seq.getDataType_();
        // need to work with double
        if (dataType.isInteger())
            seq = SequenceUtil.convertToType(seq, DataType.DOUBLE, true);

        // get arguments mapping
        final ArgumentSetInput argsIn = functionCaller.getInputArguments();

        // bind arguments
        argsIn.bind("noisy", new Variant(seq));
        // Each key must be one of the argument names the caller reads from cs_denoising.m. The
        // enum is sent as its lower-case id, e.g. GAUSSIAN as "gaussian", and "noisy" carries the
        // possibly converted sequence.
        argsIn.bind("sampling_mode", new Variant(samplingMode.getValue().getId()));
        // Boxed values are unwrapped, so each Variant is built from a plain double or int.
        argsIn.bind("sampling_rate", new Variant(samplingRate.getValue().doubleValue()));
        // Sent as an int, matching the whole-number count the variable enforces.
        argsIn.bind("nb_reconstructions", new Variant(nbReconstruction.getValue().intValue()));
        argsIn.bind("noise_std", new Variant(noiseStdDev.getValue().doubleValue()));
        // Sent as its lower-case id, "l1" or "tv".
        argsIn.bind("regularization_mode", new Variant(regularizationMode.getValue().getId()));
        // Sent unchanged, including the 0 that the label calls automatic.
        argsIn.bind("freq_cut", new Variant(frequencyCut.getValue().doubleValue()));
        // Sent as an int between 0 and 64.
        argsIn.bind("nb_beams", new Variant(nbBeams.getValue().intValue()));
        // Degrees become radians, e.g. 90 gives about 1.5708 and 360 about 6.2832, so theta0
        // always reaches Matlab in radians.
        argsIn.bind("theta0", new Variant(Math.toRadians(theta.getValue().intValue())));

        // execute matlab script
        try
        {
            // Uses the bindings set just above on the shared caller; the results are read from the
            // same caller right after this returns.
            functionCaller.execute();
        }
        catch (MatlabFunctionCaller.ExecutionFailed e)
        {
            // Only Matlab's own error text goes into the message; the ExecutionFailed exception is
            // not attached as cause.
            throw new IcyHandledException("Error while executing matlab code: " + e.getMatlabMessage());
        }
        catch (Exception e)
        {
            // Any other failure is wrapped whole, so its type and stack stay available to the
            // handler.
            throw new IcyHandledException(e);
        }

        // get variable mapping
        final ArgumentSetOutput argsOut = functionCaller.getOutputArguments();

        // get results
        Sequence denoisedImg = argsOut.getArgument("res").getAsSequence();
        // The names "res" and "var" must match outputs the Matlab function returns. The variance
        // map keeps whatever type Matlab gives it, while the denoised image below is matched to
        // the input type.
        Sequence varMapImg = argsOut.getArgument("var").getAsSequence();

        // convert results to same data type as input if necessary
        if (!denoisedImg.getDataType_().equals(dataType))
            denoisedImg = SequenceUtil.convertToType(denoisedImg, dataType, true);

        // The names come from the sequence still held by inputImage, not from the possibly
        // converted seq. An input named "cells" gives "cells - CS denoised" and "cells - CS
        // denoised - variance map".
        denoisedImg.setName(inputImage.getValue().getName() + " - CS denoised");
        varMapImg.setName(inputImage.getValue().getName() + " - CS denoised - variance map");

        // display the results in Icy
        if (!isHeadLess())
        {
            // With a GUI, both results are opened in Icy; headless runs get them only through the
            // output variables set below.
            addSequence(denoisedImg);
            addSequence(varMapImg);
        }

        // put result as output
        outputImage.setValue(denoisedImg);
        // Set in both GUI and headless modes, so a following block sees the denoised image and the
        // variance map from this run.
        varianceMap.setValue(varMapImg);
    }

    /**
     * Registers the same variables the dialog uses, under Blocks keys, so protocol links and
     * dialog edits change the same values; the keys, not the dialog labels, name the ports.
     */
    @Override
    public void declareInput(VarList inputMap)
    {
        inputMap.add("input", inputImage.getVariable());
        inputMap.add("samplingMode", samplingMode.getVariable());
        inputMap.add("samplingRate", samplingRate.getVariable());
        inputMap.add("nbReconstruction", nbReconstruction.getVariable());
        inputMap.add("regularizationMode", regularizationMode.getVariable());
        inputMap.add("noiseStdDev", noiseStdDev.getVariable());
        inputMap.add("frequencyCut", frequencyCut.getVariable());
        inputMap.add("nbBeams", nbBeams.getVariable());
        inputMap.add("theta", theta.getVariable());
    }

    /**
     * Exposes the two results, which execute either fills at its end or sets to null when there is
     * no input.
     */
    @Override
    public void declareOutput(VarList outputMap)
    {
        outputMap.add("outputImage", outputImage.getVariable());
        outputMap.add("varianceMap", varianceMap.getVariable());
    }
}

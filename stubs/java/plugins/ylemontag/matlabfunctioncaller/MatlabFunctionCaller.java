// Stand-in for the MatlabFunctionCaller plug-in: calls a Matlab function file through GNU Octave.
// The binary is the system property "matlabfunctioncaller.binary" (default octave-cli on PATH).
package plugins.ylemontag.matlabfunctioncaller;

import icy.file.FileUtil;
import icy.sequence.Sequence;
import icy.type.DataType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatlabFunctionCaller
{
    public static final String BINARY_PROPERTY = "matlabfunctioncaller.binary";

    private static final Pattern SIGNATURE = Pattern
            .compile("^\\s*function\\s+(?:\\[?([\\w\\s,]*?)\\]?\\s*=\\s*)?(\\w+)\\s*(?:\\(([^)]*)\\))?");

    private static final Options options = new Options();

    /** The binary setting, checked in the background whenever it changes. */
    public static class Options
    {
        private String checkedBinary;
        private Boolean valid;

        public String getBinary()
        {
            return System.getProperty(BINARY_PROPERTY, "octave-cli");
        }

        /** Null while the binary is being checked, then whether it runs. */
        public synchronized Boolean isValid()
        {
            final String binary = getBinary();
            if (!binary.equals(checkedBinary))
            {
                checkedBinary = binary;
                valid = null;
                new Thread(() -> check(binary)).start();
            }
            return valid;
        }

        private void check(String binary)
        {
            boolean works;
            try
            {
                final Process process = new ProcessBuilder(binary, "--version").redirectErrorStream(true).start();
                final InputStream output = process.getInputStream();
                while (output.read() != -1)
                    continue;
                works = process.waitFor() == 0;
            }
            catch (IOException | InterruptedException e)
            {
                works = false;
            }
            synchronized (this)
            {
                if (binary.equals(checkedBinary))
                    valid = works;
            }
        }
    }

    /** A call whose function failed; carries the error text Octave printed. */
    public static class ExecutionFailed extends Exception
    {
        private static final long serialVersionUID = 1L;

        public ExecutionFailed(String matlabMessage)
        {
            super(matlabMessage);
        }

        public String getMatlabMessage()
        {
            return getMessage();
        }
    }

    private final File mFile;
    private final String functionName;
    private final List<String> inputNames = new ArrayList<String>();
    private final List<String> outputNames = new ArrayList<String>();
    private final ArgumentSetInput inputArguments = new ArgumentSetInput();
    private final ArgumentSetOutput outputArguments = new ArgumentSetOutput();

    /** Reads the input and output names from the function's signature line. */
    public MatlabFunctionCaller(String mFile) throws IOException
    {
        this.mFile = new File(mFile).getAbsoluteFile();
        for (String line : Files.readAllLines(this.mFile.toPath(), StandardCharsets.UTF_8))
        {
            final Matcher signature = SIGNATURE.matcher(line);
            if (signature.find())
            {
                functionName = signature.group(2);
                outputNames.addAll(names(signature.group(1)));
                inputNames.addAll(names(signature.group(3)));
                return;
            }
        }
        throw new IOException("No function signature in " + mFile);
    }

    private static List<String> names(String list)
    {
        return list == null || list.trim().isEmpty() ? new ArrayList<String>()
                : Arrays.asList(list.trim().split("[\\s,]+"));
    }

    public static Options getOptions()
    {
        return options;
    }

    public ArgumentSetInput getInputArguments()
    {
        return inputArguments;
    }

    public ArgumentSetOutput getOutputArguments()
    {
        return outputArguments;
    }

    private static String quote(String text)
    {
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * Calls the function on the bound inputs for all its outputs. A Sequence goes over as a height x
     * width double matrix; the outputs come back as DOUBLE Sequences.
     */
    public void execute() throws ExecutionFailed, IOException, InterruptedException
    {
        final File folder = Files.createTempDirectory("matlabfunctioncaller").toFile();
        try
        {
            final StringBuilder script = new StringBuilder("addpath(" + quote(mFile.getParent()) + ");\n");
            final List<String> arguments = new ArrayList<String>();
            for (String name : inputNames)
            {
                final Object value = inputArguments.arguments.get(name).value;
                if (value instanceof Sequence)
                {
                    final Sequence sequence = (Sequence) value;
                    final File file = new File(folder, "in" + arguments.size() + ".bin");
                    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
                    {
                        for (double pixel : sequence.getData())
                            out.writeDouble(pixel);
                    }
                    script.append("fid = fopen(" + quote(file.getPath()) + ", 'r', 'ieee-be'); ");
                    script.append(name + "_ = fread(fid, [" + sequence.getWidth() + ", " + sequence.getHeight()
                            + "], 'double')'; fclose(fid);\n");
                    arguments.add(name + "_");
                }
                else
                    arguments.add(value instanceof String ? quote((String) value) : value.toString());
            }

            final List<String> outputs = new ArrayList<String>();
            for (String name : outputNames)
                outputs.add(name + "_");
            script.append("[" + String.join(", ", outputs) + "] = " + functionName + "(" + String.join(", ", arguments) + ");\n");
            for (int i = 0; i < outputs.size(); i++)
                script.append("fid = fopen(" + quote(new File(folder, "out" + i + ".bin").getPath()) + ", 'w', 'ieee-be'); fwrite(fid, [size("
                        + outputs.get(i) + ", 1), size(" + outputs.get(i) + ", 2)], 'double'); fwrite(fid, double("
                        + outputs.get(i) + ")', 'double'); fclose(fid);\n");

            final File scriptFile = new File(folder, "call.m");
            final File errors = new File(folder, "errors.txt");
            Files.write(scriptFile.toPath(), script.toString().getBytes(StandardCharsets.UTF_8));
            final Process octave = new ProcessBuilder(options.getBinary(), "--norc", "--quiet", scriptFile.getPath())
                    .redirectOutput(Redirect.INHERIT).redirectError(errors).start();
            if (octave.waitFor() != 0)
                throw new ExecutionFailed(octaveError(new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8)));

            outputArguments.arguments.clear();
            for (int i = 0; i < outputNames.size(); i++)
            {
                try (DataInputStream in = new DataInputStream(
                        new BufferedInputStream(new FileInputStream(new File(folder, "out" + i + ".bin")))))
                {
                    final int height = (int) in.readDouble();
                    final int width = (int) in.readDouble();
                    final double[] data = new double[width * height];
                    for (int p = 0; p < data.length; p++)
                        data[p] = in.readDouble();
                    outputArguments.arguments.put(outputNames.get(i),
                            new Variant(new Sequence(outputNames.get(i), width, height, DataType.DOUBLE, data)));
                }
            }
        }
        finally
        {
            FileUtil.delete(folder.getPath(), true);
        }
    }

    /**
     * The first error line Octave printed, without its "error: " prefix. Octave 7 also prints a
     * spurious "ignoring const execution_exception" error on exit, which is skipped.
     */
    private static String octaveError(String stderr)
    {
        for (String line : stderr.split("\n"))
            if (line.startsWith("error: ") && !line.contains("execution_exception"))
                return line.substring("error: ".length());
        return stderr.trim();
    }
}

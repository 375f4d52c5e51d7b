// Stand-in for MatlabFunctionCaller's input arguments: the values bound to the function's inputs.
package plugins.ylemontag.matlabfunctioncaller;

import java.util.HashMap;
import java.util.Map;

public class ArgumentSetInput
{
    final Map<String, Variant> arguments = new HashMap<String, Variant>();

    public void bind(String name, Variant value)
    {
        arguments.put(name, value);
    }
}

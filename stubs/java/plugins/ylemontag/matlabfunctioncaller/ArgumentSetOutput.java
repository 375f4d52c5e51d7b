// Stand-in for MatlabFunctionCaller's output arguments: the values the last call returned.
package plugins.ylemontag.matlabfunctioncaller;

import java.util.HashMap;
import java.util.Map;

public class ArgumentSetOutput
{
    final Map<String, Variant> arguments = new HashMap<String, Variant>();

    public Variant getArgument(String name)
    {
        return arguments.get(name);
    }
}

// Stand-in for the Blocks library's VarList: a block's ports by id.
package plugins.adufour.blocks.util;

import java.util.LinkedHashMap;
import java.util.Map;

import plugins.adufour.vars.lang.Var;

public class VarList
{
    private final Map<String, Var<?>> vars = new LinkedHashMap<String, Var<?>>();

    public void add(String id, Var<?> var)
    {
        vars.put(id, var);
    }

    /** The port declared under this id, or null; the host reads and sets ports through it. */
    @SuppressWarnings("unchecked")
    public <T> Var<T> get(String id)
    {
        return (Var<T>) vars.get(id);
    }
}

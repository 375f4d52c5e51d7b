// Stand-in for MatlabFunctionCaller's Variant: one argument value, a Sequence, a String or a number.
package plugins.ylemontag.matlabfunctioncaller;

import icy.sequence.Sequence;

/**
 * Wraps a Sequence, String or number; only Sequences read back.
 */
public class Variant
{
    final Object value;

    public Variant(Sequence value)
    {
        this.value = value;
    }

    public Variant(String value)
    {
        this.value = value;
    }

    public Variant(double value)
    {
        this.value = value;
    }

    public Variant(int value)
    {
        this.value = value;
    }

    public Sequence getAsSequence()
    {
        return (Sequence) value;
    }
}

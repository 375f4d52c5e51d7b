// Stand-in for the Icy host's SequenceUtil: type conversion only.
package icy.sequence;

import icy.type.DataType;

public class SequenceUtil
{
    /**
     * With rescale, an integer type's range 0..max is mapped onto the other type's range (0..1 for
     * DOUBLE). Integer results are rounded and clamped to their range.
     */
    public static Sequence convertToType(Sequence source, DataType type, boolean rescale)
    {
        final DataType from = source.getDataType_();
        final double factor = rescale ? type.getMaxValue() / from.getMaxValue() : 1;
        final double[] values = source.getData().clone();

        for (int i = 0; i < values.length; i++)
        {
            values[i] *= factor;
            if (type.isInteger())
                values[i] = Math.max(0, Math.min(type.getMaxValue(), Math.round(values[i])));
        }

        return new Sequence(source.getName(), source.getWidth(), source.getHeight(), type, values);
    }
}

// Stand-in for the Icy host's DataType: the pixel types this plug-in meets, with their range.
package icy.type;

public enum DataType
{
    /**
     * These are only three of the types Icy's DataType defines.
     */
    UBYTE(255), USHORT(65535), DOUBLE(1);

    private final double maxValue;

    DataType(double maxValue)
    {
        this.maxValue = maxValue;
    }

    public boolean isInteger()
    {
        return this != DOUBLE;
    }

    /** The largest value of an integer type; 1 for DOUBLE, whose rescaled range is 0..1. */
    public double getMaxValue()
    {
        return maxValue;
    }
}

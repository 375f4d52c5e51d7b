// Stand-in for the Icy host's Sequence: a named single-plane grayscale image.
package icy.sequence;

import icy.type.DataType;

public class Sequence
{
    private String name;
    private final int width;
    private final int height;
    private final DataType dataType;
    /** Pixel values row by row, in the range of the data type. */
    private final double[] data;

    public Sequence(String name, int width, int height, DataType dataType, double[] data)
    {
        this.name = name;
        this.width = width;
        this.height = height;
        this.dataType = dataType;
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public DataType getDataType_()
    {
        return dataType;
    }

    public double[] getData()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return name;
    }
}

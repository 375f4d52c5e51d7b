// Stand-in for EzPlug's EzVarDouble.
package plugins.adufour.ezplug;

public class EzVarDouble extends EzVarNumber<Double>
{
    public EzVarDouble(String name, double value, double min, double max, double step)
    {
        super(name, value, min, max, step);
    }
}

// Stand-in for EzPlug's EzVarInteger.
package plugins.adufour.ezplug;

public class EzVarInteger extends EzVarNumber<Integer>
{
    public EzVarInteger(String name, int value, int min, int max, int step)
    {
        super(name, value, min, max, step);
    }
}

// Stand-in for EzPlug's numeric fields: a value with the min, max and step of its spinner.
package plugins.adufour.ezplug;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public abstract class EzVarNumber<N extends Number & Comparable<N>> extends EzVar<N>
{
    private final N min;
    private final N max;
    private final N step;

    protected EzVarNumber(String name, N value, N min, N max, N step)
    {
        super(name, value);
        this.min = min;
        this.max = max;
        this.step = step;
    }

    @Override
    protected JComponent createEditor()
    {
        return new JSpinner(new SpinnerNumberModel(getValue(), min, max, step));
    }
}

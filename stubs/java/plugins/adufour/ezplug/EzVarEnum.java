// Stand-in for EzPlug's EzVarEnum: one of an enum's constants, chosen in a combo box.
package plugins.adufour.ezplug;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class EzVarEnum<T extends Enum<T>> extends EzVar<T>
{
    private final T[] values;

    public EzVarEnum(String name, T[] values, T value)
    {
        super(name, value);
        this.values = values;
    }

    @Override
    protected JComponent createEditor()
    {
        final JComboBox<T> box = new JComboBox<T>(values);
        box.setSelectedItem(getValue());
        return box;
    }
}

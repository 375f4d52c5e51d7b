// Stand-in for EzPlug's form field: a labelled variable with an editor in the plug-in's window.
package plugins.adufour.ezplug;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;

import plugins.adufour.vars.lang.Var;

public abstract class EzVar<T>
{
    final String name;
    private final Var<T> variable;
    private JComponent editor;

    protected EzVar(String name, T value)
    {
        this.name = name;
        this.variable = new Var<T>(value);
    }

    public T getValue()
    {
        return variable.getValue();
    }

    public void setValue(T value)
    {
        variable.setValue(value);
    }

    public Var<T> getVariable()
    {
        return variable;
    }

    /** A spinner or a combo box showing the current value. */
    protected abstract JComponent createEditor();

    JComponent getEditor()
    {
        if (editor == null)
            editor = createEditor();
        return editor;
    }

    /** Copies the editor's value into the variable. */
    @SuppressWarnings("unchecked")
    void commitEditor()
    {
        // The variable takes the editor's value only here, when Run is pressed; EzPlug's fields
        // update it on each change.
        if (editor instanceof JSpinner)
            setValue((T) ((JSpinner) editor).getValue());
        else if (editor instanceof JComboBox)
            setValue((T) ((JComboBox<?>) editor).getSelectedItem());
    }
}

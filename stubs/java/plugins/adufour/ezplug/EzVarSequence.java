// Stand-in for EzPlug's EzVarSequence: an image chosen among those open in the host.
package plugins.adufour.ezplug;

import icy.sequence.Sequence;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class EzVarSequence extends EzVar<Sequence>
{
    public EzVarSequence(String name)
    {
        super(name, null);
    }

    @Override
    protected JComponent createEditor()
    {
        if (getValue() != null && EzPlug.openSequences.getIndexOf(getValue()) < 0)
            EzPlug.openSequences.addElement(getValue());
        final JComboBox<Sequence> box = new JComboBox<Sequence>(EzPlug.openSequences);
        box.setSelectedItem(getValue());
        return box;
    }
}

// Stand-in for the Blocks library's Block: a protocol step with input and output ports, which the
// host runs once it has set the inputs.
package plugins.adufour.blocks.lang;

import plugins.adufour.blocks.util.VarList;

public interface Block extends Runnable
{
    void declareInput(VarList inputMap);

    void declareOutput(VarList outputMap);
}

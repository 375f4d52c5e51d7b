// Stand-in for the Blocks library's variable type: a value that a port or a form field holds.
package plugins.adufour.vars.lang;

public class Var<T>
{
    private volatile T value;

    public Var(T value)
    {
        this.value = value;
    }

    public T getValue()
    {
        return value;
    }

    public void setValue(T value)
    {
        this.value = value;
    }
}

/*
 * Base for result holders, keeping one untyped value set at construction.
 */
package app.dzprinter;

public abstract class ObjectResult{
    public final Object value;
    public ObjectResult(final Object value){
        this.value=value;
    }
}

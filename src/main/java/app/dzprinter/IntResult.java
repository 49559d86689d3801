/*
 * Carries an integer code alongside a PrinterAddress held as the inherited value.
 */
package app.dzprinter;

public final class IntResult extends ObjectResult{
    public final int code;
    public IntResult(final int code,final PrinterAddress result){
        super(result);
        this.code=code;
    }
}

/*
 * ModeCommand whose constructor value is passed through as the mode.
 */
package app.labelprinter;

public final class ModePrinterCommand extends ModeCommand {
    public ModePrinterCommand(int printByteCnt) {
        super(printByteCnt);
    }
}

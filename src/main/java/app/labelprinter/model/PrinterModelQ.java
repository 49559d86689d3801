/*
 * Final CommandResult subclass that passes paper type and printer status straight to the
 * superclass.
 */
package app.labelprinter.model;

import app.command.CommandResult;

public final class PrinterModelQ extends CommandResult {

    public PrinterModelQ(int printPaperType, int printerStatus) {
        super(printPaperType, printerStatus);
    }
}

/*
 * Same factory shape as PrintSession, but its pipe step is a SimpleJob assigned from outside, and
 * printer and status reader are always null.
 */
package app.labelprinter;

import android.app.Application;

import app.bluetooth.MultiBroadcastReceiver;
import app.link.DeviceLink;
import app.pipe.PipeHandler;
import app.pipe.PipeOutput;
import app.pipe.PipeStep;
import printer.PrinterEventForwarder;

public final class PrintSessionFactory extends PrintEngineFactory {

    public String address;

    public PrinterEventForwarder connector;

    public Application appContext;

    public SimpleJob printerHandler;

    public DeviceLink client;

    public MultiBroadcastReceiver listener;


    @Override
    public final PipeHandler createPrinter() {
        return null;
    }

    @Override
    public final PipeOutput createStatusReader() {
        return null;
    }

    @Override
    public final PipeStep createHandler() {
        // Returns null until printerHandler has been assigned.
        return printerHandler;
    }

}

/*
 * Chooses the printer, handler and status-reader implementations for a model number according to
 * mode. The two-argument constructor takes model and mode; the no-arg constructor selects mode 1
 * and does not set model. Printers and status readers are new on each call, while handlers are
 * shared instances created on first use.
 */
package app.labelprinter;

import app.pipe.PipeHandler;
import app.pipe.PipeOutput;
import app.pipe.PipeStep;

public final class SessionFactory
extends AbstractResponse {
    public final int mode;

    public SessionFactory(int model, int mode) {
        this.mode = mode;
        // Every mode stores model. Mode 2 only reaches a different assignment of the same
        // value.
        switch (mode) {
            default: {
                this.model = model;
                return;
            }
            case 2: 
        }
        this.model = model;
    }

    public SessionFactory() {
        this.mode = 1;
    }

    @Override
    public final PipeHandler createPrinter() {
        // Mode 0 gives a SerialCommand of kind 0. Mode 1 gives kind 3, which keeps the superclass
        // behavior. Any other mode gives a TimedSession.
        switch (this.mode) {
            case 0: {
                return new SerialCommand(this.model, 0);
            }
            case 1: {
                return new SerialCommand(this.model, 3);
            }
            default: {
                return new TimedSession(this.model, 1);
            }
        }
    }

    @Override
    public final PipeStep createHandler() {
        switch (this.mode) {
            case 0: {
                // Type 1 gets ModelSizeE, types 2 and up get SpeedProfile, and 0 or a negative
                // type gets the default ModelJ.
                int level = this.model;
                if (level == 1) {
                    if (ModelSizeE.sharedInstance == null) {
                        synchronized (ModelSizeE.class) {
                            if (ModelSizeE.sharedInstance == null) {
                                ModelSizeE.sharedInstance = new ModelSizeE();
                            }
                        }
                    }
                    return ModelSizeE.sharedInstance;
                }
                if (level >= 2) {
                    return SpeedProfile.getInstance();
                }
                if (ModelJ.sharedA == null) {
                    synchronized (ModelJ.class) {
                        if (ModelJ.sharedA == null) {
                            ModelJ.sharedA = new ModelJ();
                        }
                    }
                }
                return ModelJ.sharedA;
            }
            // Mode 1 gets its own ModelJ in sharedB, kept apart from mode 0's sharedA; every other
            // mode shares PrinterHolder.
            case 1: {
                if (ModelJ.sharedB == null) {
                    synchronized (HeadlessSession.class) {
                        if (ModelJ.sharedB == null) {
                            ModelJ.sharedB = new ModelJ();
                        }
                    }
                }
                return ModelJ.sharedB;
            }
            default: {
                if (PrinterHolder.instance == null) {
                    synchronized (PrinterHolder.class) {
                        if (PrinterHolder.instance == null) {
                            PrinterHolder.instance = new PrinterHolder();
                        }
                    }
                }
                return PrinterHolder.instance;
            }
        }
    }

    @Override
    public final PipeOutput createStatusReader() {
        // Modes 0 and 1 read status through a ResponseReader of kind 0 or 1, and only kind 0 makes
        // its own RFID and media queries. Other modes use ModePrinterCommand(0).
        switch (this.mode) {
            case 0: {
                return new ResponseReader(0);
            }
            case 1: {
                return new ResponseReader(1);
            }
            default: {
                return new ModePrinterCommand(0);
            }
        }
    }
}

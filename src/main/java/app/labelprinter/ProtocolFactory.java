/*
 * Builds the printer, handler and status-reader objects for one of two modes. The int constructor
 * selects mode 0 with the given type. The no-arg constructor selects mode 1 and leaves type at 0
 * unless it is set later. Handlers are shared singletons created on first use with double-checked
 * locking, while printers and status readers are new objects on each call.
 */
package app.labelprinter;

import app.labelprint.ProtocolHandler;
import app.pipe.PipeHandler;
import app.pipe.PipeOutput;
import app.pipe.PipeStep;

public final class ProtocolFactory extends PrintEngineFactory {
    public final int mode;
    public int type;

    public ProtocolFactory(int n) {
        this.mode = 0;
        this.type = n;
    }

    public ProtocolFactory() {
        this.mode = 1;
    }

    /**
     * Mode 0 handler: type 1 shares ModelSizeF, and any other type shares ModelK.
     */
    private final PipeStep resolveSingleton() {
        if (this.type == 1) {
            if (ModelSizeF.sharedInstance == null) {
                synchronized (ModelSizeF.class) {
                    if (ModelSizeF.sharedInstance == null) {
                        ModelSizeF.sharedInstance = new ModelSizeF();
                    }
                }
            }
            return ModelSizeF.sharedInstance;
        }
        if (ModelK.sharedInstance == null) {
            synchronized (ModelK.class) {
                if (ModelK.sharedInstance == null) {
                    ModelK.sharedInstance = new ModelK();
                }
            }
        }
        return ModelK.sharedInstance;
    }

    @Override
    public final PipeHandler createPrinter() {
        // Mode 0 builds a ProtocolHandler from type and 16; any other mode builds a
        // FirmwareVersionChecker whose level is type.
        switch (this.mode) {
            default: {
                FirmwareVersionChecker firmwareVersionChecker = new FirmwareVersionChecker();
                firmwareVersionChecker.level = this.type;
                return firmwareVersionChecker;
            }
            case 0: 
        }
        return new ProtocolHandler(this.type, 16);
    }

    @Override
    public final PipeStep createHandler() {
        // Mode 1 handler: type 1 gives StatusHolder, type 2 gives PrinterTaskHolder, and any other
        // type gives SerialHandshake.
        switch (this.mode) {
            default: {
                if (this.type == 1) {
                    if (StatusHolder.instance11 == null) {
                        synchronized (StatusHolder.class) {
                            if (StatusHolder.instance11 == null) {
                                StatusHolder.instance11 = new StatusHolder();
                            }
                        }
                    }
                    return StatusHolder.instance11;
                }
                if (this.type == 2) {
                    if (PrinterTaskHolder.instance == null) {
                        synchronized (PrinterTaskHolder.class) {
                            if (PrinterTaskHolder.instance == null) {
                                PrinterTaskHolder.instance = new PrinterTaskHolder();
                            }
                        }
                    }
                    return PrinterTaskHolder.instance;
                }
                if (SerialHandshake.instance13 == null) {
                    synchronized (SerialHandshake.class) {
                        if (SerialHandshake.instance13 == null) {
                            SerialHandshake.instance13 = new SerialHandshake();
                        }
                    }
                }
                return SerialHandshake.instance13;
            }
            case 0: 
        }
        return this.resolveSingleton();
    }

    @Override
    public final PipeOutput createStatusReader() {
        // Mode 0 reads status with ProtocolHandler(15); other modes pass 4 and type.
        switch (this.mode) {
            default: {
                return new ProtocolHandler(4, this.type);
            }
            case 0: 
        }
        return new ProtocolHandler(15);
    }
}

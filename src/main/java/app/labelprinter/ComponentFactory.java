/*
 * Builds the three parts a print engine asks for: a handler step, a status reader and a printer.
 * The choice depends on variant and on the inherited model field, both set before any create call.
 * createHandler returns one shared instance per class, kept in that class's static field and built
 * on first use behind a null check, a class lock and a second null check. createStatusReader and
 * createPrinter construct a fresh object on every call, passing model into some constructors.
 */
package app.labelprinter;

import app.command.CommandResult;
import java.util.ArrayList;
import app.labelprint.ProtocolHandler;
import app.pipe.PipeHandler;
import app.pipe.PipeOutput;
import app.pipe.PipeStep;

/**
 * variant chooses the family; model chooses within it. Handlers are process-wide lazy singletons,
 * so factories with the same choice share one instance. Status readers and printers are new on
 * each call.
 */
public class ComponentFactory extends PrintEngineFactory {
    /**
     * Fixed at construction and read by all three create methods. Values outside 0 to 4 reach each
     * method's default branch.
     */
    public final int variant;

    /**
     * Example: new ComponentFactory(3, 1) stores model 3 and variant 1, so createHandler goes to
     * midLevelSingleton and returns the shared ModelB0.
     */
    public ComponentFactory(int protocolMode, int variant) {
        super();
        this.variant = variant;
        // Every branch stores protocolMode, so the variant does not change the result here.
        switch (variant) {
            case 2:
                this.model = protocolMode;
                return;
            case 4:
                this.model = protocolMode;
                return;
            case 5:
                this.model = protocolMode;
                return;
            default:
                this.model = protocolMode;
                return;
        }
    }

    /**
     * Leaves model as the superclass sets it. The short argument only selects this overload.
     */
    public ComponentFactory(int variant, short ignored) {
        // model keeps whatever value the PrintEngineFactory constructor gives it, so every
        // model-based branch below follows that value.
        super();
        this.variant = variant;
    }

    /**
     * Example: model 2 gives FixedRateSessionAlt and model 3 gives FastProfile. The first null
     * check skips the lock once the instance exists. The second check, inside the lock, stops two
     * threads that both saw null from each building one.
     */
    private final PipeStep lowLevelSingleton() {
        // Models below 3 share FixedRateSessionAlt, all others FastProfile.
        if (this.model < 3) {
            if (FixedRateSessionAlt.instance == null) {
                synchronized (FixedRateSessionAlt.class) {
                    if (FixedRateSessionAlt.instance == null) {
                        FixedRateSessionAlt.instance = new FixedRateSessionAlt();
                    }
                }
            }
            return FixedRateSessionAlt.instance;
        }
        if (FastProfile.instance == null) {
            synchronized (FastProfile.class) {
                if (FastProfile.instance == null) {
                    FastProfile.instance = new FastProfile();
                }
            }
        }
        return FastProfile.instance;
    }

    /**
     * model is read once into a local so all four tests see the same value.
     */
    private final PipeStep midLevelSingleton() {
        // 1 polling, 2 FrameDecoder, 3 and above ModelB0. 0 or negative falls through
        // to ReadSession.
        int model = this.model;
        if (model == 1) {
            if (PollingPrinterSession.instance == null) {
                synchronized (PollingPrinterSession.class) {
                    if (PollingPrinterSession.instance == null) {
                        PollingPrinterSession pollingPrinterSession = new PollingPrinterSession();
                        // Set before the object is stored in the static field.
                        pollingPrinterSession.pending = false;
                        PollingPrinterSession.instance = pollingPrinterSession;
                    }
                }
            }
            return PollingPrinterSession.instance;
        }
        if (model == 2) {
            if (FrameDecoder.instance == null) {
                synchronized (FrameDecoder.class) {
                    if (FrameDecoder.instance == null) {
                        FrameDecoder.instance = new FrameDecoder();
                    }
                }
            }
            return FrameDecoder.instance;
        }
        if (model >= 3) {
            if (ModelB0.sharedModel == null) {
                synchronized (ModelB0.class) {
                    if (ModelB0.sharedModel == null) {
                        ModelB0.sharedModel = new ModelB0();
                    }
                }
            }
            return ModelB0.sharedModel;
        }
        if (ReadSession.instance == null) {
            synchronized (ReadSession.class) {
                if (ReadSession.instance == null) {
                    ReadSession.instance = new ReadSession();
                }
            }
        }
        return ReadSession.instance;
    }

    /**
     * Ignores model, so every variant-3 factory gets the same ConfigHolder.
     */
    private final PipeStep vendorSingleton() {
        if (ConfigHolder.instance == null) {
            synchronized (ConfigHolder.class) {
                if (ConfigHolder.instance == null) {
                    ConfigHolder.instance = new ConfigHolder();
                }
            }
        }
        return ConfigHolder.instance;
    }

    /**
     * Reads model once, as midLevelSingleton does. Example: model 0 or 7 both reach
     * StatusProtocol.
     */
    private PipeStep legacySingleton() {
        int model = this.model;
        // 1 DeviceSession, 2 FixedRateSession, and any other model the StatusProtocol singleton,
        // also read by anything using that field.
        if (model == 1) {
            if (DeviceSession.current == null) {
                synchronized (DeviceSession.class) {
                    if (DeviceSession.current == null) {
                        DeviceSession.current = new DeviceSession();
                    }
                }
            }
            return DeviceSession.current;
        }
        if (model == 2) {
            if (FixedRateSession.instance == null) {
                synchronized (FixedRateSession.class) {
                    if (FixedRateSession.instance == null) {
                        FixedRateSession.instance = new FixedRateSession();
                    }
                }
            }
            return FixedRateSession.instance;
        }
        if (StatusProtocol.instance == null) {
            synchronized (StatusProtocol.class) {
                if (StatusProtocol.instance == null) {
                    StatusProtocol.instance = new StatusProtocol();
                }
            }
        }
        return StatusProtocol.instance;
    }

    @Override
    public PipeStep createHandler() {
        // Variants 0 to 4 map directly. Any other value, negative included, uses the model-based
        // default.
        switch (variant) {
            case 0:
                return lowLevelSingleton();
            case 1:
                return midLevelSingleton();
            // Variant 2 ignores model. Its shared EightDotPrinter is built inline with the same
            // two-check pattern as the helpers.
            case 2:
                if (EightDotPrinter.instance == null) {
                    synchronized (EightDotPrinter.class) {
                        if (EightDotPrinter.instance == null) {
                            EightDotPrinter.instance = new EightDotPrinter();
                        }
                    }
                }
                return EightDotPrinter.instance;
            case 3:
                return vendorSingleton();
            case 4:
                return legacySingleton();
            default:
                // The three default classes are all stored in a PrinterSession local, which is
                // returned as the PipeStep.
                PrinterSession session;
                // 1 StateTask, 2 ExtendedPollProtocol, any other model BluetoothPrinter.
                if (model == 1) {
                    if (StateTask.sharedInstance == null) {
                        synchronized (StateTask.class) {
                            if (StateTask.sharedInstance == null) {
                                StateTask.sharedInstance = new StateTask();
                            }
                        }
                    }
                    session = StateTask.sharedInstance;
                } else if (model == 2) {
                    if (ExtendedPollProtocol.activeInstance == null) {
                        synchronized (ExtendedPollProtocol.class) {
                            if (ExtendedPollProtocol.activeInstance == null) {
                                ExtendedPollProtocol.activeInstance = new ExtendedPollProtocol();
                            }
                        }
                    }
                    session = ExtendedPollProtocol.activeInstance;
                } else {
                    if (BluetoothPrinter.instance == null) {
                        synchronized (BluetoothPrinter.class) {
                            if (BluetoothPrinter.instance == null) {
                                BluetoothPrinter printer = new BluetoothPrinter();
                                new ArrayList<>();
                                BluetoothPrinter.instance = printer;
                            }
                        }
                    }
                    session = BluetoothPrinter.instance;
                }
                return session;
        }
    }

    /**
     * Unlike createHandler, each call builds a new reader, so two factories never share one.
     */
    @Override
    public PipeOutput createStatusReader() {
        // Only variant 4 passes model on. Example: model 2 gives new ProtocolHandler(2, 3). The
        // other variants use fixed arguments.
        switch (variant) {
            case 0:
                return new ModeCommand(1);
            case 1:
                return new ProtocolHandler(11);
            case 2:
                return new TextResponseReader(15);
            case 3:
                return new SingleResultProtocol(15);
            case 4:
                return new ProtocolHandler(model, 3);
            default:
                return new ProtocolHandler(9);
        }
    }

    /**
     * Each call returns a new printer. Variants 0, 2, 3 and 4 pass model into the constructor;
     * variant 1 and the default use ProtocolHandler with fixed arguments.
     */
    @Override
    public PipeHandler createPrinter() {
        // Variants 2 and 3 build the same ScanCommandAlpha(model, 16).
        switch (variant) {
            case 0:
                // Example: model 1 gives new SerialCommand(1, 2).
                return new SerialCommand(model, 2);
            case 1:
                return new ProtocolHandler(12);
            case 2:
                return new ScanCommandAlpha(model, 16);
            case 3:
                return new ScanCommandAlpha(model, 16);
            case 4:
                // Takes only model, so two variant-4 factories with the same model build equal
                // arguments here.
                return new VersionCompatibility(model);
            default:
                return new ProtocolHandler(10);
        }
    }
}

/*
 * Chooses three pipeline pieces for a model and mode: a session step, a status reader and a
 * printer handler. createHandler returns a shared, lazily created singleton, picked first by mode
 * and then by model 1, 2 or any other. createStatusReader and createPrinter build a new object on
 * every call. Each singleton lives in a static field of its class and is created after a null
 * check, a lock on that class and a second check, so concurrent first calls build one object.
 */
package app.labelprinter;

import app.pipe.PipeHandler;
import app.pipe.PipeOutput;
import app.pipe.PipeStep;

public class DeviceFactory extends ComponentFactory {

    /**
     * Selects the component family in all three create methods; 0 to 3 have their own cases and
     * every other value falls to the last one.
     */
    public final int mode;

    public DeviceFactory(int model, int mode) {
        // The model goes to ComponentFactory, which exposes it as the field model used below,
        // together with the fixed 4.
        super(model, 4);
        this.mode = mode;
    }

    /**
     * Mode 1 session: model 2 gets the DefaultSession singleton, while model 1 and every other
     * model share AppSingleton.getInstance().
     */
    private PipeStep firstSession() {
        if (model == 1) return AppSingleton.getInstance();
        if (model == 2) {
            if (DefaultSession.instance == null) {
                synchronized (DefaultSession.class) {
                    if (DefaultSession.instance == null) {
                        DefaultSession.instance = new DefaultSession();
                    }
                }
            }
            return DefaultSession.instance;
        }
        return AppSingleton.getInstance();
    }

    /**
     * Mode 2 session: ClassicModel for model 1, FastProfile2 for model 2, and the shared
     * ProtocolV1Command for any other model.
     */
    private PipeStep secondSession() {
        if (model == 1) {
            if (ClassicModel.instance == null) {
                synchronized (ClassicModel.class) {
                    if (ClassicModel.instance == null) {
                        ClassicModel.instance = new ClassicModel();
                    }
                }
            }
            return ClassicModel.instance;
        }
        if (model == 2) {
            if (FastProfile2.instance == null) {
                synchronized (FastProfile2.class) {
                    if (FastProfile2.instance == null) {
                        FastProfile2.instance = new FastProfile2();
                    }
                }
            }
            return FastProfile2.instance;
        }
        // StatusProtocol.instance is shared with thirdSession()
        if (StatusProtocol.instance == null) {
            synchronized (StatusProtocol.class) {
                if (StatusProtocol.instance == null) {
                    // Every writer of the shared instance, ComponentFactory's too, locks
                    // StatusProtocol, so the first to run creates it and later calls return it.
                    StatusProtocol.instance = new ProtocolV1Command();
                }
            }
        }
        return StatusProtocol.instance;
    }

    /**
     * Mode 3 session: StreamingSession for model 1 and ModelL for model 2. Other models get the
     * same object that secondSession returns, so modes 2 and 3 then share one step and its state.
     */
    private PipeStep thirdSession() {
        if (model == 1) {
            if (StreamingSession.streamingInstance == null) {
                synchronized (StreamingSession.class) {
                    if (StreamingSession.streamingInstance == null) {
                        StreamingSession.streamingInstance = new StreamingSession();
                    }
                }
            }
            return StreamingSession.streamingInstance;
        }
        if (model == 2) {
            if (ModelL.sharedInstance == null) {
                synchronized (ModelL.class) {
                    if (ModelL.sharedInstance == null) {
                        ModelL.sharedInstance = new ModelL();
                    }
                }
            }
            return ModelL.sharedInstance;
        }
        // StatusProtocol.instance is shared with secondSession()
        if (StatusProtocol.instance == null) {
            synchronized (StatusProtocol.class) {
                if (StatusProtocol.instance == null) {
                    StatusProtocol.instance = new ProtocolV1Command();
                }
            }
        }
        return StatusProtocol.instance;
    }

    @Override
    public PipeStep createHandler() {
        // Mode 0 picks SessionHandler, ModelM or DeviceState by model, and modes 1 to 3 defer to
        // the helpers above. Any other mode, 4 included, gets ModelP whatever the model.
        switch (mode) {
            case 0:
                if (model == 1) {
                    if (SessionHandler.instance == null) {
                        synchronized (SessionHandler.class) {
                            if (SessionHandler.instance == null) {
                                SessionHandler.instance = new SessionHandler();
                            }
                        }
                    }
                    return SessionHandler.instance;
                }
                if (model == 2) {
                    if (ModelM.instance == null) {
                        synchronized (ModelM.class) {
                            if (ModelM.instance == null) {
                                ModelM.instance = new ModelM();
                            }
                        }
                    }
                    return ModelM.instance;
                }
                if (DeviceState.instance == null) {
                    synchronized (DeviceState.class) {
                        if (DeviceState.instance == null) {
                            DeviceState.instance = new DeviceState();
                        }
                    }
                }
                return DeviceState.instance;
            case 1:
                return firstSession();
            case 2:
                return secondSession();
            case 3:
                return thirdSession();
            default:
                if (ModelP.instance == null) {
                    synchronized (ModelP.class) {
                        if (ModelP.instance == null) {
                            ModelP.instance = new ModelP();
                        }
                    }
                }
                return ModelP.instance;
        }
    }

    @Override
    public PipeOutput createStatusReader() {
        switch (mode) {
            // VersionedCommand takes 0, 1 or 2 for modes 0, 2 and 3; StatusQuery takes 0 for mode
            // 1 and 1 for every other mode.
            case 0: return new VersionedCommand(model, 0);
            case 1: return new StatusQuery(model, 0);
            case 2: return new VersionedCommand(model, 1);
            case 3: return new VersionedCommand(model, 2);
            case 4: default: return new StatusQuery(model, 1);
        }
    }

    @Override
    public PipeHandler createPrinter() {
        // ProtocolCommand, FallbackProtocol, RawCommand and ProtocolV2Command serve modes 0 to 3,
        // and any other mode falls back to SecondarySession.
        switch (mode) {
            case 0: return new ProtocolCommand(model);
            case 1: return new FallbackProtocol(model);
            case 2: return new RawCommand(model);
            case 3: return new ProtocolV2Command(model);
            case 4: default: return new SecondarySession(model);
        }
    }
}

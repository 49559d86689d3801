package app.labelprinter;

import app.pipe.PipeHandler;
import app.pipe.PipeOutput;
import app.pipe.PipeStep;

// Creates the protocol objects used for one printer model
public abstract class PrintEngineFactory {
    /**
     * Model id that subclasses such as VersionedFactory set when constructed.
     */
    public int model;

    public abstract PipeHandler createPrinter();

    public abstract PipeOutput createStatusReader();

    public abstract PipeStep createHandler();
}

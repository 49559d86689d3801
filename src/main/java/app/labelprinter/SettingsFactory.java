/*
 * Chooses pipeline components by a variant fixed at construction: the shared headless session as
 * the handler, plus a new status reader and printer handler on each call. Every variant, including
 * unknown values, returns the same kind of object with the same arguments.
 */
package app.labelprinter;

import app.labelprint.ProtocolHandler;
import app.pipe.PipeHandler;
import app.pipe.PipeOutput;
import app.pipe.PipeStep;

public final class SettingsFactory extends AbstractResponse {
    public final int variant;

    public SettingsFactory(int variant) {
        this.variant = variant;
    }

    @Override
    public final PipeStep createHandler() {
        switch (variant) {
            case 0:
            case 1:
                // Both cases and the default return the shared instance from getInstance.
                return HeadlessSession.getInstance();
            default:
                return HeadlessSession.getInstance();
        }
    }

    @Override
    public final PipeOutput createStatusReader() {
        switch (variant) {
            case 0:
                // Each call builds a separate object, unlike createHandler, so repeated calls
                // never share a reader.
                return new ProtocolHandler(13);
            case 1:
                return new ProtocolHandler(13);
            default:
                return new ProtocolHandler(13);
        }
    }

    @Override
    public final PipeHandler createPrinter() {
        switch (variant) {
            case 0:
                return new ProtocolHandler(0, 14);
            case 1:
                return new ProtocolHandler(0, 14);
            default:
                return new ProtocolHandler(0, 14);
        }
    }
}

/*
 * Returns the same components whatever the mode: one lazily created FallbackFactory, shared by
 * every call, as the handler, and a new LegacySession and ScanCommandBeta for the model on each
 * reader and printer call.
 */
package app.labelprinter;

import app.pipe.PipeHandler;
import app.pipe.PipeOutput;
import app.pipe.PipeStep;

/** Factory variant with a fixed handler, status reader and printer. */
public final class AltDeviceFactory extends DeviceFactory {

    public AltDeviceFactory(int model, int mode) {
        super(model, mode);
    }

    @Override
    public final PipeStep createHandler() {
        if (FallbackFactory.fallbackInstance == null) {
            synchronized (FallbackFactory.class) {
                // Rechecked under the lock, so two threads that pass the outer test together build
                // only one instance.
                if (FallbackFactory.fallbackInstance == null) {
                    FallbackFactory.fallbackInstance = new FallbackFactory();
                }
            }
        }
        return FallbackFactory.fallbackInstance;
    }

    @Override
    public final PipeOutput createStatusReader() {
        return new LegacySession(model, 1);
    }

    @Override
    public final PipeHandler createPrinter() {
        return new ScanCommandBeta(model);
    }
}

/*
 * Supplies the print pipeline with components that are created on first use. The status reader and
 * printer adapter are cached in this holder, and the protocol handler is a process-wide singleton
 * chosen by model. applyConfig sets the handler's dots-per-mm from the head resolution. It then
 * points the status reader and the printer adapter at the same feature set, creating either one if
 * it is still absent, so it can run before or after the create methods.
 */
package app.labelprinter;

import app.labelprint.PlatformHandler;
import app.pipe.PipeOutput;
import app.platform.views.ViewAdapter;
import app.labelprinter.model.PrinterFeatures;

public final class ConfigurationHolder extends PrintEngineFactory {
    public ViewAdapter sessionConfig;
    public PlatformHandler profile;

    @Override
    public final PipeOutput createStatusReader() {
        if (this.profile == null) {
            this.profile = new PlatformHandler(13);
        }
        return this.profile;
    }

    public final void applyConfig(PrinterFeatures printerFeatures) {
        // This is the shared singleton, so the speed written below applies to every holder whose
        // model selects the same handler.
        BaseProtocol createHandler = createHandler();
        int width = printerFeatures.printHeadWidth;
        int position = printerFeatures.printHeadPosition;
        // dots per mm: 8 below 300 dpi, 11.81 at 300 dpi and above
        if (printerFeatures.printHeadDpi < 300) {
            createHandler.speed = 8.0f;
        } else {
            createHandler.speed = 11.81f;
        }
        if (this.profile == null) {
            this.profile = new PlatformHandler(13);
        }
        this.profile.target = printerFeatures;
        // Both targets receive the same features object; createPrinter builds the adapter first if
        // it does not exist yet.
        createPrinter().target = printerFeatures;
    }

    @Override
    public final BaseProtocol createHandler() {
        // Model 4 gets the session singleton, and any other model value falls through to the frame
        // reader.
        if (this.model == 4) {
            if (SessionHolder.instance == null) {
                synchronized (SessionHolder.class) {
                    // Checked again inside the lock so that two threads racing past the outer
                    // check create only one instance.
                    if (SessionHolder.instance == null) {
                        SessionHolder.instance = new SessionHolder();
                    }
                }
            }
            return SessionHolder.instance;
        }
        if (FrameReader.instance == null) {
            synchronized (FrameReader.class) {
                if (FrameReader.instance == null) {
                    FrameReader frameReader = new FrameReader();
                    // Configured before it is stored in the static field, so callers that find the
                    // field set get a reader with its limit already at zero.
                    frameReader.compressionLimit = 0;
                    FrameReader.instance = frameReader;
                }
            }
        }
        return FrameReader.instance;
    }

    @Override
    public final ViewAdapter createPrinter() {
        if (this.sessionConfig == null) {
            this.sessionConfig = new ViewAdapter(17, false);
        }
        return this.sessionConfig;
    }
}

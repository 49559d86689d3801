/*
 * Talks to a device in command and reply rounds. sendInit and transmit call readFrameList with a
 * command and scan the reply frames. They retry until a frame with the expected header carries
 * parameter 1. Error frames go to checkErrors, which turns known mode frames into
 * ProtocolExceptions with set codes. readResponse waits for input bytes and parses frames bounded
 * by 85, 85 and -86, -86 into a LabelPrinter built from one 14-byte packet.
 */
package app.labelprinter;

import android.os.SystemClock;

import app.device.DeviceFrame;
import app.device.DeviceUtils;
import app.permissions.PluginUtils;
import app.platform.views.ViewAdapter;
import app.labelprinter.model.ReadyEvent;
import app.resources.RfidPrinterBase;
import errors.SessionErrors;
import app.protocol.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Drives one device through numeric states 0 to 6, with stateLock guarding each check-and-set.
 * Every tryRun ends by clearing seenTags and commandQueue and setting the shared active flag.
 */
public class ReadSession extends HeadlessSession {
    public static volatile ReadSession instance;
    /**
     * Guards state checks and also serves as the monitor for waitForData's 50 ms waits.
     */
    public final Object stateLock = new Object();
    /**
     * Cleared at every runWith, tryRun and clearTags.
     */
    public final HashSet seenTags = new HashSet();
    /**
     * Emptied at the end of every tryRun.
     */
    public final LinkedBlockingDeque commandQueue = new LinkedBlockingDeque();

    /**
     * Finishes the session. From 6 it goes straight to 0. From 3, 4 or 5 it runs tryRunWith and
     * then sets 0. States 0 and 2 are only cleaned up. For example, with state 1 it sends init and
     * sets 3, so the same call then transmits and ends at 0.
     */
    @Override
    public boolean tryRun(OutputStream output, InputStream input) {
        int state;
        // State 1 is read and changed under stateLock so only one caller sends the init sequence.
        // tryRun moves it on to 3, run to 2.
        synchronized (this.stateLock) {
            state = this.state.get();
            if (state == 1) {
                sendInit();
                this.state.set(3);
            }
        }
        // The state 6 test uses the value read under the lock. The other tests read the field
        // again.
        if (state == 6) {
            this.state.set(0);
        } else if (this.state.get() == 4 || this.state.get() == 5) {
            tryRunWith(output, input);
            this.state.set(0);
        } else if (this.state.get() == 3) {
            tryRunWith(output, input);
            this.state.set(0);
        }
        this.seenTags.clear();
        StateHolder.getInstance().active = true;
        this.commandQueue.clear();
        return true;
    }

    /**
     * Starts or resumes a run. State 1 sends init and becomes 2. From 0 it dispatches ReadyEvent
     * and moves to 2. From 3 or 6 it only dispatches ReadyEvent, and only if a listener is set.
     * Any other state, including the 2 just set after init, runs the transfer path.
     */
    @Override
    public void run(OutputStream output, InputStream input) {
        synchronized (this.stateLock) {
            if (this.state.get() == 1) {
                sendInit();
                this.state.set(2);
            }
        }
        int state = this.state.get();
        if (state == 6 || state == 3 || state == 0) {
            if (state == 0) {
                ReadyEvent model = new ReadyEvent();
                this.listener.dispatch(model);
                this.state.set(2);
                return;
            }
            ViewAdapter listener = this.listener;
            if (listener != null) {
                listener.dispatch(new ReadyEvent());
            }
        } else {
            // Any other state runs the transfer, clears tags, moves to 6 and notifies, all while
            // holding stateLock.
            synchronized (this.stateLock) {
                if (state == 1) {
                    logState(false);
                }
                tryRunWith(output, input);
                StateHolder.getInstance().active = true;
                clearTags();
                this.state.set(6);
                ViewAdapter listener = this.listener;
                if (listener != null) {
                    listener.dispatch(new ReadyEvent());
                }
            }
        }
    }

    @Override
    public void runWith(ViewAdapter listener, InputStream responseStream, OutputStream outputStream) {
        // After the parent's setup, forgets tags seen in earlier runs.
        super.runWith(listener, responseStream, outputStream);
        this.seenTags.clear();
    }

    /**
     * Returns true at once if the state is already 0. Otherwise it transmits and sets 0, which
     * happens whether transmit returns true or false. A ProtocolException is reported and makes it
     * return false. The finally block sets the shared active flag on every outcome.
     */
    @Override
    public boolean tryRunWith(OutputStream outputStream, InputStream inputStream) {
        synchronized (this.stateLock) {
            if (this.state.get() == 0) {
                return true;
            }
        }
        try {
            transmit();
            this.state.set(0);
        } catch (ProtocolException e) {
            reportError(e);
            return false;
        } finally {
            StateHolder.getInstance().active = true;
        }
        return true;
    }

    @Override
    public HashSet ignoredErrorCodes() {
        return new HashSet();
    }

    @Override
    public float getDensity() {
        return 11.81f;
    }

    /**
     * Calls readFrameList with commandBytesN up to 20 times. In each reply, frames with header -37
     * go to checkErrors and frames with header -32 go to checkFrame. A frame with header -12
     * answers readiness: parameter 1 means ready, and 0 means wait 500 ms and try again. An empty
     * reply raises 5632 at once. After 20 attempts without readiness it returns false.
     */
    @Override
    public boolean transmit() {
        for (int i = 0; i < 20; i++) {
            try {
                DeviceFrame[] frames = DeviceUtils.readFrameList(this.output, this.input, PluginUtils.commandBytesN);
                if (frames.length == 0) {
                    throw new ProtocolException(5632);
                }
                boolean isReady = false;
                for (DeviceFrame frame : frames) {
                    if (frame.header[0] == -37) {
                        checkErrors(frame.getPayload());
                    }
                    if (frame.header[0] == -32) {
                        checkFrame(frame);
                    }
                    if (frame.header[0] == -12) {
                        if (frame.params[0] == 0) {
                            SystemClock.sleep(500L);
                            // break skips any remaining frames in this reply and starts the next
                            // attempt.
                            break;
                        } else if (frame.params[0] == 1) {
                            isReady = true;
                        }
                    }
                }
                if (isReady) {
                    return true;
                }
            } catch (IOException e) {
                // An I/O failure maps to 5632, the same code as an empty reply.
                throw new ProtocolException(5632);
            }
        }
        return false;
    }

    /**
     * Waits for input, reads all bytes currently available, and lets checkErrors throw on error
     * frames. It then returns the first tag parsed from the bytes, or null if nothing arrived or
     * no packet matched.
     */
    public LabelPrinter readResponse(boolean waitForCompletion) {
        try {
            waitForData(waitForCompletion);
            if (this.input.available() > 0) {
                byte[] response = new byte[this.input.available()];
                DeviceUtils.readAvailable(this.input, response, 0, response.length);
                checkErrors(response);
                return parseFrames(response);
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ProtocolException(5632);
        }
    }

    /**
     * Scans every offset for frames, keeps those whose XOR checksum matches, and returns a
     * LabelPrinter for the first packet of type -32 with 14 data bytes. The first two bytes form a
     * 16-bit number and the other 12 are copied as the list. Packets of type -58 are skipped.
     */
    public final LabelPrinter parseFrames(byte[] response) {
        Packet[] frames;
        if (response == null) {
            frames = new Packet[0];
        } else {
            ArrayList packets = new ArrayList();
            try {
                // Frame layout: 0x55 0x55, type, length, payload, checksum, 0xAA 0xAA
                for (int i = 0; i <= response.length - 8; i++) {
                    // The length is a signed byte, so only lengths 1 to 127 are accepted.
                    if (response[i] == 85 && response[i + 1] == 85 && response[i + 3] > 0) {
                        byte payloadLength = response[i + 3];
                        // The end markers can lie past the array even when i passes the loop
                        // bound. Any exception here empties the whole result, including packets
                        // already found.
                        int endIndex = (i + 5) + payloadLength;
                        if (response[endIndex] == -86 && response[endIndex + 1] == -86) {
                            byte dataStatus = response[i + 2];
                            // The checksum is the XOR of the type, the length and every payload
                            // byte. For example, type 2, length 1 and payload 5 give 2^1^5 = 6.
                            byte checksum = (byte) (dataStatus ^ payloadLength);
                            for (int j = 0; j < payloadLength; j++) {
                                checksum = (byte) (checksum ^ response[i + 4 + j]);
                            }
                            int csIndex = i + 4 + payloadLength;
                            if (checksum == response[csIndex]) {
                                byte[] data = Arrays.copyOfRange(response, i + 4, csIndex);
                                Packet frame = new Packet();
                                frame.status = dataStatus;
                                frame.data = data;
                                packets.add(frame);
                            }
                        }
                    }
                }
                frames = (Packet[]) packets.toArray(new Packet[0]);
            } catch (Exception e) {
                frames = new Packet[0];
            }
        }

        for (Packet frame : frames) {
            byte dataStatus = frame.status;
            if (dataStatus != -58) {
                byte userByte = frame.status;
                if (userByte == -32) {
                    byte[] data = frame.data;
                    int len = data.length;
                    if (len == 2) {
                        throw null;
                    } else if (len == 14) {
                        // Unsigned big-endian, for example bytes 1 and 2 give 258.
                        int epc = ((data[0] & 255) << 8) + (data[1] & 255);
                        byte[] epclist = Arrays.copyOfRange(data, 2, len);
                        return new LabelPrinter(epc, epclist);
                    }
                }
            } else if (LogFlags.LOG_LEVEL >= Integer.MAX_VALUE) {
            }
        }
        return null;
    }

    /**
     * Parses the frame payload with parseFrames and throws if it finds a tag.
     */
    public final void checkFrame(DeviceFrame frame) {
        LabelPrinter tag = parseFrames(frame.getPayload());
        if (tag != null) {
            throw null;
        }
    }

    /**
     * Checks input.available() every 50 ms while waiting on stateLock. With shortWait, states 2, 3
     * and 4 give up after 50 rounds, about 2.5 s. In every case it stops after about 150 rounds,
     * about 7.5 s, and if the state is then 1 it raises 5644 instead of returning.
     */
    public final void waitForData(boolean shortWait) throws IOException {
        Objects.toString(this.state);

        int attempts = 0;
        int availableBytes = 0;
        while (availableBytes == 0) {
            int currentState = this.state.get();
            if ((currentState == 3 || currentState == 2 || currentState == 4) && shortWait && attempts >= 50) {
                Objects.toString(this.state);
                break;
            }
            availableBytes = this.input.available();
            int attempts2 = attempts + 1;
            if (attempts2 > 150) {
                if (this.state.get() == 1) {
                    throw new ProtocolException(5644);
                }
                break;
            }
            synchronized (this.stateLock) {
                try {
                    this.stateLock.wait(50L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of stopping, so the loop keeps counting
                    // rounds until its limit.
                    Thread.currentThread().interrupt();
                }
            }
            attempts = attempts2;
        }
        Objects.toString(this.state);
    }


    public void logState(boolean label) {
    }

    /**
     * Looks for mode frames built for 1 through 8, then for 10, 14 and 15, and the first match
     * throws. Modes 1 to 8 set state 4 and throw code i << 8, for example mode 3 gives 768. Modes
     * 10, 14 and 15 go through SessionErrors.createError with state 4 and codes 5120, 3328 and
     * 3072.
     */
    public final void checkErrors(byte[] data) {
        for (int i = 1; i <= 8; i++) {
            if (RfidPrinterBase.containsSequence(data, DeviceUtils.buildModeFrame(i))) {
                this.state.set(4);
                throw new ProtocolException(i << 8);
            }
        }
        if (RfidPrinterBase.containsSequence(data, DeviceUtils.buildModeFrame(10))) {
            throw SessionErrors.createError(this.state, 4, 5120);
        }
        if (RfidPrinterBase.containsSequence(data, DeviceUtils.buildModeFrame(14))) {
            throw SessionErrors.createError(this.state, 4, 3328);
        } else if (RfidPrinterBase.containsSequence(data, DeviceUtils.buildModeFrame(15))) {
            throw SessionErrors.createError(this.state, 4, 3072);
        }
    }

    /**
     * Uses the same retry scan as transmit, but with commandBytesQ, at most 10 attempts, and
     * header -48 as the readiness answer. It returns true once acknowledged and false after 10
     * attempts.
     */
    public boolean sendInit() {
        for (int i = 0; i < 10; i++) {
            try {
                DeviceFrame[] frames = DeviceUtils.readFrameList(this.output, this.input, PluginUtils.commandBytesQ);
                if (frames.length == 0) {
                    throw new ProtocolException(5632);
                }
                boolean acked = false;
                for (DeviceFrame frame : frames) {
                    if (frame.header[0] == -37) {
                        checkErrors(frame.getPayload());
                    }
                    if (frame.header[0] == -32) {
                        checkFrame(frame);
                    }
                    if (frame.header[0] == -48) {
                        if (frame.params[0] == 0) {
                            SystemClock.sleep(500L);
                            break;
                        } else if (frame.params[0] == 1) {
                            acked = true;
                        }
                    }
                }
                if (acked) {
                    return true;
                }
            } catch (IOException e) {
                throw new ProtocolException(5632);
            }
        }
        return false;
    }

    public void clearTags() {
        this.seenTags.clear();
    }

    public final void logStatus() {
    }
}

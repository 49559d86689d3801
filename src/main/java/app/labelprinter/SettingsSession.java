/*
 * Replaces the parent's configuration step with one 14-byte settings frame that carries the mode
 * and a delay byte. The frame is sent and acknowledged under DeviceUtils.ioLock. As in the parent,
 * nothing is sent when the state is already 1, and the state always ends at 1.
 */
package app.labelprinter;

import app.device.DeviceUtils;
import app.permissions.PluginUtils;
import app.protocol.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SettingsSession extends BaseSession {
    public int delay;

    @Override
    public void sendConfig() {
        if (this.state.get() != 1) {
            OutputStream outputStream = this.output;
            InputStream inputStream = this.input;
            int mode = this.sessionMode;
            int delayValue = this.delay;
            Object lock = DeviceUtils.ioLock;
            synchronized (lock) {
                byte[] buffer = new byte[30];
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // The mode is split into a high and a low byte, for example 300 gives 1 and
                    // 44. The checksum XORs these bytes with the delay byte and with 6, which is
                    // type 1 XOR length 7.
                    byte high = (byte) (mode / 256);
                    byte low = (byte) (mode % 256);
                    byte delayByte = (byte) delayValue;
                    DeviceUtils.waitForAckOrThrow(outputStream, inputStream, buffer, new byte[]{85, 85, 1, 7, high, low, 0, 0, 0, 0, delayByte, (byte) (high ^ 6 ^ low ^ delayByte), -86, -86}, PluginUtils.commandBytesBigK);
                } catch (IOException e) {
                    // Any I/O failure during the exchange becomes 5888.
                    throw new ProtocolException(5888);
                }
            }
        }

        this.state.set(1);
    }
}

/*
 * Drives one Bluetooth LE printer connection as a state machine: connect, discover services, pick
 * write and notifying characteristics, enable notifications on their descriptors, negotiate the
 * MTU, then send data in 20-byte chunks while received bytes go to a GattCallback parser. GATT
 * results reach handleEvent as numbered events dispatched by DelayedGattTask and GattEventTask.
 * Setup failures send the machine to state 0x01000000, where the GATT is closed. gatt, device and
 * callback are touched from other threads, so they change under the object's lock and stale
 * callbacks are filtered by isCurrentGatt. writeData feeds the write states, which hold one
 * current and one queued buffer.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.resources.RfidPrinterBase;

import bluetooth.core.ByteStrings;
import bluetooth.core.ConnectionSettings;
import bluetooth.core.CoreApplication;
import bluetooth.core.FlagFormatter;
import bluetooth.core.Logger;
import bluetooth.core.StateMachine;


import app.dzprinter.BondStateMachine;
import app.dzprinter.ConnectionState;
import app.dzprinter.OperationStatus;
import app.dzprinter.PrinterAddress;
import app.dzprinter.PrinterAddressWithRssi;
import app.dzprinter.PrinterStateListener;

import settings.PrinterSettings;

/**
 * Subclasses supply onConnectionChanged; handleEvent and finishWrite cast this to
 * PrinterStateListener, so every concrete instance must also be of that type or those paths throw
 * ClassCastException.
 */
public abstract class BluetoothBlePrinter extends StateMachine {

    public static final Logger LOG = Logger.of("Printer.BluetoothBLE");

    // Client Characteristic Configuration descriptor
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    // MTU sizes requested in turn until one is accepted
    public static final int[] MTU_SIZES = new int[]{153, 63, 23};
    /**
     * Never null: the constructor falls back to the application context when none is given.
     */
    public final Context context;
    /**
     * Cleared together with gatt by disconnectGatt; the RSSI handler looks up the printer's
     * address from this device.
     */
    public BluetoothDevice device;

    /**
     * Replaced or cleared only under the object's lock; isCurrentGatt compares callbacks against
     * this field, so once it is cleared, results from the old connection are ignored.
     */
    public BluetoothGatt gatt;
    /**
     * Chosen by setupCharacteristics and used for every chunk write; cleared on disconnect, and
     * setupCharacteristics skips its search while it is still set.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Characteristics whose descriptors receive notification-enable writes; holds the write
     * characteristic first when it can notify.
     */
    public ArrayList<BluetoothGattCharacteristic> notifyCharacteristics;

    /**
     * Descriptor queue consumed front-first by state 0x10300000, one descriptor write per step;
     * nulled when that state is left.
     */
    public ArrayList<BluetoothGattDescriptor> pendingDescriptors;
    /**
     * Exists only between the 2130706673 and 2130706674 events of state 536870912 (0x20000000);
     * writeData refuses to queue while it is null, and event 258 feeds received bytes into it.
     */
    public GattCallback callback;

    /**
     * The buffer being sent; null means no write is in progress. writeOffset is the next byte to
     * send and writeRemaining the number of bytes still to go.
     */
    public byte[] writeBuffer;
    /**
     * One queued write held while writeBuffer is busy, with pendingLength as its byte count; a
     * third concurrent write is refused.
     */
    public byte[] pendingBuffer;
    public int writeOffset;
    public int writeRemaining;
    public int pendingLength;

    public BluetoothBlePrinter(Context context) {
        super("DzPrinter.BluetoothBLE");
        // Callers may pass null and still get a usable context from CoreApplication.
        this.context = (context == null) ? CoreApplication.getApplication() : context;
        // Starts in state 0x01000000, the same state that every setup failure below returns to.
        this.setState(0x01000000);
    }

    /**
     * Returns a service's characteristics unless the service is on the Bluetooth base UUID
     * (0000xxxx-0000-1000-8000-00805F9B34FB), carries FFC0 in the 16-bit position, or has no
     * characteristics. Each of these cases is signalled by null, so callers need only one check.
     */
    public static List<BluetoothGattCharacteristic> filterCharacteristics(BluetoothGattService service) {
        // UUID.toString gives lower-case hex, so it is uppercased before being compared with the
        // upper-case base UUID and FFC0.
        String uuid = ByteStrings.toUpperSafe(service.getUuid().toString());
        if (uuid.startsWith("0000") && uuid.endsWith("-0000-1000-8000-00805F9B34FB")) {
            return null;
        }
        // Compares the 16-bit part of the UUID
        if ("FFC0".equals(TextUtils.isEmpty(uuid) ? uuid
                : 4 >= uuid.length() ? "" : 8 >= uuid.length() ? uuid.substring(4) : uuid.substring(4, 8))) {
            return null;
        }
        // Example for the check above: a 36-character id such as 1234FFC0-... yields substring(4,
        // 8) = FFC0 and is dropped. Ids of at most four characters are then compared as strings
        // against the range 1800 to 2AFF and against FFC0.
        int i = uuid.length();
        if (i <= 4) {
            if (uuid.compareTo("1800") >= 0 && uuid.compareTo("2AFF") <= 0) {
                return null;
            }
            if ("FFC0".equals(uuid)) {
                return null;
            }
        }
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        // An empty list is turned into null, the same result as an excluded service.
        return characteristics != null && characteristics.size() > 0 ? characteristics : null;
    }

    /**
     * Queues count bytes of deviceHandle and returns whether they were accepted. The first write
     * is started at once through event 513. While it runs, one more buffer waits in pendingBuffer,
     * and any further call returns false. The array is kept by reference, so callers must not
     * change it until the write ends.
     */
    public final boolean writeData(int count, byte[] deviceHandle) {
        // Rejects null, non-positive counts and counts past the array end; for example, count 10
        // on an 8-byte array returns false.
        if (deviceHandle == null || count <= 0 || count > deviceHandle.length) {
            return false;
        }
        synchronized (this) {
            // With no callback the machine is outside state 536870912, so writes are refused.
            if (this.callback == null) return false;
        }
        // Queued under the same lock as the write state's hand-over, so a write queued while the
        // current one finishes is either taken up or started anew, never dropped.
        synchronized (this) {
            if (this.writeBuffer == null) {
                this.writeBuffer = deviceHandle;
                this.writeOffset = 0;
                this.writeRemaining = count;
                // When dispatch returns 0, the write is abandoned and the slot freed so a later
                // call can start afresh.
                if (this.dispatch(513, 0, null) == 0) {
                    this.writeBuffer = null;
                    return false;
                }
                LOG.info("BluetoothBLE.write(" + count + ") is submitted successfully");
                return true;
            }
            if (this.pendingBuffer == null) {
                this.pendingBuffer = deviceHandle;
                this.pendingLength = count;
                LOG.info("BluetoothBLE.write(" + count + ") is pending successfully");
                return true;
            }
            return false;
        }
    }

    /**
     * Every GATT result task calls this with the BluetoothGatt it came from; after disconnectGatt
     * clears the field, the comparison fails and the result is dropped.
     */
    public final boolean isCurrentGatt(BluetoothGatt gatt) {
        synchronized (this) {
            return gatt == this.gatt;
        }
    }

    /**
     * Called with Connecting, Connected2 and Connected as the setup proceeds.
     */
    public abstract void onConnectionChanged(BluetoothDevice device, ConnectionState state);

    /**
     * Chooses writeCharacteristic and fills notifyCharacteristics from the discovered services.
     * Returns true only when a write characteristic was found and at least one notifying
     * characteristic exists; needs gatt to be set. The first pass wants one characteristic that
     * both notifies and takes writes without response. The second pass, run only if that fails,
     * pairs a service's first write-capable characteristic with a notifying one from the same
     * service.
     */
    public final boolean setupCharacteristics(List<BluetoothGattService> gattServices) {
        boolean flag;
        if (gattServices != null && gattServices.size() > 0 && this.gatt != null) {
            List<BluetoothGattCharacteristic> characteristics;
            // 0x10: notify, 0x04: write without response
            for (BluetoothGattService gs : gattServices) {
                // Stops scanning services once a characteristic is chosen; the inner break only
                // leaves the characteristic loop.
                if (this.writeCharacteristic != null) break;
                characteristics = filterCharacteristics(gs);
                if (characteristics != null) {
                    for (BluetoothGattCharacteristic ch : characteristics) {
                        if ((ch.getProperties() & 0x10) != 0 && (ch.getProperties() & 0x04) != 0) {
                            try {
                                // A candidate is accepted only if local notification can be
                                // enabled on it; a refusal or an exception moves on to the next
                                // candidate.
                                if (gatt.setCharacteristicNotification(ch, true)) {
                                    writeCharacteristic = ch;
                                    break;
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Fallback for services where writing and notifying sit on different characteristics;
            // it does nothing when the first pass succeeded, because the break fires at once.
            for (BluetoothGattService gs : gattServices) {
                if (writeCharacteristic != null) break;
                characteristics = filterCharacteristics(gs);
                if (characteristics != null) {
                    BluetoothGattCharacteristic c = null;
                    for (BluetoothGattCharacteristic ch : characteristics) {
                        if ((ch.getProperties() & 0x04) != 0) {
                            c = ch;
                            break;
                        }
                    }
                    if (c != null) {
                        for (BluetoothGattCharacteristic ch : characteristics) {
                            if ((ch.getProperties() & 0x10) != 0) {
                                try {
                                    if (this.gatt.setCharacteristicNotification(ch, true)) {
                                        // The write characteristic becomes c, the write-capable
                                        // one, not the ch whose notification was just enabled.
                                        this.writeCharacteristic = c;
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            if (this.writeCharacteristic == null) {
                flag = false;
            } else {
                // Rebuilt on every call. Because the write characteristic is added first when it
                // notifies, its configuration descriptor is queued first later on.
                this.notifyCharacteristics = new ArrayList<>();
                if ((this.writeCharacteristic.getProperties() & 16) != 0) {
                    this.notifyCharacteristics.add(this.writeCharacteristic);
                }
                for (BluetoothGattService gs : gattServices) {
                    characteristics = filterCharacteristics(gs);
                    if (characteristics != null) {
                        for (BluetoothGattCharacteristic ch : characteristics) {
                            // Every other notifying characteristic of every service that passes
                            // the filter is added, including ones whose local notification was
                            // never enabled here.
                            if (ch != this.writeCharacteristic &&
                                    (ch.getProperties() & 16) != 0) {
                                this.notifyCharacteristics.add(ch);
                            }
                        }
                    }
                }
                flag = !this.notifyCharacteristics.isEmpty();
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Detaches the current connection. The fields are cleared under the lock so isCurrentGatt
     * rejects late results. Then the old gatt and device go into a PrinterSettings task posted to
     * the main handler. With gatt already null it returns at once, so repeated calls do nothing.
     */
    public final void disconnectGatt() {
        // Read before taking the lock; this local copy is what gets handed on after the field is
        // cleared.
        final BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            final BluetoothDevice device = this.device;
            synchronized (this) {
                this.device = null;
                this.gatt = null;
                this.writeCharacteristic = null;
                this.notifyCharacteristics = null;
            }
            RfidPrinterBase.getMainHandler().post(new PrinterSettings(this, gatt, device, 1));
        }
    }

    /**
     * Ends the current write. It clears writeBuffer so writeData can start a new one. If this
     * printer is the owner's active one, it reports event 10485760 to the owning BondStateMachine,
     * with result 1 on success and 0 on failure. Then it moves to 537919744, which is 0x20100100,
     * the same state MTU negotiation ends in.
     */
    public final void finishWrite(boolean success) {
        this.writeBuffer = null;
        if (success) {
            LOG.info("BluetoothBLE.writeFinished() success.");
        } else {
            Log.w(LOG.tag, "BluetoothBLE.writeFinished() failed.");
        }
        // Assumes the concrete printer is a PrinterStateListener; only the owner's active printer
        // reports the outcome.
        PrinterStateListener collector = (PrinterStateListener) this;
        BondStateMachine owner = collector.owner;
        if (collector == owner.activePrinter) {
            owner.machine.dispatch(10485760, success ? 1 : 0, null);
        }
        this.setState(537919744);
    }

    /**
     * Handles one event for the current state. States arm their timers on 2130706673 and cancel
     * them on 2130706674. The cases for 2130706675 and 2130706676 follow the waits armed with
     * sendDelayedDefault and sendDelayedAlt. 2130706678 is the explicit limit set with
     * sendDelayed. Numbered events 1 to 5, 0x101 and 258 carry GATT results or data.
     */
    @Override
    public final int handleEvent(Object eventInfo, int currentState, int eventCode, int result) {
        switch (currentState) {
            case 0x01000000: {
                // Closes the GATT, so each setState(0x01000000) on a failure path ends the
                // connection.
                if (eventCode == 2130706673) {
                    this.disconnectGatt();
                    return 0;
                }
                return 0;
            }
            case 0x10000000: {
                switch (eventCode) {
                    case 2130706673: {
                        this.onConnectionChanged(this.device, ConnectionState.Connecting);
                        // Ten seconds for the whole connection setup: 2130706678 returns the
                        // machine to 0x01000000 unless 2130706674 removes it first.
                        this.sendDelayed(10000L, 2130706678);
                        return 0;
                    }
                    case 2130706674: {
                        this.removeMessages(2130706678);
                        return 0;
                    }
                    case 2130706678: {
                        this.setState(0x01000000);
                        return 1;
                    }
                    default:
                        return 0;
                }
            }
            case 0x10100000: {
                // Event 1 carries the value from DelayedGattTask; only result 2 goes on to service
                // discovery, and other values leave the state unchanged.
                if (eventCode == 1) {
                    if (result == 2) {
                        try {
                            // Asks for BluetoothGatt.CONNECTION_PRIORITY_HIGH (1); a failure here
                            // is only logged and does not stop discovery.
                            this.gatt.requestConnectionPriority(1);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            // The discovery result comes back as event 2 in 270532608
                            // (0x10200000); if discovery cannot be started, the connection is
                            // abandoned.
                            if (this.gatt.discoverServices()) {
                                this.setState(270532608);
                                return 1;
                            }
                        } catch (Throwable e1) {
                            e1.printStackTrace();
                        }
                        this.setState(0x01000000);
                        return 1;
                    }
                    return 1;
                }
                switch (eventCode) {
                    case 2130706673: {
                        // Ten seconds for event 1 to arrive before 2130706675 abandons the
                        // attempt.
                        this.sendDelayedDefault(10000L);
                        return 0;
                    }
                    case 2130706674: {
                        this.cancelDefault();
                        return 0;
                    }
                    case 2130706675: {
                        this.setState(0x01000000);
                        return 1;
                    }
                    default:
                        return 0;
                }
            }
            case 0x10200000: {
                if (eventCode == 2) {
                    try {
                        // Result 0 is BluetoothGatt.GATT_SUCCESS. Only success with usable
                        // characteristics moves on to 271581184 (0x10300000); anything else,
                        // including an exception, abandons the connection.
                        if (result == 0 && this.setupCharacteristics(this.gatt.getServices())) {
                            this.setState(271581184);
                            return 1;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    this.setState(0x01000000);
                    return 1;
                }
                switch (eventCode) {
                    case 2130706673: {
                        this.onConnectionChanged(this.device, ConnectionState.Connected2);
                        this.sendDelayedDefault(10000L);
                        return 0;
                    }
                    case 2130706674: {
                        this.cancelDefault();
                        return 0;
                    }
                    case 2130706675: {
                        this.setState(0x01000000);
                        return 1;
                    }
                    default:
                        return 0;
                }
            }
            case 0x10300000: {
                switch (eventCode) {
                    case 2130706673: {
                        // Configuration descriptors are written first
                        List<BluetoothGattDescriptor> subs = new ArrayList<>();
                        // The queue holds each characteristic's configuration descriptor in
                        // characteristic order, then all their other descriptors. Example: A with
                        // config and D1, and B with only config, give A.config, B.config, D1.
                        this.pendingDescriptors = new ArrayList<>();
                        for (BluetoothGattCharacteristic c : this.notifyCharacteristics) {
                            List<BluetoothGattDescriptor> descriptors = c.getDescriptors();
                            BluetoothGattDescriptor config = c.getDescriptor(CLIENT_CONFIG_UUID);
                            if (config != null) {
                                this.pendingDescriptors.add(config);
                                // addAll also added the config descriptor, so remove takes it back
                                // out and it is written only once.
                                subs.addAll(descriptors);
                                subs.remove(config);
                            } else {
                                subs.addAll(descriptors);
                            }
                        }
                        this.pendingDescriptors.addAll(subs);
                        // The first descriptor write starts 10 ms later via 2130706676. The 3000
                        // ms wait is renewed after each write and abandons the connection if no
                        // event 3 follows.
                        this.sendDelayedDefault(3000L);
                        this.sendDelayedAlt(10L);
                        return 0;
                    }
                    case 2130706674: {
                        this.pendingDescriptors = null;
                        this.cancelDefault();
                        this.cancelAlt();
                        return 0;
                    }
                    case 2130706675: {
                        this.setState(0x01000000);
                        return 1;
                    }
                    // Event 3 from GattEventTask and the short retry both take the next
                    // descriptor; the status carried by event 3 does not change what happens. An
                    // empty queue moves on to MTU negotiation.
                    case 3:
                    case 2130706676: {
                        if (this.pendingDescriptors == null || this.pendingDescriptors.isEmpty()) {
                            this.setState(0x10400000);
                            return 1;
                        }
                        BluetoothGattDescriptor descriptor = this.pendingDescriptors.get(0);
                        this.pendingDescriptors.remove(0);
                        try {
                            // Every queued descriptor, configuration or not, is written with
                            // ENABLE_NOTIFICATION_VALUE.
                            if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                if (this.gatt.writeDescriptor(descriptor)) {
                                    this.sendDelayedDefault(3000L);
                                    return 1;
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // A descriptor that cannot be written is skipped; the next one is tried
                        // after 10 ms.
                        this.sendDelayedAlt(10L);
                        return 1;
                    }
                    default:
                        return 0;
                }
            }
            case 0x10400000: {
                switch (eventCode) {
                    case 2130706673: {
                        // counter indexes MTU_SIZES. On devices whose Build.MANUFACTURER matches
                        // the string here, it starts at 1, which skips the 153-byte request.
                        this.counter = "LeMobile".equalsIgnoreCase(Build.MANUFACTURER) ? 1 : 0;
                        this.sendDelayedAlt(1L);
                        return 0;
                    }
                    case 2130706674: {
                        this.cancelDefault();
                        this.cancelAlt();
                        return 0;
                    }
                    case 4:
                    case 2130706675: {
                        // Stops when event 4 reports status 0, or once every size has been tried.
                        // Trace: counter 0 requests 153; a 2130706675 or a failed event 4 raises
                        // it to 1, and 63 is requested 1 ms later. After 23 is tried, counter
                        // reaches 3 and the machine moves on regardless.
                        if (eventCode == 4 && result == 0 || ++this.counter >= MTU_SIZES.length) {
                            this.setState(0x20100100);
                            return 1;
                        }
                        this.sendDelayedAlt(1L);
                        return 1;
                    }
                    case 2130706676: {
                        try {
                            // A request that cannot be sent ends negotiation at once.
                            if (this.gatt.requestMtu(MTU_SIZES[this.counter])) {
                                this.sendDelayedDefault(3000L);
                                return 1;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        this.setState(0x20100100);
                        return 1;
                    }
                    default:
                        return 0;
                }
            }
            case 536870912: {
                if (eventCode == 258) {
                    // Each received byte goes to the parser in order; a null or empty payload is
                    // ignored.
                    PackageReader reader = this.callback;
                    byte[] data = (byte[]) eventInfo;
                    if (data != null && data.length > 0) {
                        for (byte value : data) {
                            reader.receiveByte(value);
                        }
                    }
                    return 1;
                }
                switch (eventCode) {
                    case 2130706673: {
                        synchronized (this) {
                            // Creating the parser here lets writeData accept writes; each entry
                            // gets a fresh parser, so no partial input carries over from an
                            // earlier session.
                            this.callback = new GattCallback(this);
                        }
                        this.onConnectionChanged(this.device, ConnectionState.Connected);
                        return 0;
                    }
                    case 2130706674: {
                        synchronized (this) {
                            this.callback = null;
                        }
                        return 0;
                    }
                    default:
                        return 0;
                }
            }
            case 0x20100000: {
                // Event 513 comes from writeData and starts sending the buffer just stored.
                if (eventCode == 513) {
                    this.setState(0x20200100);
                    return 1;
                }
                // 514 with a nonzero result switches to RSSI polling in 0x20100400; 514 with
                // result 0 in that state switches back to 0x20100100.
                if (eventCode == 514) {
                    if (result != 0) {
                        this.setState(0x20100400);
                        return 1;
                    }
                    return 1;
                }
                return 0;
            }
            case 0x20100400: {
                switch (eventCode) {
                    case 5: {
                        // Only a successful read with a negative value is reported; eventInfo is
                        // the Integer boxed by DelayedGattTask.
                        if (result == 0 && eventInfo instanceof Integer) {
                            Integer rssi = (Integer) eventInfo;
                            if (rssi < 0) {
                                PrinterStateListener collector = (PrinterStateListener) this;
                                BondStateMachine owner = collector.owner;
                                if (collector == owner.activePrinter) {
                                    PrinterAddressWithRssi entry = null;
                                    PrinterAddress address = owner.findAddress(null, BluetoothUtils.getDeviceAddress(collector.device));
                                    // Published only for a known address whose shown name does not
                                    // classify as 1; address type 2 also needs
                                    // CoreApplication.hasBluetoothLe() to be true.
                                    if (address != null
                                            && 1 != BluetoothUtils.classifyDeviceName(address.shownName, null)) {
                                        int addressType = address.addressType;
                                        if (addressType != 2 || CoreApplication.hasBluetoothLe()) {
                                            entry = new PrinterAddressWithRssi(address, addressType, rssi);
                                        }
                                    }
                                    if (entry != null) {
                                        owner.notifyListeners(OperationStatus.Info, entry);
                                    }
                                }
                            }
                        }
                        // Polling continues every 300 ms, whether or not a value was reported.
                        this.sendDelayedDefault(300L);
                        return 1;
                    }
                    case 514: {
                        if (result == 0) {
                            this.setState(0x20100100);
                            return 0;
                        }
                        return 0;
                    }
                    case 2130706673: {
                        this.sendDelayedDefault(10L);
                        return 0;
                    }
                    case 2130706674: {
                        this.cancelDefault();
                        return 0;
                    }
                    case 2130706675: {
                        try {
                            // A read that starts waits for event 5; if it cannot start, the next
                            // attempt comes 3 s later.
                            if (this.gatt.readRemoteRssi()) break;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        this.sendDelayedDefault(3000L);
                        break;
                    }
                    default:
                        return 0;
                }
                return 1;
            }
            case 0x20200000: {
                switch (eventCode) {
                    case 0x101: {
                        // A nonzero status on 0x101 while a buffer is held fails the whole write.
                        if (this.writeBuffer != null && result != 0) {
                            this.finishWrite(false);
                            return 1;
                        }
                        return 1;
                    }
                    case 2130706673: {
                        // Logs the byte at writeOffset + 1 when at least two bytes remain.
                        LOG.debug("mBluetoothGatt.writeCharacteristic() start " + this.writeRemaining
                                + (this.writeRemaining >= 2 ? ", command ".concat(FlagFormatter.toHex(this.writeBuffer[this.writeOffset + 1], false, 1)) : ""));
                        // Overall write limit: 3 ms per remaining byte plus 3000 ms, so 50 bytes
                        // give 3150 ms; 2130706678 then fails the write.
                        this.sendDelayed(this.writeRemaining * 3 + 3000, 2130706678);
                        return 0;
                    }
                    case 2130706674: {
                        LOG.debug("mBluetoothGatt.writeCharacteristic() finished.");
                        // Leaving the write states drops both the current and the queued buffer.
                        this.pendingBuffer = null;
                        this.writeBuffer = null;
                        this.removeMessages(2130706678);
                        return 0;
                    }
                    case 2130706678: {
                        this.finishWrite(false);
                        return 1;
                    }
                    default:
                        break;
                }
                return 0;
            }
            case 0x20200100: {
                switch (eventCode) {
                    case 2130706673: {
                        // The first chunk goes out without delay.
                        this.sendDelayedDefault(0L);
                        return 0;
                    }
                    case 2130706674: {
                        this.cancelDefault();
                        return 0;
                    }
                    case 2130706675: {
                        // All bytes are sent: either the queued buffer is started from offset 0,
                        // or the write finishes successfully.
                        if (this.writeRemaining <= 0) {
                            // Under the lock writeData queues with, so a write queued meanwhile is
                            // either taken up here or finds the slot free.
                            synchronized (this) {
                                if (this.pendingBuffer != null) {
                                    this.writeBuffer = this.pendingBuffer;
                                    this.writeOffset = 0;
                                    this.writeRemaining = this.pendingLength;
                                    this.pendingBuffer = null;
                                    LOG.info("BluetoothBLE.write(" + this.writeRemaining + ") for pending data");
                                    this.sendDelayedDefault(1L);
                                    // The overall guard is sized again for the queued buffer.
                                    this.sendDelayed(this.writeRemaining * 3 + 3000, 2130706678);
                                } else {
                                    this.finishWrite(true);
                                    return 1;
                                }
                            }
                        } else {
                            try {
                                // At most 20 bytes per characteristic write
                                int count = this.writeRemaining;
                                // Example: 50 bytes go out as 20, 20 and 10, each chunk taken from
                                // the current writeOffset.
                                if (count > 0x14) {
                                    count = 0x14;
                                }
                                int offset = this.writeOffset;
                                int end = offset + count;
                                byte[] buffer = null;
                                // Bounds check on the slice; end is clamped to the buffer length,
                                // though writeData already keeps count within it.
                                if (this.writeBuffer != null && offset >= 0 && end >= 0 && offset < end && offset < this.writeBuffer.length) {
                                    if (end > this.writeBuffer.length) {
                                        end = this.writeBuffer.length;
                                    }
                                    buffer = new byte[end - offset];
                                    ConnectionSettings.copyBytes(0, offset, end, buffer, this.writeBuffer);
                                }
                                LOG.debug("mBluetoothGatt.writeCharacteristic() count = " + count);
                                // 1 is BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, the
                                // property the characteristic was chosen for.
                                this.writeCharacteristic.setWriteType(1);
                                if (this.writeCharacteristic.setValue(buffer)
                                        && this.gatt.writeCharacteristic(this.writeCharacteristic)) {
                                    // Offset and remaining count advance only after the chunk is
                                    // handed to the stack; a refused chunk fails the whole write.
                                    this.writeOffset += count;
                                    this.writeRemaining -= count;
                                    this.setState(0x20200200);
                                    return 1;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            this.finishWrite(false);
                            return 1;
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            }
            case 0x20200200: {
                switch (eventCode) {
                    case 2130706673: {
                        // The next chunk follows within 2060 ms even when no 0x101 arrives.
                        this.sendDelayedDefault(2060);
                        return 0;
                    }
                    case 2130706674: {
                        this.cancelDefault();
                        return 0;
                    }
                    case 2130706675: {
                        this.setState(0x20200100);
                        return 1;
                    }
                    case 0x101:
                        // A successful 0x101 moves on after 4 ms instead of waiting out the 2060
                        // ms; a failed one is handled by the write-limit state above.
                        if (this.writeBuffer == null || result != 0) {
                            return 0;
                        }
                        this.sendDelayedDefault(4L);
                        return 0;
                    default:
                        break;
                }
                return 0;
            }
        }
        return 0;
    }
}

/*
 * Handler.Callback with two modes chosen by type. Mode 0 forwards every message to its
 * StateMachine owner's dispatch. In the other mode the owner is a BondStateMachine worker.
 * Messages with what 32 are parsed as NFC tag intents and turn into a printer-info task posted 600
 * ms later. Message 2 gathers the pending cancel bits, and message 536870912 stores a
 * PrinterCommand reply. Every message except 32 then goes to the main state machine, which can ask
 * for the message to be kept or, for what 8388608, leave a socket to be closed.
 */
package bluetooth.core;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import app.dzprinter.BondStateMachine;
import app.dzprinter.OperationStatus;
import app.dzprinter.PrinterNfcInfo;
import bluetooth.BluetoothUtils;
import app.dzprinter.PrinterCommand;
import tasks.DeferredTask;

import java.util.ArrayList;

public final class MessageHandler implements Handler.Callback {
    public Object owner;
    /**
     * 0 expects a StateMachine owner; any other value expects a BondStateMachine owner.
     */
    public final int type;

    public MessageHandler(int i) {
        this.type = i;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        switch (this.type) {
            // StateMachine.ensureHandler sets owner to the machine before it builds the Handler.
            case 0:
                ((StateMachine) this.owner).dispatch(message.what, message.arg1, message.obj);
                return true;
            default:
                BondStateMachine bondStateMachine = (BondStateMachine) this.owner;
                Logger logger = BondStateMachine.LOG;
                Log.v(logger.tag, String.format("handleMessage(0x%08X, %s)", Integer.valueOf(message.what), message.toString()));
                int i = message.what;
                if (i != 2) {
                    // The NFC intent is handled entirely here and is never dispatched to the state
                    // machine.
                    if (i == 32) {
                        Object obj = message.obj;
                        if (!(obj instanceof Intent)) {
                            return true;
                        }
                        Intent intent = (Intent) obj;
                        PrinterNfcInfo printerNfcInfo = null;
                        Parcelable[] parcelables = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
                        if (parcelables != null && parcelables.length > 0 && parcelables[0] != null) {
                            // Only the first record of the first NDEF message is read.
                            byte[] payload = ((NdefMessage) parcelables[0]).getRecords()[0].getPayload();
                            // frame: 0xAA, body length, ..., 0xBB
                            if (payload != null && payload.length >= 9 && payload[0] == -86
                                    && payload[payload.length - 1] == -69
                                    && (payload[1] & 0xff) == payload.length - 3
                                    && payload.length > 25) {
                                // The text stops before the final 0xBB byte, or earlier at a NUL.
                                // For example, a 30-byte payload must have payload[1] == 27, and
                                // its name ends by index 28 at the latest.
                                int length = payload.length - 1;
                                // A null charset makes readCString fall back to
                                // CoreApplication.defaultCharset.
                                String cString = ByteStrings.readCString(payload, new FlagFormatter(24), length, null);
                                // Bytes 7 down to 2 give the address, so payload[7] becomes the
                                // first "XX:" group.
                                String macAddress = ByteStrings.formatMacAddress(payload[7], payload[6], payload[5], payload[4], payload[3], payload[2]);
                                // Byte 10 is the device type and byte 15 is a single value. Bytes
                                // 11-12 and 13-14 are each combined into one number.
                                printerNfcInfo = new PrinterNfcInfo(payload[10] & 0xff, cString, null, null, macAddress, payload[15] & 0xff, FlagFormatter.combine(payload[11], payload[12]), FlagFormatter.combine(payload[13], payload[14]), null, null, null, 0, 0, 0);
                            }
                        }
                        // Only device types 1 through 63 schedule the task. A failed parse leaves
                        // printerNfcInfo null and nothing is posted.
                        if (printerNfcInfo != null && printerNfcInfo.deviceType > 0 && printerNfcInfo.deviceType <= 63) {
                            DeferredTask deferredTask = new DeferredTask(9);
                            deferredTask.receiver = bondStateMachine;
                            deferredTask.payload = printerNfcInfo;
                            bondStateMachine.postDelayed(deferredTask, 600L);
                        }
                        return true;
                    }
                    if (i != 536870912) {
                        boolean cancelled;
                        // The what value is used as a bit mask. If any of its bits are pending,
                        // the operation is finished as Cancelled and never reaches the machine.
                        synchronized (bondStateMachine.lock) {
                            cancelled = (bondStateMachine.pendingMask & message.what) != 0;
                        }
                        if (cancelled) {
                            bondStateMachine.finishOperation(message, OperationStatus.Cancelled);
                            return true;
                        }
                    } else {
                        Object obj2 = message.obj;
                        if (obj2 instanceof PrinterCommand) {
                            bondStateMachine.lastReply = (PrinterCommand) obj2;
                        } else {
                            logger.warn("Invalid WhatOnReadDataPackage message!");
                        }
                    }
                } else {
                    synchronized (bondStateMachine.lock) {
                        // All pending bits move into arg1 and the mask is cleared in one locked
                        // step, so the machine sees each bit once.
                        message.arg1 |= bondStateMachine.pendingMask;
                        bondStateMachine.pendingMask = 0;
                    }
                }
                // A result of 2 asks for the message to be kept for later. A result of 0 means no
                // state level took it.
                int iDispatch = bondStateMachine.machine.dispatch(message.what, message.arg1, message.obj);
                if (iDispatch == 2) {
                    // keep a copy of the message for later processing
                    Bundle bundlePeekData = message.peekData();
                    // Clearing the data first stops Message.obtain from copying the bundle. The
                    // original and the copy then both get the same bundle back.
                    message.setData(null);
                    Message messageObtain = Message.obtain(message);
                    message.setData(bundlePeekData);
                    Message queued;
                    if (messageObtain != null) {
                        messageObtain.setData(bundlePeekData);
                        queued = messageObtain;
                    } else {
                        queued = null;
                    }
                    if (queued != null) {
                        // The list is created on first use.
                        if (bondStateMachine.pendingMessages == null) {
                            bondStateMachine.pendingMessages = new ArrayList<>();
                        }
                        bondStateMachine.pendingMessages.add(queued);
                    }
                } else if (iDispatch == 0 && message.what == 8388608) {
                    Object obj3 = message.obj;
                    // A socket carried by a message that no state took is closed here.
                    if (obj3 instanceof BluetoothSocket) {
                        BluetoothUtils.closeSocket((BluetoothSocket) obj3);
                    }
                }
                // Every message counts as handled, so the Handler's own handleMessage never runs.
                return true;
        }
    }
}

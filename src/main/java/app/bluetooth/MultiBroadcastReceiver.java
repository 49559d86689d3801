/*
 * Routes system Bluetooth broadcasts, a barcode decode broadcast and a close request to the object
 * in target, doing each owner's reaction inside onReceive. Each branch checks the action and
 * extras against state held in target. It then changes that state directly (resetting a
 * ConnectionState, clearing an address, unregistering a listener), posts a task to a handler or UI
 * thread, or starts a thread that opens an RFCOMM socket. Branches share nothing but target's
 * fields, which they read and write without locking.
 */
package app.bluetooth;

import app.connection.ReceiverHost;

import dispatch.DispatchTask;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.pda.MainActivity;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.io.IOException;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import app.plugins.BondStateTask;
import app.plugins.BluetoothPrinterPlugin;
import app.plugins.ScanEventTask;

import checks.Checks;

import app.labelprinter.TraceFlags;
import app.labelprinter.BluetoothConnection;
import app.labelprinter.BluetoothPrinterSession;
import app.labelprinter.PrintSessionFactory;

import printer.PrinterEventForwarder;

import app.connection.BarcodeResult;
import app.connection.ConnectionState;

import app.labelprinter.model.DisconnectEvent;

/**
 * One receiver type serves several registrations. kind picks the branch and fixes target's type: 0
 * ReceiverHost, 1 WebViewActivity, 2 BluetoothPrinterPlugin, 3 MainActivity, 4
 * BluetoothPrinterSession, 5 PrintSessionFactory, any other value BluetoothConnection. A
 * mismatched pair throws ClassCastException on the first matching broadcast.
 */
public final class MultiBroadcastReceiver extends BroadcastReceiver {
    // Selects the behaviour of onReceive and the type of target
    public final int kind;
    /**
     * Never null-checked: every branch that uses target dereferences it directly, so a null target
     * fails on the first broadcast that reaches such code.
     */
    public final Object target;

    public MultiBroadcastReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

    switch (kind) {
        case 0: {
            // In this branch a missing action makes the equals calls throw, and the outer catch
            // turns that into a silent return; the same catch covers every other failure in the
            // branch.
            String action = intent.getAction();
            try {
                // The nested tests route STATE_CHANGED to the adapter-off check, ACL_DISCONNECTED
                // to the connection reset and FOUND to the name read, and they ignore all other
                // actions.
                if (!action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                    if (!action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                        if (action.equals("android.bluetooth.device.action.FOUND")) {
                            BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (bluetoothDevice != null) {
                                // Stays empty when BLUETOOTH_CONNECT is denied on API 31 and
                                // above; getName itself may also return null.
                                String str = "";
                                // From API 31 the device name may only be read with BLUETOOTH_CONNECT granted
                                if (Build.VERSION.SDK_INT >= 31) {
                                    if (((ReceiverHost) target).application.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == 0) {
                                        str = bluetoothDevice.getName();
                                    }
                                } else {
                                    str = bluetoothDevice.getName();
                                }
                                int i = TraceFlags.DEBUG_TAG_LEVEL;
                                TextUtils.isEmpty(str);
                            }
                        }
                    } else {
                        // This inner catch swallows failures of the disconnect handling, such as a
                        // missing device extra making getName throw.
                        try {
                            intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                            BluetoothDevice bluetoothDevice2 = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            bluetoothDevice2.getName();
                            int i3 = TraceFlags.DEBUG_TAG_LEVEL;
                            // A device without a name can never match connectedName, so its
                            // disconnect is ignored.
                            if (bluetoothDevice2.getName() != null) {
                                BarcodeResult barcodeResult2 = ((ReceiverHost) target).barcodeResult;
                                // Resets only when the disconnected device is the one recorded as
                                // connected and the state is not already closed. For example, with
                                // connectedName "P1" and closed false, a disconnect from "P1"
                                // resets, while the same event after closing does nothing.
                                if (barcodeResult2 != null && bluetoothDevice2.getName().equals(barcodeResult2.connectionState.connectedName) && !barcodeResult2.connectionState.closed) {
                                    ConnectionState.reset(barcodeResult2.connectionState);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // A missing extra reads as -1, which never matches 10, so the broadcast is
                    // ignored.
                    int intExtra = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                    int i0 = TraceFlags.DEBUG_TAG_LEVEL;
                    // 10 is BluetoothAdapter.STATE_OFF
                    if (intExtra == 10) {
                        // Adapter off resets the connection whichever device was connected, but
                        // only when a BarcodeResult exists.
                        BarcodeResult barcodeResult3 = ((ReceiverHost) target).barcodeResult;
                        if (barcodeResult3 != null) {
                            ConnectionState.reset(barcodeResult3.connectionState);
                        }
                    }
                }
                return;
            } catch (Exception e) {
                e.getMessage();
                int i4 = TraceFlags.DEBUG_TAG_LEVEL;
                return;
            }
        }
        case 1: {
            // Constant-first equals makes a null action fall through to a plain return instead of
            // throwing.
            if ("close action".equals(intent.getAction())) {
                ((WebViewActivity) target).finish();
                return;
            }
            return;
        }
        case 2: {
            // A null intent or null action ends this branch without any work.
            final String action2 = intent != null ? intent.getAction() : null;
            if (action2 != null) {
                // Actions are matched by hash first and then confirmed with equals, so an action
                // that merely shares a hash returns without doing anything.
                switch (action2.hashCode()) {
                    case -1780914469:
                        if (action2.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
                            Log.d("LabelPrintPlugin", "Discovery finished");
                            BluetoothPrinterPlugin bluetoothPrinterPlugin = (BluetoothPrinterPlugin) target;
                            bluetoothPrinterPlugin.getClass();
                            // The work is posted to the plugin's mainHandler rather than run here;
                            // the second ScanEventTask argument tells the events apart, 1 for
                            // discovery finished and 0 for started.
                            bluetoothPrinterPlugin.mainHandler.post(new ScanEventTask(bluetoothPrinterPlugin, 1));
                            return;
                        }
                        return;
                    case 6759640:
                        if (action2.equals("android.bluetooth.adapter.action.DISCOVERY_STARTED")) {
                            Log.d("LabelPrintPlugin", "Discovery started");
                            BluetoothPrinterPlugin bluetoothPrinterPlugin2 = (BluetoothPrinterPlugin) target;
                            bluetoothPrinterPlugin2.getClass();
                            bluetoothPrinterPlugin2.mainHandler.post(new ScanEventTask(bluetoothPrinterPlugin2, 0));
                            return;
                        }
                        return;
                    case 1167529923:
                        if (action2.equals("android.bluetooth.device.action.FOUND")) {
                            try {
                                BluetoothDevice bluetoothDevice3 = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                                if (bluetoothDevice3 != null) {
                                    // Null names and addresses both become empty strings, so the
                                    // length test and the map values below never see null.
                                    String str2 = "";
                                    String name2 = bluetoothDevice3.getName();
                                    if (name2 == null) {
                                        name2 = str2;
                                    }
                                    String address = bluetoothDevice3.getAddress();
                                    if (address != null) {
                                        str2 = address;
                                    }
                                    int bondState = bluetoothDevice3.getBondState();
                                    int type = bluetoothDevice3.getType();
                                    // Only classic (1) and dual-mode (3) devices are reported
                                    boolean supported = type == 1 || type == 3;
                                    final String str3 = str2;
                                    Log.d("LabelPrintPlugin", "Found device: name='" + name2 + "', address='" + str2 + "', bondState=" + bondState + ", type=" + type);
                                    BluetoothPrinterPlugin bluetoothPrinterPlugin3 = (BluetoothPrinterPlugin) target;
                                    // A device is reported only if its name is non-empty and its
                                    // type is supported. foundDevices.add runs last, so the
                                    // address is recorded only when the first two tests pass, and
                                    // a false result from add suppresses the report. Example: a
                                    // type 2 device named "Printer" is never recorded and never
                                    // reported.
                                    if (name2.length() > 0 && supported && bluetoothPrinterPlugin3.foundDevices.add(str3)) {
                                        // The map sent to the handler carries the name, the
                                        // address, the boxed bond state and the result of
                                        // isIxlebexName for this name.
                                        Map deviceInfo = MapsKt.mapOf(new Pair[]{new Pair("name", name2), new Pair("address", str3), new Pair("bondState", Integer.valueOf(bondState)), new Pair("isIxlebex", Boolean.valueOf(bluetoothPrinterPlugin3.isIxlebexName(name2)))});
                                        bluetoothPrinterPlugin3.mainHandler.post(new DispatchTask(4, bluetoothPrinterPlugin3, deviceInfo));
                                        return;
                                    }
                                }
                                return;
                            } catch (SecurityException e2) {
                                Log.e("LabelPrintPlugin", "SecurityException in ACTION_FOUND: " + e2.getMessage());
                                return;
                            }
                        } else {
                            return;
                        }
                    case 2116862345:
                        if (action2.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                            try {
                                BluetoothDevice bluetoothDevice4 = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                                // Integer.MIN_VALUE stands for a missing state extra and is passed
                                // on unchanged.
                                int intExtra2 = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
                                int intExtra3 = intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", Integer.MIN_VALUE);
                                // A missing device extra is logged as null, and BondStateTask is
                                // still posted with the null device.
                                Log.d("LabelPrintPlugin", "Bond state changed: " + (bluetoothDevice4 != null ? bluetoothDevice4.getAddress() : null) + ", state=" + intExtra2 + ", prev=" + intExtra3);
                                BluetoothPrinterPlugin bluetoothPrinterPlugin4 = (BluetoothPrinterPlugin) target;
                                bluetoothPrinterPlugin4.mainHandler.post(new BondStateTask(bluetoothPrinterPlugin4, bluetoothDevice4, intExtra2, intExtra3));
                                return;
                            } catch (SecurityException e3) {
                                Log.e("LabelPrintPlugin", "SecurityException in BOND_STATE_CHANGED: " + e3.getMessage());
                                return;
                            }
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            } else {
                return;
            }
        }
        case 3: {
            Checks.checkNotNullParameter("context", context);
            Checks.checkNotNullParameter("intent", intent);
            if (Checks.areEqual(intent.getAction(), "com.android.decodewedge.decode_action")) {
                // Either extra may be null; the string is forwarded, while the type is only
                // logged.
                String stringExtra = intent.getStringExtra("com.android.decode.intentwedge.barcode_string");
                String stringExtra2 = intent.getStringExtra("com.android.decode.intentwedge.barcode_type");
                Log.d("MainActivity", "Received barcode: " + stringExtra + ", type: " + stringExtra2);
                MainActivity mainActivity = (MainActivity) target;
                // runOnUiThread runs the task on the activity's UI thread, posting it there if
                // this receiver runs on another thread.
                mainActivity.runOnUiThread(new DispatchTask(5, mainActivity, stringExtra));
            }
            return;
        }
        case 4: {
            String action4 = intent.getAction();
            if (action4.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // 10 is BluetoothAdapter.STATE_OFF
                if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == 10) {
                    // Adapter off always tears down the session, whatever address it holds;
                    // address is emptied before disconnect is called.
                    BluetoothPrinterSession bluetoothPrinterSession = (BluetoothPrinterSession) target;
                    bluetoothPrinterSession.address = "";
                    bluetoothPrinterSession.disconnect();
                    PrinterEventForwarder printerEventForwarder = bluetoothPrinterSession.connector;
                    if (printerEventForwarder != null) {
                        // Listeners hear of the drop only when a connector is attached, and each
                        // broadcast dispatches a new DisconnectEvent.
                        printerEventForwarder.dispatch(new DisconnectEvent());
                    }
                }
            } else if (action4.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                BluetoothDevice bluetoothDevice5 = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                bluetoothDevice5.getName();
                BluetoothPrinterSession bluetoothPrinterSession2 = (BluetoothPrinterSession) target;
                // Only a disconnect of the stored device acts. Once address is emptied, later
                // ACL_DISCONNECTED broadcasts match nothing, because device addresses are never
                // empty.
                if (bluetoothDevice5.getAddress().equals(bluetoothPrinterSession2.address)) {
                    bluetoothPrinterSession2.address = "";
                    bluetoothPrinterSession2.disconnect();
                    PrinterEventForwarder printerEventForwarder2 = bluetoothPrinterSession2.connector;
                    if (printerEventForwarder2 != null) {
                        printerEventForwarder2.dispatch(new DisconnectEvent());
                    }
                }
            }
            return;
        }
        case 5: {
            String action5 = intent.getAction();
            if (action5.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // 10 is BluetoothAdapter.STATE_OFF
                if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == 10) {
                    PrintSessionFactory printSessionFactory = (PrintSessionFactory) target;
                    // The listener must still be registered on this context, since
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered. Unlike the ACL branch, adapter off leaves address unchanged.
                    context.unregisterReceiver(printSessionFactory.listener);
                    PrinterEventForwarder printerEventForwarder3 = printSessionFactory.connector;
                    if (printerEventForwarder3 != null) {
                        printerEventForwarder3.dispatch(new DisconnectEvent());
                    }
                }
            } else if (action5.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                BluetoothDevice bluetoothDevice6 = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                bluetoothDevice6.getName();
                PrintSessionFactory printSessionFactory2 = (PrintSessionFactory) target;
                if (bluetoothDevice6.getAddress().equals(printSessionFactory2.address)) {
                    // Clearing address first means a second disconnect broadcast for the same
                    // device no longer matches, so the listener is not unregistered again.
                    printSessionFactory2.address = "";
                    context.unregisterReceiver(printSessionFactory2.listener);
                    PrinterEventForwarder printerEventForwarder4 = printSessionFactory2.connector;
                    if (printerEventForwarder4 != null) {
                        printerEventForwarder4.dispatch(new DisconnectEvent());
                    }
                }
            }
            return;
        }
        default: {
            // Reached for every kind outside 0 to 5, negative ones included; bond transitions to
            // states other than bonded are ignored.
            if (intent.getAction().equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                ((BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE")).getName();
                // 12 is BluetoothDevice.BOND_BONDED
                if (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1) == 12) {
                    // The blocking connect runs off the main thread.
                    new Thread(() -> {
                        // The cast runs on the new thread, so a target of the wrong type fails
                        // there rather than in onReceive.
                        BluetoothConnection bluetoothConnection = (BluetoothConnection) target;
                        try {
                            // The socket goes to the device stored in BluetoothConnection, not the
                            // one in the intent, so any device reaching the bonded state starts
                            // this connect.
                            BluetoothDevice bluetoothDevice7 = bluetoothConnection.device;
                            // The socket is an insecure RFCOMM one on BluetoothConnection.sppUuid.
                            // Both streams are fetched before connect; a failed connect closes the
                            // socket and drops them.
                            BluetoothSocket createInsecureRfcommSocketToServiceRecord = bluetoothDevice7.createInsecureRfcommSocketToServiceRecord(BluetoothConnection.sppUuid);
                            bluetoothConnection.socket = createInsecureRfcommSocketToServiceRecord;
                            bluetoothConnection.input = createInsecureRfcommSocketToServiceRecord.getInputStream();
                            bluetoothConnection.output = bluetoothConnection.socket.getOutputStream();
                            // connect blocks this thread until the link is up or an IOException is
                            // thrown.
                            bluetoothConnection.socket.connect();
                        } catch (IOException e5) {
                            e5.printStackTrace();
                            try {
                                // If creating the socket threw, socket still holds whatever was
                                // stored before, possibly null, and that is what gets closed.
                                if (bluetoothConnection.socket != null) {
                                    bluetoothConnection.socket.close();
                                }
                            } catch (IOException ignored) {
                            }
                            // Only IOException reaches this cleanup; other exceptions end the
                            // thread with the fields left as far as they were set.
                            bluetoothConnection.socket = null;
                            bluetoothConnection.input = null;
                            bluetoothConnection.output = null;
                        }
                    }).start();
                }
            }
            // Returns at once; the connect finishes or fails later on its own thread.
            return;
        }
    }
}
}

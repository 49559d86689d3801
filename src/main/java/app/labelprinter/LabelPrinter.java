/*
 * Drives a label printer over Bluetooth for the plugin. getInstance creates the shared object and
 * wires the ConnectionManager, its state and a ProtocolHandler listener, so it must run before
 * connectDevice, getConnectionState, init, print or commitData, which all read the static
 * connection. connectDevice fills state.printer under the state's lock, taking one of two routes
 * chosen from the device name. print walks the connected printer through status, readiness and
 * RFID label checks, reports a failing stage as a PrintErrorEvent through state.manager, and
 * otherwise starts the job on a new executor. commitData then passes drawn pages to the printer,
 * while the second constructor builds a plain RFID record instead.
 */
package app.labelprinter;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.util.Log;

import app.command.CommandResult;
import app.connection.BarcodeResult;
import app.connection.ConnectionState;
import app.connection.ExecutorJob;
import app.device.DeviceUtils;
import app.labelprint.PlatformHandler;
import app.labelprint.ProtocolHandler;
import app.permissions.PluginUtils;
import app.plugins.BluetoothPrinterPlugin;
import app.plugins.PrintJobParams;
import app.labelprinter.model.PrintErrorEvent;
import app.labelprinter.model.RfidParameter;
import app.labelprinter.model.StatusReport;
import com.ixlebex.canvas.image.NBCanvasImage;
import printer.PrinterConnection;
import printer.ProtocolConnector;
import printer.SerialPrinterConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public final class LabelPrinter {
    /**
     * Filled once by getInstance with a kind-0 object; every later getInstance call returns it.
     */
    public static LabelPrinter instance = null;
    /**
     * Overwritten by each print call with that call's parameters before any check runs, so even a
     * rejected job replaces the previous value.
     */
    public static PrintJobParams resultCallback = null;
    /**
     * Set by getInstance from ConnectionManager.getOrCreate; while it is still null, any method
     * here that reads connection.state or calls register throws NullPointerException.
     */
    public static ConnectionManager connection;
    /**
     * Also set by getInstance; after a successful connectDevice its target is cast to
     * BluetoothPrinterPlugin and that plugin's connected flag is set to true.
     */
    public static PlatformHandler printerCallback;

    // 0 = shared printer instance, 1 = RFID record built from raw bytes
    public final int kind;
    /**
     * On the shared instance getInstance sets this to an empty string and init replaces it with
     * the font directory path; on an RFID record it holds the hex of the raw bytes.
     */
    public String rfid;
    public int index;

    public LabelPrinter() {
        kind = 0;
    }

    /**
     * Returns 0 when a printer ends up in state.printer and -1 otherwise, including when the
     * remote device, state.application or state.listener is missing, or when a step inside the
     * lock throws.
     */
    public static int connectDevice(String deviceId) {
        // An address that BluetoothAdapter rejects throws IllegalArgumentException here, before
        // the try, so it reaches the caller instead of giving -1.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceId);
        String deviceName = device.getName(); // 设备名
        String deviceAddress = device.getAddress(); // 设备mac
        boolean success = false;
        // ConnectionManager 持有的状态对象
        ConnectionState state = connection.state;
        // The whole attempt holds the state's monitor, the same one ConnectionState.reset takes,
        // so a reset cannot clear printer midway; the finally clears busy on every path out.
        synchronized (state) {
            state.busy = true;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice remoteDevice = adapter.getRemoteDevice(deviceAddress);
                // A running discovery scan is cancelled first because it slows down a new
                // Bluetooth connection.
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
                if (remoteDevice != null
                        && state.application != null
                        && state.listener != null) {
                    // The device name chooses the route: types 2, 3 and 4 get a fresh
                    // ProtocolConnector on every call, while any other type first tries to reuse
                    // the current link.
                    int deviceType = DeviceUtils.classifyDeviceId(deviceName);
                    if (deviceType == 4
                            || deviceType == 2
                            || deviceType == 3) {
                        try {
                            // The old printer is disconnected with the new device's type; a
                            // failure there is only printed, so the new connection still goes
                            // ahead.
                            if (state.printer != null) {
                                state.printer.disconnect(deviceType);
                            }
                        } catch (Exception ex) {
                            // 断开旧打印机时捕获
                            ex.printStackTrace();
                        }
                        state.printer = null;

                        ConnectionManager manager = state.manager;
                        ProtocolConnector pc = new ProtocolConnector();
                        pc.attempts = -1;
                        pc.transport = new BluetoothPrinterConnection();
                        pc.manager = manager;
                        // The connector is stored before connect runs; if connect returns false,
                        // printer and connectedName are cleared so hasPrinter then reports false.
                        state.printer = pc;
                        boolean connected = pc.connect(state.application, deviceType, deviceAddress);

                        if (connected) {
                            state.connectedName = deviceName;
                        } else {
                            state.printer = null;
                            state.connectedName = "";
                        }

                        success = connected;
                    } else {
                        // 蓝牙打印机：复用仍然有效的已有连接
                        boolean reused = false;
                        // Reuse is allowed only within 3000 ms of lastConnectMillis: with
                        // lastConnectMillis at 10000, a call at 12500 gives 2500 and may reuse,
                        // while a call at 13000 gives 3000 and rebuilds.
                        boolean canReuse = (System.currentTimeMillis() - state.lastConnectMillis) < 3000L;
                        try {
                            if (state.connectedName != null
                                    && state.connectedName.equals(deviceName)
                                    && canReuse) {
                                PrinterConnection current = state.printer;
                                if (current != null && (current.getConnectionInfo() != null && state.printer.getConnectionInfo().isConnected())) {
                                    Objects.toString(state.printer.getConnectionInfo());
                                    // The 2 s wait happens while holding the state lock;
                                    // afterwards lastConnectMillis is refreshed and the link is
                                    // checked again, so repeated calls for the same name keep
                                    // renewing the reuse window.
                                    Thread.sleep(2000L);
                                    state.lastConnectMillis = System.currentTimeMillis();
                                    boolean stillValid = state.printer.getConnectionInfo() != null && state.printer.getConnectionInfo().isConnected();
                                    success = state.printer != null && stillValid;
                                    // A link that went bad during the wait is replaced below.
                                    reused = success;
                                }
                            }
                        } catch (Exception ex) {
                            // a failed reuse check falls through to a new connection
                        }

                        // Reached when the name differs, the window has passed, the link was down
                        // or the check threw; any old printer is disconnected and a direct
                        // Bluetooth socket is built.
                        if (!reused) {
                            // 连接不可用，清理后重建
                            try {
                                if (state.printer != null) {
                                    state.printer.disconnect(deviceType);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            state.printer = null;
                            ConnectionManager mgr = state.manager;
                            BarcodeResult br = new BarcodeResult(2);
                            br.manager = mgr;
                            BluetoothPrinterConnection btPrinter = new BluetoothPrinterConnection();
                            // device is a static field of BluetoothPrinterConnection, set to the
                            // target address before btPrinter.connect() opens the socket.
                            BluetoothPrinterConnection.device =
                                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                            PrinterConnection conn = null;
                            try {
                                if (btPrinter.connect()) {
                                    // connectWith gets the open socket one second after it opens;
                                    // a null result closes the socket, so no open socket is left
                                    // without a printer.
                                    SystemClock.sleep(1000L);
                                    conn = br.connectWith(btPrinter);
                                    if (conn == null) {
                                        btPrinter.close();
                                    }
                                }
                            } catch (Exception ex) {
                                btPrinter.close();
                                if (LogFlags.LOG_LEVEL != 0) {
                                    ex.getMessage();
                                }
                            }
                            // conn is stored even when null, so a failed rebuild leaves no printer
                            // and success false; connectedName and lastConnectMillis change only
                            // when conn exists.
                            state.printer = conn;
                            if (conn != null) {
                                state.connectedName = deviceName;
                                state.lastConnectMillis = System.currentTimeMillis();
                            }
                            success = (state.printer != null);
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception escaping either route is printed, and success keeps whatever value
                // it held when the exception was thrown.
                if (LogFlags.LOG_LEVEL != 0) {
                    ex.getMessage();
                }
                ex.printStackTrace();
            } finally {
                state.busy = false;
            }
        }
        int resultCode = success ? 0 : -1;
        // Only a success touches the plugin, and only when getInstance was given a callback; a
        // failure leaves the plugin's connected flag as it was. The log prints the result code
        // under the label type.
        if (resultCode == 0) {
            PlatformHandler callback = printerCallback;
            if (callback != null) {
                Log.d("LabelPrintPlugin", "onConnectSuccess: address=" + deviceId + ", type=" + resultCode);
                BluetoothPrinterPlugin plugin = (BluetoothPrinterPlugin) callback.target;
                plugin.connected = true;
            }
        }
        return resultCode;
    }

    /**
     * The first call stores the callback, gets the ConnectionManager and installs a
     * ProtocolHandler as the state's listener; later calls return the same instance and ignore
     * their callback.
     */
    public static LabelPrinter getInstance(PlatformHandler callback) {
        if (instance == null) {
            synchronized (LabelPrinter.class) {
                printerCallback = callback;
                connection = ConnectionManager.getOrCreate();
                ConnectionState state = connection.state;
                ProtocolHandler handler = new ProtocolHandler(8);
                state.listener = handler;

                LabelPrinter lp = new LabelPrinter();
                lp.rfid = "";
                // The shared instance's index is the copy count of each job it prints.
                lp.index = 1;
                instance = lp;
            }
        }
        return instance;
    }

    /**
     * Returns 0 only when a printer exists and its isConnected reports true; no printer, false, or
     * an exception from isConnected all give -1.
     */
    public static int getConnectionState() {
        ConnectionState state = connection.state;
        boolean connected = false;
        try {
            if (state.hasPrinter()) {
                connected = state.printer.isConnected();
            }
        } catch (Exception ex) {
            // 忽略
        }
        return (!connected) ? -1 : 0;
    }

    /**
     * register runs first, and if it throws nothing else here runs. getExternalFilesDir can return
     * null when shared storage is unavailable; that NullPointerException, like any other, is
     * swallowed and leaves rfid unchanged.
     */
    public void init(Application context) {
        try {
            connection.register(context);
            rfid = context.getExternalFilesDir(null)
                    .getPath() + File.separator + "font";
            File fontDir = new File(rfid);
            // The font directory is used if it exists or can be made; ZT001.ttf is copied only
            // when copying language.json reported success.
            if ((fontDir.exists() || fontDir.mkdir())
                    && PluginUtils.copyFontAsset(context.getApplicationContext(), "language.json", rfid)) {
                PluginUtils.copyFontAsset(context.getApplicationContext(), "ZT001.ttf", rfid);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public String toString() {
        // RFID records print index and hex with no separator, so index 2 with bytes 0x0A, 0xFF
        // gives index:2rfid:0aff; the shared instance falls back to Object.toString.
        switch (kind) {
            case 1:
                return "index:" + index + "rfid:" + rfid;
            default:
                return super.toString();
        }
    }

    /**
     * Each stage that fails dispatches a PrintErrorEvent code and stops. -4 (no printer) is not
     * among the tested codes, so it falls through every stage. With no printer the call ends by
     * dispatching 23.
     */
    public void print(PrintJobParams callback) {
        resultCallback = callback;
        // The print job receives this object's index as its resultCode, the copy count (1 for the
        // shared instance).
        int channel = index;
        ConnectionState state = connection.state;
        Object statusResult;
        // 检查连接是否存在
        if (!state.hasPrinter()) {
            CommandResult no = new CommandResult(5);
            no.resultCode = -4;
            statusResult = no;
        } else {
            // 获取打印机状态
            try {
                // active is false only while a printer call runs; every outcome, result or
                // exception, sets it back to true.
                StateHolder.getInstance().active = false;
                CommandResult r = state.printer.readPrinterStatus();
                StateHolder.getInstance().active = true;
                statusResult = r;
            } catch (Exception ex) {
                CommandResult failed = new CommandResult(5);
                failed.resultCode = -1;
                StateHolder.getInstance().active = true;
                statusResult = failed;
            }
        }

        // First stage, on readPrinterStatus: -3 dispatches 16, -2 dispatches 9 and -1 dispatches
        // 17, while 0, -4 or any other code moves on to the getStatus stage.
        int statusCode = ((CommandResult) statusResult).resultCode;
        if (statusCode != -3) {
            if (statusCode != -2) {
                if (statusCode != -1) {
                    CommandResult rfidResult;
                    // 检查连接是否存在
                    if (!state.hasPrinter()) {
                        CommandResult no = new CommandResult(5);
                        no.resultCode = -4;
                        rfidResult = no;
                    } else {
                        try {
                            StateHolder.getInstance().active = false;
                            CommandResult r = state.printer.getStatus();
                            StateHolder.getInstance().active = true;
                            rfidResult = r;
                        } catch (Exception ex) {
                            CommandResult failed = new CommandResult(5);
                            failed.resultCode = -1;
                            StateHolder.getInstance().active = true;
                            rfidResult = failed;
                        }
                    }

                    // Second stage, on getStatus: -3 dispatches 31, -2 dispatches 9 and -1
                    // dispatches 18, while any other code goes on to the readiness check.
                    int code = rfidResult.resultCode;
                    if (code != -3) {
                        if (code != -2) {
                            if (code != -1) {
                                // B21, B3S and serial connections skip the check
                                boolean checkPasswordSuccess = false;
                                // Names starting with B21 or B3S and serial connections leave
                                // checkPasswordSuccess false, which also skips the RFID label
                                // check; isReady returning false or throwing has the same effect.
                                if (!state.connectedName.startsWith("B21")
                                        && !state.connectedName.startsWith("B3S")
                                        && !(state.printer instanceof SerialPrinterConnection)) {
                                    try {
                                        if (state.hasPrinter()) {
                                            StateHolder.getInstance().active = false;
                                            checkPasswordSuccess = state.printer.isReady();
                                        }
                                    } catch (Exception ex) {
                                        // 验证异常按失败处理
                                    } finally {
                                        StateHolder.getInstance().active = true;
                                    }
                                }

                                // readData gets 3 unless the RFID check below runs and finds the
                                // labels unusable, which makes it -2.
                                int target = 3;

                                if (checkPasswordSuccess) {
                                    // 检查标签用量
                                    StatusReport rfidReport = new StatusReport();
                                    // 检查连接是否存在
                                    if (!state.hasPrinter()) {
                                        rfidReport.resultCode = -4;
                                    } else {
                                        try {
                                            StateHolder.getInstance().active = false;
                                            StatusReport r = state.printer.getRfidLabels();
                                            StateHolder.getInstance().active = true;
                                            rfidReport = r;
                                        } catch (Exception ex) {
                                            rfidReport.resultCode = -1;
                                            StateHolder.getInstance().active = true;
                                        }
                                    }

                                    // A failed report (-4 with no printer, -1 on an exception)
                                    // sets -2 at once, while an empty parameter list keeps 3.
                                    if (rfidReport.resultCode == 0) {
                                        ArrayList tagParameters = rfidReport.rfidParameters;
                                        for (int tagIndex = 0; tagIndex < tagParameters.size(); ++tagIndex) {
                                            RfidParameter param = (RfidParameter) tagParameters.get(tagIndex);
                                            // 检查RFID状态（0=正常，非0=有问题）及剩余标签数量
                                            if (param.state != 0 || param.usedPaperMetres >= param.allPaperMetres) {
                                                target = -2;
                                                break;
                                            }
                                        }
                                    } else {
                                        target = -2;
                                    }
                                }

                                CommandResult printResult;
                                // 检查连接是否存在
                                if (!state.hasPrinter()) {
                                    CommandResult no = new CommandResult(5);
                                    no.resultCode = -4;
                                    printResult = no;
                                } else {
                                    try {
                                        StateHolder.getInstance().active = false;
                                        CommandResult r = state.printer.readData(target);
                                        StateHolder.getInstance().active = true;
                                        printResult = r;
                                    } catch (Exception ex) {
                                        CommandResult failed = new CommandResult(5);
                                        failed.resultCode = -1;
                                        StateHolder.getInstance().active = true;
                                        printResult = failed;
                                    }
                                }

                                // Third stage, on readData: -2 dispatches 9 and returns, -1
                                // dispatches 19 and -3 dispatches 30; only -2 returns, so after 19
                                // or 30 the job below is still started.
                                code = printResult.resultCode;
                                if (code != -3) {
                                    if (code == -2) {
                                        state.manager.dispatch(new PrintErrorEvent(9, 2));
                                        return;
                                    }
                                    if (code == -1) {
                                        state.manager.dispatch(new PrintErrorEvent(19, 2));
                                    }
                                } else {
                                    state.manager.dispatch(new PrintErrorEvent(30, 2));
                                }

                                CommandResult cmdResult = new CommandResult(6, false);
                                cmdResult.resultCode = channel;
                                // 检查连接是否存在
                                if (!state.hasPrinter()) {
                                    state.manager.dispatch(new PrintErrorEvent(23, 2));
                                } else {
                                    try {
                                        // Each job gets a new executor named API- plus a fresh
                                        // UUID, stored in state.executor, which runs an
                                        // ExecutorJob with the state and the command result; if
                                        // this throws, the error is printed and no event is
                                        // dispatched.
                                        state.executor = DeviceUtils.createNamedExecutor(
                                                "API-" + UUID.randomUUID().toString());
                                        state.executor.execute(new ExecutorJob(0, state, cmdResult));
                                    } catch (Exception ex) {
                                        if (LogFlags.LOG_LEVEL != 0) {
                                            ex.getMessage();
                                        }
                                        ex.printStackTrace();
                                    }
                                }
                            } else {
                                state.manager.dispatch(new PrintErrorEvent(18, 2));
                            }
                        } else {
                            state.manager.dispatch(new PrintErrorEvent(9, 2));
                        }
                    } else {
                        state.manager.dispatch(new PrintErrorEvent(31, 2));
                    }
                } else {
                    state.manager.dispatch(new PrintErrorEvent(17, 2));
                }
            } else {
                state.manager.dispatch(new PrintErrorEvent(9, 2));
            }
        } else {
            state.manager.dispatch(new PrintErrorEvent(16, 2));
        }
    }

    /** Hands the page drawn for the running job to the connected printer's job. */
    public void commitData(NBCanvasImage page) {
        // Without a printer the page is dropped with no event; otherwise only its bitmap is passed
        // on.
        ConnectionState state = connection.state;
        if (state.hasPrinter()) {
            state.printer.commitData(page.bitmap);
        }
    }

    /**
     * Builds an RFID record of kind 1 whose rfid holds two lowercase hex digits per byte, in
     * order.
     */
    public LabelPrinter(int index, byte[] bytes) {
        kind = 1;
        this.index = index;
        // hex-encode the raw RFID bytes
        StringBuilder builder = new StringBuilder();
        // The & 0xff stops negative bytes from sign extending: (byte) 0xAB is -85, masked to 171
        // and written ab rather than ffffffab. An empty array gives an empty string, and a null
        // array throws NullPointerException.
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            builder.append(String.format(Locale.getDefault(), "%02x", bytes[i] & 0xff));
        }
        rfid = builder.toString();
    }
}

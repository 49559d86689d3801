package app.printer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import com.cyvolio.pda.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import messaging.BinaryMessenger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import printers.PrinterStandIn;
import result.RecordedAnswer;

/** label_print's scan, pairing and link methods and label_print_events, against label printer stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LabelPrintChannelTest {
    static final String ADDRESS = "00:11:22:33:44:77";
    ActivityController<MainActivity> controller;
    final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    BluetoothAdapter adapter;

    @Before
    public void start() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        PrinterStandIn.add("label", ADDRESS, "B21-L");
        BinaryMessenger.dart = new BinaryMessenger.Dart() {
            @Override
            public void invoked(String channel, String method, Object arguments) {
            }

            @Override
            public void event(String channel, Object event) {
                events.add(event);
            }
        };
        // The SDK's entry point is a process-wide singleton; each test starts a new process's app.
        app.printer4.LabelPrinter.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getFlutterEngine().getDartExecutor().listen("com.cyvolio.pda/label_print_events");
    }

    @After
    public void stop() {
        call("disconnect", null);
        BinaryMessenger.dart = null;
        PrinterStandIn.removeAll();
    }

    /** Calls label_print as Dart would; waits up to ms for the answer ("success X" or "error CODE"). */
    String call(String method, Object arguments, long ms) {
        RecordedAnswer answer = new RecordedAnswer();
        controller.get().getFlutterEngine().getDartExecutor().call("com.cyvolio.pda/label_print", method, arguments, answer);
        return answer.await(ms);
    }

    String call(String method, Object arguments) {
        return call(method, arguments, 20000);
    }

    static Map<String, Object> address(String address) {
        Map<String, Object> map = new HashMap<>();
        map.put("address", address);
        return map;
    }

    @Test
    public void scanSendsStartedEachPrinterOnceAndFinished() {
        PrinterStandIn.add("label", "00:11:22:33:44:78", "");
        assertEquals("success true", call("startScan", null));
        // A repeat of a device already reported, and a BLE-only device, are not reported.
        BluetoothDevice ble = adapter.getRemoteDevice("00:11:22:33:44:79");
        shadowOf(ble).setName("B21-BLE");
        shadowOf(ble).setType(BluetoothDevice.DEVICE_TYPE_LE);
        for (BluetoothDevice device : Arrays.asList(adapter.getRemoteDevice(ADDRESS), ble)) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[scanStarted, {name=B21-L, address=" + ADDRESS + ", bondState=12, isIxlebex=true}, scanFinished]", events.toString());
        assertEquals("success true", call("stopScan", null));
    }

    @Test
    public void permissionsAndAdapterOff() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("error PERMISSION_DENIED", call("startScan", null));
        assertEquals("error PERMISSION_DENIED", call("getBondedDevices", null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(false);
        assertEquals("error BLUETOOTH_DISABLED", call("startScan", null));
    }

    @Test
    public void bondedDevicesAndPairing() {
        assertEquals("success [{name=B21-L, address=" + ADDRESS + ", bondState=12, isIxlebex=true}]", call("getBondedDevices", null));
        assertEquals("success true", call("pair", address(ADDRESS)));
        // An unbonded printer's pairing is answered when the bond is made, or refused.
        PrinterStandIn.bond(ADDRESS, BluetoothDevice.BOND_NONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, call("pair", address(ADDRESS), 100));
        PrinterStandIn.bond(ADDRESS, BluetoothDevice.BOND_BONDED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success [{name=B21-L, address=" + ADDRESS + ", bondState=12, isIxlebex=true}]", call("getBondedDevices", null));
        assertEquals("error PAIRING_FAILED", call("pair", address("00:11:22:33:44:99")));
        assertEquals("error INVALID_ARGUMENT", call("pair", null));
    }

    @Test
    public void pairAnswersWhenTheBondStateChanges() {
        PrinterStandIn.bond(ADDRESS, BluetoothDevice.BOND_NONE);
        shadowOf(Looper.getMainLooper()).idle();
        RecordedAnswer answer = new RecordedAnswer();
        controller.get().getFlutterEngine().getDartExecutor().call("com.cyvolio.pda/label_print", "pair", address(ADDRESS), answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, answer.text);
        PrinterStandIn.bond(ADDRESS, BluetoothDevice.BOND_BONDED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success true", answer.text);
    }

    @Test
    public void connectIsConnectedAndDisconnectFollowTheLink() {
        assertEquals("success false", call("isConnected", null));
        assertEquals("error NOT_CONNECTED", call("printPriceLabel", new HashMap<>()));
        assertEquals("success true", call("connect", address(ADDRESS)));
        assertEquals("success true", call("isConnected", null));
        // The SDK polls the printer's status over the link.
        long end = System.currentTimeMillis() + 5000;
        while (!PrinterStandIn.at(ADDRESS).received.contains("frame DC 01") && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue(PrinterStandIn.at(ADDRESS).received.contains("frame DC 01"));
        assertEquals("success true", call("disconnect", null));
        assertEquals("success false", call("isConnected", null));
        assertEquals("success false", call("connect", address("00:11:22:33:44:99")));
        assertEquals("error INVALID_ARGUMENT", call("connect", null));
    }

    @Test
    public void printersOfEachNameClassConnect() {
        String[] names = {"B11-12345678", "B3_1234", "T2S-0001", "D11-L"};
        for (int i = 0; i < names.length; i++) {
            String address = "00:11:22:33:45:0" + i;
            PrinterStandIn.add("label", address, names[i]);
            assertEquals(names[i], "success true", call("connect", address(address)));
            assertEquals("success true", call("disconnect", null));
        }
    }
}

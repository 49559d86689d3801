/*
 * Bridges Flutter method and event channels to Android Bluetooth and a label printer SDK.
 * Construction gets the LabelPrinter singleton, points the SDK at a fonts directory, copies
 * bundled fonts into it, looks up the Bluetooth adapter and registers a broadcast receiver. After
 * that, onMethodCall dispatches by method name. Scanning, bonded-device listing and pairing work
 * on bluetoothAdapter. Connecting and printing run on new threads that are handed the Flutter
 * result to answer. The connected flag, printerConnection, foundDevices and the pending pair
 * fields are state shared with those helpers and the receiver. The density helpers convert between
 * millimetres and printer dots.
 */
package app.plugins

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Paint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import app.bluetooth.MultiBroadcastReceiver
import app.connect.ConnectTask
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import app.device.DeviceUtils
import app.labelprint.PlatformHandler
import app.labelprinter.LabelPrinter
import com.cyvolio.pda.MainActivity
import com.ixlebex.canvas.image.NBCanvasImageApi
import java.io.File
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Answers method calls through onMethodCall and keeps an event sink through onListen and onCancel.
 * The constructor does the setup in three separate try blocks, so a failure in one never stops the
 * later ones.
 */
class BluetoothPrinterPlugin(
    val application: Application,
    @JvmField val activity: MainActivity
) : MethodCallHandler, EventChannel.StreamHandler {
    
    @JvmField var eventSink: EventChannel.EventSink? = null
    /**
     * Stays null if anything earlier in the constructor's first try block throws, or if the device
     * has no Bluetooth (getDefaultAdapter returns null then); startScan reports that case as
     * BLUETOOTH_NOT_AVAILABLE.
     */
    var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Null if LabelPrinter.getInstance threw; isConnected and printPriceLabel test it before
     * reading the static connection state.
     */
    var printerConnection: LabelPrinter? = null
    /**
     * Dots per millimetre, since dotsToMm divides dots by it: with the default 8, 80 dots is 10
     * mm.
     */
    var density: Float = 8f
    /**
     * Cleared by disconnect; isConnected reports true only while this is true and the SDK also
     * reports state 0.
     */
    @JvmField var connected: Boolean = false
    /**
     * Bound to the main looper, so anything posted to it from the connect or print threads runs on
     * the UI thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    
    // Devices found during the current scan
    @JvmField val foundDevices = mutableSetOf<String>()
    
    // Pending pair request
    @JvmField var pendingResult: Result? = null
    /**
     * Set and cleared together with pendingResult in the pair branch. Only one request is held, so
     * a later pair call answers the waiting one as failed and replaces both fields.
     */
    @JvmField var pendingAddress: String? = null
    
    // Receiver for discovery and bond state broadcasts
    @JvmField val bluetoothReceiver = MultiBroadcastReceiver(2, this)
    
    init {
        // Initialize print connection handler and SDK
        val handler = PlatformHandler(7, this)
        
        // If getInstance or init throws here, the rest of this block is skipped, including the
        // adapter lookup, so bluetoothAdapter stays null for the plugin's whole life.
        try {
            // Initialize LabelPrinter singleton
            printerConnection = LabelPrinter.getInstance(handler)
            printerConnection?.init(application)
            
            // Initialize font path - make sure the fonts directory exists in app files
            val fontsDir = File(application.filesDir, "fonts");
            if (!fontsDir.exists()) {
                fontsDir.mkdirs();
            }

            // Initialize font path using NBCanvasImageApi.initFontPath
            printerConnection?.let { printer ->
                try {
                    // This is the same directory the second try block fills with bundled .ttf
                    // files, and it is passed to initFontPath before that copy runs.
                    val fontsDirStr = fontsDir.absolutePath
                    // If both are empty, use the printer's default font path
                    if (TextUtils.isEmpty(fontsDirStr) && TextUtils.isEmpty("")) {
                        NBCanvasImageApi.initFontPath(printer.rfid)
                    } else if (!TextUtils.isEmpty(fontsDirStr)) {
                        // Use fontsDir path
                        NBCanvasImageApi.initFontPath(fontsDirStr)
                    } else if (!TextUtils.isEmpty("")) {
                        NBCanvasImageApi.initFontPath("")
                    } else {
                        NBCanvasImageApi.initFontPath(printer.rfid)
                    }
                } catch (e: Exception) {
                    // Ignore error if font initialization fails
                }
            }

            // Logged even when initFontPath failed, because the inner catch swallows that error.
            Log.d("LabelPrintPlugin", "SDK initialized with font directory: ${fontsDir.absolutePath}")

            // The adapter is looked up only after the SDK init and font path steps have returned
            // without throwing.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            Log.d("LabelPrintPlugin", "SDK initialized successfully")
        } catch (e: Exception) {
            Log.e("LabelPrintPlugin", "Failed to initialize SDK: ${e.message}", e)
        }
        
        // Copy font
        try {
            // Create fonts directory in app files
            val fontsDir = File(application.filesDir, "fonts");
            
            // Created again here so the font copy does not depend on the first block having
            // succeeded.
            if (!fontsDir.exists()) {
                fontsDir.mkdirs();
            }

            // Copy ZT008.ttf font
            val zt008Font = File(fontsDir, "ZT008.ttf");
            // Copies only when the file is absent, so later launches skip the asset read and never
            // replace an existing file.
            if (!zt008Font.exists()) {
                // use closes both streams even if copyStream throws; the exception then reaches
                // the catch below, and the fonts after this one are not copied on this launch.
                application.assets.open("fonts/ZT008.ttf").use { inputStream ->
                    java.io.FileOutputStream(zt008Font).use { outputStream ->
                        DeviceUtils.copyStream(outputStream, inputStream)
                    }
                }
                Log.d("LabelPrintPlugin", "ZT008.ttf copied to: ${zt008Font.absolutePath}")
            }

            // Copy Baloo2-ExtraBold.ttf font
            val balooFont = File(fontsDir, "Baloo2-ExtraBold.ttf");
            if (!balooFont.exists()) {
                application.assets.open("fonts/Baloo2-ExtraBold.ttf")
                    .use { inputStream ->
                        java.io.FileOutputStream(balooFont)
                            .use { outputStream ->
                                DeviceUtils.copyStream(outputStream, inputStream)
                            }
                    }
            }
            
            // Copy YujiBoku-Regular.ttf font
            val yujiBokuFont = File(fontsDir, "YujiBoku-Regular.ttf");
            if (!yujiBokuFont.exists()) {
                application.assets.open("fonts/YujiBoku-Regular.ttf").use { inputStream ->
                    java.io.FileOutputStream(yujiBokuFont).use { outputStream ->
                        DeviceUtils.copyStream(outputStream, inputStream)
                    }
                }
                Log.d("LabelPrintPlugin", "YujiBoku-Regular.ttf copied to: ${yujiBokuFont.absolutePath}")
            }
            // Reached only when all three font steps finished without an exception.
            Log.d("LabelPrintPlugin", "Font copied to: ${fontsDir.absolutePath}")
        } catch (e: Exception) {
            Log.e("LabelPrintPlugin", "Failed to copy font: ${e.message}", e)
        }
        
        // Register Bluetooth receiver for scanning
        try {
            // Covers discovery start, device found, discovery finished and bond state changes,
            // which are the broadcasts produced by the scans and pair requests that onMethodCall
            // starts.
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            }
            // Registered on the activity, so broadcasts are delivered through the activity's
            // context rather than the application's.
            activity.registerReceiver(bluetoothReceiver, filter)
            Log.d("LabelPrintPlugin", "Bluetooth receiver registered")
        } catch (e: Exception) {
            Log.e("LabelPrintPlugin", "Failed to register Bluetooth receiver: ${e.message}", e)
        }
    }
    
    /**
     * A null sink means no listener is attached, and onCancel() returns it to that state.
     */
    override fun onListen(sink: EventChannel.EventSink?) {
        Log.d("LabelPrintPlugin", "EventChannel onListen")
        eventSink = sink
    }
    
    override fun onCancel() {
        Log.d("LabelPrintPlugin", "EventChannel onCancel")
        eventSink = null
    }
    
    /**
     * Each branch answers result exactly once. It does so directly, or by handing result on to
     * ConnectTask or PrintJobParams, or by storing it in pendingResult.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        // Names not matched below fall through to notImplemented.
        when (call.method) {
            "connect" -> {
                val address = call.argument<String>("address")
                // onMethodCall returns right away; ConnectTask now holds result and must answer it
                // from the background thread.
                if (address != null) {
                    // Run connection on a background thread
                    Thread(ConnectTask(this, address, result, 2)).start()
                } else {
                    result.error("INVALID_ARGUMENT", "Address is required", null)
                }
            }
            
            "isConnected" -> {
                // All three must hold. The state value 0 is the same one printPriceLabel requires
                // before it starts a job.
                val isConnected =
                    connected && printerConnection != null && LabelPrinter.getConnectionState() == 0;
                result.success(isConnected)
            }

            "disconnect" -> {
                try {
                    if (printerConnection != null) {
                        try {
                            // Closes the SDK's static connection, not printerConnection. Errors
                            // are swallowed, so disconnect still clears connected and answers
                            // true.
                            LabelPrinter.connection.close()
                        } catch (e: Exception) {
                            // Ignore disconnect errors
                        }
                    }
                    connected = false
                    result.success(true)
                } catch (e: Exception) {
                    result.error("DISCONNECT_ERROR", "斷開連接失敗", e.message)
                }
            }
            
            "startScan" -> {
                // The permissions checked depend on the API level. From API 31 (S), both
                // BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted. Below it, fine location is
                // what the check requires. Each failed check answers and returns from
                // onMethodCall.
                try {
                    // Check permissions based on Android version
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val scanGranted = DeviceUtils.checkPermissionState(
                            application,
                            Manifest.permission.BLUETOOTH_SCAN
                        ) == PackageManager.PERMISSION_GRANTED
                        
                        val connectGranted = DeviceUtils.checkPermissionState(
                            application,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED

                        Log.d(
                            "LabelPrintPlugin",
                            "Android ${Build.VERSION.SDK_INT}, SCAN=$scanGranted, CONNECT=$connectGranted"
                        )
                        
                        if (!scanGranted || !connectGranted) {
                            result.error("PERMISSION_DENIED", "請授予藍牙權限", null)
                            // Returning here is enough, because the when block is the last
                            // statement of onMethodCall.
                            return
                        }
                    } else {
                        // Android 11 及以下
                        val locationGranted = DeviceUtils.checkPermissionState(
                            application,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                        
                        if (!locationGranted) {
                            result.error("PERMISSION_DENIED", "請授予位置權限以搜索藍牙設備", null)
                            return
                        }
                    }
                    
                    if (bluetoothAdapter == null) {
                        result.error("BLUETOOTH_NOT_AVAILABLE", "Bluetooth is not available", null)
                        return
                    }
                    
                    if (!bluetoothAdapter!!.isEnabled) {
                        result.error("BLUETOOTH_DISABLED", "請開啟藍牙", null)
                        return
                    }

                    // Clear previous found devices
                    foundDevices.clear()
                    
                    // Stop any existing scan
                    if (bluetoothAdapter!!.isDiscovering) {
                        // The running discovery is cancelled before a new one starts. The sleep
                        // then blocks the thread that delivered this call for half a second.
                        bluetoothAdapter!!.cancelDiscovery()
                        Thread.sleep(500); // Wait for scan to fully stop
                    }
                    
                    // Start discovery
                    val discoveryStarted = bluetoothAdapter!!.startDiscovery()
                    Log.d("LabelPrintPlugin", "startDiscovery: $discoveryStarted");

                    // true only means discovery began. Found devices arrive later as broadcasts to
                    // bluetoothReceiver, after this result has already been answered.
                    if (discoveryStarted) {
                        result.success(true)
                    } else {
                        result.error("SCAN_FAILED", "無法啟動藍牙掃描", null)
                    }
                } catch (e: SecurityException) {
                    Log.e("LabelPrintPlugin", "SecurityException in startScan: ${e.message}");
                    result.error("PERMISSION_DENIED", "藍牙權限被拒絕", e.message)
                } catch (e: Exception) {
                    Log.e("LabelPrintPlugin", "Exception in startScan: ${e.message}", e);
                    result.error("SCAN_ERROR", "掃描失敗", e.message)
                }
            }
            
            "stopScan" -> {
                try {
                    // Answers true even with no adapter or no discovery running, so repeated
                    // stopScan calls are harmless.
                    if (bluetoothAdapter != null && bluetoothAdapter!!.isDiscovering) {
                        bluetoothAdapter!!.cancelDiscovery()
                    }
                    result.success(true)
                } catch (e: SecurityException) {
                    result.error("PERMISSION_DENIED", "藍牙權限被拒絕", e.message)
                } catch (e: Exception) {
                    result.error("STOP_SCAN_ERROR", "停止掃描失敗", e.message)
                }
            }
            
            "getBondedDevices" -> {
                try {
                    // Below API 31 nothing is checked here, because BLUETOOTH_CONNECT is a runtime
                    // permission only from API 31.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val permissionGranted = DeviceUtils.checkPermissionState(
                            application,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED
                        if (!permissionGranted) {
                            result.error("PERMISSION_DENIED", "請授予藍牙權限", null)
                            return;
                        }
                    }
                    
                    // A missing adapter yields an empty list rather than an error.
                    val bondedDevices = bluetoothAdapter?.bondedDevices ?: emptySet()
                    // A device whose properties throw SecurityException is dropped, and the others
                    // are still returned. A device with a null name becomes "Unknown", with
                    // isIxlebex false because an empty name is tested.
                    val devicesList = bondedDevices.mapNotNull { device ->
                        try {
                            mapOf(
                                "name" to (device.name ?: "Unknown"),
                                "address" to device.address,
                                "bondState" to device.bondState,
                                "isIxlebex" to isIxlebexName(device.name ?: "")
                            )
                        } catch (e: SecurityException) {
                            null
                        }
                    }
                    
                    // Each entry is a map with name, address, bondState (Android's BluetoothDevice
                    // bond constants) and isIxlebex.
                    result.success(devicesList)
                } catch (e: Exception) {
                    result.error("GET_BONDED_ERROR", "獲取已配對設備失敗", e.message)
                }
            }
            
            
            "printPriceLabel" -> {
                val productName = call.argument<String>("productName") ?: ""
                val productDescription = call.argument<String>("productDescription") ?: ""
                val printDescription = call.argument<Boolean>("printDescription") ?: false
                val marketPrice = call.argument<Number>("marketPrice")?.toDouble() ?: 0.0
                val sellingPrice = call.argument<Number>("sellingPrice")?.toDouble() ?: 0.0
                @Suppress("UNUSED_VARIABLE")
                val expiryDate = call.argument<String>("expiryDate")  // Read but not used
                val barcode = call.argument<String>("barcode") ?: ""
                val distributionCategoryCode = call.argument<String>("distributionCategoryCode") ?: ""
                val labelSize = call.argument<String>("labelSize") ?: "100x60"
                
                // Unlike isConnected, the connected flag is not consulted here. PrintJobParams
                // receives result and must answer it on its thread.
                if (printerConnection != null 
                    && LabelPrinter.getConnectionState() == 0) {
                    // Run print on a background thread
                    Thread(PrintJobParams(
                        this, result, labelSize, printDescription, productDescription,
                        productName, marketPrice, sellingPrice,
                        distributionCategoryCode, barcode
                    )).start()
                } else {
                    result.error("NOT_CONNECTED", "打印機未連接", null)
                }
            }
            
            "pair" -> {
                val address = call.argument<String>("address")
                if (address != null) {
                    try {
                        // device is null only when the adapter is null. getRemoteDevice throws
                        // IllegalArgumentException for a malformed address, which lands in
                        // PAIRING_ERROR below.
                        val device = bluetoothAdapter?.getRemoteDevice(address)
                        if (device == null) {
                            result.error("DEVICE_NOT_FOUND", "找不到設備", null)
                            return
                        }
                        
                        // Check if already bonded
                        val currentBondState = device.bondState
                        // An already bonded device is answered at once, and the pending fields are
                        // left untouched.
                        if (currentBondState == BluetoothDevice.BOND_BONDED) {
                            result.success(true)
                            return
                        }
                        
                        // Stop discovery before pairing (important!)
                        if (bluetoothAdapter != null && bluetoothAdapter!!.isDiscovering) {
                            // Discovery is cancelled before bonding starts, so the two do not run
                            // at the same time.
                            bluetoothAdapter!!.cancelDiscovery()
                        }
                        
                        // Remember the pending pair request; one still waiting is answered first
                        pendingResult?.error("PAIRING_FAILED", "Pairing failed", null)
                        // From here on, this method does not answer result on success; it waits in
                        // pendingResult for code outside this method to complete it.
                        pendingResult = result
                        pendingAddress = address
                        
                        // Try to create bond/pair
                        val pairResult = device.javaClass.getMethod("createBond")
                            .invoke(device) as Boolean
                        
                        // createBond is called through reflection. It returns false when bonding
                        // could not start, and true only means it started.
                        Log.d("LabelPrintPlugin", "Pairing started: $pairResult for $address")
                        
                        // The pending fields are cleared before answering, so the stored result
                        // cannot be answered a second time later.
                        if (!pairResult) {
                            pendingResult = null
                            pendingAddress = null
                            result.error("PAIRING_FAILED", "無法啟動配對", null)
                        }
                    } catch (e: SecurityException) {
                        // Each catch clears both fields before answering, for the same reason.
                        pendingResult = null
                        pendingAddress = null
                        result.error("PERMISSION_DENIED", "藍牙權限被拒絕", e.message)
                    } catch (e: Exception) {
                        pendingResult = null
                        pendingAddress = null
                        result.error("PAIRING_ERROR", "配對失敗", e.message)
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "Address is required", null)
                }
            }
            
            else -> {
                // Tells Dart the method is not handled here.
                result.notImplemented()
            }
        }
    }

    // Converts printer dots to millimetres using the current density
    fun dotsToMm(dots: Float): Float {
        // Guards against division by zero, which would give Infinity or NaN.
        if (density == 0f) {
            return 0f
        }
        return dots / density
    }

    // Whole numbers without decimals, others with one decimal place
    fun formatNumber(value: Double): String {
        // toLong truncates toward zero, so value equals it only when it has no fraction: 3.0 gives
        // "3", while 12.34 gives "12.3" from the format. String.format uses the default locale, so
        // the decimal separator may be a comma.
        val whole = value.toLong()
        if (value == whole.toDouble()) {
            return whole.toString()
        }
        return String.format("%.1f", value)
    }

    fun measureTextWidth(text: String, fontSize: Float): Float {
        // fontSize is in millimetres: with density 8, a 3 mm font becomes a 24 px paint size. The
        // measured width is divided back, so the result is in millimetres too.
        val paint = Paint()
        paint.textSize = fontSize * density
        return paint.measureText(text) / density
    }

    // Breaks text into lines character by character so each line fits maxWidth
    fun wrapText(text: String, maxWidth: Float, fontSize: Float): List<String> {
        // Whitespace-only text gives no lines at all, not one blank line.
        if (text.isBlank()) {
            return emptyList()
        }
        val paint = Paint()
        paint.textSize = fontSize * density
        // Turns the millimetre limit into dots to match the paint scale: 10 mm at density 8 is 80
        // dots.
        val maxWidthDots = maxWidth * density
        val lines = ArrayList<String>()
        var current = StringBuilder()
        for (ch in text.toCharArray()) {
            // Breaks happen at any character, not at word boundaries, so words can be split across
            // lines.
            if (paint.measureText("$current$ch") <= maxWidthDots) {
                current.append(ch)
            } else {
                // The empty check stops an empty line from being added when the very first
                // character is already too wide. Such a character still becomes a line of its own.
                if (current.isNotEmpty()) {
                    lines.add(current.toString())
                }
                current = StringBuilder(ch.toString())
            }
        }
        if (current.isNotEmpty()) {
            lines.add(current.toString())
        }
        return lines
    }
    
    fun isIxlebexName(name: String): Boolean {
        // && binds tighter than ||, so the non-empty check guards only the prefix list, and the
        // three substring tests run either way. Matching ignores case: "b21-abc" matches by
        // prefix, while "B2" matches nothing.
        return name.isNotEmpty() && listOf(
            "B1", "B3", "B4", "B11", "B16", "B18", "B21", "B32", "B50",
            "D11", "D101", "D110", "Z401",
            "T2", "T6", "T7", "T8", "K3", "M2", "M3", "EP2M", "P1", "H10"
        ).any { name.startsWith(it, ignoreCase = true) } ||
                name.contains("Ixlebex", ignoreCase = true) ||
                name.contains("JingChen", ignoreCase = true) ||
                name.contains("精臣", ignoreCase = true)
    }
}

/*
 * Drives a Bluetooth label printer from Flutter method calls. It keeps one RFCOMM connection,
 * builds printer command buffers and sends them as bytes. onMethodCall answers isConnected and
 * argument errors on the calling thread and queues every other known method on one single-thread
 * executor, so those tasks run one at a time in call order. printProductLabel reads a Flutter
 * argument map and draws a 78×48 mm label into an ARGB bitmap using the wide or compact layout.
 * That bitmap becomes one monochrome raster command passed to sendBytes. buildLabelCommands turns
 * a generic layout of text, barcode, QR and bar elements into one command buffer, and three
 * volatile fields hold the connection state.
 */
package app.plugins;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bitmap.BitmapConverter;
import app.bitmap.MonoBitmap;
import checks.Checks;
import app.permissions.PluginUtils;
import app.device.DeviceUtils;
import labellayout.BarElement;
import labellayout.BarcodeElement;
import labellayout.LabelElement;
import labellayout.LabelLayout;
import labellayout.QrCodeElement;
import labellayout.TextAlignment;
import labellayout.TextElement;
import app.labelprint.PlatformHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import printerport.PrinterConnection;
import tasks.BackgroundTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Each queued task is handed this instance, so its fields are read from the platform thread and
 * from the executor's worker thread.
 */
public final class K300PrintPlugin implements MethodCallHandler {

    public final Application application;
    public final Handler mainHandler;
    /**
     * Single worker thread: queued tasks never overlap, so a long print delays a later connect or
     * disconnect queued behind it.
     */
    public final ExecutorService executor;
    /**
     * onMethodCall sets this before queuing a connect, so a second connect gets CONNECTION_BUSY.
     * Within this class it is only reset when queuing the task throws.
     */
    public final AtomicBoolean connectInProgress;

    /**
     * Loaded by TypefaceLoader mode 0 on the first getValue, not in the constructor. It is used
     * for selling prices and for text elements whose font family is BALOO.
     */
    public final Lazy balooTypeface;

    /**
     * Loaded by TypefaceLoader mode 1 on first use and chosen for text elements whose font family
     * is SANS.
     */
    public final Lazy sansTypeface;

    /**
     * Set together with connection and address by openConnection and closeConnection. It is
     * volatile so a reader on another thread sees the latest write.
     */
    public volatile boolean connected;

    /**
     * Address of the open connection, or null when disconnected. connect compares it with the
     * requested address to skip reconnecting to the same printer.
     */
    public volatile String address;

    /**
     * The live connection, or null. Readers copy it to a local first because another thread may
     * clear the field at any time.
     */
    public volatile PrinterConnection connection;

    public K300PrintPlugin(Application app) {
        this.application = app;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.connectInProgress = new AtomicBoolean(false);
        this.balooTypeface = LazyKt.lazy(new TypefaceLoader(this, 0));
        this.sansTypeface = LazyKt.lazy(new TypefaceLoader(this, 1));
    }

    /**
     * Returns true only when the flag is set, a connection exists, its socket reports connected,
     * both socket streams are non-null and a zero-length write succeeds. Every failure, including
     * an IOException from that write, yields false instead of an exception, and the state fields
     * are left unchanged.
     */
    public final boolean isConnected() {

        try {
            if (this.connected) {
                // Read once into a local so that a concurrent closeConnection nulling the field
                // cannot cause a null dereference partway through the checks.
                final PrinterConnection printerConnection = this.connection;
                if (printerConnection != null) {
                    try {
                        final BluetoothSocket socket = printerConnection.socket;
                        if (socket != null && socket.isConnected()) {
                            if (printerConnection.socket.getInputStream() == null || printerConnection.socket.getOutputStream() == null) {
                                return false;
                            }

                            // Writing an empty buffer detects a dropped link
                            printerConnection.outputStream.write(new byte[0]);
                            return true;
                        }

                        return false;
                    } catch (final IOException ioException) {
                        // After the trace is printed, control falls through to the return false
                        // below.
                        ioException.printStackTrace();
                    }
                }

                return false;
            }

            return false;
        } catch (final Exception ex) {
            return false;
        }
    }

    /**
     * Replaces any current connection by closing it first and then opening a new RFCOMM socket to
     * the given address; the call blocks while socket.connect runs. Returns true only after
     * connect and both streams succeed. A missing or disabled adapter, an invalid address or an
     * IOException is logged. In those cases the partly built connection is closed, all three state
     * fields are cleared and false is returned.
     */
    public final boolean openConnection(String address) {

        this.closeConnection();

        final PrinterConnection printerConnection = new PrinterConnection();
        printerConnection.adapter = null;
        printerConnection.lock = new ReentrantReadWriteLock();
        printerConnection.address = address;

        printerConnection.adapter = BluetoothAdapter.getDefaultAdapter();

        if (printerConnection.adapter != null) {
            // Discovery is cancelled before connecting because an active Bluetooth scan slows
            // RFCOMM connects and can make them fail.
            printerConnection.adapter.cancelDiscovery();
        }

        if (printerConnection.adapter == null) {
            Log.e("a", "Bluetooth is not support");
        } else if (!printerConnection.adapter.isEnabled()) {
            Log.e("a", "Bluetooth is not open");
        } else {
            try {
                // checkBluetoothAddress only accepts the upper-case colon-separated form such as
                // 00:11:22:AA:BB:CC, so lower-case hex is rejected here.
                if (!BluetoothAdapter.checkBluetoothAddress(printerConnection.address)) {
                    Log.e("a", "Bluetooth address is invalid");
                } else {
                    // An insecure socket requests no authentication or encryption at the link
                    // level. The SPP UUID selects the serial port service on the printer.
                    printerConnection.socket = printerConnection.adapter.getRemoteDevice(printerConnection.address).createInsecureRfcommSocketToServiceRecord(PrinterConnection.SPP_UUID);
                    printerConnection.socket.connect();
                    printerConnection.inputStream = printerConnection.socket.getInputStream();
                    printerConnection.outputStream = printerConnection.socket.getOutputStream();
                    printerConnection.writer = new BufferedOutputStream(printerConnection.outputStream);

                    // State is published only after the socket and both streams are ready, so no
                    // reader sees a connection without streams.
                    this.connection = printerConnection;
                    this.connected = true;
                    this.address = address;
                    return true;
                }
            } catch (final IOException ioException) {
                ioException.printStackTrace();
            }
        }

        // Reached by every failure branch: the partial connection is closed and the fields reset
        // so callers see a disconnected plugin.
        printerConnection.address = "";

        try {
            printerConnection.close();
        } catch (final Exception ex) {
            Log.w("K300PrintPlugin", "Failed to close unopened printer port", ex);
        }

        this.connection = null;
        this.connected = false;
        this.address = null;

        return false;
    }

    /**
     * Clears the state fields before closing, so other threads stop using the old connection
     * before its socket goes away. With nothing open it only clears the fields.
     */
    public final void closeConnection() {

        final PrinterConnection printerConnection = this.connection;
        this.connection = null;
        this.connected = false;
        this.address = null;
        if (printerConnection != null) {
            printerConnection.close();
        }
    }

    /**
     * Sends the whole buffer in one PrinterConnection.send call after an isConnected probe, and
     * returns false without sending when no connection exists or the probe fails. If send throws,
     * the connection is torn down so the next connect starts fresh. If closing also throws, the
     * fields are cleared directly, and false is returned either way.
     */
    public final boolean sendBytes(byte[] bs) {

        final PrinterConnection connection = this.connection;
        if (connection == null || !this.isConnected()) {
            return false;
        }

        try {
            // send takes a Vector of Byte, so each byte is boxed: a 20000-byte raster becomes
            // 20000 Byte elements.
            final Vector<Byte> vector = new Vector<Byte>(bs.length);

            for (byte b : bs) {
                vector.add(b);
            }

            connection.send(vector);
            return true;
        } catch (final Exception exception) {
            Log.e("K300PrintPlugin", "send bytes failed", exception);
            try {
                this.closeConnection();
                return false;
            } catch (final Exception exception2) {
                this.connection = null;
                this.connected = false;
                this.address = null;
                return false;
            }
        }
    }

    /**
     * Reads the label fields from a Flutter argument map, where a missing or non-string value
     * becomes empty and a missing or non-numeric price becomes 0.0. labelSize picks the layout:
     * description, 48x48, 38x48 or otherwise the wide layout. Every layout sends a 78×48 mm label
     * setup, one raster image and a print count of 1, and the method returns the sendBytes result.
     */
    public final boolean printProductLabel(Map arguments) throws IOException {

        final Object productName = arguments.get("productName");
        final String productNameValue;
        if (productName instanceof String) {
            productNameValue = (String) productName;
        } else {
            productNameValue = null;
        }

        String productNameString;
        if (productNameValue == null) {
            productNameString = "";
        } else {
            productNameString = productNameValue;
        }

        final Object baseProductName = arguments.get("baseProductName");
        final String baseProductNameValue;
        if (baseProductName instanceof String) {
            baseProductNameValue = (String) baseProductName;
        } else {
            baseProductNameValue = null;
        }

        String baseProductNameString;
        if (baseProductNameValue == null) {
            baseProductNameString = "";
        } else {
            baseProductNameString = baseProductNameValue;
        }

        // Only surrounding whitespace is removed; a base name of spaces counts as blank below and
        // triggers the bracket fallback.
        final String trimmedBaseProductName = StringsKt.trim((CharSequence) baseProductNameString).toString();

        final Object discountNamePrefix = arguments.get("discountNamePrefix");
        final String discountNamePrefixValue;
        if (discountNamePrefix instanceof String) {
            discountNamePrefixValue = (String) discountNamePrefix;
        } else {
            discountNamePrefixValue = null;
        }

        String discountNamePrefixString;
        if (discountNamePrefixValue == null) {
            discountNamePrefixString = "";
        } else {
            discountNamePrefixString = discountNamePrefixValue;
        }

        final String trimmedDiscountNamePrefix = StringsKt.trim((CharSequence) discountNamePrefixString).toString();

        // Without a base name, use the text after the first 【...】 block of the product name
        String currentBaseProductName = trimmedBaseProductName;
        if (StringsKt.isBlank((CharSequence) currentBaseProductName)) {
            // Example: productName "【Sale】 Apple" gives opening index 0, closing index 5 and
            // remainder " Apple", which becomes "Apple" once leading whitespace is skipped. If
            // either bracket is missing, or the closing bracket is the last character, the whole
            // product name is used.
            final int openingBracketIndex = StringsKt.indexOf((CharSequence) productNameString, '【', 0, false);
            final int closingBracketIndex = StringsKt.indexOf((CharSequence) productNameString, '】', openingBracketIndex + 1, false);

            if (openingBracketIndex != -1 && closingBracketIndex != -1) {
                final int afterClosingBracketIndex = closingBracketIndex + 1;

                if (afterClosingBracketIndex < productNameString.length()) {
                    final String remainder = productNameString.substring(afterClosingBracketIndex);
                    Checks.checkNotNullExpressionValue("substring(...)", remainder);

                    final int remainderLength = remainder.length();
                    int index = 0;

                    CharSequence trimmedCurrentBaseProductName = "";
                    // Strips only leading characters that DeviceUtils.isCharWhitespace accepts. A
                    // remainder made only of whitespace leaves the base name empty.
                    while (index < remainderLength) {
                        if (!DeviceUtils.isCharWhitespace(remainder.charAt(index))) {
                            trimmedCurrentBaseProductName = remainder.subSequence(index, remainder.length());
                            break;
                        }

                        index++;
                    }
                    currentBaseProductName = trimmedCurrentBaseProductName.toString();
                } else {
                    currentBaseProductName = productNameString;
                }
            } else {
                currentBaseProductName = productNameString;
            }
        }

        // With a prefix, the name is rebuilt as 【prefix】base, so prefix "50% off" and base "Apple"
        // give "【50% off】Apple". Without a prefix the original product name is kept, including any
        // bracket block it already has.
        final String formattedProductName = StringsKt.isBlank((CharSequence) trimmedDiscountNamePrefix) ? productNameString : "【" + trimmedDiscountNamePrefix + "】" + currentBaseProductName;

        final Object productDescription = arguments.get("productDescription");
        final String productDescriptionValue;
        if (productDescription instanceof String) {
            productDescriptionValue = (String) productDescription;
        } else {
            productDescriptionValue = null;
        }

        String productDescriptionString;
        if (productDescriptionValue == null) {
            productDescriptionString = "";
        } else {
            productDescriptionString = productDescriptionValue;
        }

        final Object expiryDate =
                arguments.get("expiryDate");
        final String expiryDateValue;
        if (expiryDate instanceof String) {
            expiryDateValue = (String) expiryDate;
        } else {
            expiryDateValue = null;
        }

        String expiryDateString;
        if (expiryDateValue == null) {
            expiryDateString = "";
        } else {
            expiryDateString = expiryDateValue;
        }

        final Object countryOfOrigin =
                arguments.get("countryOfOrigin");
        final String countryOfOriginValue;
        if (countryOfOrigin instanceof String) {
            countryOfOriginValue = (String) countryOfOrigin;
        } else {
            countryOfOriginValue = null;
        }

        String countryOfOriginString;
        if (countryOfOriginValue == null) {
            countryOfOriginString = "";
        } else {
            countryOfOriginString = countryOfOriginValue;
        }

        final Object marketPrice = arguments.get("marketPrice");
        final Number marketPriceNumber;
        if (marketPrice instanceof Number) {
            marketPriceNumber = (Number) marketPrice;
        } else {
            marketPriceNumber = null;
        }

        final double doubleMarketPrice;
        if (marketPriceNumber != null) {
            doubleMarketPrice = marketPriceNumber.doubleValue();
        } else {
            doubleMarketPrice = 0.0;
        }

        final Object sellingPrice = arguments.get("sellingPrice");
        final Number sellingPriceNumber;
        if (sellingPrice instanceof Number) {
            sellingPriceNumber = (Number) sellingPrice;
        } else {
            sellingPriceNumber = null;
        }

        final double doubleSellingPrice;
        if (sellingPriceNumber != null) {
            doubleSellingPrice = sellingPriceNumber.doubleValue();
        } else {
            doubleSellingPrice = 0.0;
        }

        final Object barcode = arguments.get("barcode");
        final String barcodeValue;
        if (barcode instanceof String) {
            barcodeValue = (String) barcode;
        } else {
            barcodeValue = null;
        }

        String barcodeString;
        if (barcodeValue == null) {
            barcodeString = "";
        } else {
            barcodeString = barcodeValue;
        }

        final Object distributionCategoryCode =
                arguments.get("distributionCategoryCode");
        final String distributionCategoryCodeValue;
        if (distributionCategoryCode instanceof String) {
            distributionCategoryCodeValue = (String) distributionCategoryCode;
        } else {
            distributionCategoryCodeValue = null;
        }

        String distributionCategoryCodeString;
        if (distributionCategoryCodeValue == null) {
            distributionCategoryCodeString = "";
        } else {
            distributionCategoryCodeString = distributionCategoryCodeValue;
        }

        final Object labelSize =
                arguments.get("labelSize");
        final String labelSizeValue;
        if (labelSize instanceof String) {
            labelSizeValue = (String) labelSize;
        } else {
            labelSizeValue = null;
        }

        String labelSizeString;
        if (labelSizeValue == null) {
            // Without a labelSize argument the layout defaults to "78x48", which falls through to
            // the wide layout.
            labelSizeString = "78x48";
        } else {
            labelSizeString = labelSizeValue;
        }

        final List<String> bulletPoints = new ArrayList<String>();

        final String productDescriptionTrimmed = StringsKt.trim((CharSequence) productDescriptionString).toString();
        final String expiryDateTrimmed = StringsKt.trim((CharSequence) expiryDateString).toString();

        if (expiryDateTrimmed.length() > 0) {
            bulletPoints.add(expiryDateTrimmed);
        }
        if (productDescriptionTrimmed.length() > 0) {
            bulletPoints.add(productDescriptionTrimmed);
        }

        // Description mode prints only the description text. It returns false without sending
        // anything when the description is blank, and prices are not checked in this mode.
        if (labelSizeString.equals("description")) {
            if (StringsKt.isBlank((CharSequence) productDescriptionString)) {
                Log.w("K300PrintPlugin", "Product description is empty, nothing to print");
                return false;
            }

            final PlatformHandler commands = new PlatformHandler();
            // Every layout writes a 78×48 mm label with a 2 mm gap, density 8, speed 4, direction
            // 1 and reference 0,0. The arguments are in the order used by buildLabelCommands.
            commands.writeLabelSize(78.0, 48.0, 2.0, 8, 4, 1, 0, 0);
            // At 203 dpi the 78×48 mm canvas is 623×383 dots, because mmToDots truncates 623.4 and
            // 383.6.
            final Bitmap bitmap = Bitmap.createBitmap(this.mmToDots(78.0, 203), this.mmToDots(48.0, 203), Bitmap.Config.ARGB_8888);
            Checks.checkNotNullExpressionValue("createBitmap(...)", bitmap);
            final Canvas canvas = new Canvas(bitmap);
            // Starts fully transparent so that only drawn text leaves pixels with non-zero alpha.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            // The description starts 2 mm (15 dots) from the top-left corner and wraps to 26 mm
            // (207 dots).
            K300PrintPlugin.drawText(this, canvas, this.mmToDots(2.0, 203), this.mmToDots(2.0, 203), this.mmToDots(26.0, 203), productDescriptionString, 20.0f, 1.2f);

            // The full-label raster is placed at dot 0,0 and appended after the label setup
            // already in the buffer; the print count is written after it.
            final byte[] raster = BitmapConverter.buildBitmapCommand(0, 0, BitmapConverter.toMonoBitmap(bitmap));

            // This cast throws ClassCastException unless PlatformHandler's target is a
            // ByteArrayOutputStream. The raster goes into the same stream as its setup and
            // print-count commands.
            final ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) commands.target;
            byteArrayOutputStream.write(raster);
            bitmap.recycle();
            commands.writePrintCount(1);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();

            return this.sendBytes(byteArray);
        }

        // This check comes after description mode, so only the price layouts throw for NaN,
        // infinite or negative prices.
        if (!Double.isFinite(doubleSellingPrice) || doubleSellingPrice < 0.0 || !Double.isFinite(doubleMarketPrice) || doubleMarketPrice < 0.0) {
            throw new IllegalArgumentException("商品價格無效，不能打印價簽");
        }

        // 48x48 uses the compact routine with its wider measurements (compactLabel false). When
        // the description is present, it is the only bullet line.
        if (labelSizeString.equals("48x48")) {
            return this.printCompactLabel(formattedProductName, currentBaseProductName, doubleMarketPrice, doubleSellingPrice, barcodeString, distributionCategoryCodeString, expiryDateString, countryOfOriginString, StringsKt.isBlank((CharSequence) productDescriptionString) ? CollectionsKt.emptyList() : PluginUtils.singletonListOf(productDescriptionString), false);
        }

        // 38x48 uses the same routine with the narrower column measurements.
        if (labelSizeString.equals("38x48")) {
            return this.printCompactLabel(formattedProductName, currentBaseProductName, doubleMarketPrice, doubleSellingPrice, barcodeString, distributionCategoryCodeString, expiryDateString, countryOfOriginString, StringsKt.isBlank((CharSequence) productDescriptionString) ? CollectionsKt.emptyList() : PluginUtils.singletonListOf(productDescriptionString), true);
        }

        // Any other labelSize, including the default 78x48, draws the wide layout. It has a left
        // text column, a large selling price on the right, the struck-through market price along
        // the top and code texts at the bottom.
        final PlatformHandler commands = new PlatformHandler();
        commands.writeLabelSize(78.0, 48.0, 2.0, 8, 4, 1, 0, 0);

        final int labelWidth = this.mmToDots(78.0, 203);
        final int labelHeight = this.mmToDots(48.0, 203);
        final int dimension = labelWidth;
        final Bitmap backgroundBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);

        Checks.checkNotNullExpressionValue("createBitmap(...)", backgroundBitmap);
        final Canvas canvas = new Canvas(backgroundBitmap);

        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        final Paint paint = new Paint(1);
        paint.setColor(-16777216);
        paint.setStyle(Paint.Style.FILL);

        // The left column is 26 mm wide, which is 207 dots, with a floor of 1 dot.
        final int productTitleWidth = this.mmToDots(26.0, 203);

        final Bitmap productTitleBitmap = DeviceUtils.renderTextBitmap(currentBaseProductName, productTitleWidth < 1 ? 1 : productTitleWidth, 24.0f, false, 1.2f, 4);
        // mmToDots(-1.0) clamps to 0, so the title is drawn at x 0 and y 24 dots.
        canvas.drawBitmap(productTitleBitmap, this.mmToDots(-1.0, 203), 24, null);
        final int productTitleBottom = productTitleBitmap.getHeight() + 24;
        productTitleBitmap.recycle();

        final int mmToDots = this.mmToDots(1.0, 203);
        final int leftMarginDots = this.mmToDots(2.0, 203);

        // Origin, expiry and description stack 1 mm (7 dots) below the title, but never above 2 mm
        // (15 dots) from the top.
        int lowerContentTop = productTitleBottom + mmToDots;
        if (lowerContentTop < leftMarginDots) {
            lowerContentTop = leftMarginDots;
        }

        if (!StringsKt.isBlank((CharSequence) countryOfOriginString)) {
            final String countryOfOriginStringTrimmed = StringsKt.trim((CharSequence) countryOfOriginString).toString();
            final int countryOfOriginWidth = this.mmToDots(26.0, 203);
            final Bitmap countryOfOriginBitmap = DeviceUtils.renderTextBitmap(countryOfOriginStringTrimmed, countryOfOriginWidth < 1 ? 1 : countryOfOriginWidth, 12.0f, false, 1.1f, 4);
            canvas.drawBitmap(countryOfOriginBitmap, this.mmToDots(1.0, 203), lowerContentTop, null);
            lowerContentTop += countryOfOriginBitmap.getHeight();
            countryOfOriginBitmap.recycle();
        }

        if (!StringsKt.isBlank((CharSequence) expiryDateString)) {
            // A 1 mm gap is added only when the block above it was actually drawn.
            if (!StringsKt.isBlank((CharSequence) countryOfOriginString)) {
                lowerContentTop += mmToDots;
            }

            final String expiryDateStringTrimmed = StringsKt.trim((CharSequence) expiryDateString).toString();
            final int expiryDateWidth = this.mmToDots(26.0, 203);
            final Bitmap expiryDateBitmap = DeviceUtils.renderTextBitmap(expiryDateStringTrimmed, expiryDateWidth < 1 ? 1 : expiryDateWidth, 12.0f, false, 1.1f, 4);
            canvas.drawBitmap(expiryDateBitmap, this.mmToDots(1.0, 203), lowerContentTop, null);
            lowerContentTop += expiryDateBitmap.getHeight();
            expiryDateBitmap.recycle();
        }

        if (!StringsKt.isBlank((CharSequence) productDescriptionString)) {
            if (!StringsKt.isBlank((CharSequence) expiryDateString)) {
                lowerContentTop += mmToDots;
            }

            // The description must end 2 mm above dot row 324, which is row 309. It is skipped
            // when the stack already reaches that row.
            final int maxTextBottom = 324 - leftMarginDots;

            if (lowerContentTop < maxTextBottom) {
                final String productDescriptionStringTrimmed = StringsKt.trim((CharSequence) productDescriptionString).toString();
                final int productDescriptionWidth = this.mmToDots(26.0, 203);
                final Bitmap productDescriptionBitmap = DeviceUtils.renderTextBitmap(productDescriptionStringTrimmed, productDescriptionWidth < 1 ? 1 : productDescriptionWidth, 12.0f, false, 1.1f, 4);
                canvas.save();
                // The clip cuts a long description off at row 309; save and restore limit the clip
                // to this single draw.
                canvas.clipRect(0.0f, lowerContentTop, dimension, maxTextBottom);
                canvas.drawBitmap(productDescriptionBitmap, this.mmToDots(1.0, 203), lowerContentTop, null);
                canvas.restore();
                productDescriptionBitmap.recycle();
            }
        }

        // The price area starts at 30 mm (239 dots) and is 48 mm (383 dots) wide.
        final int priceStartX = this.mmToDots(30.0, 203);
        final int priceAreaWidth = this.mmToDots(48.0, 203);
        final String regularPriceText = K300PrintPlugin.formatPrice(doubleMarketPrice);
        final String memberPriceText = K300PrintPlugin.formatPrice(doubleSellingPrice);

        // The selling price starts at 147 pt and drops by 4 pt while its bold width plus 8 dots
        // exceeds 45 mm (359 dots). The loop stops once the size is 60 pt or less, so the smallest
        // size tried is 59 pt (147 − 4×22).
        float memberFontSize = 147.0f;

        final int memberPriceMaxWidth = this.mmToDots(45.0, 203);
        while (memberFontSize > 60.0f && DeviceUtils.measureTextWidth(memberPriceText, memberFontSize, true) + 8 > memberPriceMaxWidth) {
            memberFontSize -= 4.0f;
        }

        final int memberPriceRenderWidth = Math.min(memberPriceMaxWidth, priceAreaWidth);

        final TextAlignment priceCenterAlignment = TextAlignment.CENTER;
        final Object memberPriceTypeface = this.balooTypeface.getValue();
        Checks.checkNotNullExpressionValue("getValue(...)", memberPriceTypeface);
        final Bitmap memberPriceBitmap = DeviceUtils.renderTextBitmapAligned(memberPriceText, memberPriceRenderWidth, memberFontSize, true, 1.1f, 4, priceCenterAlignment, (Typeface) memberPriceTypeface);

        // Centres the bitmap in the price area, then shifts it 3 mm (23 dots) left. A 300-dot-wide
        // bitmap lands at 239 + (383 − 300)/2 − 23 = 257, with a floor of 0.
        int memberPriceLeft = priceStartX + (priceAreaWidth - memberPriceBitmap.getWidth()) / 2 - this.mmToDots(3.0, 203);
        if (memberPriceLeft < 0) {
            memberPriceLeft = 0;
        }
        // Centred over a 48 mm span that starts 5 mm (39 dots) down. A 200-dot-high bitmap gets
        // top 39 + (383 − 200)/2 = 130.
        final int memberPriceTop = this.mmToDots(5.0, 203) + (this.mmToDots(48.0, 203) - memberPriceBitmap.getHeight()) / 2;

        Log.d("K300PrintPlugin", "Selling bitmap width=" + memberPriceBitmap.getWidth() + " height=" + memberPriceBitmap.getHeight());
        canvas.drawBitmap(memberPriceBitmap, memberPriceLeft, memberPriceTop, null);
        memberPriceBitmap.recycle();

        final int currencyRightMargin = this.mmToDots(6.0, 203);
        final int currencyBottomMargin = this.mmToDots(6.0, 203);
        // The HKD width is its measured width plus 4 dots, then held between 1 and the price area
        // width.
        final int currencyTextWidth = DeviceUtils.measureTextWidth("HKD", 18.0f, false) + 4;

        final Bitmap currencyBitmap = DeviceUtils.renderTextBitmap("HKD", currencyTextWidth < 1 ? 1 : currencyTextWidth > priceAreaWidth ? priceAreaWidth : currencyTextWidth, 18.0f, false, 1.1f, 2);

        // HKD is anchored 6 mm (47 dots) in from the price area's right edge and from the label's
        // bottom edge. Each coordinate is clamped at 0.
        int currencyLeft = priceStartX + priceAreaWidth - currencyBitmap.getWidth() - currencyRightMargin;
        if (currencyLeft < 0) {
            currencyLeft = 0;
        }
        int currencyTop = labelHeight - currencyBottomMargin - currencyBitmap.getHeight();
        if (currencyTop < 0) {
            currencyTop = 0;
        }

        canvas.drawBitmap(currencyBitmap, currencyLeft, currencyTop, null);

        currencyBitmap.recycle();

        // The discount prefix is the trimmed text of the first 【...】 block in the formatted name,
        // so "【 50% off 】Apple" gives "50% off". With no block the prefix is empty and is not
        // drawn.
        final Pattern pattern = Pattern.compile("【([^】]+)】");
        Checks.checkNotNullExpressionValue("compile(...)", pattern);
        final Matcher matcher = pattern.matcher(formattedProductName);
        Checks.checkNotNullExpressionValue("matcher(...)", matcher);

        final Matcher matchResult = matcher.find(0) ? matcher : null;

        String matchedDiscountPrefixString = null;
        if (matchResult != null) {
            final String matchGroup = matchResult.group(1);
            if (matchGroup != null) {
                matchedDiscountPrefixString = StringsKt.trim(matchGroup).toString();
            }
        }

        if (matchedDiscountPrefixString == null) {
            matchedDiscountPrefixString = "";
        }

        final int topBlockTop = this.mmToDots(3.0, 203);
        // This works out to 79 + 75 − 79 − 39 = 36 dots, the gap between the struck market price
        // and the prefix.
        int barcodeLabelOffset = this.mmToDots(10.0, 203) + this.mmToDots(9.5, 203) - this.mmToDots(10.0, 203) - this.mmToDots(5.0, 203);
        if (barcodeLabelOffset < 0) {
            barcodeLabelOffset = 0;
        }

        // The top row starts 4 dots into the price area, at 243. The strike line begins a further
        // 2 mm (15 dots) left, at 228.
        int topMemberPriceLeft = priceStartX + 4;
        if (topMemberPriceLeft < 0) {
            topMemberPriceLeft = 0;
        }
        final int topMemberPriceGap = this.mmToDots(2.0, 203);
        final int topMemberPriceAvailableHeight = this.mmToDots(44.0, 203);

        int topMemberPriceRegionLeft = topMemberPriceLeft - topMemberPriceGap;
        if (topMemberPriceRegionLeft < 0) {
            topMemberPriceRegionLeft = 0;
        }
        final int topMemberPriceRegionWidth = labelWidth - topMemberPriceRegionLeft;
        // The fitting width is the smaller of 44 mm (351 dots) and the 395 dots right of 228, so
        // 351.
        final int topMemberPriceWidth = Math.min(topMemberPriceAvailableHeight, topMemberPriceRegionWidth < 1 ? 1 : topMemberPriceRegionWidth);

        // Shrink the regular price (and discount prefix) until both fit on one line
        float topMemberPriceFont = 41.0f;
        while (topMemberPriceFont > 8.0f) {
            final int regularPriceWidth = DeviceUtils.measureTextWidth(regularPriceText, topMemberPriceFont, false) + 8;

            int labelWidth2 = 0;
            if (!StringsKt.isBlank((CharSequence) matchedDiscountPrefixString)) {
                labelWidth2 = DeviceUtils.measureTextWidth(matchedDiscountPrefixString, topMemberPriceFont, true) + 8;
            }

            // The line fits when price width + 8, the 15-dot gap and, if there is a prefix, its
            // bold width + 8 plus the 36-dot offset total at most 351. Each failed try lowers the
            // font by 0.5 pt from 41 pt, stopping at 8 pt.
            final int regularPriceRight = regularPriceWidth + topMemberPriceGap + (labelWidth2 > 0 ? labelWidth2 + barcodeLabelOffset : 0);

            if (regularPriceRight <= topMemberPriceWidth) {
                break;
            }
            topMemberPriceFont -= 0.5f;
        }
        int topMemberPriceTextWidth = DeviceUtils.measureTextWidth(regularPriceText, topMemberPriceFont, false) + 8;
        if (topMemberPriceTextWidth < 1) {
            topMemberPriceTextWidth = 1;
        }
        int topMemberPriceMaxWidth = labelWidth - topMemberPriceLeft;
        if (topMemberPriceMaxWidth < 1) {
            topMemberPriceMaxWidth = 1;
        }
        // The bitmap width is the measured width, held between 1 dot and the room left before the
        // label's right edge.
        final Bitmap topMemberPriceBitmap = DeviceUtils.renderTextBitmap(regularPriceText, topMemberPriceTextWidth > topMemberPriceMaxWidth ? topMemberPriceMaxWidth : topMemberPriceTextWidth, topMemberPriceFont, false, 1.1f, 4);

        canvas.drawBitmap(topMemberPriceBitmap, topMemberPriceLeft, topBlockTop, null);

        // The strike line runs across the middle row of the price bitmap, 1 mm thick (7 dots,
        // floor 2). It goes from 228 to 15 dots past the price, capped at the label width.
        final int strikeThroughY = topBlockTop + topMemberPriceBitmap.getHeight() / 2;

        final int regularPriceTextRight = topMemberPriceLeft + topMemberPriceBitmap.getWidth();
        final int strikeLineRight = regularPriceTextRight + topMemberPriceGap;
        final int strikeLineBottom = labelWidth > strikeLineRight ? strikeLineRight : labelWidth;
        int topMemberPriceLineThickness = this.mmToDots(1.0, 203);
        if (topMemberPriceLineThickness < 2) {
            topMemberPriceLineThickness = 2;
        }
        canvas.drawRect(topMemberPriceRegionLeft, strikeThroughY, strikeLineBottom, strikeThroughY + topMemberPriceLineThickness, paint);

        if (!StringsKt.isBlank((CharSequence) matchedDiscountPrefixString)) {
            // The prefix starts 36 dots after the price text, clamped inside the label. It is
            // drawn bold at the same size and top row as the price.
            int textLeft2 = regularPriceTextRight + barcodeLabelOffset;
            final int textRightLimit = labelWidth - 1;
            if (textLeft2 > textRightLimit) {
                textLeft2 = textRightLimit;
            }
            if (textLeft2 < 0) {
                textLeft2 = 0;
            }
            int topMemberPriceLabelWidth = DeviceUtils.measureTextWidth(matchedDiscountPrefixString, topMemberPriceFont, true) + 8;
            if (topMemberPriceLabelWidth < 1) {
                topMemberPriceLabelWidth = 1;
            }
            int discountPrefixMaxWidth = labelWidth - textLeft2;
            if (discountPrefixMaxWidth < 1) {
                discountPrefixMaxWidth = 1;
            }
            final Bitmap discountPrefixBitmap = DeviceUtils.renderTextBitmap(matchedDiscountPrefixString, topMemberPriceLabelWidth > discountPrefixMaxWidth ? discountPrefixMaxWidth : topMemberPriceLabelWidth, topMemberPriceFont, true, 1.1f, 4);

            canvas.drawBitmap(discountPrefixBitmap, textLeft2, topBlockTop, null);
            discountPrefixBitmap.recycle();
        }

        topMemberPriceBitmap.recycle();

        // 3 mm (23 dots), added to the fixed row 328 to give the barcode text's top row, 351.
        final int barcodeTextMaxWidth = this.mmToDots(3.0, 203);

        final int barcodeDateLeft = this.mmToDots(22.0, 203);
        final int barcodeLeft = this.mmToDots(32.0, 203);
        // The distribution code is printed as text at 22 mm (x 175), row 324, in the 80 dots left
        // of the barcode column.
        if (!StringsKt.isBlank((CharSequence) distributionCategoryCodeString)) {
            final int distributionWidth = barcodeLeft - barcodeDateLeft;
            K300PrintPlugin.drawText(this, canvas, barcodeDateLeft, 324, distributionWidth < 1 ? 1 : distributionWidth, distributionCategoryCodeString, 12.0f, 1.1f);
        }
        // The barcode value is printed as plain text, not as a barcode symbol, at 32 mm (x 255),
        // row 351, with 368 dots up to the label edge.
        if (!StringsKt.isBlank((CharSequence) barcodeString)) {
            final int barcodeWidth = labelWidth - barcodeLeft;
            final int barcodeRight = 328 + barcodeTextMaxWidth;
            K300PrintPlugin.drawText(this, canvas, barcodeLeft, barcodeRight, barcodeWidth < 1 ? 1 : barcodeWidth, barcodeString, 12.0f, 1.1f);
        }

        // Same finishing order as description mode: label setup, one full-label raster at 0,0,
        // then a print count of 1.
        final byte[] raster = BitmapConverter.buildBitmapCommand(0, 0, BitmapConverter.toMonoBitmap(backgroundBitmap));

        final ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) commands.target;
        byteArrayOutputStream.write(raster);
        backgroundBitmap.recycle();
        commands.writePrintCount(1);
        final byte[] byteArray = byteArrayOutputStream.toByteArray();

        return this.sendBytes(byteArray);
    }

    /**
     * Draws the 48x48 and 38x48 price layouts on a 78×48 mm canvas; compactLabel selects the
     * narrower 38x48 measurements. A price column stacks the base name, origin, expiry, the struck
     * market price with its discount prefix, and the largest selling price that fits. HKD, up to
     * two bullet lines, the distribution code and the barcode text are pinned near the bottom.
     * formattedProductName only supplies the discount prefix; productName is what gets printed.
     */
    public final boolean printCompactLabel(
            String formattedProductName,
            String productName,
            double marketPrice,
            double sellingPrice,
            String barcode,
            String distributionCategoryCode,
            String expiryDate,
            String countryOfOrigin,
            List bulletPoints,
            boolean compactLabel
    ) throws IOException {
        final PlatformHandler platformHandler = new PlatformHandler();
        platformHandler.writeLabelSize(78.0, 48.0, 2.0, 8, 4, 1, 0, 0);
        final int labelWidth = this.mmToDots(78.0, 203);
        final int labelHeight = this.mmToDots(48.0, 203);
        final Bitmap bitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
        Checks.checkNotNullExpressionValue("createBitmap(...)", bitmap);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        final Paint paint = new Paint(1);
        paint.setColor(-16777216);
        paint.setStyle(Paint.Style.FILL);

        // Column values in dots, compact versus not: start 319 vs 239, width 303 vs 383, right
        // limit 600 vs 623, padding 7 vs 0. Text therefore starts at 326 vs 239.
        final double priceAreaLeftMm = compactLabel ? 40.0 : 30.0;

        final int priceAreaStartX = this.mmToDots(priceAreaLeftMm, 203);
        final int priceAreaWidth = this.mmToDots(compactLabel ? 38.0 : 48.0, 203);
        final int priceAreaRightMargin = labelWidth - this.mmToDots(compactLabel ? 3.0 : 0.0, 203);

        final int pricePadding = this.mmToDots(compactLabel ? 1.0 : 0.0, 203);
        final int pricePaddedStartX = pricePadding + priceAreaStartX;

        // The name width limit is 32 mm (255 dots) in compact mode, otherwise the column width
        // minus 6 mm (383 − 47 = 336). Both have a floor of 18 mm (143 dots).
        final int productNameBlockHeight = compactLabel ? this.mmToDots(32.0, 203) : priceAreaWidth - this.mmToDots(6.0, 203);

        final int productNameMinHeight = this.mmToDots(18.0, 203);
        final int productNameAvailableHeight = productNameBlockHeight < productNameMinHeight ? productNameMinHeight : productNameBlockHeight;

        final int productNameAvailableWidth = priceAreaRightMargin - pricePaddedStartX;
        final int productNameMinWidth = this.mmToDots(18.0, 203);
        final int productNameWidth = productNameAvailableWidth < productNameMinWidth ? productNameMinWidth : productNameAvailableWidth;

        // The render width is the smaller of that limit and the room to the right limit: min(255,
        // 274) = 255 compact, min(336, 384) = 336 otherwise. It also bounds the origin, expiry and
        // selling-price bitmaps.
        final int productNameRenderWidth = Math.min(productNameAvailableHeight, productNameWidth);

        final Bitmap topProductBitmap = DeviceUtils.renderTextBitmap(productName, productNameRenderWidth, compactLabel ? 17.0f : 20.0f, false, 1.15f, 4);
        // The name starts 4 mm (31 dots) from the top.
        final int productBitmapTop = this.mmToDots(4.0, 203);

        float mmToDotsLineSpacingHeight = productBitmapTop;
        canvas.drawBitmap(topProductBitmap, (float) pricePaddedStartX, mmToDotsLineSpacingHeight, null);
        final int productBitmapBottom = topProductBitmap.getHeight() + productBitmapTop;
        topProductBitmap.recycle();

        int nextInfoTop = productBitmapBottom;
        // Origin and expiry each add a 1 mm (7-dot) gap only when present; nextInfoTop tracks the
        // bottom of the last block drawn.
        if (!StringsKt.isBlank((CharSequence) countryOfOrigin)) {
            final int countryOfOriginBitmapTop = this.mmToDots(1.0, 203) + nextInfoTop;
            final String countryOfOriginTrimmed = StringsKt.trim((CharSequence) countryOfOrigin).toString();
            final Bitmap countryOfOriginBitmap = DeviceUtils.renderTextBitmap(countryOfOriginTrimmed, productNameRenderWidth, compactLabel ? 10.0f : 12.0f, false, 1.1f, 4);
            mmToDotsLineSpacingHeight = countryOfOriginBitmapTop;
            canvas.drawBitmap(countryOfOriginBitmap, (float) pricePaddedStartX, mmToDotsLineSpacingHeight, null);
            nextInfoTop = countryOfOriginBitmapTop + countryOfOriginBitmap.getHeight();
            countryOfOriginBitmap.recycle();
        }
        if (!StringsKt.isBlank((CharSequence) expiryDate)) {
            final int expiryDateBitmapTop = this.mmToDots(1.0, 203) + nextInfoTop;
            final String expiryDateTrimmedString = StringsKt.trim((CharSequence) expiryDate).toString();
            final Bitmap expiryDateBitmap = DeviceUtils.renderTextBitmap(expiryDateTrimmedString, productNameRenderWidth, compactLabel ? 10.0f : 12.0f, false, 1.1f, 4);
            mmToDotsLineSpacingHeight = expiryDateBitmapTop;
            canvas.drawBitmap(expiryDateBitmap, (float) pricePaddedStartX, mmToDotsLineSpacingHeight, null);
            nextInfoTop = expiryDateBitmapTop + expiryDateBitmap.getHeight();
            expiryDateBitmap.recycle();
        }

        final String formattedOldOriginalPrice = K300PrintPlugin.formatPrice(marketPrice);
        final String memberPrice = K300PrintPlugin.formatPrice(sellingPrice);

        final float originalPriceFontSize = compactLabel ? 20.0f : 24.0f;

        final int originalPriceTextWidth = DeviceUtils.measureTextWidth(formattedOldOriginalPrice, originalPriceFontSize, false);
        // The market-price bitmap spans the whole column width, while the strike line and prefix
        // use the measured text width.
        final Bitmap originalPriceTextBitmap = DeviceUtils.renderTextBitmap(formattedOldOriginalPrice, priceAreaWidth, originalPriceFontSize, false, 1.1f, compactLabel ? 4 : 1);

        final int originalPriceMinTop = this.mmToDots(1.0, 203);
        final int originalPriceTop = originalPriceMinTop + nextInfoTop;

        mmToDotsLineSpacingHeight = originalPriceTop;
        canvas.drawBitmap(originalPriceTextBitmap, (float) pricePaddedStartX, mmToDotsLineSpacingHeight, null);

        // The last ink row of the market price decides how far down the selling price zone starts.
        final int originalPriceInkBottom = ((Number) findInkBounds(originalPriceTextBitmap).getSecond()).intValue();
        final int lineY = originalPriceTextBitmap.getHeight() / 2 + originalPriceTop;

        final int strikeLineMargin = this.mmToDots(2.0, 203);

        // The strike line extends 2 mm (15 dots) beyond the text on each side and is clamped to 0
        // and the right limit. It is 0.8 mm thick, which is 6 dots, with a floor of 2.
        final int originalPriceTextRight = pricePaddedStartX + originalPriceTextWidth;
        final int strikeLineStart = pricePaddedStartX - strikeLineMargin;
        final int strikeLineEnd = originalPriceTextRight + strikeLineMargin;

        final int strikeLineStartX = strikeLineStart < 0 ? 0 : strikeLineStart;
        final int mmToDotsLineSpacingWidth = strikeLineEnd > priceAreaRightMargin ? priceAreaRightMargin : strikeLineEnd;
        final int mmToDotsLineSpacingThickness = this.mmToDots(0.8, 203) < 2 ? 2 : this.mmToDots(0.8, 203);

        canvas.drawRect(strikeLineStartX, lineY, mmToDotsLineSpacingWidth, lineY + mmToDotsLineSpacingThickness, paint);

        final Pattern pattern = Pattern.compile("【([^】]+)】");
        Checks.checkNotNullExpressionValue("compile(...)", pattern);
        final Matcher matcher = pattern.matcher(formattedProductName);
        Checks.checkNotNullExpressionValue("matcher(...)", matcher);

        final Matcher matchResult = matcher.find(0) ? matcher : null;

        String matchedDiscountPrefixText = null;
        if (matchResult != null) {
            final String matchedPrefix = matchResult.group(1);

            if (matchedPrefix != null) {
                matchedDiscountPrefixText = StringsKt.trim(matchedPrefix).toString();
            }
        }

        String discountNamePrefixText = matchedDiscountPrefixText;

        if (discountNamePrefixText == null) {
            discountNamePrefixText = "";
        }
        if (!StringsKt.isBlank((CharSequence) discountNamePrefixText)) {
            // The prefix sits 5 mm (39 dots) after the measured price text in compact mode, 13 mm
            // (103 dots) otherwise, on the same top row. Its start is clamped to 0 and right limit
            // − 1, and it wraps within what remains up to the right limit.
            final int discountLabelX = this.mmToDots(compactLabel ? 5.0 : 13.0, 203) + originalPriceTextRight;
            int mmToDotsAfterThickness = discountLabelX;
            final int discountLabelRight = priceAreaRightMargin - 1;

            if (discountLabelX > discountLabelRight) {
                mmToDotsAfterThickness = discountLabelRight;
            }
            if (mmToDotsAfterThickness < 0) {
                mmToDotsAfterThickness = 0;
            }

            final int discountLabelWidth = priceAreaRightMargin - mmToDotsAfterThickness;
            final float discountLabelFontSize = !compactLabel ? 28.0f : 24.0f;
            final Bitmap discountLabelBitmap = DeviceUtils.renderTextBitmap(discountNamePrefixText, discountLabelWidth < 1 ? 1 : discountLabelWidth, discountLabelFontSize, true, 1.1f, 4);

            canvas.drawBitmap(discountLabelBitmap, mmToDotsAfterThickness, originalPriceTop, null);
            discountLabelBitmap.recycle();
        }
        originalPriceTextBitmap.recycle();

        // Bottom anchors on the 383-dot height: barcode text at row 383 − 39 + 4 + 7 = 355 and
        // distribution code at 355 − 23 = 332. The selling price must end by 332 − 15 = 317 in
        // compact mode or 332 − 7 = 325 otherwise.
        final int imageRenderHeight = this.mmToDots(5.0, 203);

        final int centerLabelGap = this.mmToDots(1.0, 203);

        final int center = labelHeight - imageRenderHeight + 4 + centerLabelGap;

        final int centerMinImagePadding = center < 0 ? 0 : center;
        final int distributionTop = centerMinImagePadding - this.mmToDots(3.0, 203);
        final int safeDistributionTop = distributionTop < 0 ? 0 : distributionTop;

        final int topMessageTextHeight = compactLabel ? this.mmToDots(2.0, 203) : this.mmToDots(1.0, 203);

        final int calculatedExpiryTextTop = safeDistributionTop - topMessageTextHeight;
        final int expiryTop = compactLabel ? calculatedExpiryTextTop < 0 ? 0 : calculatedExpiryTextTop : calculatedExpiryTextTop < 0 ? 0 : calculatedExpiryTextTop;

        final int bottomContentStartY = expiryTop;

        final int optionalOffset = compactLabel ? 0 : 1;

        // The selling price zone starts 3 mm (23 dots) below the market price's last ink row, one
        // row less in the wider layout, and never above the market price's top.
        final int safeBottomContentStartY = originalPriceTop + originalPriceInkBottom - optionalOffset;
        final int safeBottomContentStart = safeBottomContentStartY < originalPriceTop ? originalPriceTop : safeBottomContentStartY;

        final int bulletTop = this.mmToDots(3.0, 203) + safeBottomContentStart;
        final int bulletAvailableHeight = bottomContentStartY - bulletTop;
        // The height budget for the selling price's ink has a floor of 1 dot, so a crowded top
        // section still lets the loop shrink to its minimum.
        final int memberPriceHeightZonePadding = bulletAvailableHeight < 1 ? 1 : bulletAvailableHeight;

        final float memberPriceFontSize = compactLabel ? 220.0f : 160.0f;
        final float memberMinFontSize2 = compactLabel ? 60.0f : 64.0f;
        // Compact mode starts at 217 pt (220 − 3, floor 60) and the wider layout at 160 pt (floor
        // 64).
        final float memberFontSize = compactLabel ? memberPriceFontSize - 3.0f < memberMinFontSize2 ? memberMinFontSize2 : memberPriceFontSize - 3.0f : memberPriceFontSize;

        final float memberMinFontSize = memberMinFontSize2;
        final int additionalVerticalPadding = compactLabel ? 4 : 2;

        // Shrink the selling price until its ink fits the free area, or the minimum size is reached
        float memberCurrentFontSize = memberFontSize;
        while (true) {
            // Width fits when the bold width plus padding on both sides is within the render
            // width; height fits when the rendered ink rows are within the budget. Each failed try
            // recycles the bitmap and drops 3 pt, so compact mode may end at 58 pt and the wider
            // layout at 64. The last size is drawn even if it still does not fit.
            final int memberPriceTextWidth = additionalVerticalPadding * 2 + DeviceUtils.measureTextWidth(memberPrice, memberCurrentFontSize, true);
            final TextAlignment priceAlignment = TextAlignment.CENTER;
            final Object memberPriceTypefaceObject = this.balooTypeface.getValue();
            Checks.checkNotNullExpressionValue("getValue(...)", memberPriceTypefaceObject);

            final Typeface memberPriceTypeface = (Typeface) memberPriceTypefaceObject;
            final Bitmap memberPriceBitmap = DeviceUtils.renderTextBitmapAligned(memberPrice, productNameRenderWidth, memberCurrentFontSize, true, 1.1f, additionalVerticalPadding, priceAlignment, memberPriceTypeface);

            final Pair memberPriceInkBounds = K300PrintPlugin.findInkBounds(memberPriceBitmap);

            final int top = ((Number) memberPriceInkBounds.getFirst()).intValue();
            final int bottom = ((Number) memberPriceInkBounds.getSecond()).intValue();
            final int height = bottom - top + 1;

            final int safeHeight = height < 1 ? 1 : height;

            final boolean isWidthOk = memberPriceTextWidth <= productNameRenderWidth;
            final boolean isHeightOk = safeHeight <= memberPriceHeightZonePadding;

            if (isWidthOk && isHeightOk || memberCurrentFontSize <= memberMinFontSize) {
                // Centred in the column and shifted 2 mm (15 dots) left, then kept between the
                // column start and the right limit minus the bitmap width.
                final int idealX = (priceAreaWidth - memberPriceBitmap.getWidth()) / 2 + priceAreaStartX - this.mmToDots(2.0, 203);
                final int maxSafeMemberPriceX = priceAreaRightMargin - memberPriceBitmap.getWidth();

                final int maxMemberPriceXBound = maxSafeMemberPriceX < priceAreaStartX ? priceAreaStartX : maxSafeMemberPriceX;

                if (priceAreaStartX > maxMemberPriceXBound) {
                    throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maxMemberPriceXBound + " is less than minimum " + priceAreaStartX + ".");
                }

                final int memberPriceX = idealX < priceAreaStartX ? priceAreaStartX : idealX > maxMemberPriceXBound ? maxMemberPriceXBound : idealX;
                // Puts the top ink row at the zone start, but moves the bitmap up when needed so
                // the last ink row ends just above the floor row.
                final int alignedY = bulletTop - top;
                final int inkEnd = bottom + 1;

                final int cappedY = expiryTop - inkEnd;
                final int memberPriceY = alignedY > cappedY ? cappedY : alignedY;

                canvas.drawBitmap(memberPriceBitmap, memberPriceX, memberPriceY, null);
                memberPriceBitmap.recycle();

                break;
            }

            memberPriceBitmap.recycle();
            memberCurrentFontSize -= 3.0f;
        }

        // HKD is drawn 6 mm (47 dots) in from the column's right edge and 2 mm (15 dots) above the
        // label bottom, with coordinates clamped at 0.
        final float currencyLabelFontSize = compactLabel ? 10.0f : 14.0f;
        final int currencyLabelMaxWidth = priceAreaWidth;

        final int currencyLabelWidth = DeviceUtils.measureTextWidth("HKD", currencyLabelFontSize, false) + 4;
        final Bitmap currencyLabelBitmap = DeviceUtils.renderTextBitmap("HKD", currencyLabelWidth < 1 ? 1 : currencyLabelWidth > currencyLabelMaxWidth ? currencyLabelMaxWidth : currencyLabelWidth, currencyLabelFontSize, false, 1.1f, 2);

        final int currencyLabelX = priceAreaStartX + priceAreaWidth - currencyLabelBitmap.getWidth() - this.mmToDots(6.0, 203);
        final int safeCurrencyLabelX = currencyLabelX < 0 ? 0 : currencyLabelX;

        final int currencyLabelY = labelHeight - currencyLabelBitmap.getHeight() - this.mmToDots(2.0, 203);
        final int safeCurrencyLabelY = currencyLabelY < 0 ? 0 : currencyLabelY;

        canvas.drawBitmap(currencyLabelBitmap, safeCurrencyLabelX, safeCurrencyLabelY, null);
        currencyLabelBitmap.recycle();

        // At most two bullet lines are drawn, 2.8 mm (22 dots) apart, in a block ending 1 mm (7
        // dots) above the distribution row. One bullet starts at 332 − 22 − 7 = 303, and the start
        // never goes above 2 mm (15 dots).
        if (!bulletPoints.isEmpty()) {
            final float bulletPointsFontSize = compactLabel ? 8.0f : 10.0f;

            final int bulletPointsLineSpacing = this.mmToDots(2.8, 203);
            final int bulletPointsBlockHeight = bulletPoints.size() * bulletPointsLineSpacing;

            final int bulletPointsTotalTop = safeDistributionTop - bulletPointsBlockHeight - this.mmToDots(1.0, 203);

            final int bulletPointsMinTop = this.mmToDots(2.0, 203);
            final int bulletPointsStartY = bulletPointsTotalTop < bulletPointsMinTop ? bulletPointsMinTop : bulletPointsTotalTop;

            final Iterator iterator = CollectionsKt.take(bulletPoints, 2).iterator();

            int runningIndex = 0;
            while (iterator.hasNext()) {
                final Object next = iterator.next();
                final int lineIndex = runningIndex;
                final int index = runningIndex + 1;

                if (lineIndex < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }

                final String bulletPoint = (String) next;
                final int bulletWidth = priceAreaWidth - this.mmToDots(4.0, 203);
                final int bulletMaxWidth = bulletWidth < 1 ? 1 : bulletWidth;

                K300PrintPlugin.drawText(this, canvas, pricePaddedStartX, lineIndex * bulletPointsLineSpacing + bulletPointsStartY, bulletMaxWidth, bulletPoint, bulletPointsFontSize, 1.1f);

                runningIndex = index;
            }
        }

        // The distribution code goes at row 332 and the barcode value, as text, at row 355. Both
        // use the column width minus 4 mm (31 dots) and smaller fonts in compact mode.
        if (!StringsKt.isBlank((CharSequence) distributionCategoryCode)) {
            final int distributionWidth = priceAreaWidth - this.mmToDots(4.0, 203);

            K300PrintPlugin.drawText(this, canvas, pricePaddedStartX, safeDistributionTop, distributionWidth < 1 ? 1 : distributionWidth, distributionCategoryCode, compactLabel ? 8.0f : 10.0f, 1.1f);
        }

        if (!StringsKt.isBlank((CharSequence) barcode)) {
            final int barcodeWidth = priceAreaWidth - this.mmToDots(4.0, 203);

            K300PrintPlugin.drawText(this, canvas, pricePaddedStartX, centerMinImagePadding, barcodeWidth < 1 ? 1 : barcodeWidth, barcode, compactLabel ? 8.0f : 10.0f, 1.1f);
        }

        final byte[] raster = BitmapConverter.buildBitmapCommand(0, 0, BitmapConverter.toMonoBitmap(bitmap));

        final ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) platformHandler.target;
        byteArrayOutputStream.write(raster);
        bitmap.recycle();
        platformHandler.writePrintCount(1);
        final byte[] byteArray = byteArrayOutputStream.toByteArray();

        return byteArray == null ? false : this.sendBytes(byteArray);
    }

    /**
     * Builds the printer data for a label layout: text is rasterized, barcodes,
     * QR codes and bars are sent as printer commands.
     */
    public final byte[] buildLabelCommands(LabelLayout labelLayout, List elements) throws IOException {
        // Writes the layout's label setup first, then one command per element in list order, and
        // finally the copy count. The buffer is returned, not sent.
        final PlatformHandler platformHandler = new PlatformHandler();
        final int referenceX = labelLayout.referenceX;
        final int referenceY = labelLayout.referenceY;
        platformHandler.writeLabelSize(labelLayout.widthMm, labelLayout.heightMm, labelLayout.gapMm, labelLayout.density, labelLayout.speed, labelLayout.direction, referenceX, referenceY);

        final Iterator iterator = elements.iterator();

        // Bottom of the previous text or barcode, used for relatively placed elements
        Integer previousBottom = null;
        while (iterator.hasNext()) {
            final ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) platformHandler.target;
            final LabelElement element = (LabelElement) iterator.next();
            // Each element's millimetres are converted with the layout's own dpi, so 10 mm at 300
            // dpi is 118 dots.
            final int dpi = labelLayout.dpi;

            if (element instanceof TextElement) {
                final TextElement textElement = (TextElement) element;
                final String text = textElement.text;
                final TextAlignment alignment = textElement.alignment;
                final int textLeft = mmToDots(textElement.x, dpi);

                final Double relativeY = textElement.relativeY;
                final int textTop;
                // relativeY only counts once a text or barcode has set previousBottom; a leading
                // element, or one after only QR codes and bars, uses its absolute y. At 203 dpi,
                // relativeY 2 mm after a bottom at row 100 gives row 115.
                if (relativeY != null && previousBottom != null) {
                    textTop = mmToDots(relativeY, dpi) + previousBottom;
                } else {
                    textTop = mmToDots(textElement.y, dpi);
                }

                final int textWidth = mmToDots(textElement.width, dpi);

                final Number maxHeightMm = textElement.maxHeight;
                final Integer maxHeight;
                if (maxHeightMm != null) {
                    maxHeight = mmToDots(maxHeightMm.doubleValue(), dpi);
                } else {
                    maxHeight = null;
                }

                // The minimum defaults to 7 pt and is lowered to the requested size, so the shrink
                // loop never raises the font.
                final Float minFontSizeValue = textElement.minFontSize;
                float minFontSize;
                if (minFontSizeValue != null) {
                    minFontSize = minFontSizeValue;
                } else {
                    minFontSize = 7.0f;
                }

                // The font family is matched case-insensitively to BALOO or SANS. Anything else,
                // or no family, passes a null typeface to the renderer.
                final String fontFamily = textElement.fontFamily;
                final String fontFamilyUpper;
                if (fontFamily != null) {
                    final Locale locale = Locale.getDefault();
                    fontFamilyUpper = fontFamily.toUpperCase(locale);
                } else {
                    fontFamilyUpper = null;
                }

                final Typeface typeface;
                if (Checks.areEqual(fontFamilyUpper, "BALOO")) {
                    typeface = (Typeface) this.balooTypeface.getValue();
                } else if (Checks.areEqual(fontFamilyUpper, "SANS")) {
                    typeface = (Typeface) this.sansTypeface.getValue();
                } else {
                    typeface = null;
                }

                float fontSize = textElement.fontSize;
                if (minFontSize > fontSize) {
                    minFontSize = fontSize;
                }

                // Shrink in half-point steps until the text fits the maximum height
                Bitmap textBitmap = null;
                float adjustedFontSize;
                while (true) {
                    if (textBitmap != null) {
                        textBitmap.recycle();
                    }

                    // Sizes are scaled before rendering: up to 9 pt ×1.7, up to 12 pt ×1.5, up to
                    // 16 pt ×1.22, larger sizes unchanged. So 8 pt renders at 13.6, 10 pt at 15
                    // and 14 pt at about 17.1. The factor follows the current size, so it can
                    // change step as the loop shrinks.
                    if (fontSize <= 9.0f) {
                        adjustedFontSize = 1.7f * fontSize;
                    } else if (fontSize <= 12.0f) {
                        adjustedFontSize = 1.5f * fontSize;
                    } else if (fontSize <= 16.0f) {
                        adjustedFontSize = 1.22f * fontSize;
                    } else {
                        adjustedFontSize = fontSize;
                    }

                    textBitmap = DeviceUtils.renderTextBitmapAligned(text, textWidth, adjustedFontSize, textElement.bold, textElement.lineSpacing, 4, alignment, typeface);
                    // The loop stops when no maxHeight is set, the bitmap fits, or the size has
                    // reached the minimum; the last bitmap is used even if still too tall.
                    if (maxHeight == null || textBitmap.getHeight() <= maxHeight.intValue() || fontSize <= minFontSize) {
                        break;
                    }

                    fontSize -= 0.5f;
                    if (fontSize < minFontSize) {
                        fontSize = minFontSize;
                    }
                }

                Log.d("K300PrintPlugin", "renderFittedTextBitmap size=" + fontSize + " adjusted=" + adjustedFontSize + " height=" + textBitmap.getHeight() + " maxHeight=" + maxHeight);

                final MonoBitmap monoBitmap = BitmapConverter.toMonoBitmap(textBitmap);
                Log.d("K300PrintPlugin", "Text bitmap width=" + textBitmap.getWidth() + " height=" + textBitmap.getHeight() + " widthBytes=" + monoBitmap.widthBytes + " heightDots=" + monoBitmap.heightDots);

                byteArrayOutputStream.write(BitmapConverter.buildBitmapCommand(textLeft, textTop, monoBitmap));

                // previousBottom uses the last ink row, not the bitmap height, so blank padding
                // below the text does not push the next relative element down.
                final int inkBottom = ((Number) findInkBounds(textBitmap).getSecond()).intValue();
                textBitmap.recycle();
                previousBottom = inkBottom + textTop + 1;
            } else if (element instanceof BarcodeElement) {
                final BarcodeElement barcodeElement = (BarcodeElement) element;
                final int barcodeLeft = mmToDots(barcodeElement.x, dpi);

                final Double relativeY = barcodeElement.relativeY;
                final int barcodeTop;
                if (relativeY != null && previousBottom != null) {
                    barcodeTop = mmToDots(relativeY, dpi) + previousBottom;
                } else {
                    barcodeTop = mmToDots(barcodeElement.y, dpi);
                }

                final int barcodeHeight = mmToDots(barcodeElement.height, dpi);

                // CODE_128 and CODE128 map to 128, and CODE_39 and CODE39 map to 39. Other names
                // are kept as given, untrimmed, and must be purely alphanumeric, so "EAN13" passes
                // but " EAN13" is rejected.
                String barcodeType = barcodeElement.type;
                final String normalizedType = StringsKt.trim(barcodeType).toString().toUpperCase(Locale.US);
                switch (normalizedType) {
                    case "CODE_128":
                        barcodeType = "128";
                        break;
                    case "CODE128":
                        barcodeType = "128";
                        break;
                    case "CODE_39":
                        barcodeType = "39";
                        break;
                    case "CODE39":
                        barcodeType = "39";
                        break;
                    default:
                        break;
                }

                final String content = barcodeElement.content;

                // Only printable ASCII without quotes or backslashes may go into the command
                boolean contentSupported = content.length() > 0;
                for (int index = 0; contentSupported && index < content.length(); index++) {
                    final char character = content.charAt(index);
                    // Allowed characters run from 0x20 to 0x7E, minus the double quote and
                    // backslash, because the content is written between quotes in the command
                    // line. Empty content is rejected as well.
                    if (' ' > character || character >= '\u007f' || character == '"' || character == '\\') {
                        contentSupported = false;
                    }
                }
                if (!contentSupported) {
                    throw new IllegalArgumentException("條碼含有不支援的字元");
                }

                final Pattern typePattern = Pattern.compile("[A-Za-z0-9]+");
                if (!typePattern.matcher(barcodeType).matches()) {
                    throw new IllegalArgumentException("條碼格式無效");
                }

                // Fields in order: x, y, quoted type, height, 1 or 0 for human-readable text, the
                // fixed values 0,3,6, and the quoted content.
                platformHandler.writeLine("BARCODE " + barcodeLeft + "," + barcodeTop + ",\"" + barcodeType + "\"," + barcodeHeight + "," + (barcodeElement.humanReadable ? 1 : 0) + ",0,3,6,\"" + content + "\"");
                // The next relative element goes below the bars' height only; any human-readable
                // text under them is not counted.
                previousBottom = barcodeTop + barcodeHeight;
            } else if (element instanceof QrCodeElement) {
                // QR codes use absolute y only and do not update previousBottom.
                final QrCodeElement qrCodeElement = (QrCodeElement) element;
                final int qrLeft = mmToDots(qrCodeElement.x, dpi);
                final int qrTop = mmToDots(qrCodeElement.y, dpi);
                final String eccLevel = qrCodeElement.ecc;
                final String content = qrCodeElement.content;

                boolean contentSupported = content.length() > 0;
                for (int index = 0; contentSupported && index < content.length(); index++) {
                    final char character = content.charAt(index);
                    if (' ' > character || character >= '\u007f' || character == '"' || character == '\\') {
                        contentSupported = false;
                    }
                }
                if (!contentSupported) {
                    throw new IllegalArgumentException("QR code 含有不支援的字元");
                }

                // ECC must be exactly L, M, Q or H; lower case is rejected.
                if (!ArraysKt.toList(new String[]{"L", "M", "Q", "H"}).contains(eccLevel)) {
                    throw new IllegalArgumentException("QR code ECC 無效");
                }

                // cellWidth is written as given, not converted from millimetres.
                platformHandler.writeLine("QRCODE " + qrLeft + "," + qrTop + "," + eccLevel + "," + qrCodeElement.cellWidth + ",A,0,\"" + content + "\"");
            } else if (element instanceof BarElement) {
                final BarElement barElement = (BarElement) element;
                // A filled bar: position and size are converted to dots, and previousBottom is
                // left unchanged.
                platformHandler.writeLine("BAR " + mmToDots(barElement.x, dpi) + "," + mmToDots(barElement.y, dpi) + "," + mmToDots(barElement.width, dpi) + "," + mmToDots(barElement.height, dpi));
            } else {
                // Any other LabelElement subtype aborts the whole build with an exception.
                throw new NoWhenBranchMatchedException();
            }
        }

        // The copy count is the last command, after every element.
        platformHandler.writePrintCount(labelLayout.copies);
        final byte[] byteArray = ((ByteArrayOutputStream) platformHandler.target).toByteArray();
        Checks.checkNotNullExpressionValue("toByteArray(...)", byteArray);
        return byteArray;
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) {

        // Dispatches on the string's hash first and confirms with equals, so a colliding name
        // still falls through to notImplemented. isConnected and argument errors are answered on
        // the calling thread. Every other known method is queued on the single executor with the
        // result object.
        Checks.checkNotNullParameter("call", call);
        final String method = call.method;

        if (method != null) {
            switch (method.hashCode()) {
                case -2038182162:
                    if (method.equals("printDebugLabel")) {
                        // ResultTask mode 0, without the call or its arguments.
                        this.executor.execute(new ResultTask(this, result, 0));
                        return;
                    }
                    break;

                case -1661133384:
                    if (method.equals("printPriceLabel")) {
                        // printPriceLabel, printLabel and printPriceChangeLabel all use PrintTask,
                        // with modes 1, 2 and 0, and receive the whole call.
                        this.executor.execute(new PrintTask(this, call, result, 1));
                        return;
                    }
                    break;

                case 120750151:
                    if (method.equals("printLabel")) {
                        this.executor.execute(new PrintTask(this, call, result, 2));
                        return;
                    }
                    break;

                case 530405532:
                    if (method.equals("disconnect")) {
                        // Only disconnect and connect catch a scheduling failure, such as a
                        // RejectedExecutionException after the executor is shut down, and report
                        // it as an error.
                        try {
                            this.executor.execute(new ResultTask(this, result, 1));
                            return;
                        } catch (final Exception exception) {
                            Log.e("K300PrintPlugin", "Failed to schedule printer disconnect", exception);
                            result.error("DISCONNECT_FAILED", "未能中斷打印機連線", exception.getMessage());
                            return;
                        }
                    }
                    break;

                case 599209215:
                    if (method.equals("isConnected")) {
                        // The probe runs synchronously on the calling thread, including its
                        // zero-length socket write.
                        result.success(this.isConnected());
                        return;
                    }
                    break;

                case 951351530:
                    if (method.equals("connect")) {
                        final String address = (String) call.argument("address");

                        // The address is trimmed; a null or blank address is reported as
                        // INVALID_ARGUMENT.
                        final String addressString = StringsKt.trim((CharSequence) (address == null ? "" : address)).toString();

                        if (StringsKt.isBlank((CharSequence) addressString)) {
                            result.error("INVALID_ARGUMENT", "打印機地址不能為空", null);
                            return;
                        }

                        // Already connected to the same trimmed address: succeed at once without
                        // reconnecting. The comparison is exact, so a difference in letter case
                        // leads to a new connect.
                        if (this.isConnected() && Checks.areEqual(this.address, addressString)) {
                            result.success(true);
                            return;
                        }

                        // compareAndSet admits one pending connect at a time; any other request
                        // gets CONNECTION_BUSY until the flag is cleared.
                        if (!this.connectInProgress.compareAndSet(false, true)) {
                            result.error("CONNECTION_BUSY", "另一個打印機連線正在處理", null);
                            return;
                        }

                        try {
                            this.executor.execute(new BackgroundTask(this, addressString, result, 1));
                            return;
                        } catch (final Exception exception) {
                            // The flag is reset so that a task which never ran does not block
                            // later connects.
                            this.connectInProgress.set(false);
                            Log.e("K300PrintPlugin", "Failed to schedule printer connection", exception);
                            result.error("CONNECTION_EXCEPTION", "未能啟動打印機連線", exception.getMessage());
                            return;
                        }
                    }
                    break;

                case 1916978408:
                    if (method.equals("printPriceChangeLabel")) {
                        this.executor.execute(new PrintTask(this, call, result, 0));
                        return;
                    }

                    break;

            }
        }

        result.notImplemented();
    }

    /** Returns the first and last rows that contain a non-transparent pixel. */
    public static Pair findInkBounds(Bitmap bitmap) {
        // Scans each row left to right and stops at its first pixel with non-zero alpha; the
        // getPixel calls grow with width × height.
        int firstRow = -1;
        int lastRow = -1;
        int height = bitmap.getHeight();
        for (int y = 0; y < height; y++) {
            int width = bitmap.getWidth();
            int x = 0;
            while (true) {
                if (x < width) {
                    if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                        if (firstRow == -1) {
                            firstRow = y;
                        }
                        lastRow = y;
                        break;
                    }
                    x++;
                } else {
                    break;
                }
            }
        }
        // A bitmap with no ink returns (0, height − 1), or (0, 0) when the height is 0, so callers
        // get the full span instead of −1.
        if (firstRow == -1 || lastRow == -1) {
            final int lastIndex = bitmap.getHeight() - 1;
            return new Pair(Integer.valueOf(0), Integer.valueOf(lastIndex >= 0 ? lastIndex : 0));
        }
        return new Pair(Integer.valueOf(firstRow), Integer.valueOf(lastRow));
    }

    /**
     * Renders text left-aligned, not bold, with the default typeface and 4-dot padding, and draws
     * it with its top-left at left, top. Blank text draws nothing, and the width has a floor of 1
     * dot.
     */
    public static void drawText(K300PrintPlugin plugin, Canvas canvas, int left, int top, int maxWidth, String text, float fontSizePt, float textLineSpacing) {
        TextAlignment alignment = TextAlignment.LEFT;
        // Dereferences plugin, so a null plugin throws NullPointerException before anything is
        // drawn.
        plugin.getClass();
        if (StringsKt.isBlank(text)) {
            return;
        }
        int safeWidth = maxWidth < 1 ? 1 : maxWidth;
        Bitmap bitmap = DeviceUtils.renderTextBitmapAligned(text, safeWidth, fontSizePt, false, textLineSpacing, 4, alignment, null);
        canvas.drawBitmap(bitmap, (float) left, (float) top, null);
        bitmap.recycle();
    }

    /**
     * Truncates toward zero rather than rounding and clamps negative results to 0. So 2 mm at 203
     * dpi is 15.98, giving 15, and −1 mm gives 0.
     */
    public static int mmToDots(double mm, int dpi) {

        final int n = (int) (mm * dpi / 25.4);

        if (n < 0) {
            return 0;
        }

        return n;
    }

    /**
     * Formats with two decimals, then drops ".00" or one trailing zero: 12.0 gives "12", 12.5
     * gives "12.5" and 12.34 stays "12.34".
     */
    public static String formatPrice(double price) {

        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        final String draftPriceText = String.format(Locale.US, "%.2f", Arrays.copyOf(new Object[]{price}, 1));
        return StringsKt.endsWith(draftPriceText, ".00", false) ? StringsKt.dropLast(draftPriceText, 3) : StringsKt.endsWith(draftPriceText, "0", false) ? StringsKt.dropLast(draftPriceText, 1) : draftPriceText;
    }
}

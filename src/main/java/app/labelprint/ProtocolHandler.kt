/*
 * Answers printer protocol calls by branching on the protocolType fixed at construction: each call
 * either sends a command through DeviceUtils and turns the reply into a string, map, status code
 * or PrinterInfo through RfidPrinterBase, or answers without any I/O. The dispatch method takes
 * printer events; most are only logged, but the buffer-free, progress and error events drive the
 * print job held in LabelPrinter.resultCallback. On a buffer-free event it draws one label on a
 * fixed 100 x 50 mm drawing board, exports it as JSON, renders a page and commits it to the job's
 * printer connection. The job's isError, isDone and generatedPages flags are shared by those three
 * event branches, so a job yields at most one page and a single answer. A companion object also
 * records install state in shared preferences, guarded by a session id.
 */
package app.labelprint

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Base64
import app.callback.DeviceInfo
import app.callback.DeviceStatus
import app.callback.PrinterListener
import app.protocol.CommandProtocol
import app.protocol.ProtocolException
import app.device.DeviceUtils
import app.errors.UnsupportedException
import app.permissions.PluginUtils
import app.printer.PrintTask
import app.plugins.BluetoothPrinterPlugin
import app.labelprinter.IoAction
import app.labelprinter.LabelPrinter
import app.labelprinter.ProtocolStep
import app.labelprinter.model.PrinterInfo
import app.labelprinter.model.PrintProgressEvent
import app.labelprinter.model.CoverStatusEvent
import app.labelprinter.model.DisconnectEvent
import app.labelprinter.model.ElectricityChangeEvent
import app.labelprinter.model.FirmwareErrorEvent
import app.labelprinter.model.RfidReadStatusEvent
import app.labelprinter.model.PaperStatusEvent
import app.labelprinter.model.BufferFreeEvent
import app.labelprinter.model.PrintErrorEvent
import app.labelprinter.model.ReadyEvent
import app.labelprinter.model.RibbonRfidReadStatusEvent
import app.labelprinter.model.RibbonStatusEvent
import app.pipe.PipeHandler
import app.pipe.PipeOutput
import app.resources.RfidPrinterBase
import com.ixlebex.canvas.image.NBCanvasImageApi
import com.ixlebex.canvas.image.NBCanvasImageApiSzwy
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import kotlin.math.max
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject
import printer.BluetoothPrinterConnection

/**
 * protocolType is the only state the class holds and the only input its branches switch on; every
 * secondary constructor discards its other argument and delegates here, which is why unused
 * parameters are suppressed.
 */
@Suppress("UNUSED_PARAMETER")
open class ProtocolHandler(
    val protocolType: Int,
) : PrinterListener,
    CommandProtocol,
    PipeOutput,
    PipeHandler,
    IoAction,
    ProtocolStep {

        /**
         * The first Int is dropped; protocolType is the second argument, so the argument order
         * matters to callers.
         */
        constructor(ignored: Int, protocolType: Int) : this(protocolType)

        /**
         * The second argument is dropped whatever its type or value, including null.
         */
        constructor(protocolType: Int, ignored: Any?) : this(protocolType)

        companion object {
            // Both companion methods go through this one private preferences file, so install
            // state written here is read back from the same place.
            @JvmStatic
            fun getUpdatePrefs(context: Context): SharedPreferences {
                return context.getSharedPreferences("pda_update_install_v2", Context.MODE_PRIVATE)
            }

            @JvmStatic
            fun saveInstallState(context: Context, expectedSessionId: Int, nextState: String, message: String, errorCode: String?) {
                val prefs = getUpdatePrefs(context)
                // A missing sessionId reads as -1, so a call with expectedSessionId -1 on an empty
                // file passes the check below.
                val currentSessionId = prefs.getInt("sessionId", -1)
                // State is written only when the stored session equals the caller's, so a result
                // from an older session cannot overwrite the fields of the current one. commit
                // writes synchronously, and its boolean result is not checked.
                if (currentSessionId == expectedSessionId) {
                    prefs.edit()
                        .putString("state", nextState)
                        .putString("message", message)
                        .putString("errorCode", errorCode)
                        .commit()
                }
            }
        }

        /**
         * Device status events are accepted and ignored.
         */
        override fun onDeviceEvent(status: DeviceStatus, eventPresent: Boolean) {
            // no-op
        }

        /**
         * Reports every DeviceInfo as unsupported, whatever its contents.
         */
        override fun isSupported(type: DeviceInfo): Boolean {
            return false
}

/**
 * Decodes Base64 text, reads one object from it through TypedObjectInputStream, and returns it as
 * a list of strings. Protocol type 0 casts the object as a whole, so elements are not checked, and
 * wraps read errors in RuntimeException. Every other type copies only String elements into a fresh
 * list and lets exceptions propagate. Example: a stored list ["a", null, 5] comes back unchanged
 * for type 0 but as ["a"] otherwise. Invalid Base64 makes Base64.decode throw
 * IllegalArgumentException in both branches.
 */
@Suppress("UNCHECKED_CAST")
fun decodeStringList(base64Encoded: String?): MutableList<String?>? {
    when (protocolType) {
        0 -> {
            try {
                val byteArrayInputStream = ByteArrayInputStream(Base64.decode(base64Encoded, Base64.DEFAULT))
                val typedObjectInputStream = TypedObjectInputStream(byteArrayInputStream)
                // The generic cast is unchecked; only an object that is not a list at all fails
                // here, with ClassCastException.
                return typedObjectInputStream.readObject() as MutableList<String?>?
            } catch (e: IOException) {
                throw RuntimeException(e)
            } catch (e: ClassNotFoundException) {
                throw RuntimeException(e)
            }
        }

        else -> {
            val decoded = Base64.decode(base64Encoded, Base64.DEFAULT)
            val stream = TypedObjectInputStream(ByteArrayInputStream(decoded))
            // Non-list content fails this cast; null and non-String items are filtered out by the
            // loop below.
            val list = stream.readObject() as List<*>
            val result = mutableListOf<String?>()
            for (item in list) {
                if (item is String) {
                    result.add(item)
                }
            }
            return result
        }
    }
}

/**
 * Serializes the list with Java object serialization and returns it as Base64, which
 * decodeStringList reverses. Both branches produce the same bytes; they differ only in that type 0
 * wraps an IOException in RuntimeException.
 */
@Throws(IOException::class)
fun encodeStringList(strings: MutableList<String?>?): String? {
    when (protocolType) {
        0 -> try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(strings)
            objectOutputStream.flush()
            val byteArray = byteArrayOutputStream.toByteArray()
            // Base64.DEFAULT inserts line breaks into long output; decoding with DEFAULT accepts
            // them.
            return Base64.encodeToString(byteArray, Base64.DEFAULT)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }

        else -> {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(strings)
            objectOutputStream.flush()
            val byteArray = byteArrayOutputStream.toByteArray()
            return Base64.encodeToString(byteArray, Base64.DEFAULT)
        }
    }
}

/**
 * Sends a numbered command only when commandType is in the range allowed for this protocol type,
 * otherwise returns -3 without touching either stream. The ranges are 1..5 for type 10 and the
 * default, 1..15 for type 12, and -2..5 for type 14. Example: commandType 7 is sent under type 12
 * but returns -3 under type 10. The text argument is ignored.
 */
override fun writeChunk(text: String?, commandType: Int, outputStream: OutputStream, inputStream: InputStream): Int {
    when (protocolType) {
        10 -> {
            if (commandType <= 5 && commandType >= 1) {
                return DeviceUtils.sendCommandCode(commandType, inputStream, outputStream)
            } else {
                return -3
            }
        }

        12 -> {
            if (commandType <= 15 && commandType >= 1) {
                return DeviceUtils.sendCommandCode(commandType, inputStream, outputStream)
            } else {
                return -3
            }
        }

        14 -> {
            if (commandType <= 5 && commandType >= -2) {
                return DeviceUtils.sendCommandCode(commandType, inputStream, outputStream)
            } else {
                return -3
            }
        }

        else -> {
            if (commandType <= 5 && commandType >= 1) {
                return DeviceUtils.sendCommandCode(commandType, inputStream, outputStream)
            } else {
                return -3
            }
        }
    }
}

@Throws(UnsupportedException::class)
public override fun execute(): Int {
    // Always throws; callers must treat UnsupportedException as the normal result.
    throw UnsupportedException("Not Supported")
}

/**
 * Every branch sends the same frame value 3, so the result does not depend on protocolType; text
 * is ignored.
 */
override fun writeAll(text: String?, outputStream: OutputStream, inputStream: InputStream): Int {
    when (protocolType) {
        10 -> {
            val frame = 3
            return DeviceUtils.sendSimpleCommand(frame, inputStream, outputStream)
        }

        12 -> {
            val frame = 3
            return DeviceUtils.sendSimpleCommand(frame, inputStream, outputStream)
        }

        14 -> {
            val frame = 3
            return DeviceUtils.sendSimpleCommand(frame, inputStream, outputStream)
        }

        else -> {
            val frame = 3
            return DeviceUtils.sendSimpleCommand(frame, inputStream, outputStream)
        }
    }
}

/**
 * Sends commandBytesU, reads the reply frame, extracts the payload that follows that command and
 * formats it. A frame with no payload yields "-1".
 */
override fun readText(outputStream: OutputStream, inputStream: InputStream): String? {
    when (protocolType) {
        9 -> {
            val commandBytes = PluginUtils.commandBytesU
            val frame = DeviceUtils.readCommandReply(outputStream, inputStream, commandBytes)
            val payload = RfidPrinterBase.extractPayload(frame, commandBytes)
            return payload?.let { RfidPrinterBase.formatOptionalWeight(it, false) } ?: "-1"
        }

        11 -> {
            val commandBytes = PluginUtils.commandBytesU
            val frame = DeviceUtils.readCommandReply(outputStream, inputStream, commandBytes)
            val payload = RfidPrinterBase.extractPayload(frame, commandBytes)
            return payload?.let { RfidPrinterBase.formatOptionalWeight(it, false) } ?: "-1"
        }

        13 -> {
            val commandBytes = PluginUtils.commandBytesU
            val frame = DeviceUtils.readCommandReply(outputStream, inputStream, commandBytes)
            // Type 13 checks the frame for the E0 marker first (giving "-3") and then for the BigU
            // marker (giving "-2") before any payload is extracted, so a marker frame is never
            // read as data.
            return if (RfidPrinterBase.containsSequence(frame, PluginUtils.commandBytesE0)) {
                "-3"
            } else if (RfidPrinterBase.containsSequence(frame, PluginUtils.commandBytesBigU)) {
                "-2"
            } else {
                val payload = RfidPrinterBase.extractPayload(frame, commandBytes)
                payload?.let { RfidPrinterBase.formatOptionalWeight(it, false) } ?: "-1"
            }
        }

        else -> {
            val commandBytes = PluginUtils.commandBytesU
            val frame = DeviceUtils.readCommandReply(outputStream, inputStream, commandBytes)
            val payload = RfidPrinterBase.extractPayload(frame, commandBytes)
            return payload?.let { RfidPrinterBase.formatOptionalWeight(it, false) } ?: "-1"
        }
    }
}

/**
 * Like readText but sends commandBytesT, reads with readDataBlock and uses the strict formatter.
 * Type 9 skips the marker checks, types 11 and default check only E0, and type 13 checks E0 and
 * then BigU. "-1" again means no payload was found.
 */
override fun readError(outputStream: OutputStream, inputStream: InputStream): String? {
    when (protocolType) {
        9 -> {
            val commandBytes = PluginUtils.commandBytesT
            val frame = DeviceUtils.readDataBlock(outputStream, inputStream, commandBytes)
            val payload = RfidPrinterBase.extractPayload(frame, commandBytes)
            return payload?.let { RfidPrinterBase.formatOptionalWeightStrict(it, false) } ?: "-1"
        }

        11 -> {
            val commandBytes = PluginUtils.commandBytesT
            val frame = DeviceUtils.readDataBlock(outputStream, inputStream, commandBytes)
            return if (RfidPrinterBase.containsSequence(frame, PluginUtils.commandBytesE0)) {
                "-3"
            } else {
                val payload = RfidPrinterBase.extractPayload(frame, commandBytes)
                payload?.let { RfidPrinterBase.formatOptionalWeightStrict(it, false) } ?: "-1"
            }
        }

        13 -> {
            val commandBytes = PluginUtils.commandBytesT
            val frame = DeviceUtils.readDataBlock(outputStream, inputStream, commandBytes)
            return if (RfidPrinterBase.containsSequence(frame, PluginUtils.commandBytesE0)) {
                "-3"
            } else if (RfidPrinterBase.containsSequence(frame, PluginUtils.commandBytesBigU)) {
                "-2"
            } else {
                val payload = RfidPrinterBase.extractPayload(frame, commandBytes)
                payload?.let { RfidPrinterBase.formatOptionalWeightStrict(it, false) } ?: "-1"
            }
        }

        else -> {
            val commandBytes = PluginUtils.commandBytesT
            val frame = DeviceUtils.readDataBlock(outputStream, inputStream, commandBytes)
            return if (RfidPrinterBase.containsSequence(frame, PluginUtils.commandBytesE0)) {
                "-3"
            } else {
                val payload = RfidPrinterBase.extractPayload(frame, commandBytes)
                payload?.let { RfidPrinterBase.formatOptionalWeightStrict(it, false) } ?: "-1"
            }
        }
    }
}

/**
 * Type 10 returns -3 and types 14 and default return 0, all without I/O; only type 12 reads a
 * status code from the printer.
 */
override fun flush(outputStream: OutputStream, inputStream: InputStream): Int {
    when (protocolType) {
        10 -> {
            return -3
        }

        12 -> {
            return DeviceUtils.readStatusCode(outputStream, inputStream)
        }

        14 -> {
            return 0
        }

        else -> {
            return 0
        }
    }
}

/**
 * Only type 13 talks to the printer: it waits for an idle reply and parses its bytes into a status
 * map. Every other type returns the default map built with false, without any I/O. text is not
 * used.
 */
open fun readMap(outputStream: OutputStream, inputStream: InputStream, text: String?): HashMap<*, *>? {
    when (protocolType) {
        13 -> {
            val commandBytes = DeviceUtils.waitForIdle(outputStream, inputStream)
            return RfidPrinterBase.parseRfidStatusA(commandBytes.bytes)
        }

        else -> {
            return RfidPrinterBase.createRfidDefaults(false)
        }
    }
}

/**
 * Handles one printer event per call, testing its type in order; each branch returns, and an event
 * of any type not listed has no effect. Connection and status events need
 * LabelPrinter.printerCallback, while the job events need LabelPrinter.resultCallback; a null
 * target makes the branch do nothing.
 */
override fun dispatch(event: PluginUtils?) {
    if (event is DisconnectEvent) {
        val callback = LabelPrinter.printerCallback
        if (callback != null) {
            android.util.Log.d("LabelPrintPlugin", "onDisConnect")
            // The callback's target is cast to BluetoothPrinterPlugin, so a target of any other
            // type throws ClassCastException here instead of being marked disconnected.
            val plugin = callback.target as BluetoothPrinterPlugin
            plugin.connected = false
        }
        return
    } else if (event is ElectricityChangeEvent) {
        val callback = LabelPrinter.printerCallback
        if (callback != null) {
            // Status events below are only logged with their code; none changes any state.
            android.util.Log.d("LabelPrintPlugin", "onElectricityChange: ${event.code}")
        }
        return
    } else if (event is CoverStatusEvent) {
        val callback = LabelPrinter.printerCallback
        if (callback != null) {
            android.util.Log.d("LabelPrintPlugin", "onCoverStatus: ${event.code}")
        }
        return
    } else if (event is PaperStatusEvent) {
        val callback = LabelPrinter.printerCallback
        if (callback != null) {
            android.util.Log.d("LabelPrintPlugin", "onPaperStatus: ${event.code}")
        }
        return
    } else if (event is RfidReadStatusEvent) {
        val callback = LabelPrinter.printerCallback
        if (callback != null) {
            android.util.Log.d("LabelPrintPlugin", "onRfidReadStatus: ${event.code}")
        }
        return
    } else if (event is RibbonRfidReadStatusEvent) {
        val callback = LabelPrinter.printerCallback
        if (callback != null) {
            android.util.Log.d("LabelPrintPlugin", "onRibbonRfidReadStatus: ${event.code}")
        }
        return
    } else if (event is RibbonStatusEvent) {
        val callback = LabelPrinter.printerCallback
        if (callback != null) {
            android.util.Log.d("LabelPrintPlugin", "onRibbonStatus: ${event.code}")
        }
        return
    } else if (event is FirmwareErrorEvent) {
        val callback = LabelPrinter.printerCallback
        if (callback != null) {
            android.util.Log.e("LabelPrintPlugin", "onFirmErrors")
        }
        return
    } else if (event is BufferFreeEvent) {
        // Use the SDK's onBufferFree callback to generate the page content
        val state = LabelPrinter.resultCallback
        if (state != null) {
            val pageIndex = event.code
            // bufferSize is fixed at 1, so only page index 0 or 1 passes the check below; for
            // example, pageIndex 2 is skipped.
            val bufferSize = 1
            
            android.util.Log.e("LabelPrintPlugin", ">>> onBufferFree called: pageIndex=$pageIndex, bufferSize=$bufferSize, isError=${state.isError.get()}, isCancel=${state.isCancel.get()}")
            
            // Skip if print was cancelled or errored
            if (state.isCancel.get() || state.isError.get() || pageIndex > bufferSize) {
                android.util.Log.e("LabelPrintPlugin", ">>> onBufferFree: skipping due to error/cancel/pageIndex")
                return
            }
            
            // generatedPages stays below 1 only until the first attempt, so repeated buffer-free
            // events for the same job do not draw a second page.
            if (state.generatedPages.get() < 1) {
                android.util.Log.e("LabelPrintPlugin", ">>> onBufferFree: using SDK text rendering...")
                
                // Build font list
                val fontList = PluginUtils.singletonListOf("Baloo2-ExtraBold.ttf")
                // Any labelSize other than "50x60" gets the single-column layout; the paper size
                // below stays 100 x 50 mm either way.
                val is50x60 = state.labelSize == "50x60"

                // These sizes must agree with the width and height in the info JSON built further
                // down.
                val paperWidthMm = 100.0f
                val paperHeightMm = 50.0f

                // 1. INITIALIZE CANVAS
                if (state.printer.printerConnection != null) {
                    // Every drawing call is guarded by printerConnection; without a connection
                    // nothing is drawn, no JSON is generated, and only the page counter changes.
                    NBCanvasImageApiSzwy.InitDrawingBoard(paperWidthMm, paperHeightMm, 0, fontList.toTypedArray())
                }
                android.util.Log.e("LabelPrintPlugin", ">>> drawEmptyLabel called: ${paperWidthMm}x${paperHeightMm}mm with fonts: $fontList")

                // Layout math: on 50x60 the label is split into two columns by a dashed line
                val baseOffsetX = if (is50x60) 60.0f else 10.0f
                val rightColumnX = if (is50x60) 0.4f + baseOffsetX else 0.0f
                val rightColumnWidth = if (is50x60) 39.6f else 0.0f
                val isSecure = state.isSecure

                // drawWidth is the width of the text column that every text cell is derived from.
                val drawWidth = 40.0f

                val previousTextX: Float
                val row1StartY: Float
                val topSectionHeight: Float
                // Secure labels draw only the product name in the top left corner; the model,
                // prices, currency and bottom row are all left out.
                if (isSecure) {
                    // secure layout: only the product name, top left
                    val secureName = state.secureProductName
                    if (!secureName.isNullOrBlank()) {
                        val productFont = if (is50x60) 3.5f else 4.0f
                        val fontWidth = productFont
                        // The line height is about 1.2 times the font size, for example 4.8 mm for
                        // a 4 mm font.
                        val fontHeight = 0.20000005f * productFont + productFont

                        // The cell is drawWidth minus 2 mm on each side, which is 36 mm.
                        val previousWidth = max(0f, drawWidth - 2 * 2.0f)
                        val secureTextX = 2.0f
                        val secureTextY = 3.0f

                        val wrappedSecure = state.printer.wrapText(secureName, previousWidth, fontWidth)
                        // Only lines that fit in 45 mm are drawn: 45 / 4.8 gives 9 lines at 4 mm,
                        // and 45 / 4.2 gives 10 lines at 3.5 mm. The extra lines are dropped, and
                        // at least one line is kept.
                        val secureMaxLines = (45f / fontHeight).toInt().coerceAtLeast(1)
                        // Each wrapped line is drawn one line height lower, starting at y 3 mm.
                        wrappedSecure.take(secureMaxLines).forEachIndexed { index, line ->
                            if (state.printer.printerConnection != null) {
                                NBCanvasImageApiSzwy.DrawLableText(
                                    secureTextX,
                                    index * fontHeight + secureTextY,
                                    previousWidth,
                                    fontWidth,
                                    line,
                                    "\u5b8b\u4f53",
                                    fontWidth,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0f,
                                    0f,
                                    booleanArrayOf(false, false, false, false),
                                    -0x1000000
                                )
                            }
                        }
                    }
                    previousTextX = 0.0f
                    row1StartY = 0.0f
                    topSectionHeight = 0.0f
                } else {
                // Draw vertical dashed line exactly between column1 and column2
                if (is50x60 && state.printer.printerConnection != null) {
                    // The divider runs the full 50 mm height at x 60 with a 2 mm on, 2 mm off dash
                    // pattern.
                    NBCanvasImageApiSzwy.DrawLableLine(baseOffsetX, 0.0f, 0.4f, paperHeightMm, 0, 0, floatArrayOf(2.0f, 2.0f))
                }

                // The model text starts at 61.4 mm on 50x60 (1 mm into the right column) or at 4
                // mm otherwise. The cell widths follow from that: 40 - 1 = 39 mm or 40 - 4 = 36
                // mm.
                previousTextX = if (is50x60) rightColumnX + 1.0f else 4.0f
                val previousCellWidth = if (is50x60) max(0f, drawWidth - (previousTextX - rightColumnX)) else max(0f, drawWidth - previousTextX)
                // The start offset is the printer's dotsToMm of 8 dots plus 3 or 4 mm, so its
                // value depends on the printer's resolution.
                row1StartY = if (is50x60) state.printer.dotsToMm(8.0f) + 3.0f else state.printer.dotsToMm(8.0f) + 4.0f

                // SECTION 1: model text wrapped over as many lines as fit
                val previousFontSize = if (is50x60) 5f else 5.5f
                // The model may use at most this much height: with 5.5 mm text the line height is
                // about 6.6 mm, so 28 / 6.6 leaves 4 lines, and any further lines are dropped.
                topSectionHeight = if (is50x60) 18f else 28f
                val model = state.model

                val previousWrapped = state.printer.wrapText(model, previousCellWidth, previousFontSize)
                val previousLineHeight = 0.20000005f * previousFontSize + previousFontSize
                val previousMaxLines = (topSectionHeight / previousLineHeight).toInt().coerceAtLeast(1)
                previousWrapped.take(previousMaxLines).forEachIndexed { index, line ->
                    if (state.printer.printerConnection != null) {
                        NBCanvasImageApiSzwy.DrawLableText(
                            previousTextX,
                            index * previousLineHeight + row1StartY,
                            previousCellWidth,
                            previousFontSize,
                            line,
                            "\u5b8b\u4f53",
                            previousFontSize,
                            0,
                            0,
                            0,
                            0,
                            0f,
                            0f,
                            booleanArrayOf(false, false, false, false),
                            -0x1000000
                        )
                    }
                }
                android.util.Log.e("LabelPrintPlugin", ">>> drawLabelText called with product: ${model}")
                }

                if (!isSecure) {
                    // Original price, crossed out by a dashed line
                    val originalPrice = state.printer.formatNumber(state.originalPrice)
                    val originalPriceOffset = state.printer.dotsToMm(16.0f)
                    val originalPriceX = if (is50x60) rightColumnX + 3.0f + originalPriceOffset else 44.0f + originalPriceOffset
                    val originalPriceYOffset = state.printer.dotsToMm(16.0f)
                    // On 50x60 the price sits 5 mm above the bottom of the model section and is
                    // then shifted down by dotsToMm(16); on 100x50 it sits at dotsToMm(16) + 5 mm.
                    val originalPriceY = if (is50x60) row1StartY + topSectionHeight - 1.0f - 4.0f + originalPriceYOffset else originalPriceYOffset + 5.0f
                    val originalPriceWidth = if (is50x60) rightColumnWidth - 3.0f else 54.0f
                    val originalPriceHeight = if (is50x60) 8.0f else 10.0f
                    val originalPriceFontSize = if (is50x60) 13.0f else 15.0f
                    if (state.printer.printerConnection != null) {
                        NBCanvasImageApiSzwy.DrawLableText(
                            originalPriceX,
                            originalPriceY,
                            originalPriceWidth,
                            originalPriceHeight,
                            originalPrice,
                            "\u5b8b\u4f53",
                            originalPriceFontSize,
                            0,
                            0,
                            0,
                            6,
                            0f,
                            1f,
                            booleanArrayOf(false, false, false, false),
                            -0x1000000
                        )
                    }
                    // The strike covers the measured text width plus dotsToMm(5) but never exceeds
                    // the cell width. It starts dotsToMm(10) + 2.5 mm to the left of the text,
                    // clamped at 0, and crosses the middle of the cell, for example 5 mm down a 10
                    // mm cell.
                    val originalPriceTextWidth = state.printer.measureTextWidth(originalPrice, originalPriceFontSize)
                    val strikeWidth = min(originalPriceWidth, state.printer.dotsToMm(5.0f) + originalPriceTextWidth)
                    val strikeX = max(0f, originalPriceX - (state.printer.dotsToMm(10.0f) + 2.5f))
                    val strikeY = originalPriceHeight / 2.0f + originalPriceY
                    if (state.printer.printerConnection != null) {
                        NBCanvasImageApiSzwy.DrawLableLine(strikeX, strikeY, strikeWidth, 0.4f, 0, 0, floatArrayOf(1.0f, 1.0f))
                    }

                    // Price: size shrinks with the number of digits
                    val price = state.printer.formatNumber(state.priceOrPlu)
                    val priceFont = "Baloo2-ExtraBold"
                    val basePriceSize = if (is50x60) 18.0f else 36.0f
                    val minPriceSize = if (is50x60) 12.0f else 26.0f

                    // Only digits are counted, so separators in the formatted price do not shrink
                    // the font. Example on 100x50: "12.50" has 4 digits, giving 36 - 4 = 32. On
                    // 50x60, 6 or more digits give 18 - 8 = 10, which the clamp raises to the
                    // minimum of 12.
                    val digitCount = price.count { it.isDigit() }
                    val maxPriceSize = basePriceSize + 2.0f
                    val adjustedPriceSize = when {
                        digitCount <= 1 -> maxPriceSize
                        digitCount == 2 -> basePriceSize
                        digitCount == 3 -> basePriceSize - 2.0f
                        digitCount == 4 -> basePriceSize - 4.0f
                        digitCount == 5 -> basePriceSize - 6.0f
                        else -> basePriceSize - 8.0f
                    }

                    // The clamp range is 12..20 on 50x60 and 26..38 on 100x50.
                    val finalPriceSize = adjustedPriceSize.coerceIn(minPriceSize, maxPriceSize)
                    val finalPriceX = if (is50x60) rightColumnX else 40f
                    val finalPriceMaxX = if (is50x60) rightColumnWidth else 60f
                    // On 50x60 the dotsToMm(16) term cancels the one added to originalPriceY, so
                    // the price starts at row1StartY + 13 + 8 + 1, which is row1StartY + 22 mm.
                    val finalPriceY = if (is50x60) originalPriceY + originalPriceHeight + 1f -
                        state.printer.dotsToMm(16f)
                    else 8f
                    val finalPriceAreaHeight = if (is50x60) 18f else 30f
                    // price horizontal 1, vertical 1, underline on
                    if (state.printer.printerConnection != null) {
                        NBCanvasImageApiSzwy.DrawLableText(
                            finalPriceX,
                            finalPriceY,
                            finalPriceMaxX,
                            finalPriceAreaHeight,
                            price,
                            priceFont,
                            finalPriceSize,
                            0,
                            1,
                            1,
                            0,
                            0f,
                            1f,
                            booleanArrayOf(true, false, false, false),
                            -0x1000000
                        )
                    }

                    // Draw "HKD" (small text, placed at right)
                    val hkdText = "HKD"
                    // HKD is placed at x 91.5 with an 8 mm cell, so it ends at 99.5 mm, inside the
                    // 100 mm paper.
                    val hkdWidth = 8.0f
                    val hkdFontSize = 4.0f
                    val hkdHeight = 5.0f
                    val hkdX = 91.5f
                    val hkdY = if (is50x60) 40f else 46.5f

                    if (state.printer.printerConnection != null) {
                        NBCanvasImageApiSzwy.DrawLableText(
                            hkdX,
                            hkdY,
                            hkdWidth,
                            hkdHeight,
                            hkdText,
                            priceFont,
                            hkdFontSize,
                            0,
                            2,
                            2,
                            6,
                            0f,
                            1f,
                            booleanArrayOf(false, false, false, false),
                            -0x1000000
                        )
                    }
                    
                    android.util.Log.e("LabelPrintPlugin", ">>> drawLabelText called with price: $price using Baloo2 font (size $finalPriceSize)")

                    // Bottom row: barcode on left, quantity on right
                    val infoFontSize = 3.0f

                    // Column 2 (right) quantity text
                    val qtyStr = if (state.title.isNotEmpty()) state.title else ""
                    // The quantity width is the measured text plus 2 mm, or just 2 mm when there
                    // is no title.
                    val qtyWidth = (if (qtyStr.isNotEmpty()) state.printer.measureTextWidth(qtyStr, infoFontSize) else 0f) + 2f

                    val barcodeText = state.barcodeOverride
                    val naturalBarcodeWidth = if (barcodeText.isNotEmpty()) {
                        state.printer.measureTextWidth(barcodeText, infoFontSize)
                    } else {
                        0f
                    }

                    // The quantity column starts dotsToMm(4) to the right of the HKD text's x
                    // position.
                    val qtyColumnX = state.printer.dotsToMm(4.0f) + hkdX

                    // Left column ends where the quantity starts
                    val leftColumnMaxWidth = if (is50x60 && qtyWidth > 0f) {
                        max(0f, qtyColumnX - previousTextX)
                    } else {
                        rightColumnWidth
                    }
                    // The barcode cell is the smallest of the right column width, the measured
                    // barcode width plus 2 mm, and the space left before the quantity.
                    val barcodeWidth = min(rightColumnWidth, min(naturalBarcodeWidth + 2f, leftColumnMaxWidth))

                    val rowHeight = 3.0f
                    // row7StartY puts the bottom row near the lower edge on 50x60; row3StartY
                    // places it below the HKD text on the other layout.
                    val row7StartY = 50f - state.printer.dotsToMm(8f) - 3f
                    val row3StartY = state.printer.dotsToMm(8f) + hkdY

                    // Draw barcode text on the left column
                    if (barcodeText.isNotEmpty()) {
                        // On 100x50 the barcode uses a fixed 41 mm start and a 36 mm cell; on
                        // 50x60 it is aligned with the model text and uses the width computed
                        // above.
                        val barcodeStartX = if (!is50x60) {
                            41.0f
                        } else {
                            previousTextX
                        }
                        val barcodeStartY = if (is50x60) row7StartY else row3StartY
                        val barcodeCellWidth = if (!is50x60) {
                            drawWidth - 2 * 2.0f
                        } else {
                            barcodeWidth
                        }
                        if (state.printer.printerConnection != null) {
                            NBCanvasImageApiSzwy.DrawLableText(
                                barcodeStartX,
                                barcodeStartY,
                                barcodeCellWidth,
                                rowHeight,
                                barcodeText,
                                "\u5b8b\u4f53",
                                rowHeight,
                                0,
                                0,
                                0,
                                6,
                                0f,
                                1f,
                                booleanArrayOf(false, false, false, false),
                                -0x1000000
                            )
                        }
                    }
                    
                    // Draw quantity on the right column
                    if (qtyStr.isNotEmpty()) {
                        val qtyStartY = if (is50x60) row7StartY else row3StartY
                        val qtyStartX = if (!is50x60) {
                            71.5f
                        } else {
                            qtyColumnX
                        }
                        val qtyLimitX = 98f
                        // The quantity cell runs up to 98 mm: 98 - 71.5 = 26.5 mm on 100x50, and
                        // 6.5 mm minus dotsToMm(4) on 50x60. A cell with no positive width is not
                        // drawn.
                        val qtyCellWidth = max(0f, qtyLimitX - qtyStartX)
                        if (qtyCellWidth > 0f && state.printer.printerConnection != null) {
                            NBCanvasImageApiSzwy.DrawLableText(
                                qtyStartX,
                                qtyStartY,
                                qtyCellWidth,
                                rowHeight,
                                qtyStr,
                                "\u5b8b\u4f53",
                                rowHeight,
                                0,
                                0,
                                0,
                                6,
                                0f,
                                1f,
                                booleanArrayOf(false, false, false, false),
                                -0x1000000
                            )
                        }
                    }
                }
                
                // 2. GENERATE JSON AND PRINT
                val jsonBytes = if (state.printer.printerConnection != null) NBCanvasImageApiSzwy.GenerateLableJson() else null
                android.util.Log.e("LabelPrintPlugin", ">>> generateLabelJson returned ${jsonBytes?.size ?: 0} bytes")
                
                if (jsonBytes != null && jsonBytes.isNotEmpty()) {
                    val jsonString = String(jsonBytes, Charsets.UTF_8)
                    android.util.Log.e("LabelPrintPlugin", ">>> JSON preview: ${jsonString.take(200)}...")
                    
                // The info JSON carries the page geometry and the printer density; it is parsed
                // back below in the same way a caller-supplied info string would be.
                val singleLabelInfoJson = """
            {
                "printerImageProcessingInfo": {
                    "orientation": 0,
                    "margin": [0, 0, 0, 0],
                    "printQuantity": 1,
                    "horizontalOffset": 0.0,
                    "verticalOffset": 0,
                    "width": 100.0,
                    "height": 50.0,
                    "printMultiple": "${state.printer.density}",
                    "epc": ""
                }
            }
        """.trimIndent()
                    android.util.Log.e("LabelPrintPlugin", ">>> Info JSON: $singleLabelInfoJson")
                    
                    if (state.printer.printerConnection != null) {
                        val jsonList = PluginUtils.singletonListOf<String>(jsonString)
                        val infoMap = PluginUtils.singletonListOf(singleLabelInfoJson)
                        
                    try {
                        // Parsing and rendering errors of every kind are caught by the handler
                        // below and turned into a single job failure.
                        if (jsonList.isNotEmpty()) {
                                val jsonObject = JSONObject(infoMap[0]).getJSONObject("printerImageProcessingInfo")
                                val printQuantity = jsonObject.getInt("printQuantity")
                                val width = jsonObject.getDouble("width")
                                val height = jsonObject.getDouble("height")
                                val orientation = if (jsonObject.has("orientation")) jsonObject.getInt("orientation") else 0
                                val margins = floatArrayOf(0f, 0f, 0f, 0f)
                                if (jsonObject.has("margin")) {
                                    val marginArr = jsonObject.getJSONArray("margin")
                                    // Margins must have exactly four entries, none negative;
                                    // otherwise ProtocolException(5376) fails the job, and its
                                    // code reaches the callback as 5376 shr 8, which is 21.
                                    if (marginArr.length() != 4) throw ProtocolException(5376)
                                    for (i in 0 until marginArr.length()) {
                                        if (marginArr.getDouble(i) < 0) throw ProtocolException(5376)
                                        margins[i] = marginArr.getDouble(i).toFloat()
                                    }
                                }
                                val left = margins[0]; val top = margins[1]; val right = margins[2]; val bottom = margins[3]
                                // optInt truncates the 0.0 offset to 0 and returns 0 when a key is
                                // missing.
                                val horizontalOffset = jsonObject.optInt("horizontalOffset")
                                val verticalOffset = jsonObject.optInt("verticalOffset")
                                val firstSlotJson = jsonList[0]

                                // Printer scale, falling back to 8 when it cannot be read
                                var nbScale = 8.0f
                                try {
                                    nbScale = LabelPrinter.connection.state.printer.scale
                                } catch (e: Exception) {
                                    e.message
                                    e.printStackTrace()
                                }
                                val nbYscale = try {
                                    LabelPrinter.connection.state.printer.scale
                                } catch (e: Exception) {
                                    e.message
                                    e.printStackTrace()
                                    8.0f
                                }
                                
                                // The offsets are passed as vertical then horizontal, and margins
                                // as left, top, right, bottom, in the order built above.
                                val page = NBCanvasImageApi.nPrintDrawMargin(orientation, firstSlotJson, nbScale, nbYscale, false, floatArrayOf(left, top, right, bottom), floatArrayOf(verticalOffset.toFloat(), horizontalOffset.toFloat()), intArrayOf())
                                // The drawn page goes to the job, which sends it to the printer,
                                // unless the job failed while it was drawn (a later job must not get it).
                                if (!state.isError.get()) state.printer.printerConnection?.commitData(page)
                            }
                        } catch (e: Exception) {
                            e.message
                            // A page that cannot be made fails the job, and Dart gets that answer
                            // once: a printer error's code sits in its high byte, 26 is a JSON error.
                            if (!state.isDone.get() && state.isError.compareAndSet(false, true)) {
                                state.printer.mainHandler.post(PrintTask(state.callback, state.printer, when (e) {
                                    is ProtocolException -> e.code shr 8
                                    is JSONException -> 26
                                    else -> 0
                                }))
                            }
                        }
                    }
                    android.util.Log.e("LabelPrintPlugin", ">>> commitData called successfully")
                } else {
                    android.util.Log.e("LabelPrintPlugin", ">>> generateLabelJson returned empty!")
                }
                
                // The counter is incremented even when no JSON was produced or rendering failed,
                // so a later buffer-free event does not retry the page.
                state.generatedPages.incrementAndGet()
                android.util.Log.e("LabelPrintPlugin", ">>> onBufferFree: generatedPages=${state.generatedPages.get()}")
            } else {
                android.util.Log.e("LabelPrintPlugin", ">>> onBufferFree: already generated all pages")
            }
        }
        return
    } else if (event is PrintProgressEvent) {
        val map: MutableMap<String, Any?> = HashMap()
        val rfid: String? = null
        if (TextUtils.isEmpty(rfid)) {
            map["rfid"] = rfid
        }
        // index and quantity come from the progress event; earlier pages are only logged. Example:
        // with quantity 3 the job is answered at index 3.
        val index = event.index
        val quantity = event.quantity
        val state = LabelPrinter.resultCallback
        if (state != null) {
            android.util.Log.d("LabelPrintPlugin", "Print progress: page=$index, quantity=$quantity")
            // All copies printed: the job's final exchange runs (isPrintInProgress is the SDK's
            // finishSession), and Dart gets its answer once.
            if (index >= quantity && !state.isError.get() && state.isDone.compareAndSet(false, true)) {
                LabelPrinter.connection.state.printer?.isPrintInProgress()
                state.printer.mainHandler.post { state.callback.success(true) }
            }
        }
        return
    } else if (event is PrintErrorEvent) {
        val state = LabelPrinter.resultCallback
        if (state != null) {
            // The event's code is passed unchanged to PrintTask; subCode is only logged.
            val errorCode = event.code
            val printState = event.subCode
            android.util.Log.e("LabelPrintPlugin", "Print error: errorCode=$errorCode, printState=$printState")
            // isError is set before the task is posted, so a buffer-free event racing with the
            // error report already sees the flag and skips rendering. Only the first error answers.
            if (!state.isDone.get() && state.isError.compareAndSet(false, true)) {
                val plugin = state.printer
                plugin.mainHandler.post(PrintTask(state.callback, plugin, errorCode))
            }
        }
        return
    } else if (event is ReadyEvent) {
        // ReadyEvent is accepted with no action.
        return
    }
}

@Throws(IOException::class)
public override fun flush() {
    when (protocolType) {
        17 -> {
            throw IOException("Not Supported")
        }

        20 -> {
            throw IOException("Not Supported")
        }

        22 -> {
            throw IOException("Not Supported")
        }

        else -> {
            throw IOException("Not Supported")
        }
    }
}

/**
 * Returns a list holding one status map. Type 9 parses text as a number: 1.01 or above reads the
 * printer's idle status, anything lower returns defaults without I/O, for example "1.00". A null
 * text fails at the !! and a non-numeric one throws NumberFormatException.
 */
override fun readLines(outputStream: OutputStream, inputStream: InputStream, text: String?): ArrayList<Any?>? {
    when (protocolType) {
        9 -> {
            val result = ArrayList<Any?>()
            result.add(if (text!!.toDouble() >= 1.01) RfidPrinterBase.parseRfidStatusA(DeviceUtils.waitForIdle(outputStream, inputStream).bytes) else RfidPrinterBase.createRfidDefaults(false))
            return result
        }

        11 -> {
            val result = ArrayList<Any?>()
            // Type 11 always reads and parses the idle status, whatever text holds.
            result.add(RfidPrinterBase.parseRfidStatusA(DeviceUtils.waitForIdle(outputStream, inputStream).bytes))
            return result
        }

        13 -> {
            val result = ArrayList<Any?>()
            // Types 13 and default reuse readMap, so only type 13 ends up reading from the
            // printer.
            result.add(readMap(outputStream, inputStream, text))
            return result
        }

        else -> {
            val result = ArrayList<Any?>()
            result.add(readMap(outputStream, inputStream, text))
            return result
        }
    }
}

/**
 * Queries the printer's status: a non-zero status is stored in isSupportGetPrinterInfo on an
 * otherwise empty PrinterInfo, while status 0 returns the media info parsed from the reply bytes.
 */
override fun readStream(outputStream: OutputStream, inputStream: InputStream): PrinterInfo? {
    when (protocolType) {
        9 -> {
            val printerInfo = PrinterInfo()
            val commandBytes = DeviceUtils.queryStatus(outputStream, inputStream)
            if (commandBytes.status != 0) {
                printerInfo.isSupportGetPrinterInfo = commandBytes.status
            } else {
                return RfidPrinterBase.parseMediaInfo(commandBytes.bytes)
            }
            return printerInfo
        }

        11 -> {
            val printerInfo = PrinterInfo()
            val commandBytes = DeviceUtils.queryStatus(outputStream, inputStream)
            if (commandBytes.status != 0) {
                printerInfo.isSupportGetPrinterInfo = commandBytes.status
            } else {
                return RfidPrinterBase.parseMediaInfo(commandBytes.bytes)
            }
            return printerInfo
        }

        13 -> {
            val printerInfo = PrinterInfo()
            // Type 13 never queries the printer and always reports -3.
            printerInfo.isSupportGetPrinterInfo = -3
            return printerInfo
        }

        else -> {
            var printerInfo: PrinterInfo?
            val version = BluetoothPrinterConnection.printerState.printerSoftwareVersion
            // The default branch queries only when the shared printer's software version is 4.01
            // or higher; a version of 4.0 gets -3 without any I/O.
            if (version.toDouble() >= 4.01) {
                printerInfo = PrinterInfo()
                val commandBytes = DeviceUtils.queryStatus(outputStream, inputStream)
                if (commandBytes.status != 0) {
                    printerInfo.isSupportGetPrinterInfo = commandBytes.status
                } else {
                    return RfidPrinterBase.parseMediaInfo(commandBytes.bytes)
                }
            } else {
                printerInfo = PrinterInfo()
                printerInfo.isSupportGetPrinterInfo = -3
            }
            return printerInfo
        }
    }
}
}

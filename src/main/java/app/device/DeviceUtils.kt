/*
 * Static helpers for a request/reply byte protocol over a paired OutputStream and InputStream,
 * plus separate Android helpers for text layout and rendering, permissions, tooltips, window
 * metrics, JSON conversion and file copying. A typical exchange starts at an entry point that
 * picks or builds a command frame and takes ioLock. It then hands off to a retry loop that drains
 * stale input with readAndClear, sends with writeFully, polls with waitForData, reads with
 * readAvailable and scans the reply for byte sequences from PluginUtils. Frames built here start
 * with 85, 85, then carry a command byte, a payload-length byte, the payload and an XOR check
 * byte, and end with -86, -86. Outcomes come back as small integer codes, as the reply buffer
 * itself, or as a ProtocolException carrying a numeric code.
 */
package app.device

import io.flutter.embedding.android.FlutterActivity

import app.bluetooth.LoggingThreadPoolExecutor
import app.bluetooth.NamedThreadFactory

import app.protocol.CommandProtocol

import app.compat.InsetsBuilder29
import app.compat.InsetsBuilder30
import app.compat.InsetsBuilder31
import app.compat.InsetsBuilder34
import app.compat.InsetsBuilderBase
import app.compat.TextCompatApi
import app.compat.WindowInsetsHolder

import coroutine.context.CoroutineContext
import coroutine.context.CoroutineContextElement
import coroutine.context.CoroutineContextKey
import coroutine.context.EmptyCoroutineContext

import app.display.DisplayListener

import app.engine.DisplayMetricsUpdater

import plugin.PluginException

import app.flow.Logger
import app.flow.LoggerFlow

import app.functions.ReflectionAction
import app.functions.ResultCallback

import app.insets.WindowInsetsProvider

import app.layout.BitmapMatrixConverter
import app.layout.ItemLayoutParams
import app.layout.LayoutHelper
import app.layout.ListState

import app.notifications.NotificationManagerHelper

import app.pipe.OutputBuffer

import app.platform.SdkVersion

import app.platform.views.ViewAdapter

import app.permissions.PluginUtils

import app.protocol.ProtocolException

import util.reflect.ThrowableCompat

import labellayout.TextAlignment

import app.resources.RfidPrinterBase

import app.store.CollectingBlock

import app.text.TextLayoutParams

import app.ui.ActionModeCallbackWrapper

import app.version.SemanticVersion

import app.widget.AppTextView
import app.widget.TooltipPopup

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.icu.text.DecimalFormatSymbols
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.StrictMode
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.TypedValue
import android.view.ActionMode
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Arrays
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlin.reflect.KClass

import org.json.JSONArray
import org.json.JSONObject

object DeviceUtils {

/**
 * Guards whole exchanges: entry points that send a frame and then read its reply hold it across
 * both steps, so another thread's bytes cannot interleave. Retry loops such as waitForReply,
 * readResultFrame and waitForAck do not take it themselves, so direct callers that need exclusive
 * use of the streams must hold it.
 */
@JvmField val ioLock = Any()

/**
 * Returns the first index where needle starts in haystack, or -1 for a null or empty haystack, an
 * empty needle or no match. Example: haystack 7, 2, 3, 2, 9 and needle 2, 9 tries index 1, fails
 * at haystack[2] = 3, then matches at index 3.
 */
@JvmStatic fun indexOfBytes(haystack: ByteArray?, needle: ByteArray): Int {
    if (haystack == null || haystack.isEmpty() || needle.isEmpty()) return -1
    val hLen = haystack.size
    for (i in 0 until hLen) {
        // The length guard keeps the inner loop inside the array, so a candidate too close to the
        // end is skipped rather than read past the end.
        if (haystack[i] == needle[0] && i + needle.size <= hLen) {
            var match = true
            for (j in 1 until needle.size) {
                if (haystack[i + j] != needle[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
        }
    }
    return -1
}

/**
 * Sends commandBytesBigI once and returns the first reply bytes, up to 20, in a fresh buffer, with
 * no retry. The buffer stays all zero when nothing arrives within the roughly 500 ms that
 * waitForData polls. An IOException becomes ProtocolException 5632; any other exception is
 * swallowed and the buffer is returned as it stands.
 */
@JvmStatic fun readResponse(output: OutputStream, input: InputStream): ByteArray {
    val response = ByteArray(20)
    try {
        synchronized(ioLock) {
            SystemClock.sleep(10L)
            writeFully(output, PluginUtils.commandBytesBigI)
            if (!waitForData(input)) {
                return response
            }
            if (readAvailable(input, response, 0, 20) > 0) {
                return response
            }
        }
    } catch (_: IOException) {
        throw ProtocolException(5632)
    } catch (_: Exception) {
    }
    return response
}

/**
 * Sends commandBytesY under ioLock and waits through readResultFrame for a complete frame
 * containing commandBytesZ. A logged IOException yields OutputBuffer(-1, 1), the same value
 * readResultFrame gives after ten failed rounds, so callers cannot tell the two apart.
 */
@JvmStatic fun queryStatus(output: OutputStream, input: InputStream): OutputBuffer {
    val buffer = ByteArray(80)
    synchronized(ioLock) {
        try {
            return readResultFrame(output, input, buffer, PluginUtils.commandBytesY, PluginUtils.commandBytesZ)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return OutputBuffer(-1, 1)
}

/**
 * Builds an executor with one thread and an unbounded queue, so tasks run one at a time in
 * submission order on a thread named through NamedThreadFactory. An empty name is rejected before
 * anything is created.
 */
@JvmStatic fun createNamedExecutor(threadName: String): LoggingThreadPoolExecutor {
    if (TextUtils.isEmpty(threadName)) {
        throw IllegalArgumentException("thread name is empty")
    }
    return LoggingThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>(), NamedThreadFactory(threadName))
}

/**
 * Creates an empty file in the cache directory whose name combines the process id, the thread id
 * and a counter, e.g. .font1234-1240-0, then .font1234-1240-1 if that name is taken. createNewFile
 * only succeeds for a name that did not exist, so a name already in use is never handed out.
 * Returns null when there is no cache directory or all 100 names fail; an IOException just moves
 * on to the next counter.
 */
@JvmStatic fun createTempFontFile(context: Context): File? {
    val cacheDir = context.cacheDir ?: return null
    val prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-"
    var count = 0
    while (count < 100) {
        val file = File(cacheDir, prefix + count)
        try {
            if (file.createNewFile()) return file
        } catch (_: IOException) {
        }
        count++
    }
    return null
}

/**
 * Captures what TextLayoutParams needs to lay out text as the view would. From API 28 the view's
 * precomputed-text parameters come from TextCompatApi. Below that they are rebuilt from a copy of
 * the view's paint, its break strategy, its hyphenation frequency and a direction heuristic chosen
 * from the view's settings.
 */
@JvmStatic fun createTextLayoutParams(view: AppTextView): TextLayoutParams {
    return when {
        Build.VERSION.SDK_INT >= 28 -> {
            TextLayoutParams(TextCompatApi.getPrecomputedParams(view))
        }
        else -> {
            val paint = TextPaint(view.paint)
            var direction: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = view.breakStrategy
            val hyphenFrequency = view.hyphenationFrequency
            when {
                // Password fields are laid out left to right whatever the view's direction
                // settings say.
                view.transformationMethod is PasswordTransformationMethod -> {
                    direction = TextDirectionHeuristics.LTR
                }
                Build.VERSION.SDK_INT >= 28 && (view.inputType and 0x0000000F) == 3 -> {
                    val digitLocale = TextCompatApi.getDigitStrings(DecimalFormatSymbols.getInstance(view.textLocale))[0]
                    direction = if (Character.getDirectionality(digitLocale.codePointAt(0)).toInt() == 1 ||
                        Character.getDirectionality(digitLocale.codePointAt(0)).toInt() == 2
                    ) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR
                }
                else -> {
                    val rtl = view.layoutDirection == 1
                    // The cases follow the View.TEXT_DIRECTION_* values: 2 any-RTL, 3 LTR, 4 RTL,
                    // 5 locale, 6 first-strong LTR (the default already set), 7 first-strong RTL.
                    // Other values, such as 0 (inherit) or 1 (first-strong), stay first-strong LTR
                    // unless the layout direction is 1 (RTL), which gives first-strong RTL.
                    when (view.textDirection) {
                        2 -> direction = TextDirectionHeuristics.ANYRTL_LTR
                        3 -> direction = TextDirectionHeuristics.LTR
                        4 -> direction = TextDirectionHeuristics.RTL
                        5 -> direction = TextDirectionHeuristics.LOCALE
                        6 -> {
                        }
                        7 -> direction = TextDirectionHeuristics.FIRSTSTRONG_RTL
                        else -> if (rtl) {
                            direction = TextDirectionHeuristics.FIRSTSTRONG_RTL
                        }
                    }
                }
            }
            TextLayoutParams(paint, direction, breakStrategy, hyphenFrequency)
        }
    }
}

/**
 * Counts a character as blank when either test accepts it. isWhitespace covers tab and newline but
 * excludes no-break spaces. isSpaceChar covers Unicode space separators such as U+00A0 but not tab
 * or newline.
 */
@JvmStatic fun isCharWhitespace(ch: Char): Boolean = Character.isWhitespace(ch) || Character.isSpaceChar(ch)

@JvmStatic fun checkAckFrames(buffer: ByteArray) {
    RfidPrinterBase.containsSequence(buffer, PluginUtils.commandBytesBigM)
    RfidPrinterBase.containsSequence(buffer, PluginUtils.commandBytesBigN)
    RfidPrinterBase.containsSequence(buffer, PluginUtils.commandBytesBigL)
}

/**
 * Returns the pixel width of the text's drawn bounds at a size in sp (unit code 2 is
 * COMPLEX_UNIT_SP), converted with the system display metrics rather than an app context's.
 * getTextBounds measures ink extent, which can be narrower than the advance width measureText
 * gives, e.g. when the text has leading or trailing spaces.
 */
@JvmStatic fun measureTextWidth(text: String, size: Float, bold: Boolean): Int {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.textSize = TypedValue.applyDimension(2, size, Resources.getSystem().displayMetrics)
    paint.typeface = createSansTypeface(bold)
    val bounds = Rect()
    paint.getTextBounds(text, 0, text.length, bounds)
    return bounds.width()
}

/**
 * Acts as removing key from a context made of this one element: a matching element leaves the
 * empty context, any other key leaves the element unchanged.
 */
@JvmStatic fun findEntryOrEmpty(element: CoroutineContextElement, key: CoroutineContextKey): CoroutineContext =
    if (element.key == key) EmptyCoroutineContext.INSTANCE else element

/**
 * Maps the whole content at uri into memory read-only. The descriptor and stream close when the
 * use blocks end, but a mapping stays valid after its channel closes, so the returned buffer stays
 * readable. Returns null when the resolver gives no descriptor or an IOException (including
 * FileNotFoundException) occurs; other exceptions, such as SecurityException, propagate.
 */
@JvmStatic fun mapUriToBuffer(context: Context, uri: Uri): MappedByteBuffer? {
    val contentResolver = context.contentResolver
    return try {
        contentResolver.openFileDescriptor(uri, "r", null)?.use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).use { stream ->
                val channel = stream.channel
                val size = channel.size()
                channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
            }
        }
    } catch (_: IOException) {
        null
    }
}

/**
 * Parses major.minor.patch with an optional -tag, and the whole string must match. Example:
 * 2.10.3-beta gives 2, 10, 3 and tag beta; 1.2.3 gives an empty tag; 1.2, v1.2.3, null and blank
 * input all give null. A digit run too large for Int makes toInt throw NumberFormatException
 * instead of returning null.
 */
@JvmStatic fun parseVersion(input: String?): SemanticVersion? {
    input ?: return null
    if (input.isBlank()) return null
    // Minor and patch are mandatory, since neither non-capturing group is followed by ?; only the
    // tag group is optional.
    val matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(input)
    if (!matcher.matches()) return null
    val major = matcher.group(1)?.toInt() ?: return null
    val minor = matcher.group(2)?.toInt() ?: return null
    val patch = matcher.group(3)?.toInt() ?: return null
    val tag = matcher.group(4) ?: ""
    return SemanticVersion(major, minor, patch, tag)
}

/**
 * Tries the family names in list order and returns the first Typeface the platform creates. If
 * every lookup gives null, it falls back to the built-in sans-serif family in the requested style.
 */
@JvmStatic fun createSansTypeface(bold: Boolean): Typeface {
    val style = if (bold) Typeface.BOLD else Typeface.NORMAL
    val families = listOf("Noto Sans CJK SC", "Noto Sans CJK TC", "NotoSansCJK-Regular", "sans-serif")
    val iterator = families.iterator()
    while (iterator.hasNext()) {
        val typeface = Typeface.create(iterator.next() as String, style)
        if (typeface != null) return typeface
    }
    return Typeface.create(Typeface.SANS_SERIF, style)
}

/**
 * Runs up to ten drain-send-read rounds and classifies the first reply holding a known sequence.
 * successA gives 0, successB -1, commandBytesE0 -3 and commandBytesBigU -2; ten rounds without any
 * of them give -4. The checks run in that order, so a reply holding both successA and
 * commandBytesE0 counts as 0. Each round can wait about 500 ms in waitForData, so a silent device
 * costs roughly five seconds.
 */
@Throws(IOException::class)
@JvmStatic fun waitForReply(
    output: OutputStream,
    input: InputStream,
    response: ByteArray,
    command: ByteArray,
    successA: ByteArray,
    successB: ByteArray
): Int {
    var buffer = response
    var attempt = 0
    while (attempt < 10) {
        // Stale bytes from an earlier exchange are drained first so they cannot be taken as the
        // reply to this command.
        readAndClear(input, buffer)
        writeFully(output, command)
        if (waitForData(input)) {
            // The reply array is sized to what is pending at this moment; bytes arriving later in
            // the round are left for the next round's drain.
            val available = input.available()
            val data = ByteArray(available)
            readAvailable(input, data, 0, available)
            if (RfidPrinterBase.containsSequence(data, successA)) return 0
            if (RfidPrinterBase.containsSequence(data, successB)) return -1
            if (RfidPrinterBase.containsSequence(data, PluginUtils.commandBytesE0)) return -3
            if (RfidPrinterBase.containsSequence(data, PluginUtils.commandBytesBigU)) return -2
            val discarded = ByteArray(available)
            // The next round drains into an array of the last reply's size, so that drain reads at
            // most that many bytes.
            buffer = data
        }
        attempt++
    }
    return -4
}

/**
 * Sends a nine-byte frame carrying size as two big-endian bytes, then waits under ioLock for
 * commandBytesBigK through waitForAckOrThrow. Only sizes 0 to 65535 fit, because the high byte is
 * truncated to eight bits. An IOException from the exchange is rethrown as ProtocolException 5888.
 */
@JvmStatic fun sendPayloadSize(size: Int, input: InputStream, output: OutputStream) {
    synchronized(ioLock) {
        val response = ByteArray(30)
        try {
            val high = (size / 256).toByte()
            val low = (size % 256).toByte()
            // The check byte is the XOR of bytes 2 to 5, since 3 is 1 xor 2. Example: size 1000
            // gives high 3, low 232 (byte -24) and check 3 xor 3 xor -24 = -24.
            val check = ((3 xor high.toInt() xor low.toInt()).toByte())
            waitForAckOrThrow(output, input, response, byteArrayOf(85, 85, 1, 2, high, low, check, -86, -86), PluginUtils.commandBytesBigK)
        } catch (_: IOException) {
            throw ProtocolException(5888)
        }
    }
}

/**
 * Makes one send of commandBytesBigY and one read of up to 100 bytes through readOnce, under
 * ioLock, with no retry. The buffer is returned with whatever was read, or still zero-filled when
 * nothing arrived; an IOException is logged and the buffer returned as it stands.
 */
@JvmStatic fun readConfigBlock(output: OutputStream, input: InputStream): ByteArray {
    val buffer = ByteArray(100)
    try {
        synchronized(ioLock) {
            readOnce(output, input, buffer, PluginUtils.commandBytesBigY, PluginUtils.commandBytesA0)
            return buffer
        }
    } catch (e: IOException) {
        e.printStackTrace()
        return buffer
    }
}

/**
 * Sends an eight-byte frame with command byte 33 and code as payload, then classifies the reply
 * through waitForReply, with commandBytesO as success and commandBytesP as the second outcome.
 * Results: 0 for success; -2 for commandBytesP or commandBytesBigU; -3 for commandBytesE0; -1 for
 * ten rounds without a known reply or any exception.
 */
@JvmStatic fun sendCommandCode(command: Int, input: InputStream, output: OutputStream): Int {
    // Codes -128 to -1 are shifted into 128 to 255, and the mask then keeps only the low eight
    // bits, so 300 would be sent as 44.
    val highCode = if (command < 0) command + 256 else command
    val cmdByte = (highCode and 0xFF).toByte()
    // 0x20 is 33 xor 1, so the check byte is the XOR of bytes 2 to 4. Example: command 5 gives 85,
    // 85, 33, 1, 5, 37, -86, -86.
    val checksum = (cmdByte.toInt() xor 0x20).toByte()
    val frame = byteArrayOf(85, 85, 33, 1, cmdByte, checksum, -86, -86)
    val response = ByteArray(20)
    return try {
        synchronized(ioLock) {
            var result = waitForReply(output, input, response, frame, PluginUtils.commandBytesO, PluginUtils.commandBytesP)
            // The order matters: -1 becomes -2 first, so the -1 produced from -4 on the next line
            // is not remapped.
            if (result == -1) result = -2
            if (result == -4) result = -1
            result
        }
    } catch (_: Exception) {
        -1
    }
}

/**
 * Sends buildCommandFrame(12), i.e. 85, 85, 64, 1, 12, 77, -86, -86, and returns the reply that
 * readMatchingFrame settles on for the fallback prefix. On an IOException the original 20-byte
 * buffer is returned; it may hold bytes already drained into it, or zeros.
 */
@JvmStatic fun readCommandReply(output: OutputStream, input: InputStream, fallback: ByteArray): ByteArray {
    val buffer = ByteArray(20)
    synchronized(ioLock) {
        try {
            return readMatchingFrame(output, input, buffer, buildCommandFrame(12), fallback)
        } catch (e: IOException) {
            e.printStackTrace()
            return buffer
        }
    }
}

/**
 * Same exchange as sendCommandCode but with command byte 35, check key 0x22 (35 xor 1), and
 * commandBytesQ and commandBytesR as the two outcomes; results map the same way. Example: command
 * 2 gives 85, 85, 35, 1, 2, 32, -86, -86. The code is truncated to its low byte with no sign
 * shift. This method takes no lock, and only IOException becomes -1.
 */
@JvmStatic fun sendSimpleCommand(command: Int, input: InputStream, output: OutputStream): Int {
    val cmdByte = command.toByte()
    val checksum = (cmdByte.toInt() xor 0x22).toByte()
    val frame = byteArrayOf(85, 85, 35, 1, cmdByte, checksum, -86, -86)
    val response = ByteArray(20)
    return try {
        var result = waitForReply(output, input, response, frame, PluginUtils.commandBytesQ, PluginUtils.commandBytesR)
        if (result == -1) {
            result = -2
        }
        if (result == -4) {
            return -1
        }
        result
    } catch (e: IOException) {
        e.printStackTrace()
        -1
    }
}

/**
 * Polls with commandBytesBigF, expecting commandBytesBigH, and repeats every 200 ms while the
 * buffer still contains commandBytesBigG. No new poll starts once 2000 ms have passed since the
 * first poll ended. Each poll can itself take seconds, so the total can well exceed two seconds.
 * Returns the last completed poll's result, or OutputBuffer(-1, 1) if the first poll throws.
 */
@JvmStatic fun waitForReadyStatus(output: OutputStream, input: InputStream): OutputBuffer {
    val buffer = ByteArray(80)
    var result = OutputBuffer(-1, 1)
    synchronized(ioLock) {
        try {
            result = readResultFrame(output, input, buffer, PluginUtils.commandBytesBigF, PluginUtils.commandBytesBigH)
            val start = System.currentTimeMillis()
            while (indexOfBytes(buffer, PluginUtils.commandBytesBigG) != -1 && System.currentTimeMillis() - start <= 2000L) {
                SystemClock.sleep(200L)
                result = readResultFrame(output, input, buffer, PluginUtils.commandBytesBigF, PluginUtils.commandBytesBigH)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return result
    }
}

/**
 * Same polling as waitForReadyStatus with commandBytesBigC, commandBytesBigE and the repeat marker
 * commandBytesBigD, over a 3000 ms window. Here an IOException discards any earlier poll's result
 * and OutputBuffer(-1, 1) is returned.
 */
@JvmStatic fun waitForIdle(output: OutputStream, input: InputStream): OutputBuffer {
    val buffer = ByteArray(80)
    synchronized(ioLock) {
        try {
            var result = readResultFrame(output, input, buffer, PluginUtils.commandBytesBigC, PluginUtils.commandBytesBigE)
            val start = System.currentTimeMillis()
            while (indexOfBytes(buffer, PluginUtils.commandBytesBigD) != -1 && System.currentTimeMillis() - start <= 3000L) {
                SystemClock.sleep(200L)
                result = readResultFrame(output, input, buffer, PluginUtils.commandBytesBigC, PluginUtils.commandBytesBigE)
            }
            return result
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return OutputBuffer(-1, 1)
}

/**
 * Same as readCommandReply with command code 9, giving 85, 85, 64, 1, 9, 72, -86, -86 (65 xor 9 =
 * 72).
 */
@JvmStatic fun readDataBlock(output: OutputStream, input: InputStream, fallback: ByteArray): ByteArray {
    val buffer = ByteArray(20)
    synchronized(ioLock) {
        try {
            return readMatchingFrame(output, input, buffer, buildCommandFrame(9), fallback)
        } catch (e: IOException) {
            e.printStackTrace()
            return buffer
        }
    }
}

/**
 * Never blocks on an empty stream: it returns 0 when nothing is pending, otherwise the count from
 * one read, which may be below length, or -1 at end of stream. A NullPointerException from the
 * stream reaches callers as a plain IOException.
 */
@Synchronized
@Throws(IOException::class)
@JvmStatic fun readAvailable(input: InputStream, buffer: ByteArray, offset: Int, length: Int): Int {
    return try {
        if (input.available() <= 0) return 0
        val read = input.read(buffer, offset, length)
        read
    } catch (_: NullPointerException) {
        throw IOException()
    }
}

/**
 * Left-aligned rendering with the sans typeface that bold selects.
 */
@JvmStatic fun renderTextBitmap(
    text: String,
    maxWidthPx: Int,
    fontSizeSp: Float,
    bold: Boolean,
    lineSpacingExtra: Float,
    paddingPx: Int
): Bitmap {
    return renderTextBitmapAligned(
        text = text,
        maxWidthPx = maxWidthPx,
        fontSizeSp = fontSizeSp,
        bold = bold,
        lineSpacingExtra = lineSpacingExtra,
        paddingPx = paddingPx,
        alignment = TextAlignment.LEFT,
        typeface = null
    )
}

/**
 * Lays text out with StaticLayout at the clamped width and draws it black on transparent into an
 * ARGB_8888 bitmap as tall as the text plus padding above and below. Example: maxWidthPx 5000 is
 * clamped to 2048, and a 120 px layout with paddingPx 10 gives a 2048 by 140 bitmap. Heights past
 * 4096 are clamped, which cuts off lower lines. A non-null typeface overrides bold.
 */
@JvmStatic fun renderTextBitmapAligned(
    text: String,
    maxWidthPx: Int,
    fontSizeSp: Float,
    bold: Boolean,
    lineSpacingExtra: Float,
    paddingPx: Int,
    alignment: TextAlignment,
    typeface: Typeface?
): Bitmap {
    val widthPx = maxWidthPx.coerceIn(1, 2048)
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp, Resources.getSystem().displayMetrics)
        this.typeface = typeface ?: createSansTypeface(bold)
    }
    // The alignment constants are declared left, center, right in that order
    val layoutAlignment = when (alignment.ordinal) {
        0 -> Layout.Alignment.ALIGN_NORMAL
        1 -> Layout.Alignment.ALIGN_CENTER
        2 -> Layout.Alignment.ALIGN_OPPOSITE
        else -> throw NoWhenBranchMatchedException()
    }
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, widthPx)
        .setAlignment(layoutAlignment)
        .setLineSpacing(0f, lineSpacingExtra)
        .setIncludePad(false)
        .build()
    val contentHeight = layout.height
    val heightPx = (contentHeight + paddingPx * 2).coerceIn(1, 4096)
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    canvas.save()
    // Shifting down by paddingPx leaves the top padding empty; the bottom padding is the space
    // left below the layout.
    canvas.translate(0f, paddingPx.toFloat())
    layout.draw(canvas)
    canvas.restore()
    Log.d(
        "TextBitmapRenderer",
        "renderTextToBitmap width=$widthPx height=$heightPx textHeight=$contentHeight"
    )
    return bitmap
}

/**
 * Sends command up to ten times, but only rounds that read no bytes are retried. Once bytes
 * arrive, the buffer is returned if matchesFrame accepts success or commandBytesI, or if it
 * contains commandBytesE0 or commandBytesBigU; any other reply ends the loop at once. The caller's
 * buffer is returned in every case, so the caller re-checks it for the outcome. It is not cleared
 * first, so bytes past the read length keep earlier contents.
 */
@Throws(IOException::class)
@JvmStatic fun readUntilAck(output: OutputStream, input: InputStream, buffer: ByteArray, command: ByteArray, success: ByteArray): ByteArray {
    var attempt = 0
    while (attempt < 10) {
        SystemClock.sleep(10L)
        writeFully(output, command)
        if (waitForData(input)) {
            val discarded = ByteArray(buffer.size)
            val len = readAvailable(input, buffer, 0, buffer.size)
            if (len > 0) {
                if (RfidPrinterBase.matchesFrame(buffer, success) ||
                    RfidPrinterBase.containsSequence(buffer, PluginUtils.commandBytesE0) ||
                    RfidPrinterBase.containsSequence(buffer, PluginUtils.commandBytesBigU) ||
                    RfidPrinterBase.matchesFrame(buffer, PluginUtils.commandBytesI)
                ) {
                    return buffer
                }
                break
            }
        }
        attempt++
    }
    val discarded = ByteArray(buffer.size)
    return buffer
}

/**
 * Classifies an identifier, with the first match winning. 2 is returned for B11, B50 or U plus two
 * digits (each allowing one extra letter), S or T plus one digit, or JC-M90, followed by a hyphen
 * and 8 to 12 digits, e.g. B11A-12345678. 3 is returned for B3_ plus 4 to 6 digits, e.g. B3_1234.
 * 4 is returned for text starting T2 or BTP. Anything else gives 1.
 */
@JvmStatic fun classifyDeviceId(id: String): Int {
    if (Pattern.compile("^B[1]{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(id).matches() ||
        Pattern.compile("^B[5][0][a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(id).matches() ||
        Pattern.compile("^U\\d{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(id).matches() ||
        Pattern.compile("^[ST]\\d-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(id).matches() ||
        Pattern.compile("^JC-M[9][0]-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(id).matches()
    ) {
        return 2
    }
    if (Pattern.compile("^B[3]_\\d{4,6}$", Pattern.CASE_INSENSITIVE).matcher(id).matches()) {
        return 3
    }
    // The regexes run first, so T2-12345678 yields 2, not 4. They ignore case but startsWith does
    // not, so t2x yields 1 while T2X yields 4.
    return if (id.startsWith("T2") || id.startsWith("BTP") || id.startsWith("T2S")) 4 else 1
}

/**
 * Resends command up to ten times until a read of at least one byte leaves a buffer that
 * matchesFrame accepts for success; unlike readUntilAck, non-matching replies are retried. The
 * caller's buffer is returned whether or not a match was found, so the caller re-checks it.
 */
@Throws(IOException::class)
@JvmStatic fun readUntilMatch(output: OutputStream, input: InputStream, buffer: ByteArray, command: ByteArray, success: ByteArray): ByteArray {
    var attempt = 0
    while (attempt < 10) {
        SystemClock.sleep(10L)
        writeFully(output, command)
        if (waitForData(input)) {
            val discarded = ByteArray(buffer.size)
            val len = readAvailable(input, buffer, 0, buffer.size)
            if (len > 0 && RfidPrinterBase.matchesFrame(buffer, success)) {
                return buffer
            }
        }
        attempt++
    }
    val discarded = ByteArray(buffer.size)
    return buffer
}

/**
 * Runs the collecting block, which gathers the list's entries as ResultCallbacks, then delivers
 * each in order after collect returns. One failed delivery does not stop the rest: the first
 * Throwable is kept, later ones are added to it as suppressed, and it is rethrown after all have
 * run. An entry that is not a ResultCallback fails its cast inside the block, before any delivery.
 */
@JvmStatic suspend fun collectAll(list: List<*>, runner: CollectingBlock) {
    val result = ArrayList<ResultCallback>()
    runner.collect {
        // Gather the actions to run once the block has finished
        for (entry in list) {
            result.add(entry as ResultCallback)
        }
    }
    var failure: Throwable? = null
    for (item in result) {
        try {
            item.deliver()
        } catch (t: Throwable) {
            val existing = failure
            if (existing == null) {
                failure = t
            } else {
                addSuppressedCompat(existing, t)
            }
        }
    }
    failure?.let { throw it }
}

/**
 * Resends command up to ten times. Within a round it polls up to 50 times, sleeping 10 ms when
 * nothing is pending, appends what arrives at buffer[total], and rescans for a complete frame
 * after each read. Once a frame is found, success anywhere gives OutputBuffer(1, 0) with status 0
 * and bytes set to this buffer; commandBytesE0 gives (-3, 1); commandBytesBigU gives (-2, 1);
 * anything else starts another round. Null input or ten failed rounds give (-1, 1).
 */
@Throws(IOException::class)
@JvmStatic fun readResultFrame(output: OutputStream, input: InputStream?, buffer: ByteArray, command: ByteArray, success: ByteArray): OutputBuffer {
    var attempt = 0
    while (attempt < 10) {
        val discarded = ByteArray(buffer.size)
        writeFully(output, command)
        var total = 0
        var found = false
        var frameLen = 0
        for (i in 0 until 50) {
            if (input == null) return OutputBuffer(-1, 1)
            if (input.available() > 0) {
                val len = readAvailable(input, buffer, total, buffer.size - total)
                total += len
                // Look for a 0x55 0x55 header whose length byte leads to a 0xAA 0xAA trailer
                var idx = 0
                while (true) {
                    val next = idx + 4
                    // The scan needs bytes idx to idx + 3, so it stops when fewer than four
                    // remain.
                    if (next > buffer.size) break
                    if (buffer[idx] == 85.toByte() && buffer[idx + 1] == 85.toByte()) {
                        // The length byte is read only at a header; at other positions the last
                        // header's length is reused.
                        frameLen = buffer[idx + 3].toInt() and 255
                    }
                    // A frame spans frameLen + 7 bytes: two header bytes, two more bytes, frameLen
                    // payload bytes, one byte after the payload and a two-byte trailer. A frame
                    // that would run past the buffer ends the scan.
                    if (frameLen + 7 + idx > buffer.size) break
                    val endIndex = 4 + idx + frameLen
                    // Example: a header at 0 with length byte 2 puts endIndex at 6 and the trailer
                    // at 7 and 8, a nine-byte frame. The byte at endIndex is not compared here.
                    if (buffer[endIndex + 1] == (-86).toByte() && buffer[endIndex + 2] == (-86).toByte()) {
                        found = true
                        break
                    }
                    idx++
                }
                if (found) break
            } else {
                try {
                    Thread.sleep(10L)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
        if (found) {
            if (indexOfBytes(buffer, success) != -1) {
                val out = OutputBuffer(1, 0.toByte())
                out.status = 0
                out.bytes = buffer
                return out
            }
            if (RfidPrinterBase.containsSequence(buffer, PluginUtils.commandBytesE0)) {
                return OutputBuffer(-3, 1)
            }
            if (RfidPrinterBase.containsSequence(buffer, PluginUtils.commandBytesBigU)) {
                return OutputBuffer(-2, 1)
            }
            val cleared = ByteArray(buffer.size)
        }
        attempt++
    }
    return OutputBuffer(-1, 1)
}

/**
 * Adds e2 as suppressed by e, but skips the call when both are the same object, which
 * Throwable.addSuppressed rejects. Below API 19 a reflective handle from ThrowableCompat is used
 * when present, and nothing happens without one. An unknown API level takes the direct path.
 */
@JvmStatic fun addSuppressedCompat(e: Throwable, e2: Throwable) {
    if (e !== e2) {
        val apiLevel = SdkVersion.apiLevel
        if (apiLevel != null && apiLevel < 19) {
            val method = ThrowableCompat.addSuppressedMethod
            if (method != null) {
                method.invoke(e, e2)
            }
        } else {
            e.addSuppressed(e2)
        }
    }
}

/**
 * Like waitForReply, but with fifteen rounds and a checked frame instead of fixed outcome
 * sequences. A reply is returned at once when some position starts with fallback, has at least
 * nine bytes left, passes the XOR check and is followed by the trailer. A reply containing
 * commandBytesE0 or commandBytesBigU is also returned. Otherwise the last reply read, or response
 * if none came, is returned after fifteen rounds, so callers inspect the bytes for the outcome.
 */
@Throws(IOException::class)
@JvmStatic fun readMatchingFrame(output: OutputStream, input: InputStream, response: ByteArray, command: ByteArray, fallback: ByteArray): ByteArray {
    var buffer = response
    var attempt = 0
    while (attempt < 15) {
        readAndClear(input, buffer)
        writeFully(output, command)
        if (waitForData(input)) {
            val available = input.available()
            buffer = ByteArray(available)
            readAvailable(input, buffer, 0, available)
            val prefixLen = fallback.size
            if (available != 0) {
                var matched = false
                for (i in 0 until available) {
                    // The nine-byte minimum covers the check below, whose last trailer byte sits
                    // at i + 8.
                    if (buffer[i] == fallback[0] && i + 9 <= available) {
                        for (j in 1 until prefixLen) {
                            if (buffer[i + j] == fallback[j]) {
                                if (j == prefixLen - 1) matched = true
                                continue
                            }
                            break
                        }
                        if (matched) {
                            // XOR checksum over the payload, followed by the 0xAA 0xAA trailer
                            var check = buffer[i + prefixLen - 1]
                            // For prefix lengths 2 to 6, the XOR runs from the last prefix byte
                            // through i + 5 and is compared with byte i + 6, with the trailer at i
                            // + 7 and i + 8. Example: a four-byte prefix gives len 3, so bytes i +
                            // 3, i + 4 and i + 5 are XORed.
                            val len = 7 - prefixLen
                            for (k in 1 until len) {
                                check = (check.toInt() xor buffer[i + prefixLen - 1 + k].toInt()).toByte()
                            }
                            if (check == buffer[i + prefixLen - 1 + len] &&
                                buffer[i + prefixLen - 1 + len + 1] == (-86).toByte() &&
                                buffer[i + prefixLen - 1 + len + 2] == (-86).toByte()
                            ) {
                                return buffer
                            }
                        }
                    }
                }
            }
            if (RfidPrinterBase.containsSequence(buffer, PluginUtils.commandBytesE0) ||
                RfidPrinterBase.containsSequence(buffer, PluginUtils.commandBytesBigU)
            ) {
                return buffer
            }
            val discarded = ByteArray(available)
        }
        attempt++
    }
    return buffer
}

/**
 * Refines two codes by which frame was sent, comparing contents. For commandBytesE,
 * commandBytesBigL, commandBytesBigM and commandBytesBigN in turn, 1536 becomes 1542, 1543, 1544
 * or 1545, and 5632 becomes 5641, 5637, 5638 or 5640. Example: 5632 with commandBytesE gives 5641.
 * Other codes, and these two with other frames, pass through.
 */
@JvmStatic fun mapErrorCode(code: Int, fallback: ByteArray): Int {
    val fullA = PluginUtils.commandBytesBigN
    val okFrame = PluginUtils.commandBytesBigM
    val longFrame = PluginUtils.commandBytesBigL
    val shortFrame = PluginUtils.commandBytesE
    if (code == 1536) {
        return when {
            fallback.contentEquals(shortFrame) -> 1542
            fallback.contentEquals(longFrame) -> 1543
            fallback.contentEquals(okFrame) -> 1544
            fallback.contentEquals(fullA) -> 1545
            else -> code
        }
    }
    if (code == 5632) {
        return when {
            fallback.contentEquals(shortFrame) -> 5641
            fallback.contentEquals(longFrame) -> 5637
            fallback.contentEquals(okFrame) -> 5638
            fallback.contentEquals(fullA) -> 5640
            else -> code
        }
    }
    return code
}

/**
 * Each round first inspects bytes already pending: a nonzero DeviceErrors code throws
 * ProtocolException, commandBytesE0 returns -3 and success returns 0. It then drains, sends
 * command and checks the reply the same way, except that the error-code and commandBytesE0 checks
 * run only when protocol is non-null. After ten rounds it returns 5632, a positive code unlike the
 * negative failure results of the other loops.
 */
@Throws(IOException::class)
@JvmStatic fun waitForAck(output: OutputStream, input: InputStream, protocol: CommandProtocol?, response: ByteArray, command: ByteArray, success: ByteArray): Int {
    var attempt = 0
    while (attempt < 10) {
        val available = input.available()
        val fallback = PluginUtils.commandBytesE0
        if (available > 0) {
            readAvailable(input, response, 0, response.size)
            val errorCode = DeviceErrors.checkErrorCode(response)
            if (errorCode != 0) throw ProtocolException(errorCode)
            if (RfidPrinterBase.containsSequence(response, fallback)) return -3
            if (RfidPrinterBase.containsSequence(response, success)) return 0
        }
        readAndClear(input, response)
        writeFully(output, command)
        if (waitForData(input)) {
            readAvailable(input, response, 0, response.size)
            if (protocol != null) {
                val errorCode = DeviceErrors.checkErrorCode(response)
                if (errorCode != 0) throw ProtocolException(errorCode)
                if (RfidPrinterBase.containsSequence(response, fallback)) return -3
            }
            if (RfidPrinterBase.containsSequence(response, success)) return 0
            val discarded = ByteArray(response.size)
        }
        attempt++
    }
    return 5632
}

@JvmStatic fun wrapFlow(t: Logger): LoggerFlow = LoggerFlow(t)

/**
 * Like waitForAck, with a caller-chosen round count, error codes refined by mapErrorCode for this
 * command, and commandBytesE0 tested as a whole frame. A reply containing retryFrame causes a 500
 * ms pause before the next send. Any other unrecognised reply leads to up to 50 further 10 ms
 * polls for late bytes first. When rounds run out the result is mapErrorCode(5632, command); with
 * retries 0 that is returned without sending anything.
 */
@Throws(IOException::class)
@JvmStatic fun waitForAckWithRetry(
    retries: Int,
    output: OutputStream,
    input: InputStream,
    response: ByteArray,
    command: ByteArray,
    success: ByteArray,
    retryFrame: ByteArray
): Int {
    var attempt = 0
    while (attempt < retries) {
        val available = input.available()
        val fallback = PluginUtils.commandBytesE0
        if (available > 0) {
            readAvailable(input, response, 0, response.size)
            checkAckFrames(command)
            val errorCode = DeviceErrors.checkErrorCode(response)
            if (errorCode != 0) {
                throw ProtocolException(mapErrorCode(errorCode, command))
            }
            if (RfidPrinterBase.matchesFrame(response, fallback)) return -3
            if (RfidPrinterBase.containsSequence(response, success)) return 0
        }
        readAndClear(input, response)
        writeFully(output, command)
        if (waitForData(input)) {
            readAvailable(input, response, 0, response.size)
            checkAckFrames(command)
            val errorCode = DeviceErrors.checkErrorCode(response)
            if (errorCode != 0) {
                throw ProtocolException(mapErrorCode(errorCode, command))
            }
            if (RfidPrinterBase.matchesFrame(response, fallback)) return -3
            if (RfidPrinterBase.containsSequence(response, success)) {
                return 0
            }
            if (RfidPrinterBase.containsSequence(response, retryFrame)) {
                val discarded = ByteArray(response.size)
                SystemClock.sleep(500L)
            } else {
                val discarded = ByteArray(response.size)
                for (i in 0 until 50) {
                    if (input.available() > 0) {
                        readAvailable(input, response, 0, response.size)
                        checkAckFrames(command)
                        val retryErrorCode = DeviceErrors.checkErrorCode(response)
                        if (retryErrorCode != 0) {
                            throw ProtocolException(mapErrorCode(retryErrorCode, command))
                        }
                        if (RfidPrinterBase.matchesFrame(response, fallback)) return -3
                        if (RfidPrinterBase.containsSequence(response, success)) {
                            return 0
                        }
                    } else {
                        SystemClock.sleep(10L)
                    }
                }
            }
        }
        attempt++
    }
    return mapErrorCode(5632, command)
}

/**
 * Pushes the window size in pixels and the density to the engine bridge of listener, which must be
 * a DisplayMetricsUpdater, passing 0 as the first argument. From API 30 the size comes from
 * maximumWindowMetrics. Below that it comes from the default display's real size, which does not
 * subtract system decorations. Nothing happens when no Activity lies behind context.
 */
@JvmStatic fun updateDisplayMetrics(context: Context, listener: DisplayListener) {
    val activity: Context? = findActivity(context)
    if (activity != null) {
        val sdk = Build.VERSION.SDK_INT
        val bounds: Rect
        if (sdk >= 30) {
            bounds = activity.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
        } else {
            val windowManager = activity.getSystemService("window") as WindowManager
            val display: Display = windowManager.defaultDisplay
            val point = Point()
            display.getRealSize(point)
            bounds = Rect(0, 0, point.x, point.y)
        }
        val insets: WindowInsetsHolder
        if (sdk >= 30) {
            if (sdk < 30) {
                throw Exception("Incompatible SDK version")
            }
            insets = WindowInsetsProvider.instance.getCurrentInsets(activity)
        } else {
            insets = (if (sdk >= 34) InsetsBuilder34()
            else if (sdk >= 31) InsetsBuilder31()
            else if (sdk >= 30) InsetsBuilder30()
            else if (sdk >= 29) InsetsBuilder29()
            else InsetsBuilderBase()).build()
        }
        val left = bounds.left
        val top = bounds.top
        val right = bounds.right
        val bottom = bounds.bottom
        if (left > right) {
            throw IllegalArgumentException("Left must be less than or equal to right, left: $left, right: $right")
        }
        if (top > bottom) {
            throw IllegalArgumentException("top must be less than or equal to bottom, top: $top, bottom: $bottom")
        }
        val width = Rect(left, top, right, bottom).width().toFloat()
        val height = Rect(left, top, right, bottom).height().toFloat()
        val density = context.resources.displayMetrics.density
        (listener as DisplayMetricsUpdater).engineBridge.updateDisplayMetrics(0, width, height, density)
    }
}

/**
 * One send, then at most one read of up to buffer.size bytes after waiting up to about 500 ms,
 * with no drain beforehand and no retry. The buffer is returned whatever it holds, so it keeps
 * earlier contents when nothing arrives.
 */
@JvmStatic fun readOnce(output: OutputStream, input: InputStream, buffer: ByteArray, command: ByteArray, successA: ByteArray): ByteArray {
    writeFully(output, command)
    if (waitForData(input)) {
        val discarded = ByteArray(buffer.size)
        if (readAvailable(input, buffer, 0, buffer.size) > 0 &&
            !RfidPrinterBase.matchesFrame(buffer, successA) &&
            !RfidPrinterBase.matchesFrame(buffer, PluginUtils.commandBytesE0)
        ) {
            RfidPrinterBase.matchesFrame(buffer, PluginUtils.commandBytesBigU)
        }
    }
    return buffer
}

/**
 * Sends commandBytesE expecting commandBytesF for up to ten rounds, pausing 500 ms and resending
 * whenever commandBytesG comes back. Results: 0 for success; -3 for a commandBytesE0 frame; 5641
 * when rounds run out (5632 mapped for commandBytesE); -1 on IOException.
 */
@JvmStatic fun handshake(output: OutputStream, input: InputStream): Int {
    val buffer = ByteArray(30)
    return try {
        waitForAckWithRetry(10, output, input, buffer, PluginUtils.commandBytesE, PluginUtils.commandBytesF, PluginUtils.commandBytesG)
    } catch (e: IOException) {
        e.printStackTrace()
        -1
    }
}

/**
 * Requests the permissions, except that below API 33 POST_NOTIFICATIONS is dropped, since it is a
 * runtime permission only from API 33. Example on API 31: CAMERA plus POST_NOTIFICATIONS requests
 * CAMERA alone. When every entry is dropped no request is made, so no result callback follows. A
 * null or empty entry throws before anything is requested.
 */
@JvmStatic fun requestPermissionsSafe(activity: FlutterActivity, ss: Array<String>, requestCode: Int) {
    val filtered = HashSet<Int>()
    for (i in ss.indices) {
        if (TextUtils.isEmpty(ss[i])) {
            throw IllegalArgumentException("Permission request for permissions " + Arrays.toString(ss) + " must not contain null or empty values")
        }
        if (Build.VERSION.SDK_INT < 33 && TextUtils.equals(ss[i], "android.permission.POST_NOTIFICATIONS")) {
            filtered.add(i)
        }
    }
    val size = filtered.size
    val permissions = if (size > 0) {
        if (size == ss.size) return
        val result = arrayOfNulls<String>(ss.size - size)
        var idx = 0
        for (i in 0 until ss.size) {
            if (!filtered.contains(i)) {
                // Filtered indices are skipped while copying, so the remaining permissions keep
                // their order.
                result[idx++] = ss[i]
            }
        }
        result
    } else {
        ss
    }
    activity.requestPermissions(permissions, requestCode)
}

/**
 * Same exchange as handshake with the result discarded; IOExceptions are logged and other
 * exceptions reach the caller.
 */
@JvmStatic fun handshakeQuietly(output: OutputStream, input: InputStream) {
    val buffer = ByteArray(30)
    try {
        waitForAckWithRetry(10, output, input, buffer, PluginUtils.commandBytesE, PluginUtils.commandBytesF, PluginUtils.commandBytesG)
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

/**
 * Under ioLock, sends 85, 85, -90, 1, 1, -90, -86, -86 (check -90 xor 1 xor 1 = -90) and waits for
 * commandBytesC0 through waitForAck. Because protocol is supplied, device error codes and
 * commandBytesE0 are also checked after the send. The numeric result is not returned; only
 * exceptions reach the caller.
 */
@Throws(IOException::class)
@JvmStatic fun sendDataFrame(protocol: ViewAdapter, input: InputStream, output: OutputStream) {
    val response = ByteArray(30)
    val command = byteArrayOf(85, 85, -90, 1, 1, 166.toByte(), -86, -86)
    synchronized(ioLock) {
        waitForAck(output, input, protocol, response, command, PluginUtils.commandBytesC0)
    }
}

/**
 * Rejects NaN and both infinities, naming the argument in the message; every finite value passes.
 */
@JvmStatic fun checkFinite(f: Float, name: String) {
    if (f.isNaN()) {
        throw IllegalArgumentException("$name must not be NaN")
    }
    if (f.isInfinite()) {
        throw IllegalArgumentException("$name must not be infinite")
    }
}

/**
 * Up to ten drain-send-read rounds that return only on success and otherwise throw. A reply
 * holding commandBytesD0 throws the DeviceErrors code, or 65280 if that code is 0;
 * commandBytesBigU throws 2306. The D0 test runs before the success test, so a reply holding both
 * throws. After ten rounds it throws 5635 if no round read a byte, else 2306.
 */
@JvmStatic fun waitForAckOrThrow(output: OutputStream, input: InputStream, response: ByteArray, command: ByteArray, success: ByteArray) {
    var maxObservedLen = 0
    val maxAttempts = 10
    for (i in 0 until maxAttempts) {
        readAndClear(input, response)
        writeFully(output, command)
        if (waitForData(input)) {
            val len = readAvailable(input, response, 0, response.size)
            // The longest read lets the final error tell a silent device from one that answered
            // with unrecognised bytes.
            if (len > maxObservedLen) maxObservedLen = len
            if (indexOfBytes(response, PluginUtils.commandBytesD0) != -1) {
                val code = DeviceErrors.checkErrorCode(response)
                throw ProtocolException(if (code == 0) 65280 else code)
            }
            if (RfidPrinterBase.containsSequence(response, success)) return
            if (RfidPrinterBase.containsSequence(response, PluginUtils.commandBytesBigU)) {
                throw ProtocolException(2306)
            }
        }
    }
    if (maxObservedLen == 0) {
        throw ProtocolException(5635)
    }
    throw ProtocolException(2306)
}

/**
 * Accepts 2 to 36 inclusive, the Character.MIN_RADIX to MAX_RADIX range used by digit conversion.
 */
@JvmStatic fun checkRadix(i: Int) {
    if (2 > i || i >= 37) {
        throw IllegalArgumentException("radix " + i + " was not in valid range " + (2..36))
    }
}

/**
 * Parses frames already waiting on the stream without sending anything. Otherwise it runs up to
 * ten drain-send-wait rounds and parses the first pending reply. An empty array means ten rounds
 * brought nothing. Each drain consumes at most 128 stale bytes into a throwaway buffer.
 */
@Throws(IOException::class)
@JvmStatic fun readFrameList(output: OutputStream, input: InputStream, command: ByteArray): Array<DeviceFrame> {
    val frames = ArrayList<DeviceFrame>()
    if (input.available() > 0) {
        return DeviceFrame.parseFrames(input)
    }
    var attempt = 0
    while (attempt < 10) {
        readAndClear(input, ByteArray(128))
        writeFully(output, command)
        if (waitForData(input)) {
            if (input.available() > 0) {
                return DeviceFrame.parseFrames(input)
            }
        }
        attempt++
    }
    return arrayOf()
}

/**
 * Returns 0 for granted and -1 for denied, matching PackageManager.PERMISSION_GRANTED and
 * PERMISSION_DENIED. Below API 33, POST_NOTIFICATIONS is answered from whether notifications are
 * enabled for the app.
 */
@JvmStatic fun checkPermissionState(context: Context, s: String?): Int {
    s ?: throw NullPointerException("permission must be non-null")
    if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", s)) {
        return if (NotificationManagerHelper(context).manager.areNotificationsEnabled()) 0 else -1
    }
    return context.checkPermission(s, Process.myPid(), Process.myUid())
}

/**
 * Sets the distance from the view's top to the first baseline to padding. From API 28
 * TextCompatApi does it. Below that, the top padding becomes padding plus the negative font top,
 * or the ascent when font padding is excluded. Example: ascent -20 and padding 30 give a top
 * padding of 10. Padding no larger than that distance changes nothing.
 */
@JvmStatic fun setTopFontPadding(view: TextView, padding: Int) {
    if (padding < 0) {
        throw IllegalArgumentException()
    }
    if (Build.VERSION.SDK_INT >= 28) {
        TextCompatApi.setFirstBaselineToTopHeight(view, padding)
        return
    }
    val metrics = view.paint.fontMetricsInt
    val top = if (view.includeFontPadding) metrics.top else metrics.ascent
    if (padding > Math.abs(top)) {
        view.setPadding(view.paddingLeft, padding + top, view.paddingRight, view.paddingBottom)
    }
}

/**
 * Prepares buffer before a send by reading pending bytes into it, up to buffer.size, which
 * consumes them from the stream. They are kept only if the buffer then contains both the 85, 85
 * header and the -86, -86 trailer; otherwise, or when nothing is pending, the buffer is
 * zero-filled. A null stream leaves it untouched.
 */
@JvmStatic fun readAndClear(input: InputStream?, buffer: ByteArray) {
    val expected = buffer.size
    if (input != null) {
        if (input.available() > 0) {
            readAvailable(input, buffer, 0, buffer.size)
            val tail = byteArrayOf(-86, -86)
            val head = byteArrayOf(85, 85)
            if (!RfidPrinterBase.containsSequence(buffer, head) || !RfidPrinterBase.containsSequence(buffer, tail)) {
                for (i in 0 until expected) {
                    buffer[i] = 0
                }
            }
        } else {
            for (i in 0 until expected) {
                buffer[i] = 0
            }
        }
    }
}

/**
 * Sets the distance from the last baseline to the bottom to padding: bottom padding becomes
 * padding minus the font bottom, or the descent when font padding is excluded. Example: descent 5
 * and padding 12 give 7. Padding not above that value changes nothing; there is no API-level
 * branch.
 */
@JvmStatic fun setBottomFontPadding(view: TextView, padding: Int) {
    if (padding < 0) {
        throw IllegalArgumentException()
    }
    val metrics = view.paint.fontMetricsInt
    val bottom = if (view.includeFontPadding) metrics.bottom else metrics.descent
    if (padding > Math.abs(bottom)) {
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding - bottom)
    }
}

/**
 * A null argument does nothing; only IOException from close is ignored, and runtime exceptions
 * still propagate.
 */
@JvmStatic fun closeQuietly(closeable: Closeable?) {
    if (closeable != null) {
        try {
            closeable.close()
        } catch (_: IOException) {
        }
    }
}

/**
 * Drain-send-read loop like waitForReply for commandBytesBigV, with commandBytesBigW giving 0 and
 * commandBytesBigX giving -1. commandBytesE0 gives -3 and commandBytesBigU -2; ten rounds without
 * a match also give -1. Each reply is read into an array sized to the bytes then pending.
 */
@JvmStatic fun readStatusCode(output: OutputStream, input: InputStream): Int {
    var response = ByteArray(20)
    val command = PluginUtils.commandBytesBigV
    try {
        val successA = PluginUtils.commandBytesBigW
        val successB = PluginUtils.commandBytesBigX
        var attempt = 0
        while (attempt < 10) {
            readAndClear(input, response)
            writeFully(output, command)
            if (waitForData(input)) {
                val available = input.available()
                response = ByteArray(available)
                readAvailable(input, response, 0, available)
                if (RfidPrinterBase.containsSequence(response, successA)) return 0
                if (RfidPrinterBase.containsSequence(response, successB)) return -1
                if (RfidPrinterBase.containsSequence(response, PluginUtils.commandBytesE0)) return -3
                if (RfidPrinterBase.containsSequence(response, PluginUtils.commandBytesBigU)) return -2
                val discarded = ByteArray(available)
            }
            attempt++
        }
        return -1
    } catch (_: IOException) {
        throw NullPointerException()
    }
}

/**
 * With items present, both views non-null and start set, returns the gap from the anchor's
 * decorated end to the first view's decorated start, capped at helper's end-after-padding.
 * Example: start 300 and end 120 give 180, which a limit of 150 cuts to 150. An empty layout or
 * state, or a null view, gives 0.
 */
@JvmStatic fun computeItemOffset(state: ListState, helper: BitmapMatrixConverter, anchor: View?, first: View?, layout: LayoutHelper, start: Boolean): Int {
    if (layout.getItemCount() == 0 || state.getItemCount() == 0 || anchor == null || first == null) {
        return 0
    }
    if (!start) {
        anchor.getLayoutParams() as ItemLayoutParams
        throw NullPointerException()
    }
    val gap = helper.getDecoratedStart(first) - helper.getDecoratedEnd(anchor)
    return Math.min(helper.getEndAfterPadding(), gap)
}

/**
 * From API 26 the tooltip is set through util.ApiCompat. Below that, an active popup anchored to
 * this view is cleared first. Empty text then hides a shown popup for this view and removes the
 * long-click and hover handling; non-empty text creates a TooltipPopup for the view.
 */
@JvmStatic fun attachTooltip(text: CharSequence?, view: View) {
    if (Build.VERSION.SDK_INT >= 26) {
        util.ApiCompat.setTooltipText(text, view)
        return
    }
    val active = TooltipPopup.activePopup
    if (active != null && active.anchor === view) {
        TooltipPopup.setActivePopup(null)
    }
    if (TextUtils.isEmpty(text)) {
        val shown = TooltipPopup.shownPopup
        if (shown != null && shown.anchor === view) {
            shown.hide()
        }
        view.setOnLongClickListener(null)
        view.setLongClickable(false)
        view.setOnHoverListener(null)
        return
    }
    TooltipPopup(text, view)
}

/**
 * With items present, both views non-null and start false, returns the state's item count; an
 * empty layout or state, or a null view, gives 0.
 */
@JvmStatic fun computeItemOffsetEnd(state: ListState, helper: BitmapMatrixConverter, anchor: View?, first: View?, layout: LayoutHelper, start: Boolean): Int {
    if (layout.getItemCount() == 0 || state.getItemCount() == 0 || anchor == null || first == null) {
        return 0
    }
    if (start) {
        helper.getDecoratedStart(first)
        helper.getDecoratedEnd(anchor)
        anchor.getLayoutParams() as ItemLayoutParams
        throw NullPointerException()
    }
    return state.getItemCount()
}

/**
 * Below API 33, POST_NOTIFICATIONS gives false. On API 31 the check goes reflectively through the
 * application's PackageManager, falling back to the Activity method if the lookup fails, access is
 * denied or the call throws. Other levels call the Activity method directly.
 */
@JvmStatic fun shouldShowRationale(activity: FlutterActivity, s: String): Boolean {
    val sdk = Build.VERSION.SDK_INT
    if (sdk < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", s)) {
        return false
    }
    return when {
        sdk >= 32 -> activity.shouldShowRequestPermissionRationale(s)
        sdk == 31 -> try {
            val m = PackageManager::class.java.getMethod("shouldShowRequestPermissionRationale", String::class.java)
            m.invoke(activity.application.getPackageManager(), s) as Boolean
        } catch (_: NoSuchMethodException) {
            activity.shouldShowRequestPermissionRationale(s)
        } catch (_: InvocationTargetException) {
            activity.shouldShowRequestPermissionRationale(s)
        } catch (_: IllegalAccessException) {
            activity.shouldShowRequestPermissionRationale(s)
        }
        else -> activity.shouldShowRequestPermissionRationale(s)
    }
}

/**
 * toIndex is exclusive, so a value equal to size passes; only larger values throw, and negatives
 * are not checked here.
 */
@JvmStatic fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}

/**
 * Runs action and returns its Boolean result, logging s when the result is false and s is
 * non-null. ClassNotFoundException and NoSuchMethodException are logged with s, or an empty suffix
 * for null s, and give false. Other exceptions, including a ClassCastException for a non-Boolean
 * result, propagate.
 */
@JvmStatic fun guardReflectionCall(s: String?, action: ReflectionAction): Boolean {
    try {
        val result = action.perform() as Boolean
        if (!result && s != null) {
            Log.e("ReflectionGuard", s)
        }
        return result
    } catch (e: ClassNotFoundException) {
        val suffix = s ?: ""
        Log.e("ReflectionGuard", "ClassNotFound: $suffix")
        return false
    } catch (e: NoSuchMethodException) {
        val suffix = s ?: ""
        Log.e("ReflectionGuard", "NoSuchMethod: $suffix")
        return false
    }
}

/**
 * Copies in 8 KB chunks until read returns -1; neither stream is flushed or closed here.
 */
@Throws(IOException::class)
@JvmStatic fun copyStream(output: OutputStream, input: InputStream) {
    val buffer = ByteArray(8192)
    var read = input.read(buffer)
    while (read >= 0) {
        output.write(buffer, 0, read)
        read = input.read(buffer)
    }
}

/**
 * Polls available() up to 50 times, 10 ms apart, so it gives up after about 500 ms. It only
 * reports pending bytes and leaves reading them to the caller.
 */
@JvmStatic fun waitForData(input: InputStream): Boolean {
    repeat(50) {
        if (input.available() > 0) return true
        SystemClock.sleep(10L)
    }
    return false
}

/**
 * Copies a raw resource into file and closes the resource stream even when the copy throws. An
 * unknown id throws from openRawResource; copy failures come back as false from copyStreamToFile.
 */
@JvmStatic fun copyRawResource(file: File, resources: Resources, id: Int): Boolean {
    var input: InputStream? = null
    return try {
        input = resources.openRawResource(id)
        copyStreamToFile(file, input)
    } finally {
        closeQuietly(input)
    }
}

/**
 * Converts a value into something org.json accepts. null becomes JSONObject.NULL, and JSON values
 * are returned as they are. Collections and arrays become JSONArray and maps become JSONObject,
 * converted recursively. Boxed primitives and Strings pass through, other java.* objects become
 * their toString, and anything else becomes null. Example: mapOf("k" to intArrayOf(1, 2)) gives
 * {"k":[1,2]}.
 */
@JvmStatic fun toJsonValue(value: Any?): Any? {
    var result = value
    if (value == null) {
        result = JSONObject.NULL
    } else if (value !is JSONArray) {
        if (value !is JSONObject) {
            if (value != JSONObject.NULL) {
                try {
                    if (value is Collection<*>) {
                        val array = JSONArray()
                        for (item in value) {
                            array.put(toJsonValue(item))
                        }
                        result = array
                    } else if (value.javaClass.isArray) {
                        val array = JSONArray()
                        var i = 0
                        val length = java.lang.reflect.Array.getLength(value)
                        while (i < length) {
                            array.put(toJsonValue(java.lang.reflect.Array.get(value, i)))
                            i++
                        }
                        result = array
                    } else if (value is Map<*, *>) {
                        val obj = JSONObject()
                        for ((key, item) in value.entries) {
                            // A non-String key throws ClassCastException, which the catch below
                            // turns into null for the whole map.
                            obj.put(key as String, toJsonValue(item))
                        }
                        result = obj
                    } else if (value is Boolean ||
                        value is Byte ||
                        value is Char ||
                        value is Double ||
                        value is Float ||
                        value is Int ||
                        value is Long ||
                        value is Short
                    ) {
                    } else if (value is String) {
                    } else if (value.javaClass.getPackage().name.startsWith("java.")) {
                        result = value.toString()
                    } else {
                        result = null
                    }
                } catch (_: Exception) {
                    result = null
                }
            }
        }
    }
    return result
}

/**
 * Overwrites file with the rest of input in 1 KB chunks and returns true, or logs and returns
 * false on an IOException. Disk writes are allowed on this thread only for the copy, so a
 * StrictMode thread policy does not flag it. The earlier policy is restored in the outer finally.
 * The input stream is left open.
 */
@JvmStatic fun copyStreamToFile(file: File, input: InputStream): Boolean {
    val old = StrictMode.allowThreadDiskWrites()
    try {
        var out: FileOutputStream? = null
        return try {
            out = FileOutputStream(file, false)
            val buffer = ByteArray(1024)
            var c: Int
            while (input.read(buffer).also { c = it } != -1) {
                out.write(buffer, 0, c)
            }
            true
        } catch (e: IOException) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: ${e.message}")
            false
        } finally {
            closeQuietly(out)
        }
    } finally {
        StrictMode.setThreadPolicy(old)
    }
}

/**
 * Wraps a non-null callback only on API 26 and 27, and never wraps one that already is an
 * ActionModeCallbackWrapper, so repeated calls do not nest wrappers. Null and other API levels
 * return the callback unchanged.
 */
@JvmStatic fun wrapActionModeCallback(callback: ActionMode.Callback?, view: TextView): ActionMode.Callback? {
    val sdk = Build.VERSION.SDK_INT
    return if (sdk in 26..27 && callback !is ActionModeCallbackWrapper && callback != null) {
        ActionModeCallbackWrapper(callback, view)
    } else {
        callback
    }
}

/**
 * Exact class equality with no subtype check; for Kotlin primitives kClass.java is the primitive
 * class, so Int::class matches a method returning int but not Integer.
 */
@JvmStatic fun returnsType(method: Method, kClass: KClass<*>): Boolean = method.getReturnType() == kClass.java

/**
 * Builds three entries. A PluginException gives its code, its message and null. Any other
 * throwable gives its toString, its simple class name, and a text with the cause and the full
 * stack trace.
 */
@JvmStatic fun describeError(e: Throwable): ArrayList<Any?> {
    val output = ArrayList<Any?>(3)
    if (e is PluginException) {
        output.add(e.code)
        output.add(e.message)
        output.add(null)
    } else {
        output.add(e.toString())
        output.add(e.javaClass.simpleName)
        output.add("Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
    }
    return output
}

/**
 * Escapes bytes C-style. Quote, apostrophe and backslash get a backslash, common control bytes get
 * letter escapes, and printable ASCII 32 to 126 is copied. Every other byte becomes a three-digit
 * octal escape.
 */
@JvmStatic fun escapeBytes(bytes: androidx.datastore.preferences.protobuf.ByteString): String {
    val sb = StringBuilder(bytes.size())
    var i = 0
    while (i < bytes.size()) {
        val b = bytes.byteAt(i).toInt()
        when (b) {
            34 -> sb.append("\\\"")
            39 -> sb.append("\\'")
            92 -> sb.append("\\\\")
            7 -> sb.append("\\a")
            8 -> sb.append("\\b")
            12 -> sb.append("\\f")
            10 -> sb.append("\\n")
            13 -> sb.append("\\r")
            9 -> sb.append("\\t")
            11 -> sb.append("\\v")
            else -> {
                if (b >= 32 && b <= 126) {
                    sb.append(b.toChar())
                } else {
                    // Three-digit octal escape
                    sb.append('\\')
                    // byteAt is signed, but the shifts and masks use only the low eight bits.
                    // Example: byte -56 (200) gives digits 3, 1, 0, written \310; byte -1 gives
                    // \377.
                    sb.append((((b ushr 6) and 3) + 48).toChar())
                    sb.append((((b ushr 3) and 7) + 48).toChar())
                    sb.append(((b and 7) + 48).toChar())
                }
            }
        }
        i++
    }
    return sb.toString()
}

/**
 * Writes the whole array in one call under the monitor shared with readAvailable. IOException and
 * NullPointerException both leave as a new IOException without the original message or cause.
 */
@Synchronized
@Throws(IOException::class)
@JvmStatic fun writeFully(output: OutputStream, bValue: ByteArray) {
    try {
        output.write(bValue)
    } catch (_: IOException) {
        throw IOException()
    } catch (e: NullPointerException) {
        e.printStackTrace()
        throw IOException()
    }
}

/**
 * Builds 85, 85, -37, 1, mode, check, -86, -86. Only modes 1 to 8, 10, 14, 15 and 17 are written;
 * any other mode leaves payload 0. The check is -37 xor 1 xor payload. Example: mode 3 gives -38
 * xor 3 = -39, and mode 9 gives check -38.
 */
@JvmStatic fun buildModeFrame(mode: Int): ByteArray {
    val frame = ByteArray(8)
    frame[0] = 85
    frame[1] = 85
    frame[2] = -37
    frame[3] = 1
    when (mode) {
        1, 2, 3, 4, 5, 6, 7, 8 -> frame[4] = mode.toByte()
        10 -> frame[4] = 10
        14 -> frame[4] = 14
        15 -> frame[4] = 15
        17 -> frame[4] = 17
    }
    frame[5] = (-37 xor 1 xor frame[4].toInt()).toByte()
    frame[6] = -86
    frame[7] = -86
    return frame
}

/**
 * Builds 85, 85, 64, 1, command, check, -86, -86 with check = 65 xor command, since 65 is 64 xor
 * 1. Commands outside 1 to 15 leave payload 0 and check 65. Example: 12 gives check 77.
 */
@JvmStatic fun buildCommandFrame(command: Int): ByteArray {
    val frame = ByteArray(8)
    val crcBase = 65
    frame[0] = 85
    frame[1] = 85
    frame[2] = 64
    frame[3] = 1
    if (command in 1..15) {
        frame[4] = command.toByte()
    }
    frame[5] = (crcBase xor frame[4].toInt()).toByte()
    frame[6] = -86
    frame[7] = -86
    return frame
}

/**
 * Looks key up in a context made of this one element: the element when its key matches, otherwise
 * null.
 */
@JvmStatic fun findEntry(element: CoroutineContextElement, key: CoroutineContextKey): CoroutineContextElement? {
    return if (element.key == key) element else null
}

/**
 * Follows baseContext through nested ContextWrappers until an Activity appears. An application
 * context, or any context that is not a wrapper, ends the walk with null.
 */
@JvmStatic fun findActivity(context: Context?): Activity? {
    context ?: return null
    if (context is Activity) return context
    if (context is ContextWrapper) {
        return findActivity(context.baseContext)
    }
    return null
}

/**
 * Resolves attr through the theme, following references. It returns attr itself, not the resolved
 * id, when the result names a resource, and fallback otherwise. Example: an attribute undefined in
 * the theme leaves resourceId 0 and gives fallback.
 */
@JvmStatic fun resolveAttrOr(context: Context, attr: Int, fallback: Int): Int {
    val typedValue = TypedValue()
    context.theme.resolveAttribute(attr, typedValue, true)
    return if (typedValue.resourceId != 0) attr else fallback
}
}

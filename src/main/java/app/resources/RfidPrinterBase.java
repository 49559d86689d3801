/*
 * Decodes and validates byte frames from a label printer, turns them into printer and RFID
 * consumable data, and mirrors status bytes into the shared PrinterStatus, dispatching an event
 * through a ConnectionManager when a value changes. A frame is 0x55 0x55, a command byte and a
 * length byte, then the payload, an XOR checksum and two 0xAA bytes; matchesFrame, extractPayload
 * and parseRfidResponse each check that layout. Other static helpers parse font-family XML, build
 * Typefaces through temporary files, size media-picker requests and filter label text. The update
 * methods read sharedState, so it must be assigned before they run.
 */
package app.resources;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.widget.EdgeEffect;

import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import app.device.DeviceUtils;

import app.permissions.PluginUtils;

import app.labelprinter.ConnectionManager;

import app.labelprinter.model.PrinterInfo;
import app.labelprinter.model.CoverStatusEvent;
import app.labelprinter.model.ElectricityChangeEvent;
import app.labelprinter.model.RfidReadStatusEvent;
import app.labelprinter.model.PaperStatusEvent;
import app.labelprinter.model.RibbonRfidReadStatusEvent;
import app.labelprinter.model.PrinterStatus;

import app.ui.EdgeEffectApi31;
import app.ui.EdgeEffectLegacy;

import barcode.BarcodeFormat;

import bluetooth.core.ConnectionSettings;


import compat.SdkExtensionHelper;

import coroutines.CoroutineFailure;
import coroutines.CoroutineResults;
import coroutines.NoMatchException;

import events.EventSink;

import filters.MaxLengthFilter;

import fontfamily.FontEntries;
import fontfamily.FontEntry;
import fontfamily.FontFamilyProvider;
import fontfamily.FontFamilyResult;

import fontfamily.FontFallback;
import fontfamily.FontVariant;

import kotlin.jvm.functions.Function2;
import functions.ResultCallback;

import futures.AtomicState;
import futures.StateRef;
import futures.Waiter;

import checks.Checks;
import internal.FunctionMarker;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import labellayout.LabelLayout;

import mapping.ApiLevelMapper;

import media.ImageAndVideoRequest;
import media.ImageOnlyRequest;
import media.MediaTypeRequest;
import media.VideoOnlyRequest;

import org.xmlpull.v1.XmlPullParserException;

import payload.TextPayload;

import picker.MaxItemsRequest;

import res.FontAttrs;

import scope.CoroutineContextRef;

import selectors.FontStyleSelector;

import kotlin.text.Charsets;


/**
 * Combines static helpers with instance behaviour built on the abstract hooks; the type chosen at
 * construction is read only by toString.
 */
public abstract class RfidPrinterBase
implements EventSink {

    /**
     * Created lazily by getMainHandler under the class lock; reading the public field directly
     * before that first call yields null.
     */
    public static Handler mainHandler;
    /**
     * Last status values reported by the printer; each update method compares the incoming byte
     * with its field here and dispatches only on a difference, and all of them dereference it
     * without a null check, so it has to be assigned before any status byte arrives.
     */
    public static PrinterStatus sharedState;
    /**
     * Chooses the toString format: 7 prints the source name with the sql and arguments options,
     * any other value falls back to Object.toString.
     */
    public final int type;

    public RfidPrinterBase(int type) {
        this.type = type;
    }

    public RfidPrinterBase() {
        // The no-argument form fixes the type at 21, so such an instance renders through the
        // default toString branch.
        this.type = 21;
        new ConcurrentHashMap<>();
    }

    /** Nothing to prepare: the SDK's shared state is built when a printer connects. */
    public static void initialize() {
    }

    /**
     * Keeps both the UTF-8 bytes and the source string; a non-ASCII character such as 'é' encodes
     * to two bytes, so the byte length can exceed text.length().
     */
    public static TextPayload fromString(String text) {
        byte[] bytes = text.getBytes(Charsets.UTF_8);
        Checks.checkNotNullExpressionValue("this as java.lang.String).getBytes(charset)", bytes);
        TextPayload textPayload = new TextPayload(bytes);
        textPayload.text = text;
        return textPayload;
    }

    public static LabelLayout parseLabelParams(Map map) {
        // Each key is read on its own and accepted only when the value is a Number; a missing key
        // or a string such as "40" falls back to the default, which is 0.0 for width, height and
        // gap, 203 for dpi, 8 for density, 4 for speed, 1 for direction and copies, and 0 for refX
        // and refY.
        Object widthValue = map.get("widthMm");
        Number width = widthValue instanceof Number ? (Number) widthValue : null;
        double widthMm = width != null ? width.doubleValue() : 0.0;
        Object heightValue = map.get("heightMm");
        Number height = heightValue instanceof Number ? (Number) heightValue : null;
        double heightMm = height != null ? height.doubleValue() : 0.0;
        Object gapValue = map.get("gapMm");
        Number gap = gapValue instanceof Number ? (Number) gapValue : null;
        double gapMm = gap != null ? gap.doubleValue() : 0.0;
        Object dpiValue = map.get("dpi");
        Number dpiNumber = dpiValue instanceof Number ? (Number) dpiValue : null;
        // Integer settings go through intValue, which truncates fractions: a dpi of 300.9 becomes
        // 300.
        int dpi = dpiNumber != null ? dpiNumber.intValue() : 203;
        Object densityValue = map.get("density");
        Number densityNumber = densityValue instanceof Number ? (Number) densityValue : null;
        int density = densityNumber != null ? densityNumber.intValue() : 8;
        Object speedValue = map.get("speed");
        Number speedNumber = speedValue instanceof Number ? (Number) speedValue : null;
        int speed = speedNumber != null ? speedNumber.intValue() : 4;
        Object directionValue = map.get("direction");
        Number directionNumber = directionValue instanceof Number ? (Number) directionValue : null;
        int direction = directionNumber != null ? directionNumber.intValue() : 1;
        Object refXValue = map.get("refX");
        Number refXNumber = refXValue instanceof Number ? (Number) refXValue : null;
        int refX = refXNumber != null ? refXNumber.intValue() : 0;
        Object refYValue = map.get("refY");
        Number refYNumber = refYValue instanceof Number ? (Number) refYValue : null;
        int refY = refYNumber != null ? refYNumber.intValue() : 0;
        Object copiesValue = map.get("copies");
        Number copiesNumber = copiesValue instanceof Number ? (Number) copiesValue : null;
        int copies = copiesNumber != null ? copiesNumber.intValue() : 1;
        LabelLayout labelRequest = new LabelLayout(widthMm, heightMm, gapMm, dpi, density, speed, direction, refX, refY, copies);
        return labelRequest;
    }

    /**
     * Reads the command byte at offset+2 and the count at offset+3, then XORs them with the count
     * bytes that follow. With data {0x55,0x55,0x10,0x02,0x01,0x02,…} and offset 0 the result is
     * 0x10^0x02^0x01^0x02 = 0x11. XOR of sign-extended bytes keeps the high bits consistent, so
     * the int result equals the checksum byte's signed value and can be compared with a data
     * element directly.
     */
    public static int computeXorChecksum(int offset, byte[] data) {
        byte codeByte = data[offset + 2];
        int lengthIndex = offset + 3;
        byte count = data[lengthIndex];
        int checksum = codeByte ^ count;
        // The last counted byte, at offset+3+count, must lie inside the array; otherwise -1 is
        // returned without XORing anything.
        if (count < data.length - 3 - offset) {
            for (int k = 1; k <= count; ++k) {
                checksum ^= data[lengthIndex + k];
            }
            return checksum;
        }
        return -1;
    }

    /**
     * String fields start empty and every numeric field, RfidDefaultState included, is -1 when
     * available is true and -3 when false; putDefaultRfidFields differs by using -1 and by leaving
     * RfidDefaultState unset.
     */
    public static HashMap createRfidDefaults(boolean available) {
        HashMap map = new HashMap<>();
        map.put("RfidUuid", "");
        map.put("RfidBarCode", "");
        map.put("RfidBatchSerialNumber", "");
        map.put("RfidAllPaperMetres", available ? -1 : -3);
        map.put("RfidUsedPaperMetres", available ? -1 : -3);
        map.put("RfidConsumablesType", available ? -1 : -3);
        map.put("RfidDefaultState", available ? -1 : -3);
        map.put("RfidCapacity", available ? -1 : -3);
        return map;
    }

    public static float getEdgeDistance(EdgeEffect edgeEffect) {
        // EdgeEffect.getDistance exists only from API 31; older devices report a distance of 0.
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.getDistance(edgeEffect);
        }
        return 0.0f;
    }

    /**
     * The ceiling is MediaStore.getPickImagesMaxLimit on API 33 and up, or on API 30 to 32 with
     * SDK extension 2 or newer, and Integer.MAX_VALUE elsewhere. A null max or one at or above the
     * ceiling yields the ceiling: with a ceiling of 100, max 5 gives 5 and max 500 gives 100.
     */
    public static int getMaxPickItems(MaxItemsRequest maxItemsRequest) {
        Long max = maxItemsRequest.max;
        int sdk = Build.VERSION.SDK_INT;
        int limit = sdk >= 33 || sdk >= 30 && SdkExtensionHelper.getExtensionVersion() >= 2 ? MediaStore.getPickImagesMaxLimit() : Integer.MAX_VALUE;
        if (max == null || max >= limit) {
            return limit;
        }
        return Math.toIntExact(max);
    }

    public static ResolveInfo resolvePickerActivity(Activity activity) {
        // Returns whatever the package manager resolves for the photo-picker action, which is null
        // when no activity handles it.
        Checks.checkNotNullParameter("context", activity);
        return activity.getPackageManager()
                .resolveActivity(new Intent("androidx.activity.result.contract.action.PICK_IMAGES"), 1114112);
    }

    public static String getMimeType(MediaTypeRequest input) {
        Checks.checkNotNullParameter("input", input);
        if (input instanceof ImageOnlyRequest) {
            return "image/*";
        }
        if (input instanceof VideoOnlyRequest) {
            return "video/*";
        }
        if (!(input instanceof ImageAndVideoRequest)) {
            throw new NoMatchException();
        }
        return null;
    }

    /**
     * Expects exactly two bytes and returns "-1" otherwise. With wide set the bytes form a
     * big-endian 16-bit count of hundredths, so {0x01,0x2C} gives 300/100 = "3.00"; without it the
     * first byte is the whole part and the second adds hundredths, so {1,5} gives "1.05", while
     * {1,150} carries into the whole part and gives "2.50".
     */
    public static String formatTwoDecimals(byte[] data, boolean wide) {
        if (data.length != 2) {
            return "-1";
        }
        double value = wide ? ((data[0] & 0xFF) * 256 + (data[1] & 0xFF)) / 100.0 : (double)(data[0] & 0xFF) + (data[1] & 0xFF) / 100.0;
        // The English locale fixes '.' as the decimal separator whatever the device locale, and
        // the matching minimum and maximum force exactly two decimals.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        return numberFormat.format(value);
    }

    /**
     * Left-to-right scan returning true at the first full match; a null or empty data array or an
     * empty sequence gives false. For data {1,2,3} and sequence {2,3}, i = 0 fails on the first
     * byte and i = 1 matches both.
     */
    public static boolean containsSequence(byte[] data, byte[] sequence) {
        if (data == null || data.length == 0) {
            return false;
        }
        int length = data.length;
        int sequenceLength = sequence.length;
        if (length == 0 || sequenceLength == 0) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            // Starts whose remaining length cannot hold the whole sequence are skipped, so the
            // inner loop never reads past the array.
            if (data[i] != sequence[0] || i + sequenceLength > length) continue;
            int matched = 1;
            while (matched < sequenceLength && data[i + matched] == sequence[matched]) {
                ++matched;
            }
            if (matched != sequenceLength) continue;
            return true;
        }
        return false;
    }

    /**
     * Looks for a frame starting with 0x55 and the given header, checks its XOR checksum
     * and the two trailing 0xAA bytes.
     */
    public static boolean matchesFrame(byte[] data, byte[] header) {
        int length = data.length;
        int headerLength = header.length;
        search: for (int start = 0; start < length; ++start) {
            // A candidate must start with 0x55 and leave room for the header plus the length byte
            // after it; the header is compared from that same index, so header[0] is expected to
            // be 0x55 itself.
            if (data[start] != 85 || start + headerLength + 1 >= length) continue;
            for (int j = 0; j < headerLength; ++j) {
                if (data[start + j] == header[j]) continue;
                continue search;
            }
            // The byte after the header is the payload length; with a three-byte header and start
            // 0, a length of 4 gives frameEnd 4, the payload occupies 4..7, the checksum sits at 8
            // (frameEnd+4) and the two trailer bytes at 9 and 10.
            int frameEnd = (data[start + headerLength] & 0xFF) + start;
            // The array must reach frameEnd+6, the second trailer byte; a shorter buffer returns
            // false at once instead of trying a later start.
            if (length < frameEnd + 7) {
                return false;
            }
            ArrayList<Byte> checkedBytes = new ArrayList<Byte>();
            // With the three-byte header this collects len+3 bytes from start+2, the command byte
            // through the checksum byte; the XOR of all but the last must equal that last byte.
            for (int j = 0; j < frameEnd - start + 3; ++j) {
                int index = j + start + 2;
                if (index >= data.length) {
                    break;
                }
                checkedBytes.add(data[index]);
            }
            byte checksum = 0;
            for (int j = 0; j < checkedBytes.size() - 1; ++j) {
                checksum = (byte)(checksum ^ checkedBytes.get(j).byteValue());
            }
            // The first start that matches the header decides the outcome: a bad checksum or
            // trailer returns false rather than resuming the search.
            if (checksum != checkedBytes.get(checkedBytes.size() - 1).byteValue() || data[frameEnd + 5] != -86) {
                return false;
            }
            return data[frameEnd + 6] == -86;
        }
        return false;
    }

    /**
     * From API 31 the platform returns how much of the pull it consumed; the legacy onPull returns
     * nothing, so the full deltaDistance is reported as consumed.
     */
    public static float onEdgePull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.onPullDistance(edgeEffect, deltaDistance, displacement);
        }
        EdgeEffectLegacy.onPull(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

    /**
     * Returns a FontFamilyProvider when the font-family element names both a provider authority
     * and package, a FontEntries of bundled fonts when it lists font children, and null when it
     * lists none.
     */
    public static FontFamilyResult parseFontFamily(XmlResourceParser parser, Resources resources) throws IOException, XmlPullParserException {
        int next;
        // Advances to the first START_TAG (2) or END_DOCUMENT (1), so any text before the root
        // element is passed over.
        while ((next = parser.next()) != 2 && next != 1) {
        }
        if (next != 2) {
            throw new XmlPullParserException("No start tag found");
        }
        parser.require(2, null, "font-family");
        if (!parser.getName().equals("font-family")) {
            skipElement(parser);
            return null;
        }
        // Attributes are read by position in FontAttrs.FONT_FAMILY and the TypedArray is recycled
        // once the values are copied out, before any child is parsed; an absent strategy or
        // timeout defaults to 1 and 500.
        TypedArray familyAttrs = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttrs.FONT_FAMILY);
        String authority = familyAttrs.getString(0);
        String providerPackage = familyAttrs.getString(5);
        String query = familyAttrs.getString(6);
        String secondaryQuery = familyAttrs.getString(2);
        int certificatesId = familyAttrs.getResourceId(1, 0);
        int fetchStrategy = familyAttrs.getInteger(3, 1);
        int fetchTimeout = familyAttrs.getInteger(4, 500);
        String familyDescriptor = familyAttrs.getString(7);
        familyAttrs.recycle();
        if (authority != null && providerPackage != null) {
            // Downloadable font family served by a font provider
            List certificates = loadBase64Arrays(resources, certificatesId);
            ArrayList fallbacks = new ArrayList<>();
            // Loops until the END_TAG (3) that closes font-family; non-tag events are ignored and
            // unknown child elements are skipped whole.
            while (parser.next() != 3) {
                if (parser.getEventType() != 2) continue;
                if (parser.getName().equals("fallback")) {
                    TypedArray fallbackAttrs = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttrs.FONT_FAMILY_FALLBACK);
                    FontFallback fallback;
                    try {
                        String fallbackQuery = fallbackAttrs.getString(0);
                        String fallbackFirst = fallbackAttrs.getString(1);
                        String fallbackSecond = fallbackAttrs.getString(2);
                        if (fallbackQuery == null) {
                            throw new XmlPullParserException("query attribute must be set in fallback element");
                        }
                        while (parser.next() != 3) {
                            skipElement(parser);
                        }
                        fallback = new FontFallback(authority, providerPackage, fallbackQuery, certificates, fallbackFirst, fallbackSecond);
                    }
                    catch (Throwable throwable) {
                        if (fallbackAttrs != null) {
                            try {
                                fallbackAttrs.recycle();
                            }
                            catch (Throwable recycleError) {
                                throwable.addSuppressed(recycleError);
                            }
                        }
                        throw throwable;
                    }
                    fallbackAttrs.recycle();
                    fallbacks.add(fallback);
                    continue;
                }
                skipElement(parser);
            }
            // Fallback children take precedence: once any exists, the family-level query and
            // secondary query are ignored.
            if (!fallbacks.isEmpty()) {
                return new FontFamilyProvider(fallbacks, fetchStrategy, fetchTimeout, familyDescriptor);
            }
            // Without fallbacks the family query is mandatory; it becomes the first entry and the
            // secondary query, when present, a second one with the same authority, package and
            // certificates.
            if (query == null) {
                throw new IllegalArgumentException("The provider font XML requires query attribute or fallback children.");
            }
            fallbacks.add(new FontFallback(authority, providerPackage, query, certificates, null, null));
            if (secondaryQuery != null) {
                fallbacks.add(new FontFallback(authority, providerPackage, secondaryQuery, certificates, null, null));
            }
            return new FontFamilyProvider(fallbacks, fetchStrategy, fetchTimeout, familyDescriptor);
        }
        // Font family made of bundled font files
        ArrayList entries = new ArrayList<>();
        // Each font child yields one entry, other children are skipped, and the loop ends at the
        // END_TAG closing font-family.
        while (parser.next() != 3) {
            if (parser.getEventType() != 2) continue;
            if (parser.getName().equals("font")) {
                TypedArray fontAttrs = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttrs.FONT_FAMILY_FONT);
                // Each setting has two attribute positions and the first wins when set: weight
                // from 8 or else 1 with default 400, italic from 6 or else 2 and true only for the
                // value 1, ttc index from 9 or else 3 with default 0, variation settings from 7 or
                // else 4, and the font reference from 5 or else 0.
                int weightIndex = fontAttrs.hasValue(8) ? 8 : 1;
                int weight = fontAttrs.getInt(weightIndex, 400);
                boolean italic = 1 == fontAttrs.getInt(fontAttrs.hasValue(6) ? 6 : 2, 0);
                int ttcIndexAttr = fontAttrs.hasValue(9) ? 9 : 3;
                String variationSettings = fontAttrs.getString(fontAttrs.hasValue(7) ? 7 : 4);
                int ttcIndex = fontAttrs.getInt(ttcIndexAttr, 0);
                int fontAttr = fontAttrs.hasValue(5) ? 5 : 0;
                int fontResourceId = fontAttrs.getResourceId(fontAttr, 0);
                String fileName = fontAttrs.getString(fontAttr);
                fontAttrs.recycle();
                // Consumes anything nested in the font element up to its end tag so the outer loop
                // resumes at the next sibling.
                while (parser.next() != 3) {
                    skipElement(parser);
                }
                entries.add(new FontEntry(weight, ttcIndex, fontResourceId, fileName, variationSettings, italic));
                continue;
            }
            skipElement(parser);
        }
        // A font-family with no font children gives null rather than an empty FontEntries.
        if (entries.isEmpty()) {
            return null;
        }
        return new FontEntries((FontEntry[]) entries.toArray(new FontEntry[0]));
    }

    /**
     * Listed models report the byte as is; for any other model the value becomes a 0/1 flag, so 0
     * turns into 1 and every non-zero byte into 0. For example byte 0x02 stores 2 on model 512 but
     * 0 on model 100. The stored value changes even when connectionManager is null, so that change
     * is never reported later.
     */
    public static void updateFlagState(byte value, int model, ConnectionManager connectionManager) {
        int state = value & 0xFF;
        if (model != 512 && model != 514 && model != 513 && model != 2304 && model != 1792 && model != 3584 && model != 5120 && model != 2560
                && model != 3840 && model != 4352 && model != 272 && model != 273 && model != 274) {
            state = state == 0 ? 1 : 0;
        }
        if (sharedState.coverStatus != state) {
            sharedState.coverStatus = state;
            if (connectionManager != null) {
                connectionManager.dispatch(new CoverStatusEvent(sharedState.coverStatus));
            }
        }
    }

    /**
     * Returns the payload of the first valid 0x55 0x55 frame matching the header's command byte,
     * null when a matching frame declares an empty payload.
     */
    public static byte[] extractPayload(byte[] data, byte[] header) {
        // Only the command byte header[2] is compared and the length is read at start+3, so the
        // layout assumes a three-byte header of 0x55 0x55 and the command.
        int length = data.length;
        int headerLength = header.length;
        byte[] payload;
        int copied = 0;
        for (int start = 0; start < length; ++start) {
            byte first = data[start];
            if (first != 85) continue;
            int lengthIndex = start + headerLength;
            int payloadStart = lengthIndex + 1;
            if (payloadStart < length && data[start + 1] == 85 && data[start + 2] == header[2]) {
                int payloadLength = data[start + 3] & 0xFF;
                // A matching frame that declares length 0 ends the search with null, even if a
                // later frame in the buffer would match.
                if (payloadLength == 0) {
                    return null;
                }
                payload = new byte[payloadLength];
                // Sync bytes, command, length, checksum and two trailers add 7 to the payload
                // length; a frame that does not fit, or fails the checks below, lets the scan
                // continue at the next byte.
                int frameLength = payloadLength + 7;
                if (first == 85 && start + frameLength <= length) {
                    int checksumStart = lengthIndex - 1;
                    byte checksum = data[checksumStart];
                    // With a three-byte header checkedCount is len+2, so the XOR covers the
                    // command byte, the length byte and the payload. Example with command 0x10:
                    // frame {55,55,10,01,07,16,AA,AA} gives 0x10^0x01^0x07 = 0x16 at the checksum
                    // slot, both trailers are 0xAA, and the payload {07} is returned.
                    int checkedCount = frameLength - headerLength - 2;
                    for (int k = 1; k < checkedCount; ++k) {
                        checksum ^= data[checksumStart + k];
                    }
                    int endIndex = lengthIndex + checkedCount;
                    if (checksum == data[endIndex - 1] && data[endIndex] == -86) {
                        ++endIndex;
                        if (data[endIndex] == -86) {
                            for (; copied < payloadLength; ++copied) {
                                payload[copied] = data[payloadStart + copied];
                            }
                            return payload;
                        }
                    }
                }
            }
        }
        // If no frame passes, there is no payload.
        return null;
    }

    /**
     * Parses the first 0x55 0x55 rfidCode frame into consumable fields. A response without that
     * header returns the default fields with no RfidDefaultState; a frame that is too short,
     * declares length 0 or never passes the checksum yields the defaults with RfidDefaultState -1,
     * and success sets it to 0.
     */
    public static HashMap parseRfidResponse(byte rfidCode, byte[] response) {
        byte[] header = new byte[]{85, 85, rfidCode};
        int headerStart = DeviceUtils.indexOfBytes(response, header);
        Integer invalid = -1;
        if (headerStart == -1) {
            HashMap emptyMap = new HashMap();
            putDefaultRfidFields(emptyMap);
            return emptyMap;
        }
        // The copy starts at the header, so index 0 is the first sync byte and the fixed offsets
        // below (length at 3, UUID at 4) are measured from it.
        byte[] tail = Arrays.copyOfRange(response, headerStart, response.length);
        int length = tail.length;
        byte[] frame = new byte[length];
        System.arraycopy(tail, 0, frame, 0, tail.length);
        HashMap hashMap = new HashMap();
        int payloadLength = 0;
        for (int position = 0; position < length; ++position) {
            byte current = frame[position];
            // The payload length is taken from a header at the current position; if the tail is
            // under five bytes it stays 0 and the next check returns defaults.
            if (current == 85 && position + 4 < length && frame[position + 1] == 85 && frame[position + 2] == rfidCode) {
                payloadLength = frame[position + 3] & 0xFF;
            }
            if (payloadLength == 0) {
                putDefaultRfidFields(hashMap);
                hashMap.put("RfidDefaultState", invalid);
                return hashMap;
            }
            // The candidate must start with 0x55 and the whole frame, payload plus 7 bytes, must
            // fit; otherwise the loop moves on.
            if (current != 85 || payloadLength + 7 + position > length) continue;
            int codeIndex = position + 2;
            byte checksum = frame[codeIndex];
            int checkedCount = payloadLength + 2;
            for (int k = 1; k < checkedCount; ++k) {
                checksum ^= frame[codeIndex + k];
            }
            int endIndex = position + 3 + checkedCount;
            // Checksum and trailers are validated as in extractPayload; on success every field
            // below is read from index 0 of the tail together with the length byte at index 3.
            if (checksum != frame[endIndex - 1] || frame[endIndex] != -86 || frame[endIndex + 1] != -86) continue;
            byte[] data = new byte[length];
            System.arraycopy(frame, 0, data, 0, length);
            HashMap result = new HashMap();
            int declaredLength = frame[3] & 0xFF;
            // Each break below abandons the partly filled result and falls through to the defaults
            // with -1, so a truncated record is never returned.
            if (length < 13) {
                break;
            }
            byte[] uuid = new byte[8];
            int uuidIndex = 0;
            for (int k = 4; k < 12; ++k) {
                uuid[uuidIndex] = data[k];
                ++uuidIndex;
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (byte uuidByte : uuid) {
                // OR-ing 0xFFFFFF00 yields an eight-digit hex string, and substring(6) keeps the
                // last two digits, so 0x0A becomes "0a" with its leading zero.
                stringBuilder.append(Integer.toHexString(uuidByte & 0xFF | 0xFFFFFF00).substring(6));
            }
            result.put("RfidUuid", stringBuilder.toString());
            // After the UUID come barcode length at 12, barcode, serial length, serial, two
            // big-endian metre counts, a type byte and an optional capacity. With barcode length 3
            // and serial length 2: barcode 13..15, serial length 16, serial 17..18, total metres
            // 19..20, used metres 21..22, type 23, capacity 24..25.
            int barCodeLength = data[12] & 0xFF;
            int barCodeEnd = barCodeLength + 13;
            if (barCodeEnd >= length) {
                break;
            }
            byte[] barCode = new byte[barCodeLength];
            int barCodeIndex = 0;
            for (int k = 13; k < barCodeEnd; ++k) {
                barCode[barCodeIndex] = data[k];
                ++barCodeIndex;
            }
            // new String decodes the barcode and serial bytes with the platform default charset.
            result.put("RfidBarCode", new String(barCode));
            int serialLength = data[barCodeEnd] & 0xFF;
            int serialLast = barCodeEnd + serialLength;
            int serialEnd = serialLast + 1;
            // Requires the type byte at serialLast+5 to exist before the metres and type are read.
            if (serialLast + 5 >= length) {
                break;
            }
            byte[] serial = new byte[serialLength];
            int serialIndex = 0;
            for (int k = barCodeLength + 14; k < serialEnd; ++k) {
                serial[serialIndex] = data[k];
                ++serialIndex;
            }
            result.put("RfidBatchSerialNumber", new String(serial));
            result.put("RfidAllPaperMetres", (data[serialEnd] & 0xFF) * 256 + (data[2 + serialLast] & 0xFF));
            result.put("RfidUsedPaperMetres", (data[serialLast + 3] & 0xFF) * 256 + (data[serialLast + 4] & 0xFF));
            int typeIndex = serialLast + 5;
            result.put("RfidConsumablesType", data[typeIndex] & 0xFF);
            // declaredLength+3 is the index of the last payload byte, and capacity is read only
            // when the payload extends past the type byte. In the example above a length of 22
            // puts the last byte at 25, beyond type 23, so capacity comes from 24 and 25;
            // otherwise it is -3.
            declaredLength += 3;
            if (declaredLength - typeIndex > 0 && serialLast + 7 < length) {
                int capacityHigh = data[6 + serialLast] & 0xFF;
                result.put("RfidCapacity", capacityHigh * 256 + (data[serialLast + 7] & 0xFF));
            } else {
                result.put("RfidCapacity", -3);
            }
            result.put("RfidDefaultState", 0);
            return result;
        }
        putDefaultRfidFields(hashMap);
        hashMap.put("RfidDefaultState", invalid);
        return hashMap;
    }

    /**
     * Stores the raw paper byte and sends a PaperStatusEvent only when it differs from the stored
     * one; the store happens even without a manager.
     */
    public static void updateStateC(ConnectionManager connectionManager, byte value) {
        int state = value & 0xFF;
        if (sharedState.paperStatus != state) {
            sharedState.paperStatus = state;
            if (connectionManager != null) {
                connectionManager.dispatch(new PaperStatusEvent(sharedState.paperStatus));
            }
        }
    }

    /**
     * The raw level is stored before the total is checked, so with total 0 no event is sent and a
     * repeat of the same level later sends none either. The ratio is rounded HALF_UP to two
     * decimals, then scaled and truncated: level 1 of total 3 gives 0.33 and 33.
     */
    public static void updateStateBPercent(byte value, int total, ConnectionManager connectionManager) {
        int level = value & 0xFF;
        if (sharedState.batteryPercent != level) {
            sharedState.batteryPercent = level;
            if (total != 0) {
                int percent = (int)(new BigDecimal((float) level / total).setScale(2, RoundingMode.HALF_UP).floatValue() * 100.0f);
                if (connectionManager != null) {
                    connectionManager.dispatch(new ElectricityChangeEvent(percent));
                }
            }
        }
    }

    /**
     * Same change-only rule for the RFID read state, reported as an RfidReadStatusEvent.
     */
    public static void updateStateD(ConnectionManager connectionManager, byte value) {
        int state = value & 0xFF;
        if (sharedState.rfidReadStatus != state) {
            sharedState.rfidReadStatus = state;
            if (connectionManager != null) {
                connectionManager.dispatch(new RfidReadStatusEvent(sharedState.rfidReadStatus));
            }
        }
    }

    /**
     * Writes alternating runs of the given lengths into target, starting at pos with color.
     */
    public static int fillRuns(boolean[] target, int pos, int[] runs, boolean color) {
        // Returns the total run length so the caller can advance pos; target needs room for all of
        // it. Runs {2,1} from pos 0 with color true write true, true, false and return 3.
        int total = 0;
        for (int run : runs) {
            for (int i = 0; i < run; ++i) {
                target[pos] = color;
                ++pos;
            }
            total += run;
            color = !color;
        }
        return total;
    }

    /**
     * Same change-only rule for the ribbon RFID read state.
     */
    public static void updateStateE(ConnectionManager connectionManager, byte value) {
        int state = value & 0xFF;
        if (sharedState.ribbonRfidReadStatus != state) {
            sharedState.ribbonRfidReadStatus = state;
            if (connectionManager != null) {
                connectionManager.dispatch(new RibbonRfidReadStatusEvent(sharedState.ribbonRfidReadStatus));
            }
        }
    }

    /**
     * Synchronized on the class so concurrent first calls create a single Handler; it posts to the
     * main looper, so work sent through it runs on the UI thread.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static ConnectionSettings createLimitedText(BarcodeFormat barcodeFormat, String string, int maxLength) {
        // The MaxLengthFilter instance supplies matchesChar to filterText, and each rejected
        // character becomes '0'.
        return filterText(barcodeFormat, string, maxLength, new MaxLengthFilter(3), '0');
    }

    /**
     * Returns one list of decoded byte arrays per certificate set; id 0 or an empty resource array
     * gives an empty list.
     */
    public static List loadBase64Arrays(Resources resources, int arrayId) {
        if (arrayId == 0) {
            return Collections.EMPTY_LIST;
        }
        TypedArray typedArray = resources.obtainTypedArray(arrayId);
        ArrayList result;
        try {
            if (typedArray.length() == 0) {
                return Collections.EMPTY_LIST;
            }
            result = new ArrayList<>();
            // The type of item 0 decides the form for the whole array: type 1 is a resource
            // reference, so each item names a string array of its own; otherwise the array itself
            // is read as one set of strings. Items whose reference is 0 are skipped.
            if (typedArray.getType(0) == 1) {
                for (int i = 0; i < typedArray.length(); i++) {
                    int resourceId = typedArray.getResourceId(i, 0);
                    if (resourceId != 0) {
                        String[] stringArray = resources.getStringArray(resourceId);
                        ArrayList decoded = new ArrayList<>();
                        for (String s : stringArray) {
                            // Flag 0 is Base64.DEFAULT; a string that is not valid Base64 makes
                            // decode throw IllegalArgumentException, and the finally block still
                            // recycles the array.
                            decoded.add(Base64.decode(s, 0));
                        }
                        result.add(decoded);
                    }
                }
            } else {
                String[] stringArray = resources.getStringArray(arrayId);
                ArrayList decoded = new ArrayList<>();
                for (String s : stringArray) {
                    decoded.add(Base64.decode(s, 0));
                }
                result.add(decoded);
            }
        } finally {
            typedArray.recycle();
        }
        return result;
    }

    /**
     * A positive maxLength truncates first, so replacement only runs on the kept characters;
     * maxLength 0 or negative means no limit. Example with replacement '0': "AB#C" with maxLength
     * 3 keeps "AB#", and if '#' is rejected the text becomes "AB0" with both flags true.
     */
    public static ConnectionSettings filterText(BarcodeFormat barcodeFormat, String string, int maxLength, PluginUtils pluginUtils, char replacement) {
        boolean truncated = false;
        if (maxLength > 0 && string.length() > maxLength) {
            string = string.substring(0, maxLength);
            truncated = true;
        }
        int length = string.length();
        StringBuffer stringBuffer = new StringBuffer(length);
        boolean replaced = false;
        for (int i = 0; i < length; ++i) {
            if (pluginUtils.matchesChar(string.charAt(i))) {
                stringBuffer.append(string.charAt(i));
                continue;
            }
            stringBuffer.append(replacement);
            replaced = true;
        }
        String filtered = stringBuffer.toString();
        return new ConnectionSettings(barcodeFormat, filtered, truncated, replaced);
    }

    /**
     * Fills the string fields with "" and the numeric fields with -1 but leaves RfidDefaultState
     * for the caller, which callers set to -1, -2 or -3 according to the response.
     */
    public static void putDefaultRfidFields(HashMap map) {
        map.put("RfidUuid", "");
        map.put("RfidBarCode", "");
        map.put("RfidBatchSerialNumber", "");
        Integer invalid = -1;
        map.put("RfidAllPaperMetres", invalid);
        map.put("RfidUsedPaperMetres", invalid);
        map.put("RfidConsumablesType", invalid);
        map.put("RfidCapacity", invalid);
    }

    /**
     * Returns three strings: the simple class name, the throwable's toString, and its cause
     * followed by the full stack trace; a missing cause prints as "null".
     */
    public static final List describeError(Throwable throwable) {
        String[] parts = new String[3];
        parts[0] = throwable.getClass().getSimpleName();
        parts[1] = throwable.toString();
        Throwable cause = throwable.getCause();
        String stackTrace = Log.getStackTraceString(throwable);
        parts[2] = "Cause: " + cause + ", Stacktrace: " + stackTrace;
        return kotlin.collections.CollectionsKt.listOf(parts);
    }

    /**
     * Call right after a START_TAG: depth starts at 1, rises on each nested start tag and falls on
     * each end tag, so the method returns having consumed the element's own end tag.
     */
    public static void skipElement(XmlResourceParser xmlResourceParser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int next = xmlResourceParser.next();
            if (next != 2) {
                if (next != 3) continue;
                --depth;
                continue;
            }
            ++depth;
        }
    }

    /**
     * Invokes block with receiver and scope as its two arguments, wrapping a thrown error as a
     * CoroutineFailure. Unless the block returned COROUTINE_SUSPENDED, that result completes scope
     * once. The method then returns COROUTINE_SUSPENDED if the block suspended or the scope is
     * waiting for children, rethrows the exception of a failed state, and otherwise returns the
     * unboxed value.
     */
    public static final Object invokeSuspended(CoroutineContextRef scope, CoroutineContextRef receiver, Function2 block) {
        try {
            Object result;
            try {
                FunctionMarker.checkArity(2, block);
                result = block.invoke(receiver, scope);
            }
            catch (Throwable throwable) {
                result = new CoroutineFailure(throwable, false);
            }
            Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
            if (result != suspended) {
                Object state = scope.makeCompletingOnce(result);
                if (state != CoroutineResults.COMPLETING_WAITING_CHILDREN) {
                    if (state instanceof CoroutineFailure) {
                        throw ((CoroutineFailure) state).exception;
                    }
                    suspended = CoroutineResults.unboxState(state);
                }
            }
            return suspended;
        }
        catch (Throwable thrown) {
            // sneakyThrow lets a checked throwable leave this method unchanged without declaring
            // it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Range 240..247 is checked first, so 0xF4 yields 4 even though its low nibble is 4; otherwise
     * a low nibble of 4 gives 2 (0x14), 15 gives 3 (0x2F), and anything else 1.
     */
    public static int classifyCommandByte(int value) {
        if (value >= 240 && value < 248) {
            return 4;
        }
        int lowNibble = value & 0xF;
        if (lowNibble == 4) {
            return 2;
        }
        if (lowNibble == 15) {
            return 3;
        }
        return 1;
    }

    /**
     * Zero maps to 0 without consulting ApiLevelMapper; ordinals 1, 2 and 3 map to 20, 31 and 240,
     * and any other ordinal to 16.
     */
    public static int mapTypeCode(int value) {
        if (value == 0) {
            return 0;
        }
        switch (ApiLevelMapper.ordinal(value)) {
            case 1: {
                return 20;
            }
            case 2: {
                return 31;
            }
            case 3: {
                return 240;
            }
        }
        return 16;
    }

    /**
     * Holds DeviceUtils.ioLock for the whole exchange so no other command interleaves on the
     * streams; inside, readAndClear runs with a 100-byte scratch buffer before waitForAckWithRetry
     * gets 15, the streams, a 30-byte reply buffer and the three command arrays, and its result is
     * returned. An IOException is logged and mapped to 5632 instead.
     */
    public static int sendCommand(OutputStream outputStream, InputStream inputStream) {
        byte[] response = new byte[30];
        try {
            int result;
            synchronized (DeviceUtils.ioLock) {
                DeviceUtils.readAndClear(inputStream, new byte[100]);
                result = DeviceUtils.waitForAckWithRetry(15, outputStream, inputStream, response, PluginUtils.commandBytesBigN, PluginUtils.commandBytesBigO, PluginUtils.commandBytesBigP);
            }
            return result;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            iOException.getMessage();
            return 5632;
        }
    }

    /**
     * Same length guard as formatTwoDecimals, so the result equals formatTwoDecimals(data, wide)
     * for any input.
     */
    public static String formatOptionalWeight(byte[] data, boolean wide) {
        if (data.length != 2) {
            return "-1";
        }
        return formatTwoDecimals(data, wide);
    }

    /**
     * Uses the payload of the first valid frame matching commandBytesZ, which needs at least 10
     * bytes. Bytes 0-1 and 2-3 are hardware and software versions formatted whole.hundredths, so
     * {1,20} reads "1.20"; 4-5 a big-endian head width; 6 accuracy; 7 alignment; 8 and 9 flags
     * that are true only for the value 1. isSupportGetPrinterInfo is 0 on success and -1
     * otherwise, with the other fields left at their defaults.
     */
    public static PrinterInfo parseMediaInfo(byte[] response) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] payload = extractPayload(response, PluginUtils.commandBytesZ);
        if (payload != null && payload.length >= 10) {
            byte[] hardwareVersion = new byte[2];
            System.arraycopy(payload, 0, hardwareVersion, 0, 2);
            printerInfo.printerHardwareVersion = formatTwoDecimals(hardwareVersion, false);
            byte[] softwareVersion = new byte[2];
            System.arraycopy(payload, 2, softwareVersion, 0, 2);
            printerInfo.printerSoftwareVersion = formatTwoDecimals(softwareVersion, false);
            byte[] headWidth = new byte[2];
            System.arraycopy(payload, 4, headWidth, 0, 2);
            printerInfo.printerHeadWidth = headWidth[0] * 256 + (headWidth[1] & 0xFF);
            printerInfo.printingAccuracy = payload[6] & 0xFF;
            printerInfo.printHeadAlignment = payload[7] & 0xFF;
            printerInfo.isSupportRfid = payload[8] == 1;
            printerInfo.isPrinterSupportrWriteRfid = payload[9] == 1;
            printerInfo.isSupportGetPrinterInfo = 0;
            return printerInfo;
        }
        printerInfo.isSupportGetPrinterInfo = -1;
        return printerInfo;
    }

    /**
     * A response containing commandBytesBigE is parsed as a read reply: with commandBytesBigD as
     * well it yields defaults with -1, otherwise the code-27 frame is parsed. Without it,
     * commandBytesE0 gives -3, then commandBytesBigU -2, and anything else -1; E0 is tested first,
     * so a response holding both reports -3.
     */
    public static HashMap parseRfidStatusA(byte[] response) {
        HashMap hashMap = new HashMap();
        if (containsSequence(response, PluginUtils.commandBytesBigE)) {
            if (containsSequence(response, PluginUtils.commandBytesBigD)) {
                putDefaultRfidFields(hashMap);
                hashMap.put("RfidDefaultState", -1);
                return hashMap;
            }
            return parseRfidResponse((byte) 27, response);
        }
        if (containsSequence(response, PluginUtils.commandBytesE0)) {
            putDefaultRfidFields(hashMap);
            hashMap.put("RfidDefaultState", -3);
        } else if (containsSequence(response, PluginUtils.commandBytesBigU)) {
            putDefaultRfidFields(hashMap);
            hashMap.put("RfidDefaultState", -2);
        } else {
            putDefaultRfidFields(hashMap);
            hashMap.put("RfidDefaultState", -1);
        }
        return hashMap;
    }

    /**
     * Mirrors parseRfidStatusA with commandBytesBigH, commandBytesBigG and frame code 29; the E0,
     * BigU and fallback codes are the same.
     */
    public static HashMap parseRfidStatusB(byte[] response) {
        HashMap hashMap = new HashMap();
        if (containsSequence(response, PluginUtils.commandBytesBigH)) {
            if (containsSequence(response, PluginUtils.commandBytesBigG)) {
                putDefaultRfidFields(hashMap);
                hashMap.put("RfidDefaultState", -1);
                return hashMap;
            }
            return parseRfidResponse((byte) 29, response);
        }
        if (containsSequence(response, PluginUtils.commandBytesE0)) {
            putDefaultRfidFields(hashMap);
            hashMap.put("RfidDefaultState", -3);
        } else if (containsSequence(response, PluginUtils.commandBytesBigU)) {
            putDefaultRfidFields(hashMap);
            hashMap.put("RfidDefaultState", -2);
        } else {
            putDefaultRfidFields(hashMap);
            hashMap.put("RfidDefaultState", -1);
        }
        return hashMap;
    }

    /**
     * Also equals formatTwoDecimals(data, wide) for any input, since that method applies the same
     * length guard.
     */
    public static String formatOptionalWeightStrict(byte[] data, boolean wide) {
        if (data.length != 2) {
            return "-1";
        }
        return formatTwoDecimals(data, wide);
    }

    /**
     * Bounds are checked before order, so (2, 5, 4) throws IndexOutOfBoundsException while (3, 2,
     * 4) throws IllegalArgumentException; an empty range such as (2, 2, 4) passes.
     */
    public static void checkRangeIndexes(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    public static String describeValue(String string, Object object) {
        Checks.checkNotNullParameter("value", object);
        return string + " value: " + object;
    }

    /**
     * Picks the font closest to the requested style: bit 0 selects bold (700), bit 1 italic.
     */
    public FontVariant findBestFont(FontVariant[] fonts, int style) {
        new FontStyleSelector(6);
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean italic = (style & 2) != 0;
        FontVariant best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontVariant font : fonts) {
            // Weight distance counts double and an italic mismatch adds only 1, so weight
            // dominates: for bold upright, a 700 italic scores 1 and beats a 600 upright at 200.
            // The strict comparison keeps the earlier font on a tie, and an empty array returns
            // null.
            int score = Math.abs(font.weight - targetWeight) * 2 + (font.italic == italic ? 0 : 1);
            if (best == null || bestScore > score) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    public boolean isNoResult() {
        // True only for Boolean.TRUE; a missing option or a non-Boolean value counts as false.
        return Boolean.TRUE.equals(this.getOption("noResult"));
    }

    @Override
    public void logEvent(String string, HashMap hashMap) {
        // The delegate is looked up anew through getDelegate on every call.
        this.getDelegate().logEvent(string, hashMap);
    }

    @Override
    public void emitValue(Serializable serializable) {
        // Same per-call delegate lookup as logEvent.
        this.getDelegate().emitValue(serializable);
    }

    @Override
    public String toString() {
        switch (this.type) {
            case 7:
                // The casts throw ClassCastException when the sql or arguments option holds
                // another type; a missing option prints as "null".
                return this.getSourceName() + " " + (String) this.getOption("sql") + " " + (List) this.getOption("arguments");
            default:
                return super.toString();
        }
    }

    public Typeface createFromFontInfoWithFallback(Context context, List fonts, int style) {
        // Throws unconditionally in this class, whatever the arguments.
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    public Typeface createFromInputStream(Context context, InputStream stream) {
        // Typeface.createFromFile needs a path, so the stream is copied to a temporary file first;
        // null is returned when no file can be created, the copy fails, or Typeface creation
        // throws a RuntimeException.
        File file = DeviceUtils.createTempFontFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (!DeviceUtils.copyStreamToFile(file, stream)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            // Runs on every path once the file exists, including the null returns, so each attempt
            // deletes its temporary file.
            file.delete();
        }
    }

    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        // Same temporary-file route as createFromInputStream, with the raw resource id as the
        // source of the font bytes.
        File file = DeviceUtils.createTempFontFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (!DeviceUtils.copyRawResource(file, resources, id)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            file.delete();
        }
    }

    public abstract String decodeText(byte[] bytes, int index, int size) throws InvalidProtocolBufferException;

    public abstract int encodeText(String text, byte[] out, int offset, int length);

    /**
     * Read by isNoResult and by toString for type 7.
     */
    public abstract Object getOption(String key);

    /**
     * Supplies the leading part of toString for type 7.
     */
    public abstract String getSourceName();

    /**
     * Target that logEvent and emitValue forward to.
     */
    public abstract EventSink getDelegate();

    public abstract boolean isEnabled();

    public abstract void setNext(StateRef node, StateRef next);

    public abstract void onOwnerChanged(StateRef stateRef, Thread thread);

    public abstract RfidPrinterBase withFlag(String string, ResultCallback resultCallback);

    public abstract boolean[] getBoolArray(String string);

    public abstract ConnectionSettings lookupValue(String string);

    public abstract boolean tryAcquire(AtomicState atomicState, Waiter waiter);

    public abstract boolean compareAndSetValue(AtomicState atomicState, Object expected, Object update);

    public abstract boolean compareAndSetRef(AtomicState atomicState, StateRef expected, StateRef update);

    public abstract void writeBytes(byte[] data, int offset, int length) throws IOException;

    public abstract Object getValue();

    public abstract Typeface createFromFontFamily(Context context, FontEntries entries, Resources resources, int style);

    public abstract Typeface createFromFontInfo(Context context, FontVariant[] fonts, int style);

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so this throws the throwable as is with no runtime check; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}

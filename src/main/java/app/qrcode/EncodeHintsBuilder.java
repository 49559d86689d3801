/*
 * Builds the ZXing encode-hint map for one string, taking margin, character set and QR version
 * from the inherited settings map and falling back to defaults where they are absent. Error
 * correction and compact mode always come from the two public fields, so set those before calling.
 */
package app.qrcode;

import app.converters.BitmapMatrixConverter;

import android.text.TextUtils;

import com.google.zxing.EncodeHintType;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class EncodeHintsBuilder extends BitmapMatrixConverter {

    public ErrorCorrectionLevel errorCorrection;
    public boolean segmentEncoding;

    public EncodeHintsBuilder(HashMap hashMap) {
        super(hashMap);
    }

    public final HashMap buildHints(String str) {
        HashMap hashMap = new HashMap();
        Map settingsMap = (Map) this.settings;
        Object obj = settingsMap.get("MARGIN");
        if (obj != null) {
            hashMap.put(EncodeHintType.MARGIN, obj);
        } else {
            // A missing MARGIN setting means no quiet zone around the code.
            hashMap.put(EncodeHintType.MARGIN, 0);
        }
        Object obj2 = settingsMap.get("CHARACTER_SET");
        if (obj2 != null) {
            hashMap.put(EncodeHintType.CHARACTER_SET, obj2);
        } else {
            // A null or empty input becomes a single space, so it always resolves to ISO-8859-1.
            if (TextUtils.isEmpty(str)) {
                str = " ";
            }
            // Characters beyond Latin-1 need UTF-8
            obj2 = (!TextUtils.isEmpty(str) && Pattern.compile("[\u0100-\uffff]").matcher(str).find()) ? "UTF-8" : "ISO-8859-1";
            hashMap.put(EncodeHintType.CHARACTER_SET, obj2);
        }
        hashMap.remove("MARGIN");
        obj = settingsMap.get("QRCODE_VERSION");
        if (obj != null) {
            hashMap.put(EncodeHintType.QR_VERSION, obj);
        }
        hashMap.put(EncodeHintType.ERROR_CORRECTION, this.errorCorrection);
        // segmentEncoding is autoboxed and sets ZXing's compact-mode hint.
        hashMap.put(EncodeHintType.QR_COMPACT, this.segmentEncoding);
        return hashMap;
    }
}

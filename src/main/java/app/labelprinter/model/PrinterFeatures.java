/*
 * Holds a printer's reported feature set in public fields and decodes raw feature bytes into them.
 * parseField is called once per feature with a numeric type code and that feature's value bytes.
 * Each call sets only the field for that code, so a full object comes from repeated calls on the
 * same instance. Flag features become strings of '0'/'1' characters with bit 0 first, most sizes
 * become unsigned big-endian integers, and ranges become two-element arrays. toString renders a
 * labeled multi-line report, but only once pauseTime (code 21) has been set.
 */
package app.labelprinter.model;

import android.text.TextUtils;

import java.util.TreeMap;

/***
 * 打印机特性状态码
 */
public final class PrinterFeatures {

    /**
     * 打印机语言
     */
    public String language;
    /**
     * 打印模式
     */
    public String printMode;
    /**
     * 超高频rfid
     */
    public String highFrequencyRfid;
    /**
     * 打印头DPI
     */
    public int printHeadDpi;
    /**
     * 支持的rfid
     */
    public String supportedRfid;
    /**
     * 电量范围
     */
    public int[] batteryVoltageRange;
    /**
     * 浓度范围
     */
    public int[] densityRange;
    /**
     * 速度范围
     */
    public int[] speedRange;
    /**
     * 纸张类型
     */
    public String paperType;
    /**
     * 打印头宽度
     */
    public int printHeadWidth;
    /**
     * 最大打印高度
     */
    public int maxPrintHeight;
    /**
     * 标签高度与缝隙
     */
    public int labelHeightAndGap;
    /**
     * 打印头位置
     */
    public int printHeadPosition;
    /**
     * 音量
     */
    public String volume;
    /**
     * 打印主机
     */
    public String host;
    /**
     * 打印协议
     */
    public String protocol;
    /**
     * 关机时间
     */
    public int[] cutOffTimeRange;
    /**
     * 切刀功能
     */
    public String cutterFunction;
    /**
     * 切刀深度
     */
    public int[] cutDepthRange;
    /**
     * 打印控制
     */
    public String printControl;
    /**
     * 暂停时间
     */
    public String pauseTime;
    /**
     * 测纸功能
     */
    public int paperTestFunction;
    /**
     * 实时时间功能
     */
    public String realtimeClockFunction;
    /**
     * 按键功能
     */
    public TreeMap keyFunction;
    /**
     * 打印颜色
     */
    public String printColor;
    /**
     * 速度/质量模式
     */
    public String speedQualityMode;
    /**
     * 走管长度校准
     */
    public String paperLengthCalibration;
    /** 是否支持部分重传 */
    public String partialRefeedSupport;
    /** 最大压缩行 */
    public int maxCompressLines;
    /** 是否支持套管 */
    public String sleeveSupport;
    /** 16阶最大缓存行 */
    public int bufferLines16;
    /** 是否支持图片压缩 */
    public String imageCompressionSupport;
    /** 图片压缩字节数量 */
    public Long imageCompressionMaxBytes;
    /** 是否支持本地模版 */
    public String localTemplateSupport;
    /** 本地模版最大时间 */
    public int maxLocalTemplateLabels;

    /**
     * byte转字符串
     *
     * @param n byte
     * @return 字符串
     */
    public static String toBitString(byte n) {
        // Masking maps the signed byte onto 0..255, so -1 becomes 255 rather than staying
        // negative.
        int i = n & 0xff;
        // Adding 256 forces a nine-digit binary string whose first digit is always 1, so
        // substring(1) leaves exactly eight digits with leading zeros kept; e.g. 5 → 261 →
        // "100000101" → "00000101", and -1 → 511 → "11111111".
        StringBuffer result = new StringBuffer(Integer.toBinaryString(i + 256).substring(1));
        return result.toString();
    }

    /**
     * 解析数据
     *
     * @param statusBean   数据
     * @param type         类型
     * @param featureValue 内容
     */
    public static void parseField(PrinterFeatures statusBean, int type, byte[] featureValue) {


        // Single-byte flag codes reverse the bit string so index i holds bit i; e.g. byte 0x05 →
        // "00000101" → "10100000", where charAt(0) and charAt(2) are '1'. Code 25 and any code not
        // handled below leave the object unchanged, and a value array shorter than a code reads
        // throws ArrayIndexOutOfBoundsException.
        if (type == 1) {
            statusBean.language = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 2) {
            statusBean.printMode = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 3) {
            statusBean.highFrequencyRfid = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 4) {
            // Two bytes form an unsigned big-endian number, e.g. 0x01, 0x2C → 1 * 256 + 44 = 300.
            statusBean.printHeadDpi = ((featureValue[0] & 0xff)) * 256 + ((featureValue[1] & 0xff));
            return;
        }

        if (type == 5) {
            statusBean.supportedRfid = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 6) {
            // A new array replaces any earlier one; bytes are kept in arrival order, and toString
            // labels element 0 as the maximum and element 1 as the minimum.
            statusBean.batteryVoltageRange = new int[2];
            statusBean.batteryVoltageRange[0] = featureValue[0] & 0xff;
            statusBean.batteryVoltageRange[1] = featureValue[1] & 0xff;
            return;
        }

        if (type == 7) {
            statusBean.densityRange = new int[2];
            statusBean.densityRange[0] = featureValue[0] & 0xff;
            statusBean.densityRange[1] = featureValue[1] & 0xff;
            return;
        }

        if (type == 8) {
            statusBean.speedRange = new int[2];
            statusBean.speedRange[0] = featureValue[0] & 0xff;
            statusBean.speedRange[1] = featureValue[1] & 0xff;
            return;
        }

        // The four eight-digit strings concatenate into the 32-bit big-endian value written most
        // significant bit first, and reversing it puts bit i of that value at index i, so the
        // first eight characters come from featureValue[3].
        if (type == 9) {
            statusBean.paperType = new StringBuffer(
                    toBitString(featureValue[0]) + toBitString(featureValue[1]) + toBitString(featureValue[2])
                            + toBitString(featureValue[3])).reverse().toString();
            return;
        }

        if (type == 10) {
            statusBean.printHeadWidth = (featureValue[0] & 0xff) * 256 + (featureValue[1] & 0xff);
            return;
        }

        if (type == 11) {
            statusBean.maxPrintHeight = ((featureValue[0] & 0xff)) * (256) + (featureValue[1] & 0xff);
            return;
        }

        if (type == 12) {
            // Only the first byte is read, as an unsigned 0..255 value.
            statusBean.labelHeightAndGap = featureValue[0] & 0xff;
            return;
        }

        if (type == 13) {
            statusBean.printHeadPosition = featureValue[0] & 0xff;
            return;
        }

        if (type == 14) {
            statusBean.volume = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 15) {
            statusBean.host = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 16) {
            statusBean.protocol = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 17) {
            statusBean.cutOffTimeRange = new int[2];
            statusBean.cutOffTimeRange[0] = featureValue[0] & 0xff;
            statusBean.cutOffTimeRange[1] = featureValue[1] & 0xff;
            return;
        }

        if (type == 18) {
            statusBean.cutterFunction = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 19) {
            statusBean.cutDepthRange = new int[2];
            // Unlike the other ranges these bytes are not masked, so they keep their sign: 0xFF is
            // stored as -1 and 0x7F as 127.
            statusBean.cutDepthRange[0] = (int) (featureValue[0]);
            statusBean.cutDepthRange[1] = (int) (featureValue[1]);
            return;
        }

        if (type == 20) {
            statusBean.printControl = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 21) {
            statusBean.pauseTime = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 22) {
            statusBean.paperTestFunction = featureValue[0] & 0xff;
            return;
        }

        if (type == 23) {
            statusBean.realtimeClockFunction = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 24) {
            // Each code-24 call starts a fresh map, dropping keys from any earlier call.
            statusBean.keyFunction = new TreeMap();
            String keyAndFunction = "";
            // Integer division ignores a trailing partial record, so 7 bytes give one entry and
            // fewer than 5 give an empty map.
            for (int i = 0; i < featureValue.length / 5; i++) {
                // Record i is five bytes from i * 5: the key, then its four-byte value.
                byte key = featureValue[i * 5];
                keyAndFunction = keyAndFunction + key + ",";
                keyAndFunction = keyAndFunction + new StringBuffer(
                        toBitString(featureValue[i * 5 + 4]) + toBitString(featureValue[i * 5 + 3]) + toBitString(featureValue[i * 5 + 2])
                                + toBitString(featureValue[i * 5 + 1])).reverse().toString() + "&";
                // The key is the signed byte boxed as Integer, so 0x80 is stored as -128 and a
                // repeated key keeps the later record. The value string holds bit i at index i of
                // a 32-bit value whose least significant byte is at offset 1 and most significant
                // at offset 4, the reverse of the byte order used for code 9.
                statusBean.keyFunction.put((int) key, new StringBuffer(
                        toBitString(featureValue[i * 5 + 4]) + toBitString(featureValue[i * 5 + 3]) + toBitString(featureValue[i * 5 + 2])
                                + toBitString(featureValue[i * 5 + 1])).reverse().toString());
            }
            return;
        }

        if (type == 26) {
            statusBean.printColor = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 27) {
            statusBean.speedQualityMode = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 28) {
            statusBean.paperLengthCalibration = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 29) {
            statusBean.partialRefeedSupport = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 30) {
            // Big-endian unsigned pair, same layout as the DPI and width codes: 0x00, 0x80 → 128.
            statusBean.maxCompressLines = (featureValue[0] & 0xff) * 256 + (featureValue[1] & 0xff);
            return;
        }

        if (type == 31) {
            statusBean.sleeveSupport = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 32) {
            statusBean.bufferLines16 = (featureValue[0] & 0xff) * 256 + (featureValue[1] & 0xff);
            return;
        }

        if (type == 33) {
            statusBean.localTemplateSupport = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 34) {
            statusBean.imageCompressionSupport = new StringBuffer(toBitString(featureValue[0])).reverse().toString();
            return;
        }

        if (type == 35) {
            // Four bytes assembled big-endian into a boxed Long, e.g. 0x00, 0x01, 0x00, 0x00 →
            // 65536.
            statusBean.imageCompressionMaxBytes = (long) ((featureValue[0] & 0xff) << 24)
                    + ((long) ((featureValue[1] & 0xff) << 16)) + ((long) ((featureValue[2] & 0xff) << 8))
                    + ((long) (featureValue[3] & 0xff));
            return;
        }

        if (type == 36) {
            // One unsigned byte, so the stored count ranges 0..255.
            statusBean.maxLocalTemplateLabels = featureValue[0] & 0xff;
            return;
        }
    }

    @Override
    public String toString() {
        // A null or empty pauseTime short-circuits to the failure text, so an object that never
        // received code 21 prints nothing else even if other codes were parsed.
        if (TextUtils.isEmpty(pauseTime)) {
            return "获取失败";
        }
        StringBuffer result = new StringBuffer();
        result.append("打印机语言" + "   " + language + "\n");
        result.append("打印模式" + "   " + printMode + "\n");
        result.append("超高频rfid：" + highFrequencyRfid + "\n");
        result.append("打印头DPI：" + printHeadDpi + "\n");
        result.append("支持的rfid：" + supportedRfid + "\n");
        // Range arrays stay null until their code is parsed, so they are checked here; unset
        // String fields print as "null" and unset ints as 0.
        if (batteryVoltageRange != null) {
            result.append("最大电量：" + batteryVoltageRange[0] + "最小电量：" + batteryVoltageRange[1] + "\n");
        }
        if (densityRange != null) {
            result.append("最大浓度：" + densityRange[0] + "最小浓度：" + densityRange[1] + "\n");
        }
        if (speedRange != null) {
            result.append("最大速度：" + speedRange[0] + "最小速度：" + speedRange[1] + "\n");
        }
        result.append("纸张类型：" + paperType + "\n");
        result.append("打印头宽度：" + printHeadWidth + "\n");
        result.append("最大打印高度：" + maxPrintHeight + "\n");
        result.append("标签高度与缝隙：" + labelHeightAndGap + "\n");
        result.append("打印头位置：" + printHeadPosition + "\n");
        result.append("打印机音量：" + volume + "\n");
        result.append("打印主机：" + host + "\n");
        result.append("打印协议：" + protocol + "\n");
        if (cutOffTimeRange != null) {
            result.append("最大关机时间：" + cutOffTimeRange[0] + "最小关机时间：" + cutOffTimeRange[1] + "\n");
        }
        result.append("切刀功能：" + cutterFunction + "\n");
        if (cutDepthRange != null) {
            result.append("最大切刀深度：" + cutDepthRange[0] + "最小切刀深度：" + cutDepthRange[1] + "\n");
        }
        result.append("打印控制：" + printControl + "\n");
        result.append("暂停时间：" + pauseTime + "\n");
        result.append("测纸功能：" + paperTestFunction + "\n");
        result.append("实时时间功能：" + realtimeClockFunction + "\n");
        // TreeMap prints its entries in ascending key order as {key=bits, ...}, or "null" if code
        // 24 never arrived.
        result.append("按键功能：" + keyFunction + "\n");
        result.append("打印颜色：" + printColor + "\n");
        result.append("速度/质量模式：" + speedQualityMode + "\n");
        result.append("走管长度校准：" + paperLengthCalibration + "\n");
        result.append("是否支持部分重传：" + partialRefeedSupport + "\n");
        result.append("最大压缩行：" + maxCompressLines + "\n");
        result.append("是否支持套管：" + sleeveSupport + "\n");
        result.append("16阶最大缓存行：" + bufferLines16+ "\n");
        result.append("是否支持图片压缩：" + imageCompressionSupport + "\n");
        result.append("图片压缩最大压缩字节数：" + imageCompressionMaxBytes + "\n");
        result.append("是否支持本地模版：" + localTemplateSupport + "\n");
        // imageCompressionMaxBytes above is a boxed Long, so it prints "null" rather than 0 when
        // code 35 was not parsed.
        result.append("本地模板支持的最大时间个数：" + maxLocalTemplateLabels+ "\n");
        return result.toString();
    }
}

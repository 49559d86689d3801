package bluetooth.core;

import barcode.BarcodeFormat;
import mapping.ApiLevelMapper;

/**
 * Immutable connection settings. Copy constructors replace the alias and reset the visible flag.
 */
public final class ConnectionSettings {
    public final BarcodeFormat device;
    public final String aliasName;
    public final boolean safe;
    public final boolean visible;
    public final boolean active;
    public final boolean width;

    /**
     * safe and visible start false.
     */
    public ConnectionSettings(BarcodeFormat device, String aliasName, boolean active, boolean width) {
        this(device, aliasName, false, false, active, width);
    }

    /**
     * Copies src[start, end) to dest starting at destOffset. Same array and same offset does
     * nothing.
     */
    public static void copyBytes(int destOffset, int start, int end, byte[] dest, byte[] src) {
        if (dest == src) {
            if (destOffset == start) {
                return;
            }
            // overlapping move to a higher offset: copy backwards
            if (destOffset > start) {
                // E.g. destOffset=2, start=0, end=3 on one array writes indexes 4, 3, 2 from 2, 1, 0,
                // reading each byte before it is overwritten.
                int destIndex = end - start - 1 + destOffset;
                int srcIndex = end - 1;
                while (srcIndex >= start) {
                    dest[destIndex] = src[srcIndex];
                    srcIndex--;
                    destIndex--;
                }
                return;
            }
        }
        while (start < end) {
            dest[destOffset] = src[start];
            start++;
            destOffset++;
        }
    }

    /**
     * Hex dump of the first count bytes; negative count means the whole array and 0 or empty gives
     * "". The separator follows HexSwitchMap: none, a space, or ", 0x".
     */
    public static String toHexString(int count, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        if (count < 0) {
            count = bytes.length;
        }
        if (count <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String str = "0x";
        int index = 0;
        while (true) {
            str = sb.append(str).append(FlagFormatter.toHex(bytes[index], false, 1)).toString();
            if (++index >= count) {
                return str;
            }
            switch (HexSwitchMap.mapping[ApiLevelMapper.ordinal(3)]) {
                case 1:
                    break;
                case 2:
                    str = str + " ";
                    break;
                default:
                    str = str + ", 0x";
                    break;
            }
            sb = new StringBuilder();
        }
    }

    public ConnectionSettings(BarcodeFormat device, String aliasName, boolean safe, boolean visible, boolean active, boolean width) {
        this.device = device;
        this.aliasName = aliasName;
        this.safe = safe;
        this.visible = visible;
        this.active = active;
        this.width = width;
    }

    /**
     * Copy with a new alias and visible forced true.
     */
    public ConnectionSettings(ConnectionSettings connectionSettings, String aliasName) {
        this(connectionSettings.device, aliasName, connectionSettings.safe, true, connectionSettings.active, connectionSettings.width);
    }

    /**
     * Copy with a new alias and safe flag, and visible false.
     */
    public ConnectionSettings(ConnectionSettings connectionSettings, String aliasName, boolean safe) {
        this(connectionSettings.device, aliasName, safe, false, connectionSettings.active, connectionSettings.width);
    }
}

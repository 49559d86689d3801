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
    public ConnectionSettings(BarcodeFormat barcodeFormat, String str, boolean z, boolean z2) {
        this(barcodeFormat, str, false, false, z, z2);
    }

    /**
     * Copies src[i2, i3) to dest starting at i. Same array and same offset does nothing.
     */
    public static void copyBytes(int i, int i2, int i3, byte[] bArr, byte[] bArr2) {
        if (bArr == bArr2) {
            if (i == i2) {
                return;
            }
            // overlapping move to a higher offset: copy backwards
            if (i > i2) {
                // E.g. i=2, i2=0, i3=3 on one array writes indexes 4, 3, 2 from 2, 1, 0, reading
                // each byte before it is overwritten.
                int i4 = i3 - i2 - 1 + i;
                int i5 = i3 - 1;
                while (i5 >= i2) {
                    bArr[i4] = bArr2[i5];
                    i5--;
                    i4--;
                }
                return;
            }
        }
        while (i2 < i3) {
            bArr[i] = bArr2[i2];
            i2++;
            i++;
        }
    }

    /**
     * Hex dump of the first i bytes; negative i means the whole array and 0 or empty gives "". The
     * separator follows HexSwitchMap: none, a space, or ", 0x".
     */
    public static String toHexString(int i, byte[] bArr) {
        if (bArr == null) {
            return null;
        }
        if (i < 0) {
            i = bArr.length;
        }
        if (i <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String str = "0x";
        int i3 = 0;
        while (true) {
            str = sb.append(str).append(FlagFormatter.toHex(bArr[i3], false, 1)).toString();
            if (++i3 >= i) {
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

    public ConnectionSettings(BarcodeFormat barcodeFormat, String str, boolean z, boolean z2, boolean z3, boolean z4) {
        this.device = barcodeFormat;
        this.aliasName = str;
        this.safe = z;
        this.visible = z2;
        this.active = z3;
        this.width = z4;
    }

    /**
     * Copy with a new alias and visible forced true.
     */
    public ConnectionSettings(ConnectionSettings connectionSettings, String str) {
        this(connectionSettings.device, str, connectionSettings.safe, true, connectionSettings.active, connectionSettings.width);
    }

    /**
     * Copy with a new alias and safe flag, and visible false.
     */
    public ConnectionSettings(ConnectionSettings connectionSettings, String str, boolean z) {
        this(connectionSettings.device, str, z, false, connectionSettings.active, connectionSettings.width);
    }
}

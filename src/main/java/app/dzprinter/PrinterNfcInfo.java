/*
 * Immutable printer description whose equals stops at the first field that differs. The
 * constructor stores each argument as given, and clone makes a field-for-field copy. hashCode and
 * toString walk the fields in constructor order rather than declaration order, and equals runs its
 * int checks in between its string checks.
 */
package app.dzprinter;

import android.text.TextUtils;

import java.util.Objects;

import bluetooth.core.ByteStrings;

/**
 * Printer description whose fields are all final and set once in the constructor.
 */
public final class PrinterNfcInfo implements Cloneable{
    /**
     * Fields are declared in a different order from the constructor parameters, so match them by
     * name, not position, when reading or adding one.
     */
    public final String manufacturer;
    public final int    deviceType;
    public final String seriesName;
    public final String deviceName;
    public final String deviceVersion;
    public final int    deviceDPI;
    public final String deviceAddress;
    public final int    deviceAddrType;
    public final String softwareVersion;
    public final int    deviceWidth;
    public final String devIntName;
    public final int    peripheralFlags;
    public final int    hardwareFlags;
    public final int    softwareFlags;
    /**
     * Parameters do not follow field order: deviceAddrType comes after deviceAddress, and DPI and
     * width come before manufacturer. Swapping two ints or two Strings still compiles, so check
     * call sites against this order.
     */
    public PrinterNfcInfo(int deviceType,
                                 String deviceName,
                                 String deviceVersion,
                                 String softwareVersion,
                                 String deviceAddress,
                                 int deviceAddrType,
                                 int deviceDPI,
                                 int deviceWidth,
                                 String manufacturer,
                                 String seriesName,
                                 String devIntName,
                                 int peripheralFlags,
                                 int hardwareFlags,
                                 int softwareFlags){
        // Arguments are stored without checks, so null strings and zero or negative ints are kept
        // as given.
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.deviceVersion = deviceVersion;
        this.softwareVersion = softwareVersion;
        this.deviceAddress = deviceAddress;
        this.deviceAddrType = deviceAddrType;
        this.deviceDPI = deviceDPI;
        this.deviceWidth = deviceWidth;
        this.manufacturer = manufacturer;
        this.seriesName = seriesName;
        this.devIntName = devIntName;
        this.peripheralFlags = peripheralFlags;
        this.hardwareFlags = hardwareFlags;
        this.softwareFlags = softwareFlags;
    }
    /**
     * Object.clone copies each field as is, and all of them are final ints or Strings, so the
     * shared String references cannot change and no deep copy is needed. The null return in the
     * catch is not reached, since the class implements Cloneable.
     */
    @Override
    public final Object clone(){
        try{
            return super.clone();
        }catch(final CloneNotSupportedException e){
            e.printStackTrace();
            return null;
        }
    }
    @Override
    public final boolean equals(final Object obj){
        if(this==obj) return true;
        if(obj==null) return false;
        try{
            // An argument of another type throws ClassCastException here. The catch below then
            // returns false.
            final PrinterNfcInfo other=(PrinterNfcInfo)obj;
            // Checking deviceAddrType before any string means infos with different address types
            // are rejected at the first step.
            if(deviceAddrType!=other.deviceAddrType) return false;
            // deviceName and deviceAddress go through ByteStrings.equalsNullSafe, while the other
            // strings use TextUtils.equals.
            if(!ByteStrings.equalsNullSafe(deviceName,other.deviceName)) return false;
            // TextUtils.equals treats two nulls as equal, while null against an empty string is
            // unequal, so a missing version and a blank one differ.
            if(!TextUtils.equals(deviceVersion,other.deviceVersion)) return false;
            if(!TextUtils.equals(softwareVersion,other.softwareVersion)) return false;
            if(!ByteStrings.equalsNullSafe(deviceAddress,other.deviceAddress)) return false;
            if(deviceDPI!=other.deviceDPI) return false;
            if(deviceType!=other.deviceType) return false;
            if(deviceWidth!=other.deviceWidth) return false;
            if(!TextUtils.equals(manufacturer,other.manufacturer)) return false;
            if(!TextUtils.equals(seriesName,other.seriesName)) return false;
            if(!TextUtils.equals(devIntName,other.devIntName)) return false;
            if(peripheralFlags!=other.peripheralFlags) return false;
            if(hardwareFlags!=other.hardwareFlags) return false;
            // All fourteen fields take part, so two infos are equal only when every field matches.
            return softwareFlags==other.softwareFlags;
        }catch(final Exception e){
            // Besides ClassCastException, this also swallows anything thrown by ByteStrings or
            // TextUtils and reports the pair as unequal.
            e.printStackTrace();
            return false;
        }
    }
    @Override
    public final int hashCode(){
        // Objects.hash boxes the ints and hashes a null string as 0, and the list follows
        // constructor order.
        return Objects.hash(deviceType,deviceName,deviceVersion,softwareVersion,deviceAddress,deviceAddrType,deviceDPI,deviceWidth,manufacturer,seriesName,devIntName,peripheralFlags,hardwareFlags,softwareFlags);
    }
    @Override
    public final String toString(){
        // Every int, flags included, prints as a plain number here, unlike PrinterParams.toString.
        return "PrinterNfcInfo [deviceType="+deviceType+", deviceName="+deviceName+", deviceVersion="+deviceVersion+", softwareVersion="+softwareVersion+", deviceAddress="+deviceAddress+", deviceAddrType="+deviceAddrType+", deviceDPI="+deviceDPI+", deviceWidth="+deviceWidth+", manufacturer="+manufacturer+", seriesName="+seriesName+", devIntName="+devIntName+", peripheralFlags="+peripheralFlags+", hardwareFlags="+hardwareFlags+", softwareFlags="+softwareFlags+"]";
    }
}

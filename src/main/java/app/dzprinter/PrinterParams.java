/*
 * Mutable holder of printer identity, settings and capability fields with no constructor, so every
 * field starts at 0 or null until a caller fills it. clone is shallow. equals and hashCode check
 * all twenty-eight fields and compare the three int arrays by content, and toString renders the
 * address type and flag words through FlagFormatter.
 */
package app.dzprinter;

import java.util.Arrays;
import java.util.Objects;

import bluetooth.core.ByteStrings;
import bluetooth.core.FlagFormatter;

/**
 * Mutable holder for printer settings and capabilities. Every field is public and may be changed
 * by any caller.
 */
public final class PrinterParams implements Cloneable{
    public int deviceType;
    public String deviceName;
    public String deviceVersion;
    public String softwareVersion;
    public String deviceAddress;
    public int deviceAddrType;
    public int printerDPI;
    public int printerWidth;
    public int printDarkness;
    public int darknessCount;
    public int darknessMinSuggested;
    public int printSpeed;
    public int speedCount;
    public int gapType;
    public int gapLength;
    public int motorMode;
    public int autoPowerOffMins;
    public int language;
    /**
     * These arrays may be null, and equals, hashCode and toString all accept null arrays.
     */
    public int[] supportedGapTypes;
    public int[] supportedMotorModes;
    public int[] supportedLanguages;
    public String manufacturer;
    /**
     * Declared between manufacturer and seriesName, but compared, hashed and printed last.
     */
    public int attributeFlags;
    public String seriesName;
    public String devIntName;
    public int peripheralFlags;
    public int hardwareFlags;
    public int softwareFlags;
    @Override
    public final PrinterParams clone(){
        try{
            // Object.clone copies references, so the clone shares all three arrays with its
            // source. After clone.supportedLanguages[0]=5 the source sees 5 too, while assigning a
            // new array to the clone leaves the source untouched. Strings need no copy since they
            // cannot change.
            return (PrinterParams)super.clone();
        }catch(final CloneNotSupportedException e){
            // Not reached, since the class implements Cloneable, and a caller would otherwise
            // receive null.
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
            final PrinterParams other=(PrinterParams)obj;
            // Checks run in the same order as the values passed to hashCode, which keeps the two
            // lists easy to compare when a field is added.
            if(deviceType!=other.deviceType) return false;
            // All strings here use ByteStrings.equalsNullSafe, unlike PrinterNfcInfo, which mixes
            // it with TextUtils.equals.
            if(!ByteStrings.equalsNullSafe(deviceName,other.deviceName)) return false;
            if(!ByteStrings.equalsNullSafe(deviceVersion,other.deviceVersion)) return false;
            if(!ByteStrings.equalsNullSafe(deviceAddress,other.deviceAddress)) return false;
            if(deviceAddrType!=other.deviceAddrType) return false;
            if(printerDPI!=other.printerDPI) return false;
            if(printerWidth!=other.printerWidth) return false;
            if(gapLength!=other.gapLength) return false;
            if(gapType!=other.gapType) return false;
            if(language!=other.language) return false;
            if(motorMode!=other.motorMode) return false;
            if(printDarkness!=other.printDarkness) return false;
            if(darknessCount!=other.darknessCount) return false;
            if(darknessMinSuggested!=other.darknessMinSuggested) return false;
            if(printSpeed!=other.printSpeed) return false;
            if(speedCount!=other.speedCount) return false;
            if(autoPowerOffMins!=other.autoPowerOffMins) return false;
            // softwareVersion is checked here, after autoPowerOffMins, rather than next to
            // deviceVersion, and its position does not change the result.
            if(!ByteStrings.equalsNullSafe(softwareVersion,other.softwareVersion)) return false;
            // Compares by content. Two null arrays are equal, while null against an empty array is
            // not.
            if(!Arrays.equals(supportedGapTypes,other.supportedGapTypes)) return false;
            // Languages are checked before motor modes, the reverse of declaration order, and only
            // which fields are checked matters.
            if(!Arrays.equals(supportedLanguages,other.supportedLanguages)) return false;
            if(!Arrays.equals(supportedMotorModes,other.supportedMotorModes)) return false;
            if(!ByteStrings.equalsNullSafe(manufacturer,other.manufacturer)) return false;
            if(!ByteStrings.equalsNullSafe(seriesName,other.seriesName)) return false;
            if(!ByteStrings.equalsNullSafe(devIntName,other.devIntName)) return false;
            if(peripheralFlags!=other.peripheralFlags) return false;
            if(hardwareFlags!=other.hardwareFlags) return false;
            if(softwareFlags!=other.softwareFlags) return false;
            // Every field takes part, attributeFlags included, even though PrinterNfcInfo has no
            // such field.
            return attributeFlags==other.attributeFlags;
        }catch(final Exception e){
            // Swallows the cast failure and anything thrown by ByteStrings, and reports the pair
            // as unequal.
            e.printStackTrace();
            return false;
        }
    }
    @Override
    public final int hashCode(){
        // Arrays.hashCode hashes by content, matching Arrays.equals, so equal arrays held in
        // separate objects add the same value and a null array adds 0. The value order matches the
        // equals order.
        return Objects.hash(deviceType,deviceName,deviceVersion,deviceAddress,deviceAddrType,printerDPI,printerWidth,gapLength,gapType,language,motorMode,printDarkness,darknessCount,darknessMinSuggested,printSpeed,speedCount,autoPowerOffMins,softwareVersion,Arrays.hashCode(supportedGapTypes),Arrays.hashCode(supportedLanguages),Arrays.hashCode(supportedMotorModes),manufacturer,seriesName,devIntName,peripheralFlags,hardwareFlags,softwareFlags,attributeFlags);
    }
    /**
     * Arrays print through Arrays.toString, so a null array shows as null and an empty one as [].
     */
    @Override
    public final String toString(){
        // The flag fields and deviceAddrType print through FlagFormatter instead of as plain
        // numbers.
        return "PrinterParam [deviceType="+deviceType+", deviceName="+deviceName+", deviceVersion="+deviceVersion+", softwareVersion="+softwareVersion+", deviceAddress="+deviceAddress+", deviceAddrType="+FlagFormatter.format(deviceAddrType,3,true)+", printerDPI="+printerDPI+", printerWidth="+printerWidth+", printDarkness="+printDarkness+", darknessCount="+darknessCount+", darknessMinSuggested="+darknessMinSuggested+", printSpeed="+printSpeed+", speedCount="+speedCount+", gapType="+gapType+", gapLength="+gapLength+", motorMode="+motorMode+", autoPowerOffMins="+autoPowerOffMins+", language="+language+", supportedGapTypes="+Arrays.toString(supportedGapTypes)+", supportedMotorModes="+Arrays.toString(supportedMotorModes)+", supportedLanguages="+Arrays.toString(supportedLanguages)+", manufacturer="+manufacturer+", seriesName = "+seriesName+", devIntName = "+devIntName+", peripheralFlags = "+FlagFormatter.format(peripheralFlags,1,false)+", hardwareFlags = "+FlagFormatter.format(hardwareFlags,1,false)+", softwareFlags = "+FlagFormatter.format(softwareFlags,1,false)+", attributeFlags = "+FlagFormatter.format(attributeFlags,1,false)+"]";
    }
}

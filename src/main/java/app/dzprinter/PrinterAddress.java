/*
 * Identifies a printer by MAC address and address type and carries a display name. Equality
 * ignores the name and the MAC's letter case. A PrinterAddress also equals a String holding the
 * same MAC.
 */
package app.dzprinter;

import android.text.TextUtils;

import java.util.Locale;
import java.util.Objects;

import addressing.AddressTypes;

public class PrinterAddress implements Cloneable{
    public final String shownName;
    public final String macAddress;
    public final int addressType;
    public PrinterAddress(final int addressType,final String deviceName,final String macAddress){
        this.macAddress=macAddress;
        this.addressType=addressType;
        shownName=deviceName;
    }
    public final boolean matchesAddress(final String address){
        // Null or empty input never matches, and a null macAddress matches nothing.
        return TextUtils.isEmpty(address)?false:address.equalsIgnoreCase(macAddress);
    }
    @Override
    public final Object clone(){
        try{
            // A shallow copy is enough here, because every field is final and either a String or
            // an int.
            return super.clone();
        }catch(final CloneNotSupportedException e){
            e.printStackTrace();
            return null;
        }
    }
    @Override
    public boolean equals(final Object obj){
        if(this==obj) return true;
        if(obj==null) return false;
        try{
            if(obj instanceof PrinterAddress){
                final PrinterAddress other=(PrinterAddress)obj;
                // The type must match exactly: "AA:BB" of type 1 equals "aa:bb" of type 1 but not
                // "AA:BB" of type 2.
                if(addressType!=other.addressType) return false;
                return matchesAddress(other.macAddress);
            }else if(obj instanceof String)
                return matchesAddress((String)obj);
        }catch(final Exception e){
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public int hashCode(){
        // The MAC without case, as equals compares it.
        return Objects.hash(macAddress==null?null:macAddress.toUpperCase(Locale.ROOT),addressType);
    }
    @Override
    public String toString(){
        return "PrinterAddress [shownName="+shownName+", macAddress="+macAddress+", addressType="+AddressTypes.nameOf(addressType)+"]";
    }
}

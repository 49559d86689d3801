/*
 * Printer address that also carries an int extra and an optional RSSI reading, keeping the
 * inherited MAC-and-type hashCode.
 */
package app.dzprinter;

import addressing.AddressTypes;

public final class PrinterAddressWithRssi extends PrinterAddress{
    public final int extra;
    public final Integer rssi;
    public PrinterAddressWithRssi(final PrinterAddress address,final int extra,final Integer rssi){
        super(address.addressType,address.shownName,address.macAddress);
        this.extra=extra;
        this.rssi=rssi;
    }
    @Override
    public final boolean equals(final Object obj){
        if(this==obj) return true;
        if(obj==null||!super.equals(obj)) return false;
        // A plain PrinterAddress or MAC string that passed super.equals counts as equal, so extra
        // and rssi are compared only between two instances of this class.
        try{if(!(obj instanceof PrinterAddressWithRssi))
                return (obj instanceof PrinterAddress)||(obj instanceof String);
            final PrinterAddressWithRssi other=(PrinterAddressWithRssi)obj;
            final Integer rssi=other.rssi;
            if(extra!=other.extra) return false;
            // A null rssi matches only null, and otherwise Integer.equals compares values, so -60
            // equals -60.
            if(this.rssi==null){if(rssi!=null) return false;
            }else
                return this.rssi.equals(rssi);
        }catch(final Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
    @Override
    public final String toString(){
        return "PrinterAddress [shownName="+shownName+", macAddress="+macAddress+", addressType="+AddressTypes.nameOf(addressType)+", rssi="+rssi+"]";
    }
}

/*
 * Builds a type-1 PrinterAddress with no display name for a MAC and pairs it with a PIN. Every
 * path through the constructor sets that PIN to "0000".
 */
package app.dzprinter;

import android.text.TextUtils;

import bluetooth.BluetoothUtils;
import bluetooth.StateSnapshot;

public final class PrinterAddressHolder{
    public final PrinterAddress address;
    public final String pin;
    public PrinterAddressHolder(final String macAddress){
        final PrinterAddress address=new PrinterAddress(1,null,macAddress);
        String pin=null;
        // no pin given: fall back to the default one
        if(TextUtils.isEmpty(pin)){
            BluetoothUtils.classifyDeviceName(null,new StateSnapshot());
            pin="0000";
        }
        this.address=address;
        this.pin=pin;
    }
}

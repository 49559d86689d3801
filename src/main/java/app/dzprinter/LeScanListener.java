/*
 * Feeds BLE scan callbacks to a BondStateMachine. Each sighting goes through toPrinterAddress, and
 * when that returns an address it is posted as job 7 to the owner's handler under the owner's
 * lock.
 */
package app.dzprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.connection.ExecutorJob;

public final class LeScanListener implements BluetoothAdapter.LeScanCallback{
    public final BondStateMachine owner;
    public LeScanListener(final BondStateMachine owner){
        this.owner=owner;
    }
    @Override
    public final void onLeScan(final BluetoothDevice device,final int rssi,final byte[] scanRecord){
        // Results that arrive after the owner clears leScanCallback are dropped.
        if(owner.leScanCallback==null)
            return;

        final PrinterAddressWithRssi address=BondStateMachine.toPrinterAddress(device,rssi);
        if(address!=null){
            final ExecutorJob msg=new ExecutorJob(7);msg.source=this;msg.value=address;
            synchronized(owner.lock){
                if(owner.handler==null) return;
                owner.handler.post(msg);
            }
        }

    }
}

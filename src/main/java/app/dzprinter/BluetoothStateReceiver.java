/*
 * Turns Android Bluetooth broadcasts into work for a BondStateMachine. The mode is fixed at
 * construction: mode 0 turns discovery found and name-changed intents into job 8, posted to the
 * owner's handler under the owner's lock. Any other mode forwards adapter state, bond state and
 * pairing-request intents straight to the owner's callbacks on the receiving thread.
 */
package app.dzprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bluetooth.core.Logger;
import app.connection.ExecutorJob;

public final class BluetoothStateReceiver extends BroadcastReceiver{

    /**
     * Chooses the branch in onReceive and never changes, so one instance handles only one of the
     * two groups of actions.
     */
    public final int mode;
    public final BondStateMachine owner;

    public BluetoothStateReceiver(final BondStateMachine owner,final int mode){
        super();
        this.mode=mode;
        this.owner=owner;
    }

    @Override
    public final void onReceive(final Context context,final Intent intent){
        // mode 0 handles classic discovery results, any other mode adapter and bond changes
        switch(mode){
            case 0:
                // Discovery results are dropped while the owner has no discovery receiver; this
                // check reads the field without taking the lock.
                if(owner.discoveryReceiver==null) return;

                final String action=intent.getAction();
                // Action names are compared ignoring case, and a first sighting and a name change
                // produce the same job.
                if("android.bluetooth.device.action.FOUND".equalsIgnoreCase(action)||"android.bluetooth.device.action.NAME_CHANGED".equalsIgnoreCase(action)){
                    final BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Integer rssi=null;
                    // Only negative readings are kept, so 0 becomes null; 0 is also what getShort
                    // returns when the extra is absent. A missing extras bundle throws inside the
                    // try and leaves rssi null.
                    try{short s=intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                    if(s<0) rssi=(int)s;}catch(final Throwable ignored){}
                    // When toPrinterAddress returns null, nothing is posted.
                    final PrinterAddressWithRssi address=BondStateMachine.toPrinterAddress(device,rssi);
                    if(address!=null){
                        final ExecutorJob msg=new ExecutorJob(8);msg.source=this;msg.value=address;
                        // The handler is checked and used inside one lock, so the null check and
                        // the post see the same handler.
                        synchronized(owner.lock){
                            if(owner.handler==null) return;
                            owner.handler.post(msg);
                        }
                    }
                }
                break;

            default:

                final Logger log=BondStateMachine.LOG;
                if(intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)){
                    // -1 is the fallback when the extra is missing; it matches no case and is
                    // ignored.
                    final int state=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1);
                    switch(state){
                        case BluetoothAdapter.STATE_ON:
                            log.debug("BluetoothAdapter.STATE_ON");
                            owner.onAdapterStateChanged(state);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            log.debug("BluetoothAdapter.STATE_TURNING_ON");
                            owner.onAdapterStateChanged(state);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            log.debug("BluetoothAdapter.STATE_TURNING_OFF");
                            owner.onAdapterStateChanged(state);
                            break;
                        // STATE_OFF is only logged and the owner is not told.
                        case BluetoothAdapter.STATE_OFF:
                            log.debug("BluetoothAdapter.STATE_OFF");
                            break;
                    }
                }else if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                    final BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final int bondState=intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,-1);
                    switch(bondState){
                        case BluetoothDevice.BOND_NONE:
                            // The device is dereferenced for logging, so the intent must carry
                            // EXTRA_DEVICE.
                            log.debug("BluetoothDevice.BOND_NONE "+device.toString());
                            owner.onBondStateChanged(device,bondState);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            log.debug("BluetoothDevice.BOND_BONDED "+device.toString());
                            owner.onBondStateChanged(device,bondState);
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            log.debug("BluetoothDevice.BOND_BONDING "+device.toString());
                            owner.onBondStateChanged(device,bondState);
                            break;
                    }
                }else if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_PAIRING_REQUEST)){
                    final BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    log.debug("BluetoothDevice.ACTION_PAIRING_REQUEST "+device.toString());
                    // A pairing request goes through the bond callback with 10000, a value outside
                    // the three bond states above.
                    owner.onBondStateChanged(device,10000);
                }
        }
    }
}

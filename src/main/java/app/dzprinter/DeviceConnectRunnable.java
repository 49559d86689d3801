/*
 * Runs one of three jobs for a BondStateMachine, chosen by the constructor's mode: report a
 * status, trigger an update, or open an RFCOMM socket to the target printer. The connect job reads
 * the target MAC under the owner's lock and retries the SPP connection. It hands the socket, or
 * null, back through handleEvent. It keeps going only while it is the owner's connectThread. If
 * that field is replaced, the attempt stops and any socket is closed instead of delivered.
 */
package app.dzprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import bluetooth.BluetoothUtils;

public final class DeviceConnectRunnable implements Runnable{

    /**
     * The constructor does not set this, and run dereferences it in every mode, so it must be
     * assigned before run.
     */
    public BondStateMachine owner;
    public final int mode;

    public DeviceConnectRunnable(final int mode){
        super();
        this.mode=mode;
    }

    @Override
    public final void run(){
        switch(mode){
            case 0:
                owner.statusEvents.report(16777216,1,OperationStatus.Success);
                return;
            case 1:
                owner.update(true);
                return;
            default:
                final String macAddress;
                synchronized(owner.lock){
                    macAddress=owner.targetAddress!=null?owner.targetAddress.macAddress:null;
                }

                BluetoothDevice device;
                if(macAddress!=null){
                    try{
                        final BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
                        device=adapter!=null?BluetoothUtils.getRemoteDevice(adapter,macAddress):null;
                    }catch(final Throwable e){
                        // A lookup failure is logged and treated like a missing device, so
                        // handleEvent still receives a null socket.
                        BluetoothUtils.LOG.warn("BluetoothUtils.getRemoteDevice(%s) failed for %s",new Object[]{macAddress,e.toString()});
                        device=null;
                    }
                }else
                    device=null;

                BluetoothSocket socket=null;
                if(device!=null){
                    // up to ten attempts, stopping once this thread is no longer the owner's connect thread
                    int count=0;
                    for(;count<10;++count){
                        // Waits 10 ms before the first attempt and 200 ms before each retry, so
                        // ten failures sleep 10+9×200 = 1810 ms in all.
                        final long sleepTime=count==0?10:200;
                        try{
                            Thread.sleep(sleepTime);
                        }catch(final InterruptedException ignored){}
                        synchronized(owner.lock){if(owner.connectThread!=Thread.currentThread()) break;}
                        try{
                            socket=device.createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID);
                            socket.connect();
                            break;
                        }catch(final IOException ignored){
                            if(socket!=null)
                                BluetoothUtils.closeSocket(socket);socket=null;
                        }
                    }
                }
                synchronized(owner.lock){
                    // Checked again under the lock, so a socket is handed over only if no newer
                    // connect thread took over during the last attempt.
                    if(owner.connectThread==Thread.currentThread()) owner.handleEvent(8388608,socket);
                    else{if(socket!=null) BluetoothUtils.closeSocket(socket);}
                }
        }
    }
}

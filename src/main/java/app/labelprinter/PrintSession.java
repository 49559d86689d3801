/*
 * PrintEngineFactory variant that holds a Bluetooth print session's collaborators and hands out a
 * StreamTaskImpl as its pipe step. The status reader and the printer are always null.
 * prepareLooper builds the StreamTaskImpl from the static sessionFactory and the transport, so
 * createHandler returns null until prepareLooper has run.
 */
package app.labelprinter;

import android.app.Application;
import android.os.Looper;

import app.bluetooth.MultiBroadcastReceiver;
import app.channel.ChannelManager;
import app.pipe.PipeHandler;
import app.pipe.PipeOutput;
import app.pipe.PipeStep;
import app.task.TaskExecutor;
import printer.PrinterEventForwarder;

public final class PrintSession extends PrintEngineFactory {

    public static TaskExecutor sessionFactory;  //全局共享

    public StreamTaskImpl stateMachine;
    public BluetoothConnection transport;
    public String deviceName;          //实例属性
    public PrinterEventForwarder connector;
    public Application application;
    public ProtocolStep receiver;
    public MultiBroadcastReceiver broadcastListener;
    public ChannelManager channelManager;

    /**
     * Looper.prepare throws if the thread already has a looper, hence the check first.
     */
    public final void prepareLooper() {
        try {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            // Sits in finally, so the state machine is still created when preparing the looper
            // fails and the catch returns early.
            stateMachine = new StreamTaskImpl(sessionFactory, transport);
        }
    }

    public final void unregisterReceiver() {
        try {
            // Unregistering a receiver that is not registered throws; any such throwable is
            // swallowed, so repeat calls do nothing.
            application.unregisterReceiver(broadcastListener);
        } catch (Throwable ignored) {}
    }

    @Override
    public final PipeOutput createStatusReader() {
        return null;
    }

    @Override
    public final PipeStep createHandler() {
        return stateMachine;
    }

    @Override
    public final PipeHandler createPrinter() {
        return null;
    }

}

/*
 * Turns message 2 into owner command 805306368 and ignores all others; it runs on the Looper of
 * the thread that builds it.
 */
package app.dzprinter;

import android.os.Handler;
import android.os.Message;

public final class PrinterMessageHandler extends Handler{
    public final BondStateMachine owner;

    public PrinterMessageHandler(final BondStateMachine owner){
        super();
        this.owner=owner;
    }

    @Override
    public final void handleMessage(final Message msg){
        if(msg.what==2)
            owner.handleCommand(805306368);
    }
}

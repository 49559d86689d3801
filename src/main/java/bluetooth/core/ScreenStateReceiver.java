/*
 * Receives the screen on, screen off and user-present broadcasts registered by
 * CoreApplication.registerReceivers, and does nothing with them.
 */
package bluetooth.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenStateReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
    }
}

/*
 * Implements Android's activity lifecycle callbacks, but every override has an empty body, so
 * registering it has no effect on the app. All seven are written out because the platform
 * interface declares them abstract. No field or state is kept between calls.
 */
package bluetooth.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** The SDK watches activities only to know whether the app is in front; it keeps no state here. */
public final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Ignores both the activity and any saved state bundle.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

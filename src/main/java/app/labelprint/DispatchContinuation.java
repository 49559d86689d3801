package app.labelprint;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import app.permissions.PluginUtils;

/** Suspend block that stores {@link #retained} under {@link #callback} in the preferences it receives. */
public final class DispatchContinuation extends p1.g_2 implements kotlin.jvm.functions.Function2 {
    public final Preferences.Key callback;
    public final boolean retained;
    public Object value;

    public DispatchContinuation(Preferences.Key callback, boolean retained, n1.d_2 continuation) {
        super(2, continuation);
        this.callback = callback;
        this.retained = retained;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each invocation runs on a fresh step built by create, so value is never shared between
        // calls.
        DispatchContinuation continuation = (DispatchContinuation) create(obj, (n1.d_2) obj2);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final n1.d_2 create(Object obj, n1.d_2 continuation) {
        DispatchContinuation step = new DispatchContinuation(callback, retained, continuation);
        step.value = obj;
        return step;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failure result is rethrown before the preferences are touched. value must be the
        // MutablePreferences given to create. The stored flag is always retained, never obj.
        PluginUtils.unwrapAndThrow(obj);
        MutablePreferences preferences = (MutablePreferences) value;
        Boolean flag = retained;
        preferences.set(callback, flag);
        return kotlin.Unit.INSTANCE;
    }
}

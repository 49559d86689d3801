/*
 * Moves a shared AtomicInteger session state to a new value and builds, without throwing, a
 * ProtocolException for the code; the state has changed even if the caller never throws what it
 * gets back.
 */
package errors;

import app.protocol.ProtocolException;
import java.util.concurrent.atomic.AtomicInteger;

/** Session failures: the session moves to the given state and the error is returned to throw. */
public final class SessionErrors {
    private SessionErrors() {
    }

    public static ProtocolException createError(AtomicInteger state, int newState, int code) {
        state.set(newState);
        return new ProtocolException(code);
    }
}

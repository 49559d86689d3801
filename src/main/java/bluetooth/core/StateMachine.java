package bluetooth.core;

import android.os.Handler;

/**
 * Hierarchical state machine. The state int holds up to four nested levels, one per byte, with the
 * outermost in the top byte; 0x01020000 is level 2 inside level 1.
 */
public abstract class StateMachine {
    public static final Logger LOG = Logger.of("MiniFsm");
    public int counter = 0;
    public Handler handler = null;
    public final String name;
    public byte phase = 0;
    public int pendingArg1;
    public Object pendingObj;
    public int pendingWhat;
    public int state = 0;

    public StateMachine(String str) {
        this.name = str;
    }

    /**
     * Must first run on a thread that has a Looper. The handler binds to that looper and sends
     * every message to dispatch.
     */
    public final synchronized void ensureHandler() {
        if (this.handler == null) {
            MessageHandler messageHandler = new MessageHandler(0);
            messageHandler.owner = this;
            this.handler = new Handler(messageHandler);
        }
    }

    /**
     * Offers the event from the innermost level outward. Returns the first nonzero handler result,
     * 1 if a handler changed state, or 0 if no level took it. Handler exceptions are logged and
     * count as 0.
     */
    public int dispatch(int i, int i2, Object obj) {
        int iLowestByteMask = lowestByteMask(this.state);
        int startState = this.state;
        // offer the event to each nested state level, lowest byte first
        while (true) {
            int current = this.state;
            int result = 0;
            // Once the mask has shifted past the top byte it is 0 and dispatch ends. State 0 ends
            // it at once.
            if ((current & iLowestByteMask) == 0) {
                return 0;
            }
            try {
                result = handleEvent(obj, current & iLowestByteMask, i, i2);
            } catch (Exception e) {
                LOG.error("%s.stateEvent(0x%08X, 0x%08X, %d, ...) failed for exception [%s]!", this.name, Integer.valueOf(this.state & iLowestByteMask), Integer.valueOf(i), Integer.valueOf(i2), e.getMessage());
            }
            if (result != 0) {
                return result;
            }
            // A state change stops dispatch so outer levels never see the event under the old
            // state.
            if (startState != this.state) {
                return 1;
            }
            iLowestByteMask <<= 8;
        }
    }

    public abstract int handleEvent(Object obj, int i, int i2, int i3);

    public static int lowestByteMask(int i) {
        // Mask keeping the bytes from the lowest nonzero byte upward. 0x01020000 gives 0xFFFF0000
        // (-65536), and 0 gives 0.
        return (i & 255) == 0 ? (i & 65280) == 0 ? (i & 16711680) == 0 ? (i & (-16777216)) == 0 ? 0 : (-16777216) : (-65536) : (-256) : (-1);
    }

    /**
     * Without a handler the runnable is dropped.
     */
    public final synchronized void post(Runnable runnable) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        handler.post(runnable);
    }

    public final void removeMessages(int i) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        // Ids 0 to 9 are shifted into the private range, so 0 equals the default timer id and 1
        // the alt one.
        if (i >= 0 && i < 10) {
            i += 2130706675;
        }
        handler.removeMessages(i);
    }

    public final void cancelDefault() {
        removeMessages(2130706675);
    }

    public final void sendDelayedDefault(long j) {
        sendDelayed(j, 2130706675);
    }

    public final void sendDelayed(long j, int i) {
        // Any pending message with this id is removed first, so a repeat call restarts the delay.
        removeMessages(i);
        ensureHandler();
        if (i >= 0 && i < 10) {
            i += 2130706675;
        }
        this.handler.sendEmptyMessageDelayed(i, j);
    }

    public final void cancelAlt() {
        removeMessages(2130706676);
    }

    public final void sendDelayedAlt(long j) {
        sendDelayed(j, 2130706676);
    }

    /**
     * Exits levels from the innermost up to the level shared with the new state (event
     * 2130706674), sets the state, then enters the new levels outward-in (event 2130706673). Calls
     * made while this runs are deferred, and the last one wins.
     */
    public final void transition(int i, int i2, Object obj) {
        int current = this.state;
        if (i == current) {
            return;
        }
        if (this.phase != 0) {
            this.phase = (byte) 2;
            this.pendingWhat = i;
            this.pendingArg1 = i2;
            this.pendingObj = obj;
            return;
        }
        // E.g. 0x01020000 to 0x01030000: the shared mask is 0xFF000000, level 0x01020000 is exited
        // once and 0x01030000 entered once.
        int iLowestByteMask = lowestByteMask(current);
        int iLowestByteMask2 = lowestByteMask(i);
        int i3;
        // find the deepest level shared by the old and the new state
        for (i3 = -1; i3 != 0 && (this.state & i3) != (i3 & i); i3 <<= 8) {
        }
        // Nonzero phase marks exit and entry handlers as running, so nested transition calls are
        // only recorded.
        this.phase = (byte) 1;
        try {
            while (iLowestByteMask != i3) {
                handleEvent(obj, this.state & iLowestByteMask, 2130706674, i2);
                iLowestByteMask <<= 8;
            }
            this.state = i;
            int i4 = 0xff000000 | (i3 >>> 8);
            // Masking the sign bit lets wider masks compare larger. A move to an ancestor, such as
            // 0x01020000 to 0x01000000, enters nothing.
            if ((i4 & 2147483647) <= (iLowestByteMask2 & 2147483647)) {
                while (true) {
                    handleEvent(obj, i & i4, 2130706673, i2);
                    if (i4 == iLowestByteMask2) {
                        break;
                    }
                    i4 |= i4 >>> 8;
                }
            }
        } catch (RuntimeException e) {
            // A handler that throws leaves the machine free for later transitions.
            this.phase = (byte) 0;
            throw e;
        }
        // A transition requested during the handlers runs now, after phase is reset to 0.
        if (this.phase == 2) {
            this.phase = (byte) 0;
            Object obj2 = this.pendingObj;
            this.pendingObj = null;
            transition(this.pendingWhat, this.pendingArg1, obj2);
            return;
        }
        this.phase = (byte) 0;
    }

    public final void setState(int i) {
        transition(i, 0, null);
    }
}

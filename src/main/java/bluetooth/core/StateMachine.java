/*
 * Hierarchical state machine whose state is packed into the four bytes of an int. The high byte is
 * the top level and each lower non-zero byte is a nested level. dispatch offers an event to the
 * deepest level first and then to each parent. transition sends exit events from the old deepest
 * level up to the level shared with the new state, stores the new state, then sends enter events
 * down to the new deepest level. Delayed timer messages come back through a Handler whose
 * MessageHandler calls dispatch.
 */
package bluetooth.core;

import android.os.Handler;

public abstract class StateMachine {
    public static final Logger LOG = Logger.of("MiniFsm");
    public int counter = 0;
    public Handler handler = null;
    public final String name;
    /**
     * 0 when idle, 1 during a transition, 2 when a handler asked for another transition meanwhile.
     */
    public byte phase = 0;
    public int pendingArg1;
    public Object pendingObj;
    public int pendingWhat;
    public int state = 0;

    public StateMachine(String name) {
        this.name = name;
    }

    public final synchronized void ensureHandler() {
        // The Handler is bound to the looper of the thread that first calls this.
        if (this.handler == null) {
            MessageHandler messageHandler = new MessageHandler(0);
            messageHandler.owner = this;
            this.handler = new Handler(messageHandler);
        }
    }

    public int dispatch(int event, int arg, Object data) {
        // For example state 0x01020000 tries handleEvent with 0x01020000, then 0x01000000, then
        // returns 0.
        int iLowestByteMask = lowestByteMask(this.state);
        int startState = this.state;
        // offer the event to each nested state level, lowest byte first
        while (true) {
            int current = this.state;
            int result = 0;
            if ((current & iLowestByteMask) == 0) {
                return 0;
            }
            try {
                result = handleEvent(data, current & iLowestByteMask, event, arg);
            } catch (Exception e) {
                LOG.error("%s.stateEvent(0x%08X, 0x%08X, %d, ...) failed for exception [%s]!", this.name, Integer.valueOf(this.state & iLowestByteMask), Integer.valueOf(event), Integer.valueOf(arg), e.getMessage());
            }
            if (result != 0) {
                return result;
            }
            // A handler that changed the state without returning a result still counts as handled,
            // and the parents are skipped.
            if (startState != this.state) {
                return 1;
            }
            iLowestByteMask <<= 8;
        }
    }

    public abstract int handleEvent(Object data, int state, int event, int arg);

    public static int lowestByteMask(int state) {
        // Returns a mask covering the deepest non-zero byte and every byte above it. For example
        // 0x01020000 gives 0xFFFF0000, and 0 gives 0.
        return (state & 255) == 0 ? (state & 65280) == 0 ? (state & 16711680) == 0 ? (state & (-16777216)) == 0 ? 0 : (-16777216) : (-65536) : (-256) : (-1);
    }

    public final synchronized void post(Runnable runnable) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        handler.post(runnable);
    }

    public final void removeMessages(int id) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        // Ids 0 to 9 are short names for message codes from 2130706675 upward; the default timer
        // is id 0 and the alternate timer is id 1.
        if (id >= 0 && id < 10) {
            id += 2130706675;
        }
        handler.removeMessages(id);
    }

    public final void cancelDefault() {
        removeMessages(2130706675);
    }

    public final void sendDelayedDefault(long delayMs) {
        sendDelayed(delayMs, 2130706675);
    }

    public final void sendDelayed(long delayMs, int id) {
        // Removing first keeps at most one pending message for each id.
        removeMessages(id);
        ensureHandler();
        if (id >= 0 && id < 10) {
            id += 2130706675;
        }
        this.handler.sendEmptyMessageDelayed(id, delayMs);
    }

    public final void cancelAlt() {
        removeMessages(2130706676);
    }

    public final void sendDelayedAlt(long delayMs) {
        sendDelayed(delayMs, 2130706676);
    }

    public final void transition(int newState, int arg, Object data) {
        int current = this.state;
        if (newState == current) {
            return;
        }
        // Inside a running transition the request is only recorded. If several requests arrive,
        // the last one wins, and it runs after the current transition ends.
        if (this.phase != 0) {
            this.phase = (byte) 2;
            this.pendingWhat = newState;
            this.pendingArg1 = arg;
            this.pendingObj = data;
            return;
        }
        int iLowestByteMask = lowestByteMask(current);
        int iLowestByteMask2 = lowestByteMask(newState);
        int sharedMask;
        // find the deepest level shared by the old and the new state
        for (sharedMask = -1; sharedMask != 0 && (this.state & sharedMask) != (sharedMask & newState); sharedMask <<= 8) {
        }
        this.phase = (byte) 1;
        try {
            while (iLowestByteMask != sharedMask) {
                // The exit event sees the old state, because the state is replaced only after
                // every exit.
                handleEvent(data, this.state & iLowestByteMask, 2130706674, arg);
                iLowestByteMask <<= 8;
            }
            this.state = newState;
            // The sign bit is masked off so that masks compare by how many bytes they cover. If
            // the new state is at or above the shared level, nothing is entered. Going from
            // 0x01020000 to 0x01000000 exits the child only.
            int enterMask = 0xff000000 | (sharedMask >>> 8);
            if ((enterMask & 2147483647) <= (iLowestByteMask2 & 2147483647)) {
                while (true) {
                    handleEvent(data, newState & enterMask, 2130706673, arg);
                    if (enterMask == iLowestByteMask2) {
                        break;
                    }
                    enterMask |= enterMask >>> 8;
                }
            }
        } catch (RuntimeException e) {
            // A handler that throws leaves the machine free for later transitions.
            this.phase = (byte) 0;
            throw e;
        }
        // A transition requested by an enter or exit handler runs now, starting from the state
        // just set.
        if (this.phase == 2) {
            this.phase = (byte) 0;
            Object pendingData = this.pendingObj;
            this.pendingObj = null;
            transition(this.pendingWhat, this.pendingArg1, pendingData);
            return;
        }
        this.phase = (byte) 0;
    }

    public final void setState(int newState) {
        // Setting state 16777216 (0x01000000) from 0 sends a single enter event and no exit
        // events.
        transition(newState, 0, null);
    }
}

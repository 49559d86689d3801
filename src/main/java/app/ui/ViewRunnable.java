/*
 * Packs eleven unrelated deferred actions into one Runnable: kind, fixed at construction, picks a
 * branch of run(), and target is cast to whatever that branch needs, so a mismatched pair fails
 * with ClassCastException. The branches drive list auto-scrolling frame by frame, fade a fast
 * scroller out, flush a RecyclerView's pending item animations, refresh toolbar and drop-down view
 * state, stop a Looper, mark a BLE printer disconnected, start a label-printer session with its
 * two queue workers, and run a printer connection's buffer-watch loop. Only the auto-scroll branch
 * reposts itself; every other branch does its work once and returns.
 */
package app.ui;

import B.A_2;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.AutoScrollHelper;
import androidx.core.widget.ListViewAutoScrollHelper;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.FastScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.platform.views.ViewAdapter;
import app.dzprinter.ConnectionState;
import app.labelprinter.BaseSession;
import app.labelprinter.Operation;
import app.labelprinter.PrinterConnection;
import app.labelprinter.QueueWorker;
import queue.QueueHolder;
import app.labelprinter.model.BufferFreeEvent;
import app.protocol.ProtocolException;
import settings.PrinterSettings;
import bluetooth.BluetoothBlePrinter;

import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.DropDownListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class ViewRunnable implements Runnable {
    /**
     * Kinds 0 to 9 have their own case; every other value, including the 10 set by the ViewAdapter
     * constructor, reaches the default branch.
     */
    public final int kind;
    /**
     * Not final and left null by the one-argument constructor, so it must be assigned before
     * run(), since every branch reads it.
     */
    public Object target;

    public ViewRunnable(int kind) {
        this.kind = kind;
    }

    public ViewRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The marker argument is ignored; this constructor always produces kind 10.
     */
    public ViewRunnable(ViewAdapter target, int marker) {
        this.kind = 10;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public void run() {
        ActionMenuPresenter presenter;
        switch (this.kind) {
            case 0:
                ListViewAutoScrollHelper helper = (ListViewAutoScrollHelper) this.target;
                // While helper.o stays set, each run advances the scroll by one frame; once it is
                // cleared the runnable stops reposting itself.
                if (helper.o) {
                    // On the first frame after helper.m is set, the scroller's clocks e and f
                    // restart at the current animation time and g is reset to -1, so the time test
                    // below cannot fire until g becomes positive.
                    if (helper.m) {
                        helper.m = false;
                        AutoScrollHelper.ClampedScroller scroller = helper.a;
                        long now = AnimationUtils.currentAnimationTimeMillis();
                        scroller.e = now;
                        scroller.g = -1L;
                        scroller.f = now;
                        scroller.h = 0.5f;
                    }
                    long stopTime = helper.a.g;
                    View view = helper.c;
                    // Scrolling ends when g is positive and more than i milliseconds have passed
                    // since g, or when helper.e() returns false; with g at 0 or -1 only helper.e()
                    // can end it.
                    if ((stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > helper.a.g + helper.a.i) || !helper.e()) {
                        helper.o = false;
                        break;
                    } else {
                        // If helper.n is set, one ACTION_CANCEL event (action 3) is sent to the
                        // view first, and n is cleared so it goes out only once.
                        if (helper.n) {
                            helper.n = false;
                            long uptime = SystemClock.uptimeMillis();
                            MotionEvent cancelEvent = MotionEvent.obtain(uptime, uptime, 3, 0.0f, 0.0f, 0);
                            view.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        AutoScrollHelper.ClampedScroller activeScroller = helper.a;
                        // An f of 0 means the clocks were never started, so no elapsed time can be
                        // measured.
                        if (activeScroller.f == 0) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long current = AnimationUtils.currentAnimationTimeMillis();
                        float value = activeScroller.a(current);
                        // The factor is 4v(1 - v): v of 0 or 1 gives 0 and v of 0.5 gives 1, so
                        // the step is largest in the middle of the ramp.
                        float factor = ((-4.0f) * value * value) + (value * 4.0f) + 0.0f;
                        // The distance is elapsed time times factor times d; for example 16 ms
                        // since the last frame, factor 1 and d of 0.5 scroll the list by 8 pixels,
                        // truncated toward zero. f moves to now so the next frame measures only
                        // its own interval.
                        long elapsed = current - activeScroller.f;
                        activeScroller.f = current;
                        helper.q.scrollListBy((int) (((float) elapsed) * factor * activeScroller.d));
                        Field viewField = A_2.a;
                        // Reposting for the next animation frame and returning skips the break,
                        // keeping the scroll loop alive.
                        view.postOnAnimation(this);
                        return;
                    }
                }
                break;
            case 1:
                FastScroller fastScroller = (FastScroller) this.target;
                int animationState = fastScroller.v;
                ValueAnimator valueAnimator = fastScroller.u;
                // State 1 cancels the running animator first, state 2 goes straight on, and any
                // other state leaves the scroller untouched.
                if (animationState != 1) {
                    if (animationState != 2) {
                        return;
                    }
                } else {
                    valueAnimator.cancel();
                }
                // The fade restarts from the animator's current value, so one cut off at 0.6 runs
                // from 0.6 down to 0 over 500 ms, with the state held at 3 meanwhile.
                fastScroller.v = 3;
                valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                return;
            case 2:
                RecyclerView recyclerView = (RecyclerView) this.target;
                // Nothing happens without an item animator, or when its removal, move, change and
                // addition lists are all empty.
                RecyclerView.ItemAnimator animator = recyclerView.H;
                if (animator != null) {
                    DefaultItemAnimator itemAnimator = (DefaultItemAnimator) animator;
                    ArrayList removals = itemAnimator.e;
                    boolean noRemovals = removals.isEmpty();
                    ArrayList moves = itemAnimator.g;
                    boolean noMoves = moves.isEmpty();
                    ArrayList changes = itemAnimator.h;
                    boolean noChanges = changes.isEmpty();
                    ArrayList additions = itemAnimator.f;
                    boolean noAdditions = additions.isEmpty();
                    if (noRemovals && noMoves && noAdditions && noChanges) {
                        return;
                    }
                    Iterator it = removals.iterator();
                    if (it.hasNext()) {
                        it.next().getClass();
                        throw new ClassCastException();
                    }
                    // Pending removals are cleared; moves, changes and additions are then each
                    // copied into a new batch registered in j, k or i before the source list is
                    // cleared, and an emptied batch is removed from that holder again.
                    removals.clear();
                    if (!noMoves) {
                        ArrayList moveBatch = new ArrayList();
                        moveBatch.addAll(moves);
                        itemAnimator.j.add(moveBatch);
                        moves.clear();
                        if (!noRemovals) {
                            G0.h_2.j(moveBatch.get(0));
                            throw null;
                        }
                        Iterator batchIterator = moveBatch.iterator();
                        if (batchIterator.hasNext()) {
                            G0.h_2.j(batchIterator.next());
                            throw null;
                        }
                        moveBatch.clear();
                        itemAnimator.j.remove(moveBatch);
                    }
                    if (!noChanges) {
                        ArrayList changeBatch = new ArrayList();
                        changeBatch.addAll(changes);
                        itemAnimator.k.add(changeBatch);
                        changes.clear();
                        if (!noRemovals) {
                            G0.h_2.j(changeBatch.get(0));
                            throw null;
                        }
                        Iterator batchIterator = changeBatch.iterator();
                        if (batchIterator.hasNext()) {
                            G0.h_2.j(batchIterator.next());
                            throw null;
                        }
                        changeBatch.clear();
                        itemAnimator.k.remove(changeBatch);
                    }
                    if (!noAdditions) {
                        ArrayList additionBatch = new ArrayList();
                        additionBatch.addAll(additions);
                        itemAnimator.i.add(additionBatch);
                        additions.clear();
                        if (!noRemovals || !noMoves || !noChanges) {
                            Math.max(!noMoves ? itemAnimator.c : 0L, !noChanges ? itemAnimator.d : 0L);
                            additionBatch.get(0).getClass();
                            throw new ClassCastException();
                        }
                        Iterator batchIterator = additionBatch.iterator();
                        if (batchIterator.hasNext()) {
                            batchIterator.next().getClass();
                            throw new ClassCastException();
                        }
                        additionBatch.clear();
                        itemAnimator.i.remove(additionBatch);
                    }
                    return;
                }
                return;
            case 3:
                ((StaggeredGridLayoutManager) this.target).J();
                return;
            case 4:
                PrinterSettings printerSettings = (PrinterSettings) this.target;
                BluetoothBlePrinter bluetoothBlePrinter = printerSettings.printer;
                // 1 << 24 is 16777216; the state is stored before the Disconnected callback runs
                // for the device held in the settings.
                bluetoothBlePrinter.setState(1 << 24);
                bluetoothBlePrinter.onConnectionChanged(printerSettings.device, ConnectionState.Disconnected);
                return;
            case 5:
                DropDownListView drawableView = (DropDownListView) this.target;
                // q is cleared first so the drawableStateChanged() call that follows already sees
                // it as null.
                drawableView.q = null;
                drawableView.drawableStateChanged();
                return;
            case 6:
                ActionMenuView actionMenuView = ((Toolbar) this.target).e_3;
                // The toolbar's menu view or its presenter may be absent, in which case nothing is
                // done.
                if (actionMenuView != null && (presenter = actionMenuView.w) != null) {
                    presenter.j();
                }
                return;
            case 7:
                ((Looper) this.target).quit();
                return;
            case 8:
                BaseSession baseSession = (BaseSession) this.target;
                // Configuration goes out before either worker is submitted, and waitLoop() runs on
                // this thread only after both are handed to the connection's executors.
                try {
                    baseSession.sendConfig();
                    QueueHolder responseParser = baseSession.responseParser;
                    ((PrinterConnection) responseParser.connection).dataExecutor.execute(new QueueWorker(responseParser, 1));
                    QueueHolder responseParser2 = baseSession.responseParser;
                    ((PrinterConnection) responseParser2.connection).printExecutor.execute(new QueueWorker(responseParser2, 0));
                    baseSession.waitLoop();
                } catch (ProtocolException e) {
                    baseSession.reportError(e);
                } catch (Exception e) {
                    e.getMessage();
                }
                return;
            case 9:
                try {
                    // Runs until the thread is interrupted, the state becomes 0 or 3, or an
                    // exception escapes; any exception, including the InterruptedException thrown
                    // by wait() or poll() on interrupt, ends the loop and sets printExecutor to
                    // null.
                    while (!Thread.currentThread().isInterrupted()) {
                        // In state 2 the thread waits on lock until notified; the state is checked
                        // under the lock and re-read after waking.
                        synchronized (((PrinterConnection) this.target).lock) {
                            if (((PrinterConnection) this.target).state == 2) {
                                ((PrinterConnection) this.target).lock.wait();
                            }
                        }
                        int currentState = ((PrinterConnection) this.target).state;
                        // States 0 and 3 end the loop; any other state, including 2 after a
                        // notify, goes on to the buffer check.
                        if (((PrinterConnection) this.target).state == 0 || ((PrinterConnection) this.target).state == 3) {
                            break;
                        }
                        synchronized (((PrinterConnection) this.target).lock) {
                            // Under lock, a BufferFreeEvent carrying the current counter value is
                            // dispatched only while at most 4 entries are queued and state isn't
                            // 3.
                            if (((PrinterConnection) this.target).commandQueue.size() <= 4 && ((PrinterConnection) this.target).state != 3) {
                                BufferFreeEvent bufferFreeEvent = new BufferFreeEvent();
                                bufferFreeEvent.code = ((PrinterConnection) this.target).counter.get();
                                ((PrinterConnection) this.target).dispatcher.dispatch(bufferFreeEvent);
                            }
                        }
                        // Each pass removes at most one queued operation, waiting up to 2 seconds,
                        // so an idle connection repeats the buffer check about every 2 seconds.
                        Operation operation = (Operation) ((PrinterConnection) this.target).commandQueue.poll(2L, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    ((PrinterConnection) this.target).printExecutor = null;
                }
                return;
            // Kind 10 and any unlisted kind only read the adapter's target and return; a target
            // that isn't a ViewAdapter fails the cast.
            default:
                Object adapterTarget = ((ViewAdapter) this.target).target;
                return;
        }
    }
}

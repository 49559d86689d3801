/*
 * Sends Flutter platform-view, system UI, haptic and clipboard requests, app-compat menu
 * callbacks, label printer commands and RFID status queries through one class. Each method casts
 * target to the type it needs: a PlatformViewsController for view calls, a PlatformPlugin for
 * system UI, haptics and clipboard, an ActionMenuPresenter for menu callbacks, a PrinterModel for
 * the density, error and flush commands, a Converter for the media query, PrinterFeatures for RFID
 * status, and a ByteArrayOutputStream for the command writers. If the instance holds another type,
 * the cast throws ClassCastException. onStatus and onError branch on kindId, and toString also
 * checks it.
 */
package app.labelprint;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.appcompat.widget.ActionMenuPresenter;
import io.flutter.embedding.android.MotionEventTracker;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import app.convert.Converter;
import app.device.DeviceUtils;
import app.flow.StepAdapter;
import app.permissions.PluginUtils;
import app.pipe.OutputBuffer;
import app.labelprinter.BluetoothConnection;
import app.labelprinter.IoAction;
import app.labelprinter.PrinterModel;
import app.labelprinter.ProtocolStep;
import app.labelprinter.ResponseListener;
import app.labelprinter.model.PrinterFeatures;
import app.labelprinter.model.PrinterInfo;
import app.resources.RfidPrinterBase;
import app.pipe.PipeOutput;

/**
 * Multi-purpose handler; {@link #kindId} selects which of its roles the instance plays
 * (platform views, system UI, label printer commands or RFID queries) and {@link #target}
 * holds the object it works on.
 */
public final class PlatformHandler implements D1.d_2, io.flutter.plugin.editing.b, PlatformViewsChannel.PlatformViewsHandler, MenuPresenter.Callback, j.l_2, IoAction, ProtocolStep, ResponseListener, PipeOutput {
    /**
     * Fixed at construction. onStatus and onError treat 10 as one command set and any other value
     * as the second set, toString handles 6 on its own, and the no-argument constructor sets 8.
     */
    public final int kindId;
    /**
     * Holds a different type for each role and is public and mutable. Callers must store the type
     * that matches the methods they will call.
     */
    public Object target;

    /**
     * Leaves target null, so any method that casts and dereferences target fails until a value is
     * assigned.
     */
    public PlatformHandler(int kindId) {
        this.kindId = kindId;
    }

    public PlatformHandler(int kindId, Object target) {
        this.kindId = kindId;
        this.target = target;
    }

    /**
     * Sets up the command-buffer role: writeLine, writeLabelSize and writePrintCount append to
     * this new in-memory stream.
     */
    public PlatformHandler() {
        this.kindId = 8;
        this.target = new ByteArrayOutputStream();
    }

    /**
     * Builds a flag set in the plugin's b field, clears bits for each overlay the caller wants to
     * keep visible, and only then calls plugin.b(), once, with the final value. An empty list adds
     * IMMERSIVE_STICKY to the starting flags, and a non-empty list starts without it.
     */
    public void applySystemUiOverlay(ArrayList modes) {
        io.flutter.plugin.platform.PlatformPlugin plugin = (io.flutter.plugin.platform.PlatformPlugin) target;
        // For example, a list holding only ordinal 1 starts without IMMERSIVE_STICKY. The loop
        // then clears HIDE_NAVIGATION and LAYOUT_HIDE_NAVIGATION, which leaves LAYOUT_STABLE,
        // LAYOUT_FULLSCREEN and FULLSCREEN.
        plugin.b = modes.isEmpty() ?
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
        for (int i = 0; i < modes.size(); i++) {
            // Ordinals other than 0 and 1 leave the flags unchanged. Repeated entries do no harm
            // because clearing a bit twice gives the same result.
            switch (((PlatformChannel.SystemUiOverlay) modes.get(i)).ordinal()) {
                case 0:
                    // keep the status bar visible
                    plugin.b &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                    break;
                case 1:
                    // keep the navigation bar visible
                    plugin.b &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    plugin.b &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    break;
            }
        }
        plugin.b();
    }

    /**
     * Finds the decor view through the plugin's activity and passes the index through
     * ApiLevelMapper.ordinal before choosing a constant. A mapped value outside 0 to 4 matches no
     * case, so no feedback is performed.
     */
    public void performHapticFeedback(int feedbackTypeIndex) {
        View view = ((io.flutter.embedding.android.FlutterActivity) ((io.flutter.plugin.platform.PlatformPlugin) target).c).getWindow().getDecorView();
        switch (mapping.ApiLevelMapper.ordinal(feedbackTypeIndex)) {
            case 0:
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                break;
            case 1:
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                break;
            case 2:
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                break;
            case 3:
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                break;
            case 4:
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                break;
        }
    }

    /**
     * After the submenu step, the close is forwarded to the presenter's own callback. If that
     * callback is null, nobody else is told about the close.
     */
    @Override
    public void onCloseMenu(MenuBuilder menu, boolean x) {
        // Only SubMenuBuilder menus get this extra call. The listener is still notified afterwards.
        if (menu instanceof SubMenuBuilder) {
            ((SubMenuBuilder) menu).parentMenu.getRootMenu().close(false);
        }

        MenuPresenter.Callback b = ((ActionMenuPresenter) target).callback;
        if (b != null) {
            b.onCloseMenu(menu, x);
        }
    }

    /**
     * Snaps the requested density to an index in a fixed table and writes the index, not the raw
     * value, to the printer connection. Kind 10 sends a D command and other kinds send a DENSITY
     * command, each ending in CRLF.
     */
    @Override
    public void onStatus(int density) throws IOException {
        switch (kindId) {
            case 10: {
                // Finds the first pair of neighbouring entries that brackets density and takes the
                // index of the nearer entry, choosing the lower index on a tie. For density 10,
                // the pair 8 and 12 sits at indices 7 and 8 and the deltas are 2 and 2, so the
                // result is 7. For 13, the pair 12 and 14 gives 1 and 1, so the result is 8.
                byte a[] = {0, 1, 2, 3, 4, 5, 6, 8, 12, 14, 15, 16, 18, 20, 26, 30};
                // Values above 30 are capped at 30, which matches the pair 26 and 30 and gives
                // index 15. A negative density matches no pair, so it is written unchanged.
                density = density > 30 ? 30 : density;
                for (int i = 0; i < a.length - 1; i++) {
                    if (density >= a[i] && density <= a[i + 1]) {
                        int delta = density - a[i];
                        int nextDelta = a[i + 1] - density;
                        if (delta > nextDelta) {
                            density = i + 1;
                        } else {
                            density = i;
                        }
                        break;
                    }
                }
                ((PrinterModel) target).connection.write(String.format("D%d\r\n", Integer.valueOf(density)));
                return;
            }
            default: {
                byte a[] = {0, 1, 2, 3, 4, 5, 6, 8, 12, 14, 15, 16, 18, 20, 26, 30};
                // Unlike branch 10, the index goes into a separate level variable whose start
                // value is used when no pair matches. Values above 30 therefore send 15, and
                // negative values send 6.
                int level = density > 30 ? a.length - 1 : 6;
                for (int i = 0; i < a.length - 1; i++) {
                    if (density >= a[i] && density <= a[i + 1]) {
                        int delta = density - a[i];
                        int nextDelta = a[i + 1] - density;
                        if (delta > nextDelta) {
                            level = i + 1;
                        } else {
                            level = i;
                        }
                        break;
                    }
                }
                ((PrinterModel) target).connection.write(String.format("DENSITY %d\r\n", Integer.valueOf(level)));
                return;
            }
        }
    }

    /**
     * A non-null submenu is passed to the presenter's callback, and that callback's answer is
     * returned. A null submenu or a null callback returns false.
     */
    @Override
    public boolean onOpenSubMenu(SubMenuBuilder subMenu) {
        if (subMenu != null) {
            MenuPresenter.Callback listener = ((ActionMenuPresenter) target).callback;
            if (listener != null) return listener.onOpenSubMenu(subMenu);
        }
        return false;
    }

    /**
     * This method only logs or throws. When controller.h(viewId) is true it logs the null-view
     * message and returns. Otherwise, an id with an entry in controller.o raises
     * ClassCastException, and any other id logs the unknown-view message.
     */
    @Override
    public void clearFocus(int viewId) {
        io.flutter.plugin.platform.PlatformViewsController controller = (io.flutter.plugin.platform.PlatformViewsController) target;
        if (controller.h(viewId)) {
            Log.e(
                    "PlatformViewsController",
                    "Clearing focus on a null view with id: " + viewId);
            return;
        }
        if (controller.o.get(viewId) != null) {
            throw new ClassCastException();
        }
        Log.e(
                "PlatformViewsController",
                "Clearing focus on an unknown view with id: " + viewId);
    }

    /**
     * Wraps the collector in a StepAdapter, built with argument 1, and lets the flow held in
     * target collect into that adapter with the same continuation.
     */
    @Override
    public Object e(D1.e_2 collector, n1.d_2 completion) {
        StepAdapter adapter = new StepAdapter(collector, 1);
        Object result = ((D1.d_2) target).e(adapter, completion);
        // The suspension marker must go back unchanged so the caller suspends. Any other result is
        // replaced by Unit.
        if (result == kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Writes a fixed query string, then CRLF as a separate write, to the Bluetooth connection held
     * in the Converter's target. It reads one reply line into a 1024-byte buffer. A read size of
     * zero or less throws IllegalArgumentException.
     */
    @Override
    public int execute() throws IOException {
        // read value
        String cmd = new String("~~WN00@eep,r,0D,0,1~");
        BluetoothConnection connection = (BluetoothConnection) ((Converter) target).target;
        connection.write(cmd);
        connection.write("\r\n");
        byte[] rsp = new byte[1024];
        final int rsp_size = connection.readLine(rsp);
        if (rsp_size <= 0) throw new IllegalArgumentException();
        byte[] data = new byte[4];
        // When the reply is longer than six bytes, the four characters starting six bytes from the
        // end are taken, so the last two bytes are skipped. For a 10-byte reply this copies bytes
        // 4 to 7. Shorter replies use the first four bytes of the buffer.
        if (rsp_size > 6) {
            System.arraycopy(rsp, rsp_size - 6, data, 0, 4);
        } else {
            System.arraycopy(rsp, 0, data, 0, 4);
        }
        // The four characters are parsed as base 16 and used to index MediaTypes.values(), so 000A
        // selects the eleventh constant. Non-hex text throws NumberFormatException, and an index
        // past the last constant throws ArrayIndexOutOfBoundsException.
        Integer len = Integer.valueOf(new String(data), 16);
        return address.MediaTypes.values()[len];
    }

    /**
     * Only stores the flag in the controller's u field. Nothing is redrawn or reattached here.
     */
    @Override
    public void synchronizeToNativeViewHierarchy(boolean flagEnabled) {
        ((io.flutter.plugin.platform.PlatformViewsController) target).u = flagEnabled;
    }

    /**
     * Passes commandBytesU and both streams to DeviceUtils.readCommandReply, then turns the reply
     * into a string code. A reply containing the commandBytesE0 sequence gives -3; that check runs
     * first, so it wins when both sequences appear. A reply containing commandBytesBigU gives -2,
     * and a payload that extractPayload cannot find gives -1. Any other reply returns the payload
     * formatted by formatOptionalWeight.
     */
    @Override
    public String readText(OutputStream out, InputStream in) {
        String result = "";
        byte[] arrayCmd = PluginUtils.commandBytesU;

        //read response
        byte[] arrayRsp = DeviceUtils.readCommandReply(out, in, arrayCmd);
        if (RfidPrinterBase.containsSequence(arrayRsp, PluginUtils.commandBytesE0)) {
            result = String.valueOf(-3);
        } else if (RfidPrinterBase.containsSequence(arrayRsp, PluginUtils.commandBytesBigU)) {
            result = String.valueOf(-2);
        } else {
            byte[] nDataRtn = RfidPrinterBase.extractPayload(arrayRsp, arrayCmd);

            if (nDataRtn == null) {
                result = String.valueOf(-1);
            } else {
                result = RfidPrinterBase.formatOptionalWeight(nDataRtn, false);
            }
        }

        return result;
    }

    /**
     * Uses the same -3, -2 and -1 codes and the same check order as readText. It differs in
     * sending commandBytesT, reading through DeviceUtils.readDataBlock and formatting with
     * formatOptionalWeightStrict.
     */
    @Override
    public String readError(OutputStream out, InputStream in) {
        String result = "";
        byte[] arrayCmd = PluginUtils.commandBytesT;

        //read response
        byte[] arrayRsp = DeviceUtils.readDataBlock(out, in, arrayCmd);
        if (RfidPrinterBase.containsSequence(arrayRsp, PluginUtils.commandBytesE0)) {
            result = String.valueOf(-3);
        } else if (RfidPrinterBase.containsSequence(arrayRsp, PluginUtils.commandBytesBigU)) {
            result = String.valueOf(-2);
        } else {
            byte[] nDataRtn = RfidPrinterBase.extractPayload(arrayRsp, arrayCmd);

            if (nDataRtn == null) {
                result = String.valueOf(-1);
            } else {
                result = RfidPrinterBase.formatOptionalWeightStrict(nDataRtn, false);
            }
        }
        return result;
    }

    /**
     * When controller.h(viewId) is true, the method rebuilds a MotionEvent from the channel's raw
     * lists and dispatches it to the wrapper stored in controller.m under the id. Size and
     * position values are multiplied by the display density, while orientation, pressure and size
     * are copied as they are.
     */
    @Override
    public void onTouch(PlatformViewsChannel.PlatformViewTouch touchEvent) {
        io.flutter.plugin.platform.PlatformViewsController controller = (io.flutter.plugin.platform.PlatformViewsController) target;
        float pixelDensity = controller.f.getResources().getDisplayMetrics().density;

        int viewId = touchEvent.viewId;
        if (controller.h(viewId)) {
            io.flutter.plugin.platform.PlatformViewWrapper view = (io.flutter.plugin.platform.PlatformViewWrapper) controller.m.get(viewId);
            MotionEventTracker.MotionEventId mappedTimestamp =
                    new MotionEventTracker.MotionEventId(touchEvent.motionEventId);

            // drop tracked events older than this one
            while (!((PriorityQueue) controller.x.g).isEmpty()
                    && ((Long) ((PriorityQueue) controller.x.g).peek())
                    < mappedTimestamp.id) {
                ((LongSparseArray) controller.x.f_3)
                        .remove((Long) ((PriorityQueue) controller.x.g).poll());
            }
            // The queue comes from controller.x.g and the event map from controller.x.f_3. The
            // loop above drops queue heads older than this id along with their stored events, and
            // this step polls the id itself when it is at the head. For example, with queued ids
            // 5, 7 and 9 and event id 7, id 5 and its event are removed, 7 is polled here, and 9
            // stays.
            if (!((PriorityQueue) controller.x.g).isEmpty()
                    && ((Long) ((PriorityQueue) controller.x.g).peek())
                    .longValue()
                    == mappedTimestamp.id) {
                ((PriorityQueue) controller.x.g).poll();
            }
            // The stored event for this id is read and then removed from the map, so each tracked
            // entry is taken at most once.
            MotionEvent synchronousEvent =
                    (MotionEvent) ((LongSparseArray) controller.x.f_3)
                            .get(mappedTimestamp.id);
            ((LongSparseArray) controller.x.f_3).remove(mappedTimestamp.id);

            List<MotionEvent.PointerCoords> pointerCoords = new ArrayList<MotionEvent.PointerCoords>();
            // Each raw entry is a list of nine Doubles in a fixed order: orientation, pressure,
            // size, tool major and minor, touch major and minor, then x and y.
            for (List<Object> rawCoords : ((List<List<Object>>) touchEvent.rawPointerCoords)) {
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                coords.orientation = (float) ((Double) rawCoords.get(0)).doubleValue();
                coords.pressure = (float) ((Double) rawCoords.get(1)).doubleValue();
                coords.size = (float) ((Double) rawCoords.get(2)).doubleValue();
                coords.toolMajor = (float) (((Double) rawCoords.get(3)).doubleValue() * pixelDensity);
                coords.toolMinor = (float) (((Double) rawCoords.get(4)).doubleValue() * pixelDensity);
                coords.touchMajor = (float) (((Double) rawCoords.get(5)).doubleValue() * pixelDensity);
                coords.touchMinor = (float) (((Double) rawCoords.get(6)).doubleValue() * pixelDensity);
                coords.x = (float) (((Double) rawCoords.get(7)).doubleValue() * pixelDensity);
                coords.y = (float) (((Double) rawCoords.get(8)).doubleValue() * pixelDensity);
                pointerCoords.add(coords);
            }

            // Both arrays are sized by the request's pointerCount. Under standard toArray rules, a
            // longer list gets a new larger array, and a shorter list leaves a null after its last
            // element.
            int pointerCount = touchEvent.pointerCount;
            MotionEvent.PointerCoords[] pointerCoordsList =
                    pointerCoords.toArray(new MotionEvent.PointerCoords[pointerCount]);

            List<MotionEvent.PointerProperties> pointerProperties = new ArrayList<MotionEvent.PointerProperties>();
            // Each raw property list holds the pointer id first and the tool type second, both as
            // boxed Integers.
            for (List<Object> rawProperties : ((List<List<Object>>) touchEvent.rawPointerPropertiesList)) {
                MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
                properties.id = (Integer) rawProperties.get(0);
                properties.toolType = (Integer) rawProperties.get(1);
                pointerProperties.add(properties);
            }
            MotionEvent.PointerProperties[] pointerPropertiesList =
                    pointerProperties.toArray(
                            new MotionEvent.PointerProperties[pointerCount]);

            MotionEvent event =
                    MotionEvent.obtain(
                            touchEvent.downTime.longValue(), // downtime
                            touchEvent.eventTime.longValue(), // eventTime
                            touchEvent.action, // action
                            touchEvent.pointerCount, // pointerCount
                            pointerPropertiesList, // pointerProperties
                            pointerCoordsList, // pointerCoords
                            touchEvent.metaState, // metaState
                            touchEvent.buttonState, // buttonState
                            touchEvent.xPrecision, // xPrecision
                            touchEvent.yPrecision, // yPrecision
                            touchEvent.deviceId, // deviceId
                            touchEvent.edgeFlags, // edgeFlags
                            touchEvent.source, // source
                            touchEvent.flags // flags
                    );
            // The event is recycled right after dispatch, so the receiving view must not keep the
            // MotionEvent beyond this call.
            view.dispatchTouchEvent(event);
            event.recycle();
            return;
        }
        // This point is reached only when controller.h(viewId) is false.
        if (controller.o.get(viewId) != null) {
            throw new ClassCastException();
        }
        Log.e(
                "PlatformViewsController",
                "Sending touch to an unknown view with id: " + viewId);
    }

    /**
     * Directions other than 0 and 1 throw IllegalStateException before the controller is read. For
     * 0 and 1 the method only logs or throws, using the same id checks as clearFocus, and it never
     * stores a direction.
     */
    @Override
    public void setDirection(int viewId, int direction) {
        switch (direction) {
            default:
                throw new IllegalStateException(
                        "Trying to set unknown direction value: "
                                + direction
                                + "(view id: "
                                + viewId
                                + ")");
            case 0:
            case 1:
                {
                    io.flutter.plugin.platform.PlatformViewsController controller = (io.flutter.plugin.platform.PlatformViewsController) target;
                    if (controller.h(viewId)) {
                        Log.e(
                                "PlatformViewsController",
                                "Setting direction to a null view with id: " + viewId);
                        return;
                    }
                    if (controller.o.get(viewId) != null) {
                        throw new ClassCastException();
                    }
                    Log.e(
                            "PlatformViewsController",
                            "Setting direction to an unknown view with id: " + viewId);
                    return;
                }
        }
    }

    /**
     * Passes the request to PlatformViewsController.c first. It then throws IllegalStateException
     * when IsSurfaceControlEnabled() on controller.h returns true, or when controller.e.f has no
     * factory registered for the view type.
     */
    @Override
    public void createForPlatformViewLayer(PlatformViewsChannel.PlatformViewCreationRequest params) {
        io.flutter.plugin.platform.PlatformViewsController controller = (io.flutter.plugin.platform.PlatformViewsController) target;
        io.flutter.plugin.platform.PlatformViewsController.c(controller, params);
        if (controller.h.IsSurfaceControlEnabled()) {
            throw new IllegalStateException(
                    "Trying to create a Hybrid Composition view with HC++ enabled.");
        }
        HashMap factories = (HashMap) controller.e.f;
        String viewType = (String) params.viewType;
        if (factories.get(viewType) == null) {
            throw new IllegalStateException(
                    "Trying to create a platform view of unregistered type: " + viewType);
        }
        throw new ClassCastException();
    }

    /**
     * After PlatformViewsController.c, the checks run in a fixed order. The id must have no entry
     * in controller.r, controller.i and controller.g must be non-null, and the view type must have
     * a registered factory. The first check that fails throws IllegalStateException with its own
     * message.
     */
    @Override
    public long createForTextureLayer(PlatformViewsChannel.PlatformViewCreationRequest params) {
        io.flutter.plugin.platform.PlatformViewsController controller = (io.flutter.plugin.platform.PlatformViewsController) target;
        io.flutter.plugin.platform.PlatformViewsController.c(controller, params);

        int viewId = params.viewId;
        if (controller.r.get(viewId) != null) {
            throw new IllegalStateException(
                    "Trying to create an already created platform view, view id: " + viewId);
        }
        if (controller.i == null) {
            throw new IllegalStateException(
                    "Texture registry is null. This means that platform views controller was detached, view id: "
                            + viewId);
        }
        if (controller.g == null) {
            throw new IllegalStateException(
                    "Flutter view is null. This means the platform views controller doesn't have an attached view, view id: "
                            + viewId);
        }

        HashMap factories = (HashMap) controller.e.f;
        String viewType = (String) params.viewType;
        if (factories.get(viewType) == null) {
            throw new IllegalStateException(
                    "Trying to create a platform view of unregistered type: " + viewType);
        }
        throw new ClassCastException();
    }

    /**
     * An id with an entry in controller.o raises ClassCastException. Any other id is only logged.
     */
    @Override
    public void dispose(int viewId) {
        if (((io.flutter.plugin.platform.PlatformViewsController) target).o.get(viewId) != null) {
            throw new ClassCastException();
        }
        Log.e("PlatformViewsController", "Disposing unknown platform view with id: " + viewId);
    }

    /**
     * Writes a fixed command with no trailing CRLF, unlike the density and error commands in this
     * class.
     */
    @Override
    public void flush() throws IOException {
        ((PrinterModel) target).connection.write("~JA");
    }

    /**
     * Chooses what to read from the first two characters of supportedRfid. Null features or an
     * empty string give two default maps built with true, and 00 gives two built with false. 11
     * gives a readStatusMap result plus a map parsed from waitForReadyStatus, and any other pair
     * gives a single readStatusMap entry. The list therefore holds one or two maps.
     */
    @Override
    public ArrayList readLines(OutputStream out, InputStream in, String cmd) {
        ArrayList rtn = new ArrayList();
        PrinterFeatures features = (PrinterFeatures) target;
        if (features == null || TextUtils.isEmpty(features.supportedRfid)) {
            rtn.add(RfidPrinterBase.createRfidDefaults(true));
            rtn.add(RfidPrinterBase.createRfidDefaults(true));
        } else if (features.supportedRfid.charAt(0) == '0' && features.supportedRfid.charAt(1) == '0') {
            rtn.add(RfidPrinterBase.createRfidDefaults(false));
            rtn.add(RfidPrinterBase.createRfidDefaults(false));
        } else if (features.supportedRfid.charAt(0) == '1' && features.supportedRfid.charAt(1) == '1') {
            // With 11, readStatusMap takes its parseRfidStatusA path because the string is
            // non-empty and not 00. The list then holds an A-parsed map followed by a B-parsed
            // map.
            rtn.add(readStatusMap(out, in, cmd));
            rtn.add(RfidPrinterBase.parseRfidStatusB(DeviceUtils.waitForReadyStatus(out, in).bytes));
        }
        else{
            rtn.add(readStatusMap(out, in, cmd));
        }
        return rtn;
    }

    /**
     * Chooses a command by errorLevel and writes it to the printer connection. In kind 10, level 3
     * sends Q1,16, level 1 sends Q1,0, and any other level sends Q1,B16. In other kinds, level 2
     * sends GAP 2 mm,0, level 1 sends GAP 0,0, and any other level sends BLINE 2 mm,0. The two
     * sets do not use the same level number for their middle option.
     */
    @Override
    public void onError(int errorLevel) throws IOException {
        switch (kindId) {
            case 10: {
                String cmd = "Q1,B16\r\n";
                if (errorLevel == 3) {
                    cmd = "Q1,16\r\n";
                } else if (errorLevel == 1) {
                    cmd = "Q1,0\r\n";
                }
                ((PrinterModel) target).connection.write(cmd);
                return;
            }
            default: {
                String cmd = "BLINE 2 mm,0\r\n";
                if (errorLevel == 2) {
                    cmd = "GAP 2 mm,0\r\n";
                } else if (errorLevel == 1) {
                    cmd = "GAP 0,0\r\n";
                }
                ((PrinterModel) target).connection.write(cmd);
                return;
            }
        }
    }

    /**
     * Queries status through DeviceUtils.queryStatus. A non-zero status is stored in
     * isSupportGetPrinterInfo of an otherwise default PrinterInfo. A zero status replaces that
     * object with one parsed from the reply bytes by parseMediaInfo.
     */
    @Override
    public PrinterInfo readStream(OutputStream out, InputStream in) {
        PrinterInfo rtn = new PrinterInfo();
        OutputBuffer result = DeviceUtils.queryStatus(out, in);
        if(result.status != 0){
            rtn.isSupportGetPrinterInfo = result.status;
        }
        else{
            rtn = RfidPrinterBase.parseMediaInfo(result.bytes);
        }
        return rtn;
    }

    /**
     * Returns without doing anything when controller.h(viewId) is true. Otherwise it logs an
     * unknown-view message and moves nothing.
     */
    @Override
    public void offset(double top, double left, int viewId) {
        io.flutter.plugin.platform.PlatformViewsController controller = (io.flutter.plugin.platform.PlatformViewsController) target;
        if (controller.h(viewId)) return;

        io.flutter.plugin.platform.PlatformView platformView = (io.flutter.plugin.platform.PlatformView) controller.r.get(viewId);
        Log.e(
                "PlatformViewsController",
                "Setting offset for unknown platform view with id: " + viewId);
    }

    /**
     * Kind 6 prints the target list as ProcessIntent [mHandlers=...]. Every other kind falls back
     * to the inherited default string.
     */
    @Override
    public String toString() {
        switch (kindId) {
            case 6: {
                StringBuilder sb = new StringBuilder();sb.append("ProcessIntent [");sb.append("mHandlers=");sb.append((ArrayList) target);sb.append("]");return sb.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Converts the requested logical width and height with controller.g before checking the id,
     * then follows the same id pattern as the other view calls. When controller.h(viewId) is true
     * and the text input's configured type is 3, textInput.p is set to true. Ids with an entry in
     * controller.o raise ClassCastException, and other ids are logged.
     */
    @Override
    public void resize(PlatformViewsChannel.PlatformViewResizeRequest request, PlatformViewsChannel.PlatformViewBufferResized callback) {
        io.flutter.plugin.platform.PlatformViewsController controller = (io.flutter.plugin.platform.PlatformViewsController) target;
        final int newWidth = controller.g(request.newLogicalWidth);
        final int newHeight = controller.g(request.newLogicalHeight);
        int viewId = request.viewId;

        if (controller.h(viewId)) {
            float pixelDensity = controller.f.getResources().getDisplayMetrics().density;
            final io.flutter.plugin.platform.PlatformViewWrapper view = (io.flutter.plugin.platform.PlatformViewWrapper) controller.m.get(viewId);
            io.flutter.plugin.editing.TextInputPlugin textInput = controller.j;
            if (textInput != null) {
                if (textInput.e.type == 3) {
                    textInput.p = true;
                }
            }
            if (newWidth == 0 && newHeight == 0) {
                throw null;
            }
            if (Build.VERSION.SDK_INT >= 31) {
                throw null;
            }
            throw null;
        }
        if (controller.o.get(viewId) != null) {
            throw new ClassCastException();
        }

        final io.flutter.plugin.platform.PlatformView platformView = (io.flutter.plugin.platform.PlatformView) controller.r.get(viewId);
        Log.e(
                "PlatformViewsController",
                "Resizing unknown platform view with id: " + viewId);
    }

    /**
     * Appends a label setup sequence to the buffer in a fixed order, ending with CLS. The doubles
     * use Java's default concatenation, so writeLabelSize(40, 30, 2, 8, 4, 0, 0, 0) starts with
     * SIZE 40.0 mm,30.0 mm and then GAP 2.0 mm,0 mm.
     */
    public void writeLabelSize(double labelWidthMm, double labelHeightMm, double gapMm, int density, int speed, int direction, int referenceX, int referenceY) throws IOException {
        this.writeLine("SIZE " + labelWidthMm + " mm," + labelHeightMm + " mm");
        this.writeLine("GAP " + gapMm + " mm,0 mm");
        this.writeLine("DENSITY " + density);
        this.writeLine("SPEED " + speed);
        this.writeLine("DIRECTION " + direction);
        this.writeLine("REFERENCE " + referenceX + "," + referenceY);
        this.writeLine("CLS");
    }

    public void writePrintCount(int count) throws IOException {
        // The second value is always 1, so count 3 writes PRINT 3,1.
        this.writeLine("PRINT " + count + ",1");
    }

    /**
     * Each command is encoded as UTF-8 and followed by CRLF. Bytes only collect in memory
     * here, and nothing is sent.
     */
    public void writeLine(String value) throws IOException {
        // The cast works only while target is the ByteArrayOutputStream set by the no-argument
        // constructor, or another stream of that type.
        OutputStream stream = (ByteArrayOutputStream) target;
        Charset charset = kotlin.text.Charsets.UTF_8;
        byte[] bytes = value.getBytes(charset);
        stream.write(bytes);
        bytes = ("\r\n").getBytes(charset);
        stream.write(bytes);
    }

    /**
     * Returns null when there is no primary clip, when the clip is null, or when a format other
     * than PLAIN_TEXT is requested. A null format counts as plain text. Only the first item of the
     * clip is read.
     */
    public CharSequence getClipboardText(PlatformChannel.ClipboardContentFormat format) {
        io.flutter.embedding.android.FlutterActivity activity = (io.flutter.embedding.android.FlutterActivity) ((io.flutter.plugin.platform.PlatformPlugin) target).c;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
        if (!clipboard.hasPrimaryClip()) {
            return null;
        }
        CharSequence itemText = null;
        try {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || format != null && format != PlatformChannel.ClipboardContentFormat.PLAIN_TEXT) {
                return null;
            }
            ClipData.Item item = clip.getItemAt(0);
            itemText = item.getText();
            if (itemText == null) {
                // the text has to be read through a content URI
                Uri uri = item.getUri();
                if (uri == null) {
                    Log.w("PlatformPlugin",
                            "Clipboard item contained no textual content nor a URI to retrieve it from.");
                    return null;
                }
                // Only the content scheme is accepted. Any other scheme is logged and returns
                // null.
                String scheme = uri.getScheme();
                if (!scheme.equals("content")) {
                    Log.w("PlatformPlugin",
                            "Clipboard item contains a Uri with scheme '" + scheme + "'that is unhandled.");
                    return null;
                }
                AssetFileDescriptor descriptor =
                        activity.getContentResolver().openTypedAssetFileDescriptor(uri, "text/*", null);
                itemText = item.coerceToText(activity);
                if (descriptor != null) {
                    descriptor.close();
                }
            }
            return itemText;
        } catch (SecurityException e) {
            Log.w("PlatformPlugin",
                    "Attempted to get clipboard data that requires additional permission(s).\nSee the exception details for which permission(s) are required, and consider adding them to your Android Manifest as described in:\nhttps://developer.android.com/guide/topics/permissions/overview",
                    e);
            return null;
        } catch (FileNotFoundException e) {
            Log.w("PlatformPlugin", "Clipboard text was unable to be received from content URI.");
            return null;
        } catch (IOException e) {
            // A failure while closing the descriptor still returns the text, because coerceToText
            // already ran before close.
            Log.w("PlatformPlugin",
                    "Failed to close AssetFileDescriptor while trying to read text from URI.", e);
            return itemText;
        }
    }

    /**
     * Null features or an empty supportedRfid give defaults built with true, and a value starting
     * with 00 gives defaults built with false. Any other non-empty value waits through
     * DeviceUtils.waitForIdle and parses the reply bytes with parseRfidStatusA.
     */
    public HashMap readStatusMap(OutputStream out, InputStream in, String cmd) {
        PrinterFeatures features = (PrinterFeatures) target;
        if (features != null && !TextUtils.isEmpty(features.supportedRfid)) {
            if (features.supportedRfid.charAt(0) == '0' && features.supportedRfid.charAt(1) == '0') {
                return RfidPrinterBase.createRfidDefaults(false);
            }
            return RfidPrinterBase.parseRfidStatusA(DeviceUtils.waitForIdle(out, in).bytes);
        }
        return RfidPrinterBase.createRfidDefaults(true);
    }
}

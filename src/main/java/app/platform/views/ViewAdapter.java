package app.platform.views;

import app.pipe.PipeHandler;
import app.pipe.PipeStep;

import cursor.MouseCursorHandler;

import address.MediaTypes;


import settings.PluginState;

import app.permissions.PluginUtils;

import textinput.EditState;
import textinput.InputConfiguration;

import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.PointerIcon;
import android.view.View;

import menu.MenuInfo;
import menu.MenuPopup;
import menu.DeviceStatus;
import menu.MenuEntry;
import menu.MenuHoverTask;

import widget.MenuHoverListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import app.dzprinter.PrinterListenerBase;

import app.device.DeviceUtils;

import app.labelprinter.BluetoothConnection;
import app.labelprinter.JobStateUpdater;
import app.labelprinter.PrinterConnection;
import app.labelprinter.PrinterModel;
import app.labelprinter.ProtocolStep;
import app.labelprinter.ResponseListener;

import app.labelprinter.model.PrinterFeatures;
import app.labelprinter.model.PrintErrorEvent;
import app.labelprinter.model.ReadyEvent;

import app.protocol.CommandProtocol;

import input.InputTarget;

import autofill.AutofillInfo;

import app.protocol.ProtocolException;

public final class ViewAdapter implements MenuHoverListener, ResponseListener, ProtocolStep, CommandProtocol, PrinterListenerBase, PipeHandler {
    // Selects which of the behaviours below this instance provides.
    public final int kind;
    public Object target;

    public ViewAdapter(int kind, boolean flag) {
        this.kind = kind;
    }

    public ViewAdapter(int kind) {
        this.kind = kind;
        switch (kind) {
            case 7:
                // Access-ordered map
                this.target = new LinkedHashMap<>(0, 0.75F, true);
                return;
            default:
                this.target = new HashMap<>();
                return;
        }
    }

    public ViewAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Digits, '#' and '*'.
    public static boolean isDialChar(int ch) {
        return 48 <= ch && ch <= 57 || ch == 35 || ch == 42;
    }

        @Override
        public void onItemHoverEnter(DeviceStatus menu, MenuEntry item) {
                MenuPopup popup = (MenuPopup) this.target;
                Handler handler = popup.handler;
                MenuInfo noInfo = null;
                handler.removeCallbacksAndMessages(null);
                ArrayList menus = popup.menus;
                int size = menus.size();
                int index = 0;
                while (true) {
                    if (index >= size) {
                        index = -1;
                        break;
                    }
                    if (menu == ((MenuInfo) menus.get(index)).menu) {
                        break;
                    }
                    index++;
                }
                if (index == -1) {
                    return;
                }
                index++;
                MenuInfo nextInfo = index < menus.size() ? (MenuInfo) menus.get(index) : noInfo;
                MenuHoverTask task = new MenuHoverTask(this, nextInfo, item, menu, 1);
                long uptime = SystemClock.uptimeMillis() + 200L;
                popup.handler.postAtTime(task, menu, uptime);
        }
        @Override
        public void onItemHoverExit(DeviceStatus menu, MenuEntry item) {
                ((MenuPopup) this.target).handler.removeCallbacksAndMessages(menu);
        }
        @Override
        public int writeChunk(String command, int code, OutputStream output, InputStream input) {
                return DeviceUtils.sendCommandCode(code, input, output);
        }
        @Override
        public int execute() throws IOException {
            switch (this.kind)
            {
                case 13:
                {
                    String value = new String("~~WN00@eep,r,0D,0,1~");
                    BluetoothConnection connection = ((PrinterModel) this.target).connection;
                    connection.write(value);
                    connection.write("\r\n");
                    byte[] responseBuf = new byte[1024];
                    int readLineLength = connection.readLine(responseBuf);
                    if (readLineLength <= 0) {
                        throw new IllegalArgumentException();
                    }
                    byte[] contentBuf = new byte[4];
                    if (readLineLength > 6) {
                        System.arraycopy(responseBuf, readLineLength - 6, contentBuf, 0, 4);
                    } else {
                        System.arraycopy(responseBuf, 0, contentBuf, 0, 4);
                    }
                    int value2 = Integer.valueOf(new String(contentBuf), 16);
                    return MediaTypes.values()[value2];
                }
                default:
                {
                    String value1 = new String("~~WN00@eep,r,0D,0,1~");
                    BluetoothConnection connection1 = ((PrinterModel) this.target).connection;
                    connection1.write(value1);
                    connection1.write("\r\n");
                    byte[] responseBuf1 = new byte[1024];
                    int readLineLength1 = connection1.readLine(responseBuf1);
                    if (readLineLength1 <= 0) {
                        throw new IllegalArgumentException();
                    }
                    byte[] contentBuf1 = new byte[4];
                    if (readLineLength1 > 6) {
                        System.arraycopy(responseBuf1, readLineLength1 - 6, contentBuf1, 0, 4);
                    } else {
                        System.arraycopy(responseBuf1, 0, contentBuf1, 0, 4);
                    }

                    int value2_1 = Integer.valueOf(new String(contentBuf1), 16);
                    return MediaTypes.values()[value2_1];
                }
            }
        }
        @Override
        public int writeAll(String command, OutputStream output, InputStream input) {
                PrinterFeatures printJob = (PrinterFeatures) this.target;
                if (printJob != null && !TextUtils.isEmpty(printJob.paperType)) {
                    try {
                        if (3 > ((PrinterFeatures) this.target).paperType.length()) {
                            return -3;
                        }
                        if (((PrinterFeatures) this.target).paperType.charAt(2) == '0') {
                            return -3;
                        }
                    } catch (Exception e) {
                        return -3;
                    }
                    return DeviceUtils.sendSimpleCommand(3, input, output);
                }
                return -1;
        }
        @Override
        public int flush(OutputStream output, InputStream input) {
                PrinterFeatures features = (PrinterFeatures) this.target;
                if (features != null && !TextUtils.isEmpty(features.printMode)) {
                    if (((PrinterFeatures) this.target).printMode.charAt(0) == '1' && ((PrinterFeatures) this.target).printMode.charAt(1) == '1') {
                        return DeviceUtils.readStatusCode(output, input);
                    }
                    return 0;
                }
                return -1;
        }

        @Override
        public String toString() {
            switch (this.kind)
            {
                case 12: return new String("BPLC");

                default: return super.toString();
            }
        }

        @Override
        public void onStatus(int level) throws IOException {
            switch (this.kind) {
                case 10:
                {
                    int clamped = level > 30 ? 30 : level;
                    ((PrinterModel) this.target).connection.write(String.format("H%02d\r\n", Integer.valueOf(clamped)));
                    return;
                }
                default:
                {
                    int tone;
                    if (level >= 30) {
                        tone = 200;
                    } else if (level <= 0) {
                        tone = -99;
                    } else {
                        tone = level * 10 - 100;
                    }
                    ViewAdapter inner = (ViewAdapter) this.target;
                    ((BluetoothConnection) inner.target).write(String.format("! U1 TONE %d\r\n", Integer.valueOf(tone)));
                    return;
                }
            }
        }

        @Override
        public void onError(int mode) throws IOException {
            switch (this.kind) {
                case 10:
                {
                    int flag = mode == 1 ? 64 : 0;
                    ((PrinterModel) this.target).connection.write(String.format("%cj2%02x%02x%c%c",
                            Character.valueOf('\u0002'), Integer.valueOf(64), Integer.valueOf(flag),
                            Character.valueOf('\r'), Character.valueOf('\n')));
                    return;
                }
                default:
                {
                    String command;
                    if (mode == 3) {
                        command = new String("! U1 MN W 0\r\n");
                    } else if (mode == 1) {
                        command = new String("! U1 MN N 0\r\n");
                    } else {
                        command = new String("! U1 MN M 0\r\n");
                    }
                    ViewAdapter inner = (ViewAdapter) this.target;
                    ((BluetoothConnection) inner.target).write(command);
                    return;
                }
            }
        }

        public void dispatch(PluginUtils message) {
            if (message instanceof PrintErrorEvent) {
                PrintErrorEvent docInfo = (PrintErrorEvent) message;
                ((PrinterConnection) this.target).state = 4;
                int result = docInfo.code & 0xff00;
                if (result != 256 && result != 512 && result != 2048 && result != 3072 && result != 3328 && result != 3584 && result != 3840
                        && result != 6912 && result != 7424) {
                    if (result != 5632) {
                        try {
                            ((PrinterConnection) this.target).stop();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                    ((PrinterConnection) this.target).state = 0;
                    ThreadPoolExecutor executor = ((PrinterConnection) this.target).printExecutor;
                    if (executor != null) {
                        executor.shutdownNow();
                    }
                    ((PrinterConnection) this.target).mainHandler.post(new JobStateUpdater(this, docInfo, 1));
                } else {
                    PrinterConnection connection = (PrinterConnection) this.target;
                    ReadyEvent blank = new ReadyEvent();
                    if (connection.state != 1 && connection.state != 4) {
                        ViewAdapter adapter = connection.dispatcher;
                        if (adapter != null) {
                            adapter.dispatch(blank);
                        }
                    } else {
                        connection.state = 2;
                        try {
                            PipeStep step = connection.factory.createHandler();
                            InputStream input = connection.input;
                            step.run(connection.output, input);
                        } catch (ProtocolException e) {
                            // The step failed: the connection is no longer busy and the job ends.
                            connection.state = 0;
                            connection.mainHandler.post(new JobStateUpdater(this, docInfo, 1));
                            return;
                        }
                    }
                    ((PrinterConnection) this.target).mainHandler.post(new JobStateUpdater(this, docInfo, 0));
                }
                return;
            }
            ((PrinterConnection) this.target).listener.dispatch(message);
        }
       public void beginEditing(int clientId, InputConfiguration configuration) {
                io.flutter.plugin.editing.TextInputPlugin inputPlugin = (io.flutter.plugin.editing.TextInputPlugin) this.target;
                inputPlugin.c();
                inputPlugin.f = configuration;
                inputPlugin.e = new InputTarget(2, clientId, 2);
                inputPlugin.h.e(inputPlugin);
                AutofillInfo autofill;
                inputPlugin.h = new io.flutter.plugin.editing.ListenableEditingState((autofill = configuration.autofill) != null ? (EditState) autofill.editState : null, inputPlugin.a);
                inputPlugin.d(configuration);
                inputPlugin.i = true;
                if (inputPlugin.e.type == 3) {
                    inputPlugin.p = false;
                }
                inputPlugin.m = null;
                inputPlugin.h.a(inputPlugin);
    }
        public void updateEditableBounds(double x, double y, double[] transformMatrix) {
    io.flutter.plugin.editing.TextInputPlugin inputPlugin = (io.flutter.plugin.editing.TextInputPlugin) this.target;
    double[] bounds = new double[4];
    boolean isAffine = transformMatrix[3] == 0.0 && transformMatrix[7] == 0.0 && transformMatrix[15] == 1.0;
    double translateX = transformMatrix[12];
    double w = transformMatrix[15];
    bounds[0] = bounds[1] = translateX / w;
    bounds[2] = bounds[3] = transformMatrix[13] / w;
    // Extends the bounds with the transformed corners.
    io.flutter.plugin.editing.k_2 corners = new io.flutter.plugin.editing.k_2(isAffine, transformMatrix, bounds);
    corners.a(x, 0.0);
    corners.a(x, y);
    corners.a(0.0, y);
    float density = inputPlugin.a.getContext().getResources().getDisplayMetrics().density;
    double scale = density;
    inputPlugin.m = new Rect((int) (bounds[0] * scale), (int) (bounds[2] * scale), (int) Math.ceil(bounds[1] * scale),
            (int) Math.ceil(bounds[3] * scale));

}
        public void updateEditingValue(EditState state) {
                io.flutter.plugin.editing.TextInputPlugin inputPlugin = (io.flutter.plugin.editing.TextInputPlugin) this.target;
                View view = inputPlugin.a;
                if (!inputPlugin.i) {
                    EditState lastState = inputPlugin.o;
                    if (lastState != null) {
                        int start = lastState.regionStart;
                        if (start >= 0) {
                            int end = lastState.regionEnd;
                            if (end > start) {
                                int length = end - start;
                                int newEnd = state.regionEnd;
                                int newStart = state.regionStart;
                                // Restart input unless the region text is unchanged.
                                boolean changed = true;
                                if (length == newEnd - newStart) {
                                    int i = 0;
                                    while (true) {
                                        if (i >= length) {
                                            changed = false;
                                            break;
                                        }
                                        if (lastState.text.charAt(i + start) != state.text.charAt(i + newStart)) {
                                            break;
                                        }
                                        i++;
                                    }
                                }
                                inputPlugin.i = changed;
                            }
                        }
                    }
                }
            inputPlugin.o = state;
            inputPlugin.h.f(state);
            if (inputPlugin.i) {
                inputPlugin.b.restartInput(view);
                inputPlugin.i = false;
            }

        }

        public void setCursor(String cursorName) {
                MouseCursorHandler cursorHandler = (MouseCursorHandler) this.target;
                PointerIconSetter iconView = (PointerIconSetter) cursorHandler.view;
                PluginState cursors = MouseCursorHandler.systemCursors;
                Integer basic = Integer.valueOf(1000);
                if (cursors == null) {
                    PluginState map = new PluginState(0);
                    map.put("alias", Integer.valueOf(1010));
                    map.put("allScroll", Integer.valueOf(1013));
                    map.put("basic", basic);
                    map.put("cell", Integer.valueOf(1006));
                    map.put("click", Integer.valueOf(1002));
                    map.put("contextMenu", Integer.valueOf(1001));
                    map.put("copy", Integer.valueOf(1011));
                    map.put("forbidden", Integer.valueOf(1012));
                    map.put("grab", Integer.valueOf(1020));
                    map.put("grabbing", Integer.valueOf(1021));
                    map.put("help", Integer.valueOf(1003));
                    map.put("move", Integer.valueOf(1013));
                    map.put("none", Integer.valueOf(0));
                    map.put("noDrop", Integer.valueOf(1012));
                    map.put("precise", Integer.valueOf(1007));
                    map.put("text", Integer.valueOf(1008));
                    map.put("resizeColumn", Integer.valueOf(1014));
                    map.put("resizeDown", Integer.valueOf(1015));
                    map.put("resizeDownLeft", Integer.valueOf(1016));
                    map.put("resizeDownRight", Integer.valueOf(1017));
                    map.put("resizeLeft", Integer.valueOf(1014));
                    map.put("resizeLeftRight", Integer.valueOf(1014));
                    map.put("resizeRight", Integer.valueOf(1014));
                    map.put("resizeRow", Integer.valueOf(1015));
                    map.put("resizeUp", Integer.valueOf(1015));
                    map.put("resizeUpDown", Integer.valueOf(1015));
                    map.put("resizeUpLeft", Integer.valueOf(1017));
                    map.put("resizeUpRight", Integer.valueOf(1016));
                    map.put("resizeUpLeftDownRight", Integer.valueOf(1017));
                    map.put("resizeUpRightDownLeft", Integer.valueOf(1016));
                    map.put("verticalText", Integer.valueOf(1009));
                    map.put("wait", Integer.valueOf(1004));
                    map.put("zoomIn", Integer.valueOf(1018));
                    map.put("zoomOut", Integer.valueOf(1019));
                    MouseCursorHandler.systemCursors = map;
                }
                int iconType = MouseCursorHandler.systemCursors.getOrDefault(cursorName, basic);
                iconView.setPointerIcon(PointerIcon.getSystemIcon(((View) cursorHandler.view).getContext(), iconType));
    }
    public void disposeView(int viewId) {
            io.flutter.plugin.platform.PlatformView platformView = (io.flutter.plugin.platform.PlatformView) ((io.flutter.plugin.platform.PlatformViewsController2) this.target).k.get(viewId);
            if (platformView != null) {
                ((io.flutter.plugin.platform.PlatformViewsController2) this.target).k.remove(viewId);
                platformView.dispose();
                return;
            }
            Log.e("PlatformViewsController2", "Disposing unknown platform view with id: " + viewId);
    }
}

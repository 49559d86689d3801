/*
 * Exposes label drawing and printer connection to JavaScript in a WebView. Each drawing call
 * multiplies its double arguments by 100 into integer units and hands them to the shared
 * LabelRenderer, which draws on the current page bitmap. commitJob then sends every finished page
 * to the BondStateMachine worker thread, and the connection calls forward to that same object.
 * Item state on the renderer (rotation, alignment, lineMode, hints) carries over between draw
 * calls until startJob resets it. The renderer's configured flag, set by startJob and cleared by
 * abortJob, changes how endPage behaves.
 */
package app.printer.bridge;

import app.command.CommandResult;

import imaging.BitmapMatrixConverter;

import result.BarcodeResult;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import app.permissions.PluginUtils;

import app.platform.views.ViewAdapter;

import app.dzprinter.BundleResult;
import app.dzprinter.BondStateMachine;
import app.dzprinter.PrinterAddress;
import app.dzprinter.PrinterDevice;

import app.qrcode.BarcodeWriterFactory;

import app.resources.RfidPrinterBase;

import bluetooth.BluetoothUtils;

import bluetooth.core.CoreApplication;
import bluetooth.core.WorkThread;

import barcode.BarcodeFormat;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.oned.Code128Writer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * WebView 侧 JavaScript 调用的打印接口。
 *
 * 实现上分为两块：
 * - 绘图 → `mGraphics` (LabelRenderer)，在本地合成页面位图
 * - 连接/命令/状态 → `printer` (BondStateMachine)，转给打印线程发送
 */
public final class PrinterJsBridge {

    /**
     * Declared as PrinterDevice, but the constructor always assigns the BondStateMachine
     * singleton, so every method here casts it to BondStateMachine or WorkThread.
     */
    public final PrinterDevice printer; // 实际连接打印机的单例
    public final LabelRenderer mGraphics; // 页面 + 绘图上下文

    /**
     * Gets or creates the process-wide BondStateMachine, wires it to the application context and
     * view, and starts its worker thread if it is not running yet. If CoreApplication has no
     * application, the renderer is built but no thread is started.
     */
    public PrinterJsBridge(ViewAdapter containerView) {
        // Runs before the singleton is touched, so the static setup in RfidPrinterBase is done by
        // the time the printer object exists.
        RfidPrinterBase.initialize();
        BondStateMachine dzPrinter;
        // Creating the singleton while holding the class lock means two bridges built at once
        // still share one BondStateMachine.
        synchronized (BondStateMachine.class) {
            if (BondStateMachine.instance == null) {
                BondStateMachine.instance = new BondStateMachine();
                BondStateMachine.LOG.debug("BondStateMachine.getInstance() created.");
            }
            dzPrinter = BondStateMachine.instance;
        }
        this.printer = dzPrinter;
        this.mGraphics = new LabelRenderer(printer);
        // Without an application context the whole wiring and thread start is skipped, and the
        // printer keeps whatever context and adapter it already had.
        Context context = CoreApplication.getApplication();
        if (context != null) {
            // Context and adapter are written under the printer's own lock, which is also the lock
            // used to check transport and started state elsewhere.
            synchronized (((WorkThread) printer).lock) {
                ((BondStateMachine) printer).context = context.getApplicationContext();
                ((BondStateMachine) printer).adapter = containerView == (Object) printer ? null : containerView;
            }
            // Only starts a thread when none is running, so constructing a second bridge reuses
            // the running worker.
            if (!((BondStateMachine) printer).isStarted()) {
                Thread thread = new Thread((Runnable) printer);
                // The worker thread runs at priority 8, above the normal thread priority of 5.
                thread.setPriority(8);
                thread.start();
                // 等待打印线程启动后发出的信号
                CommandResult lock = ((WorkThread) printer).lock;
                synchronized (lock) {
                    try {
                        // The lock's resultCode works as a counter. The caller waits only when no
                        // signal is pending, and then consumes one signal. For example, if the
                        // worker already set it to 1 before this point, there is no wait and it
                        // drops back to 0.
                        if (lock.resultCode <= 0) {
                            lock.wait();
                        }
                        int count = lock.resultCode;
                        if (count > 0) {
                            lock.resultCode = count - 1;
                        }
                    } catch (InterruptedException e) {
                        // An interrupted wait is only printed, and the isStarted check below still
                        // decides success or failure.
                        e.printStackTrace();
                    }
                }
                // After the handshake, started state is checked again. A thread that signalled but
                // did not start is released instead of being sent message 1.
                if (!((BondStateMachine) printer).isStarted()) {
                    BondStateMachine.LOG.error("BondStateMachine.init() start thread failed!");
                    ((BondStateMachine) printer).release();
                } else {
                    BondStateMachine.LOG.info("BondStateMachine.init() success.");
                    ((WorkThread) printer).sendEmptyMessage(1);
                }
            }
        }
    }

    // 本地渲染: 放弃当前任务
    @JavascriptInterface
    public void abortJob() {
        // Clears the renderer's pages and drops the configured flag, so a later endPage finishes
        // the page directly instead of only clearing pageCreated.
        mGraphics.reset();
        mGraphics.configured = false;
    }

    // 打印机通信: 取消当前打印
    @JavascriptInterface
    public void cancel() {
        ((BondStateMachine) printer).sendCommand(256);
    }

    // 打印机通信：从打印机断开
    @JavascriptInterface
    public void closePrinter() {
        // Does nothing when the worker thread is not running, so calling it twice or before any
        // connection is harmless.
        BondStateMachine dzPrinter = (BondStateMachine) printer;
        if (!dzPrinter.isStarted()) {
            return;
        }
        BondStateMachine.LOG.info("BondStateMachine.disconnect()");
        // The command is queued before empty message 8, and that order is kept so the worker sees
        // them in sequence.
        dzPrinter.sendCommand(65300);
        dzPrinter.sendEmptyMessage(8);
    }

    // 打印机通信: 结束当前页，并把所有页面提交给打印机
    @JavascriptInterface
    public boolean commitJob() {
        // Finishes the page being drawn first, so the last page is part of graphics.pages before
        // they are copied.
        mGraphics.finishPage();
        BondStateMachine dzPrinter = (BondStateMachine) printer;
        LabelRenderer graphics = mGraphics;
        if (graphics != null) {
            // Checks started state and transport under the worker lock. Without a running
            // connection nothing is copied or submitted.
            synchronized (dzPrinter.lock) {
                if (!dzPrinter.isStarted()) {
                    return false;
                }
                if (dzPrinter.transport == null) {
                    return false;
                }
            }
            ArrayList<Bitmap> pages = new ArrayList<>();
            // An empty page list returns false without submitting anything.
            // submitted is set only when there are pages to send.
            if (graphics.pages != null && graphics.pages.size() > 0) {
                // Sets retainPages on the renderer before its page list is read for submission.
                graphics.retainPages = true;
                // Copies the page references into a local list, so the loop below does not iterate
                // the renderer's own list while submitting.
                for (Bitmap page : graphics.pages) {
                    pages.add(page);
                }
            } else {
                pages = null;
            }
            if (pages != null && pages.size() > 0) {
                for (Bitmap page : pages) {
                    // Each page starts as not sent. A null page or a lost connection leaves it
                    // false and ends the job.
                    boolean sent = false;
                    if (page != null) {
                        boolean ready;
                        synchronized (dzPrinter.lock) {
                            // Readiness is checked again before every page, so a connection that
                            // drops partway through stops further submissions.
                            ready = dzPrinter.isStarted() && dzPrinter.transport != null;
                        }
                        if (ready) {
                            // Each page is wrapped in a BundleResult with no extra data and queued
                            // with code 256. The result of submit decides whether the loop
                            // continues.
                            sent = dzPrinter.submit(256, new BundleResult(page, null));
                        }
                    }
                    // Returns false at the first page that fails. Pages before it have already
                    // been queued and are not withdrawn.
                    if (!sent) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 在页面上绘制条形码
     *
     * 步骤：
     * 1. 参数乘以 100 后转为像素
     * 2. 根据 itemType 选格式，未知类型时取绘图参数 "FORMAT"，再不行用 CODE_128
     * 3. 把字符串编码成 boolean[]，再转为 Bitmap
     * 4. 把 Bitmap 按当前方向旋转后贴到画布
     * 5. 若 textHeight>0，在条码旁画可读文本
     */
    @JavascriptInterface
    public boolean draw1DBarcode(String content, int itemType, double tx, double ty, double tw, double th, double textHeight) {
        // Every unit value is multiplied by 100 and truncated toward zero. For example, tx 12.345
        // gives 1234 and textHeight 0.009 gives 0.
        int x = (int) (tx * 100.0);
        int y = (int) (ty * 100.0);
        int width = (int) (tw * 100.0);
        int height = (int) (th * 100.0);
        int textSize = (int) (100.0 * textHeight);
        LabelRenderer graphics = this.mGraphics;
        // ensurePage gives a nonzero code when no page can be drawn on, and then the method
        // returns false without drawing.
        int errorCode = graphics.ensurePage();
        if (errorCode == 0) {
            // Rejects empty content and a zero or negative box. A textSize of 0 is allowed and
            // means no human-readable text is drawn.
            if (!TextUtils.isEmpty(content) && width > 0 && height > 0 && textSize >= 0) {
                float left = graphics.toPixels(x);
                float top = graphics.toPixels(y);
                float boxWidth = graphics.toPixels(width);
                float boxHeight = graphics.toPixels(height);
                float textPixels = graphics.toPixels(textSize);
                // If the extent from rotatedWidth for the box is not more than the text height in
                // pixels, the call fails with code 1 before any encoding is done.
                if (!(LabelRenderer.rotatedWidth(boxWidth, boxHeight, graphics.rotation) <= textPixels)) {
                    BarcodeFormat defaultFormat = BarcodeFormat.CODE_128;
                    BarcodeFormat barcodeType;
                    // itemType 43 selects PDF_417, and 20 to 29 map to the formats below, with 28
                    // being CODE_128. Any other value leaves the format null so the hints can
                    // supply one.
                    if (itemType != 43) {
                        switch (itemType) {
                            case 20:
                                barcodeType = BarcodeFormat.UPC_A;
                                break;
                            case 21:
                                barcodeType = BarcodeFormat.UPC_E;
                                break;
                            case 22:
                                barcodeType = BarcodeFormat.EAN_13;
                                break;
                            case 23:
                                barcodeType = BarcodeFormat.EAN_8;
                                break;
                            case 24:
                                barcodeType = BarcodeFormat.CODE_39;
                                break;
                            case 25:
                                barcodeType = BarcodeFormat.ITF;
                                break;
                            case 26:
                                barcodeType = BarcodeFormat.CODABAR;
                                break;
                            case 27:
                                barcodeType = BarcodeFormat.CODE_93;
                                break;
                            case 28:
                                barcodeType = defaultFormat;
                                break;
                            case 29:
                                barcodeType = BarcodeFormat.ISBN;
                                break;
                            default:
                                barcodeType = null;
                                break;
                        }
                    } else {
                        barcodeType = BarcodeFormat.PDF_417;
                    }
                    HashMap<String, Object> params = graphics.hints;
                    BarcodeWriterFactory factory = new BarcodeWriterFactory(params);
                    // A "FORMAT" entry placed in hints through setDrawParam is used only when
                    // itemType is not one of the known codes. If it is missing too, CODE_128 is
                    // used.
                    if (barcodeType == null && params != null) {
                        barcodeType = (BarcodeFormat) params.get("FORMAT");
                    }
                    factory.format = barcodeType != null ? barcodeType : defaultFormat;
                    // The text that gets encoded is the aliasName from the writer's lookupValue of
                    // the content, not the raw content string.
                    String contents = factory.createWriter().lookupValue(TextUtils.isEmpty(content) ? "" : content).aliasName;
                    boolean[] code;
                    // If the chosen writer throws for this text, it falls back to a plain
                    // Code128Writer. If that also throws, code stays null and the call ends with
                    // code 2.
                    try {
                        code = factory.createWriter().getBoolArray(contents);
                    } catch (Throwable e) {
                        try {
                            code = new Code128Writer().encode(contents);
                        } catch (Throwable e2) {
                            e2.printStackTrace();
                            code = null;
                        }
                    }
                    BarcodeResult result;
                    if (code == null) {
                        result = new BarcodeResult(29, null);
                    } else {
                        try {
                            int length = code.length;
                            // Builds a one-row BitMatrix with one module per boolean, setting only
                            // the dark positions. For example, [true,false,true] sets columns 0
                            // and 2.
                            BitMatrix matrix = new BitMatrix(length, 1);
                            for (int i = 0; i < length; i++) {
                                if (code[i]) {
                                    matrix.setRegion(i, 0, 1, 1);
                                }
                            }
                            result = new BarcodeResult(29, matrix);
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = new BarcodeResult(29, null);
                        }
                    }
                    BitMatrix matrix = (BitMatrix) result.value;
                    Bitmap bitmap;
                    if (matrix == null) {
                        bitmap = null;
                    } else {
                        bitmap = BitmapMatrixConverter.toBitmap(matrix);
                    }
                    // A missing matrix or a failed bitmap conversion gives code 2, which tells
                    // encoding failure apart from argument error 1.
                    if (bitmap == null) {
                        errorCode = 2;
                    } else {
                        float barcodeWidth = bitmap.getWidth();
                        // The bitmap is rotated to the current orientation, while barcodeWidth
                        // keeps the unrotated module count used for the margin below.
                        Bitmap rotated = LabelRenderer.rotateBitmap(bitmap, graphics.rotation);
                        int rotation = graphics.rotation;
                        float margin;
                        // At 0 and 180 degrees the bars run along the width; at 90 and 270 they
                        // run along the height. The box is grown to at least one pixel per module
                        // and to text height plus 2 across the other axis.
                        if (rotation != 90 && rotation != 270) {
                            if (boxWidth < barcodeWidth) {
                                boxWidth = barcodeWidth;
                            }
                            float minHeight = textPixels + 2.0F;
                            if (boxHeight < minHeight) {
                                boxHeight = minHeight;
                            }
                            // If the box is at least twice the barcode width, the margin is 0 and
                            // the bars stretch over the whole box; otherwise the margin is the
                            // leftover. For example, a box of 300 with 200 modules gives margin
                            // 100 and an inset of 50 on each side.
                            margin = boxWidth - (!(boxWidth < barcodeWidth * 2.0F) ? boxWidth : barcodeWidth);
                        } else {
                            if (boxHeight < barcodeWidth) {
                                boxHeight = barcodeWidth;
                            }
                            float minWidth = textPixels + 2.0F;
                            if (boxWidth < minWidth) {
                                boxWidth = minWidth;
                            }
                            margin = boxHeight - (!(boxHeight < barcodeWidth * 2.0F) ? boxHeight : barcodeWidth);
                        }
                        float inset = margin / 2.0F;
                        float right = boxWidth + left;
                        float bottom = boxHeight + top;
                        RectF barcodeRect = new RectF(left, top, right, bottom);
                        RectF textRect = new RectF(left, top, right, bottom);
                        // The text strip is cut from the side given by rotation: bottom at 0, left
                        // at 90, top at 180, right at 270. The bar rectangle gives up that strip
                        // and is inset by half the margin along the bar axis.
                        int textRotation = graphics.rotation;
                        if (textRotation == 90) {
                            barcodeRect.top += inset;
                            barcodeRect.bottom -= inset;
                            barcodeRect.left += textPixels;
                            textRect.right = textRect.left + textPixels;
                        } else if (textRotation == 180) {
                            barcodeRect.left += inset;
                            barcodeRect.right -= inset;
                            barcodeRect.top += textPixels;
                            textRect.bottom = textRect.top + textPixels;
                        } else if (textRotation == 270) {
                            barcodeRect.top += inset;
                            barcodeRect.bottom -= inset;
                            barcodeRect.right -= textPixels;
                            textRect.left = textRect.right - textPixels;
                        } else {
                            barcodeRect.left += inset;
                            barcodeRect.right -= inset;
                            barcodeRect.bottom -= textPixels;
                            textRect.top = textRect.bottom - textPixels;
                        }
                        // drawBitmap with a null source rectangle scales the whole rotated bitmap
                        // into barcodeRect, so each module is stretched to the rectangle size.
                        graphics.canvas.drawBitmap(rotated, null, barcodeRect, graphics.paint);
                        if (textSize > 0) {
                            int horizontalAlign = graphics.alignX;
                            int verticalAlign = graphics.alignY;
                            // Unless mirrored, both alignments are forced to 1 while the text is
                            // drawn. drawRichText treats horizontal value 1 as centering.
                            if (!graphics.mirrored) {
                                graphics.setHorizontalAlign(1);
                                graphics.setVerticalAlign(1);
                            }
                            if (textSize > 0) {
                                // The strip rectangle is converted back to units, because
                                // LabelRenderer.drawText takes unit values like the JS API. Its
                                // error code becomes the result of the call.
                                errorCode = graphics.drawText(content, graphics.toUnitValue(textRect.left),
                                        graphics.toUnitValue(textRect.top), graphics.toUnitValue(textRect.width()),
                                        graphics.toUnitValue(textRect.height()), textSize, 0.0F, false, false);
                            } else {
                                errorCode = 0;
                            }
                            // Restores the caller's alignment, so the barcode text does not change
                            // alignment for later draw calls.
                            graphics.setHorizontalAlign(horizontalAlign);
                            graphics.setVerticalAlign(verticalAlign);
                        } else {
                            errorCode = 0;
                        }
                    }
                } else {
                    errorCode = 1;
                }
            } else {
                errorCode = 1;
            }
        }
        return (errorCode == 0);
    }

    /*
     * 页面上绘制QRCode和PDF417
     */
    @JavascriptInterface
    public boolean draw2DPdf417(String content, double tx, double ty, double tw, double th) {
        // Passes the box width and height as given to drawQrCode. draw2DQRCode passes one size
        // twice, which gives a square box.
        int errorCode = mGraphics.ensurePage();
        if (errorCode == 0) {
            errorCode = mGraphics.drawQrCode(content, (int) (tx * 100.0), (int) (ty * 100.0), (int) (tw * 100.0), (int) (th * 100.0));
        }
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean draw2DQRCode(String content, double tx, double ty, double size) {
        // A single size is scaled once and used for both width and height. For example, 15.5 gives
        // 1550 by 1550.
        int sizeValue = (int) (size * 100.0);
        int errorCode = mGraphics.ensurePage();
        if (errorCode == 0) {
            errorCode = mGraphics.drawQrCode(content, (int) (tx * 100.0), (int) (ty * 100.0), sizeValue, sizeValue);
        }
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawBitmapStream(java.io.InputStream path, double tx, double ty, double tw, double th) {
        // These bitmap calls do not call ensurePage themselves and always pass 192 as the
        // threshold argument. Only the Threshold variants let JS choose it.
        int errorCode = mGraphics.drawBitmapStream(path, (int) (tx * 100.0), (int) (ty * 100.0), (int) (tw * 100.0), (int) (th * 100.0), 192);
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawBitmapStreamWithActualSize(java.io.InputStream stream, double tx, double ty) {
        // Passes 0 for width and height instead of a box size, and keeps the fixed threshold 192.
        int errorCode = mGraphics.drawBitmapStream(stream, (int) (tx * 100.0), (int) (ty * 100.0), 0, 0, 192);
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawBitmapStreamWithThreshold(java.io.InputStream stream, double tx, double ty, double tw, double th, int threshold) {
        int errorCode = mGraphics.drawBitmapStream(stream, (int) (tx * 100.0), (int) (ty * 100.0), (int) (tw * 100.0), (int) (th * 100.0), threshold);
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawCircle(double tx, double ty, double radius, double penWidth) {
        // Converts centre and radius to the bounding box of the oval. For example, centre (10,10)
        // with radius 5 gives top left 500,500 and size 1000 by 1000.
        int size = (int) (radius * 2.0 * 100.0);
        int errorCode = mGraphics.strokeOval((int) ((tx - radius) * 100.0), (int) ((ty - radius) * 100.0), size, size, (int) (penWidth * 100.0));
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawDashLine(double x, double y, double w, double h, double penWidth, double[] patterns, int count) {
        // A null pattern array returns false without drawing. count is passed as given and is not
        // checked against the array length.
        if (patterns != null) {
            int os = patterns.length;
            int[] pt = new int[os];
            int i = 0;
            while (i < os) {
                pt[i] = (int) (patterns[i] * 100.0);
                i++;
            }
            int errorCode = mGraphics.drawDashedLine((int) (x * 100.0), (int) (y * 100.0), (int) (w * 100.0), (int) (h * 100.0), (int) (penWidth * 100.0), pt, count);
            return (errorCode == 0);
        }
        return false;
    }

    @JavascriptInterface
    public boolean drawDashLine2(double x, double y, double w, double h, double penWidth, double v1, double v2) {
        // Builds a two-entry pattern of dash and gap lengths in units. drawDashLine4 below does
        // the same with four entries.
        int[] patterns = {(int) (v1 * 100.0), (int) (v2 * 100.0)};
        int errorCode = mGraphics.drawDashedLine((int) (x * 100.0), (int) (y * 100.0), (int) (w * 100.0), (int) (h * 100.0), (int) (penWidth * 100.0), patterns, patterns.length);
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawDashLine4(double x, double y, double w, double h, double penWidth, double v1, double v2, double v3, double v4) {
        int[] patterns = {(int) (v1 * 100.0), (int) (v2 * 100.0), (int) (v3 * 100.0), (int) (v4 * 100.0)};
        int errorCode = mGraphics.drawDashedLine((int) (x * 100.0), (int) (y * 100.0), (int) (w * 100.0), (int) (h * 100.0), (int) (penWidth * 100.0), patterns, patterns.length);
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawEllipse(double tx, double ty, double tw, double th, double penWidth) {
        int errorCode = mGraphics.strokeOval((int) (tx * 100.0), (int) (ty * 100.0), (int) (tw * 100.0), (int) (th * 100.0), (int) (penWidth * 100.0));
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawImage(String path, double tx, double ty, double tw, double th) {
        int errorCode = mGraphics.drawImage(path, (int) (tx * 100.0), (int) (ty * 100.0), (int) (tw * 100.0), (int) (th * 100.0), 192);
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawImageWithActualSize(String path, double tx, double ty) {
        int errorCode = mGraphics.drawImage(path, (int) (tx * 100.0), (int) (ty * 100.0), 0, 0, 192);
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawImageWithThreshold(String path, double tx, double ty, double tw, double th, int threshold) {
        int errorCode = mGraphics.drawImage(path, (int) (tx * 100.0), (int) (ty * 100.0), (int) (tw * 100.0), (int) (th * 100.0), threshold);
        return (errorCode == 0);
    }

    /**
     * 画直线
     *
     * 第一步把坐标乘以 100 转成内部单位，
     * 然后转成像素交给 LabelRenderer.drawLine 绘制。
     */
    @JavascriptInterface
    public boolean drawLine(double x1, double y1, double x2, double y2, double width) {
        x1 *= 100.0;
        y1 *= 100.0;
        x2 *= 100.0;
        y2 *= 100.0;
        width *= 100.0;
        int errorCode = mGraphics.ensurePage();
        if (errorCode == 0) {
            // Only a negative width after truncation is rejected. For example, width -0.004
            // becomes -0.4 then 0 and is accepted.
            if ((int) width < 0) {
                errorCode = 1;
            } else {
                errorCode = mGraphics.drawLine(mGraphics.toPixels((int) x1), mGraphics.toPixels((int) y1), mGraphics.toPixels((int) x2), mGraphics.toPixels((int) y2), mGraphics.toPixels((int) width));
            }
        }
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawRectangle(double tx, double ty, double tw, double th, double penWidth) {
        int x = (int) (tx * 100.0);
        int y = (int) (ty * 100.0);
        int w = (int) (tw * 100.0);
        int h = (int) (th * 100.0);
        int pen = (int) (100.0 * penWidth);
        LabelRenderer graphics = this.mGraphics;
        int errorCode = graphics.ensurePage();
        if (errorCode == 0) {
            // Zero sizes and zero pen width pass this check; only negative values give code 1.
            if (pen >= 0 && w >= 0 && h >= 0) {
                // Sets stroke style and width on the shared paint and does not restore them, so
                // later calls that use graphics.paint inherit them.
                graphics.paint.setStyle(Paint.Style.STROKE);
                graphics.paint.setStrokeWidth(graphics.toPixels(pen));
                int lineMode = graphics.lineMode;
                int offset;
                // lineMode 0 keeps the rectangle's top left and pulls the far edge in by the whole
                // pen width. Any other mode moves both edges in by half the pen. For example, pen
                // 50 gives x to x+w-50 in mode 0 and x+25 to x+w-25 otherwise.
                if (lineMode != 0) {
                    offset = pen / 2;
                } else {
                    offset = 0;
                }
                int shrink = -(lineMode != 0 ? pen / 2 : pen);
                graphics.canvas.drawRect(graphics.toPixels(x + offset), graphics.toPixels(offset + y), graphics.toPixels(x + w + shrink), graphics.toPixels(y + h + shrink), graphics.paint);
                errorCode = 0;
            } else {
                errorCode = 1;
            }
        }
        return (errorCode == 0);
    }

    /**
     * 绘制富文本。文本中 '\\' 后跟样式字符可切换后续文字的样式，'\n' 换行。
     * styles：1 粗体，2 斜体，3 粗斜体，4 下划线，8 删除线，其他为常规。
     */
    @JavascriptInterface
    public boolean drawRichText(String s, double x, double y, double width, double height, double fontsize, int styles) {
        x *= 100.0;
        y *= 100.0;
        width *= 100.0;
        height *= 100.0;
        fontsize *= 100.0;
        int left = (int) x;
        int top = (int) y;
        int boxWidth = (int) width;
        int boxHeight = (int) height;
        int fontSize = (int) fontsize;
        LabelRenderer graphics = this.mGraphics;
        int errorCode = graphics.ensurePage();
        draw:
        {
            if (errorCode == 0) {
                // Works on a copy of the renderer paint, so the style flags set here and by the
                // escape sequences do not leak into graphics.paint.
                Paint paint = new Paint(graphics.paint);
                if (styles == 1) {
                    paint.setTextSkewX(0.0F);
                    paint.setStrikeThruText(false);
                    paint.setUnderlineText(false);
                    paint.setFakeBoldText(true);
                } else if (styles == 2) {
                    paint.setFakeBoldText(false);
                    paint.setStrikeThruText(false);
                    paint.setUnderlineText(false);
                    paint.setTextSkewX(-0.6F);
                } else if (styles == 3) {
                    paint.setStrikeThruText(false);
                    paint.setUnderlineText(false);
                    paint.setFakeBoldText(true);
                    paint.setTextSkewX(-0.6F);
                } else if (styles == 4) {
                    paint.setFakeBoldText(false);
                    paint.setTextSkewX(0.0F);
                    paint.setStrikeThruText(false);
                    paint.setUnderlineText(true);
                } else {
                    paint.setFakeBoldText(false);
                    paint.setTextSkewX(0.0F);
                    if (styles != 8) {
                        paint.setStrikeThruText(false);
                        paint.setUnderlineText(false);
                    } else {
                        paint.setUnderlineText(false);
                        paint.setStrikeThruText(true);
                    }
                }
                // Null text or any negative size fails with code 1. Zero width or height is
                // allowed and is treated as unlimited further down.
                if (s != null && boxWidth >= 0 && boxHeight >= 0 && fontSize >= 0) {
                    // Text that is only whitespace returns success (code 0) without drawing
                    // anything.
                    if (s.trim() != null && !s.trim().equalsIgnoreCase("")) {
                        // A font size of 0 takes the box height instead. If that is also 0, there
                        // is nothing to size the text from and the call fails with code 1.
                        if (fontSize <= 0) {
                            if (boxHeight <= 0) {
                                errorCode = 1;
                                break draw;
                            }
                            fontSize = boxHeight;
                        }
                        float widthPx = graphics.toPixels(boxWidth);
                        float heightPx = graphics.toPixels(boxHeight);
                        float textSizePx = graphics.toPixels(fontSize);
                        if (!(widthPx < 0.0F) && !(heightPx < 0.0F) && !(textSizePx < 0.0F)) {
                            if (textSizePx <= 0.0F) {
                                if (heightPx <= 0.0F) {
                                    errorCode = 1;
                                    break draw;
                                }
                                textSizePx = heightPx;
                            }
                            int rotation = graphics.rotation;
                            float lineWidth;
                            // At 90 and 270 degrees lines run along the box height, so the wrap
                            // width and area height swap compared with 0 and 180.
                            if (rotation != 90 && rotation != 270) {
                                lineWidth = widthPx;
                            } else {
                                lineWidth = heightPx;
                            }
                            float areaHeight = LabelRenderer.rotatedWidth(widthPx, heightPx, rotation);
                            if (!(lineWidth < 0.0F) && !(areaHeight < 0.0F)) {
                                paint.setStyle(Paint.Style.FILL);
                                paint.setTextSize(textSizePx);
                                Paint basePaint = new Paint(paint);
                                // A line width of 0 or less means no wrapping by width, done by
                                // using Float.MAX_VALUE as the limit.
                                float maxWidth = lineWidth <= 0.0F ? Float.MAX_VALUE : lineWidth;
                                Paint measurePaint = new Paint(basePaint);
                                // 按宽度和换行符拆分成多行，样式字符保留在行内
                                ArrayList<String> lines = new ArrayList<>();
                                float currentWidth = 0.0F;
                                boolean escaped = false;
                                boolean lineStart = true;
                                String line = "";
                                for (int index = 0; index < s.length(); index++) {
                                    char ch = s.charAt(index);
                                    // A newline ends the current line. An empty line is kept only
                                    // when the newline starts a line, so "a\n\nb" becomes "a", "",
                                    // "b" and a leading newline adds an empty first line.
                                    if (ch == '\n') {
                                        if (line != null && !line.equalsIgnoreCase("") || lineStart) {
                                            lines.add(line);
                                        }
                                        currentWidth = 0.0F;
                                        line = "";
                                        lineStart = true;
                                    } else if (ch == '\\' && !escaped) {
                                        line = line + ch;
                                        lineStart = false;
                                        escaped = true;
                                    } else {
                                        if (escaped) {
                                            if (LabelRenderer.isStyleChar(ch)) {
                                                line = line + ch;
                                                // When a skewed style is switched by 'r' or 'R', the
                                                // skew overhang is added to the measured width. For
                                                // example, skew -0.6 at size 20 adds 12 pixels.
                                                if (measurePaint.getTextSkewX() < 0.0F && (ch == 'r' || ch == 'R')) {
                                                    float textSize = measurePaint.getTextSize();
                                                    currentWidth = Math.abs(measurePaint.getTextSkewX()) * textSize + currentWidth;
                                                }
                                                // Style changes go to measurePaint and stay in
                                                // effect for the rest of the text, across wrapped
                                                // lines, just as they do in the render pass.
                                                LabelRenderer.applyStyle(ch, measurePaint);
                                                escaped = false;
                                                lineStart = false;
                                                continue;
                                            }
                                            escaped = false;
                                        }
                                        float[] widths = {0.0F};
                                        measurePaint.getTextWidths(String.valueOf(ch), widths);
                                        // A character that would pass the limit starts a new line
                                        // and is placed at its start, so a character wider than
                                        // the limit still gets a line of its own.
                                        if (currentWidth + widths[0] > maxWidth) {
                                            if (line != null && !line.equalsIgnoreCase("")) {
                                                lines.add(line);
                                            }
                                            currentWidth = 0.0F;
                                            line = "";
                                        }
                                        line = line + ch;
                                        currentWidth += widths[0];
                                        lineStart = false;
                                    }
                                }
                                if (line != null && !line.equalsIgnoreCase("")) {
                                    lines.add(line);
                                }
                                // If there are no lines to draw, the call fails with code 2.
                                if (lines.size() <= 0) {
                                    errorCode = 2;
                                } else {
                                    Paint widthPaint = new Paint(paint);
                                    float maxLineWidth = 0.0F;
                                    for (String text : lines) {
                                        float textWidth = LabelRenderer.measureStyledText(text, widthPaint);
                                        if (textWidth > maxLineWidth) {
                                            maxLineWidth = textWidth;
                                        }
                                    }
                                    if (!(lineWidth > 0.0F) || !(maxLineWidth > lineWidth)) {
                                        lineWidth = maxLineWidth;
                                    }
                                    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                                    float lineHeight = fontMetrics.descent - fontMetrics.ascent;
                                    float textHeight = lines.size() * lineHeight + 0.1F;
                                    // The height works the same way: text height (line count times
                                    // line height plus 0.1) is used unless a positive area is
                                    // smaller than it, in which case the area is kept.
                                    if (!(areaHeight > 0.0F) || !(textHeight > areaHeight)) {
                                        areaHeight = textHeight;
                                    }
                                    // The bitmap is rounded up to whole pixels in each direction
                                    // and starts fully transparent.
                                    Bitmap bitmap = Bitmap.createBitmap(Math.round((float) Math.ceil(lineWidth)),
                                            Math.round((float) Math.ceil(areaHeight)), Bitmap.Config.ARGB_8888);
                                    new Canvas(bitmap).drawColor(0);
                                    Canvas canvas = new Canvas(bitmap);
                                    // A row counts if it fits completely, plus one partial row
                                    // when the leftover space is more than the text size. For
                                    // example, area 100, line height 30 and text size 24 gives 3
                                    // rows. The result is then kept between 1 and the number of
                                    // lines.
                                    int lineCount = (int) (areaHeight / lineHeight + (areaHeight % lineHeight > textSizePx ? 1 : 0));
                                    if (lineCount <= 0) {
                                        lineCount = 1;
                                    }
                                    if (lineCount > lines.size()) {
                                        lineCount = lines.size();
                                    }
                                    // paint is changed by applyStyle while rows are drawn, so a
                                    // style switched on in one row stays in effect in the
                                    // following rows and in the final drawBitmapAligned call.
                                    for (int row = 0; row < lineCount; row++) {
                                        Paint rowPaint = new Paint(paint);
                                        float rowWidth = LabelRenderer.measureStyledText(lines.get(row), rowPaint);
                                        int horizontalAlign = graphics.alignX;
                                        float offsetX;
                                        // Horizontal alignment 1 centres each row and 2
                                        // right-aligns it; anything else is left-aligned. A row
                                        // wider than the bitmap is clamped to start at 0.
                                        if (horizontalAlign == 1) {
                                            offsetX = (lineWidth - rowWidth) / 2.0F;
                                        } else if (horizontalAlign == 2) {
                                            offsetX = lineWidth - rowWidth;
                                        } else {
                                            offsetX = 0.0F;
                                        }
                                        if (offsetX < 0.0F) {
                                            offsetX = 0.0F;
                                        }
                                        String rowText = lines.get(row);
                                        Paint previousPaint = new Paint(paint);
                                        float cursor = 0.0F;
                                        float lastSkew = 0.0F;
                                        float lastWidth = 0.0F;
                                        char lastChar = ' ';
                                        boolean rowEscaped = false;
                                        for (int i = 0; i < rowText.length(); i++) {
                                            char ch = rowText.charAt(i);
                                            // Escapes are parsed again here in the same way as in
                                            // the wrap pass, so style characters change paint and
                                            // are never drawn.
                                            if (ch == '\\' && !rowEscaped) {
                                                rowEscaped = true;
                                            } else {
                                                if (rowEscaped) {
                                                    if (LabelRenderer.isStyleChar(ch)) {
                                                        // 斜体结束时，按上一个字符的实际宽度修正光标位置
                                                        if (lastSkew < 0.0F && lastChar != ' ' && (ch == 'r' || ch == 'R')) {
                                                            Rect rect = new Rect();
                                                            previousPaint.getTextBounds("" + lastChar, 0, 1, rect);
                                                            cursor = cursor - lastWidth + rect.width();
                                                            lastChar = ' ';
                                                        }
                                                        // applyStyle changes paint itself, and previousPaint
                                                        // keeps the style of the last drawn character for
                                                        // the width correction above.
                                                        LabelRenderer.applyStyle(ch, paint);
                                                        rowEscaped = false;
                                                        continue;
                                                    }
                                                    rowEscaped = false;
                                                }
                                                // The baseline of each row is its index times line
                                                // height, minus ascent. For example, ascent -18 and
                                                // line height 24 put row 1 at 42.
                                                canvas.drawText("" + ch, offsetX + 0.0F + cursor,
                                                        row * lineHeight + (0.0F - fontMetrics.ascent), paint);
                                                float[] widths = {0.0F};
                                                paint.getTextWidths("" + ch, widths);
                                                lastWidth = widths[0];
                                                cursor += lastWidth;
                                                lastSkew = paint.getTextSkewX();
                                                previousPaint = new Paint(paint);
                                                lastChar = ch;
                                            }
                                        }
                                    }
                                    // The composed text bitmap is placed on the page at the
                                    // converted origin within the original box size, using the
                                    // final styled paint.
                                    graphics.drawBitmapAligned(bitmap, graphics.toPixels(left), graphics.toPixels(top), widthPx, heightPx, paint);
                                    errorCode = 0;
                                }
                            } else {
                                errorCode = 1;
                            }
                        } else {
                            errorCode = 1;
                        }
                    } else {
                        errorCode = 0;
                    }
                } else {
                    errorCode = 1;
                }
            }
        }
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawRoundRectangle(double tx, double ty, double tw, double th, double arcw, double arch, double penWidth) {
        int x = (int) (tx * 100.0);
        int y = (int) (ty * 100.0);
        int w = (int) (tw * 100.0);
        int h = (int) (th * 100.0);
        int arcWidth = (int) (arcw * 100.0);
        int arcHeight = (int) (arch * 100.0);
        int pen = (int) (100.0 * penWidth);
        LabelRenderer graphics = this.mGraphics;
        int errorCode = graphics.ensurePage();
        if (errorCode == 0) {
            // Same non-negative checks as drawRectangle, with the two corner radii added.
            if (pen >= 0 && w >= 0 && h >= 0 && arcWidth >= 0 && arcHeight >= 0) {
                graphics.paint.setStyle(Paint.Style.STROKE);
                graphics.paint.setStrokeWidth(graphics.toPixels(pen));
                int lineMode = graphics.lineMode;
                int offset;
                if (lineMode != 0) {
                    offset = pen / 2;
                } else {
                    offset = 0;
                }
                // Uses the same lineMode inset rule as drawRectangle before the rounded rectangle
                // is built.
                int shrink = -(lineMode != 0 ? pen / 2 : pen);
                RectF rect = new RectF(graphics.toPixels(x + offset), graphics.toPixels(offset + y), graphics.toPixels(w + x + shrink), graphics.toPixels(h + y + shrink));
                graphics.canvas.drawRoundRect(rect, graphics.toPixels(arcWidth), graphics.toPixels(arcHeight), graphics.paint);
                errorCode = 0;
            } else {
                errorCode = 1;
            }
        }
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean drawText(String s, double x, double y, double width, double height, double fontsize) {
        // Plain text is regular style 0 with no extra line spacing.
        return drawTextRegular(s, x, y, width, height, fontsize, 0, 0);
    }

    @JavascriptInterface
    public boolean drawTextRegular(String s, double x, double y, double width, double height, double fontsize, int styles, float lineSpacing) {
        x *= 100.0;
        y *= 100.0;
        width *= 100.0;
        height *= 100.0;
        fontsize *= 100.0;
        // Regular text calls drawStyledText with the flag pair false, true. The Indent and Scale
        // variants below differ only in these two flags.
        int errorCode = mGraphics.drawStyledText(s, (int) x, (int) y, (int) width, (int) height, (int) fontsize, styles, lineSpacing, false, true);
        return (errorCode == 0);
    }

    // 绘制文本，考虑首行缩进
    @JavascriptInterface
    public boolean drawTextWithIndent(String s, double x, double y, double width, double height, double fontsize, int styles, float lineSpacing) {
        x *= 100.0;
        y *= 100.0;
        width *= 100.0;
        height *= 100.0;
        fontsize *= 100.0;
        // Passes true for both flags.
        int errorCode = mGraphics.drawStyledText(s, (int) x, (int) y, (int) width, (int) height, (int) fontsize, styles, lineSpacing, true, true);
        return (errorCode == 0);
    }

    // 绘制文本，根据是否需要缩减字号进行绘制
    @JavascriptInterface
    public boolean drawTextWithScale(String s, double x, double y, double width, double height, double fontsize, int styles, float lineSpacing, boolean autoScaleWhenOverflow) {
        x *= 100.0;
        y *= 100.0;
        width *= 100.0;
        height *= 100.0;
        fontsize *= 100.0;
        // The first flag comes from autoScaleWhenOverflow and the second is always false.
        int errorCode = mGraphics.drawStyledText(s, (int) x, (int) y, (int) width, (int) height, (int) fontsize, styles, lineSpacing, autoScaleWhenOverflow, false);
        return (errorCode == 0);
    }

    @JavascriptInterface
    public void endJob() {
        // Only finishes the current page. Nothing is sent to the printer, and pages are kept until
        // commitJob or abortJob.
        mGraphics.finishPage();
    }

    // JS API：结束当前页；任务未开始时直接结束当前页面。
    @JavascriptInterface
    public void endPage() {
        // Before startJob has set configured, ending a page finishes it at once.
        if (!mGraphics.configured) {
            mGraphics.finishPage();
            return;
        }
        // Within a started job only pageCreated is cleared; finishPage is then reached through
        // endJob or commitJob.
        mGraphics.pageCreated = false;
    }

    @JavascriptInterface
    public boolean fillCircle(double tx, double ty, double radius) {
        // Uses the same centre-to-bounding-box conversion as drawCircle, but filled and with no
        // pen width.
        int size = (int) (radius * 2.0 * 100.0);
        int errorCode = mGraphics.fillOval((int) ((tx - radius) * 100.0), (int) ((ty - radius) * 100.0), size, size);
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean fillEllipse(double tx, double ty, double tw, double th) {
        int errorCode = mGraphics.fillOval((int) (tx * 100.0), (int) (ty * 100.0), (int) (tw * 100.0), (int) (th * 100.0));
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean fillRectangle(double tx, double ty, double tw, double th) {
        int x = (int) (tx * 100.0);
        int y = (int) (ty * 100.0);
        int w = (int) (tw * 100.0);
        int h = (int) (th * 100.0);
        LabelRenderer graphics = this.mGraphics;
        int errorCode = graphics.ensurePage();
        if (errorCode == 0) {
            // Only negative sizes fail; a zero size draws nothing visible and still returns true.
            if (w >= 0 && h >= 0) {
                graphics.paint.setStyle(Paint.Style.FILL);
                graphics.canvas.drawRect(graphics.toPixels(x), graphics.toPixels(y), graphics.toPixels(w + x), graphics.toPixels(h + y), graphics.paint);
                // Puts the shared paint back to stroke style, so later stroke calls do not fill by
                // accident.
                graphics.paint.setStyle(Paint.Style.STROKE);
                errorCode = 0;
            } else {
                errorCode = 1;
            }
        }
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean fillRoundRectangle(double tx, double ty, double tw, double th, double arcw, double arch) {
        int x = (int) (tx * 100.0);
        int y = (int) (ty * 100.0);
        int w = (int) (tw * 100.0);
        int h = (int) (th * 100.0);
        int arcWidth = (int) (arcw * 100.0);
        int arcHeight = (int) (arch * 100.0);
        LabelRenderer graphics = this.mGraphics;
        int errorCode = graphics.ensurePage();
        if (errorCode == 0) {
            if (w >= 0 && h >= 0 && arcWidth >= 0 && arcHeight >= 0) {
                graphics.paint.setStyle(Paint.Style.FILL);
                RectF rect = new RectF(graphics.toPixels(x), graphics.toPixels(y), graphics.toPixels(w + x), graphics.toPixels(h + y));
                graphics.canvas.drawRoundRect(rect, graphics.toPixels(arcWidth), graphics.toPixels(arcHeight), graphics.paint);
                // Puts the paint back to stroke style, as fillRectangle does.
                graphics.paint.setStyle(Paint.Style.STROKE);
                errorCode = 0;
            } else {
                errorCode = 1;
            }
        }
        return (errorCode == 0);
    }

    /**
     * 返回找到的打印机名称，以逗号分隔
     *
     * @param keywords 查找用的关键字
     */
    @JavascriptInterface
    public String getAllPrinters(String keywords) {
        String names = "";
        // Each found device adds a leading comma before its name. For example, two devices A and B
        // give ",A,B", which becomes "A,B" below. No devices gives an empty string.
        ArrayList<PrinterAddress> devices = PluginUtils.findBluetoothDevices(keywords);
        if (devices.isEmpty())
            return names;
        for (PrinterAddress device : devices) {
            names += "," + device.shownName;
        }
        // 去掉开头多余的逗号
        return names.substring(1);
    }

    @JavascriptInterface
    public int getItemHorizontalAlignment() {
        return mGraphics.alignX;
    }

    @JavascriptInterface
    public int getItemOrientation() {
        return mGraphics.rotation;
    }

    @JavascriptInterface
    public int getItemPenAlignment() {
        return mGraphics.lineMode;
    }

    @JavascriptInterface
    public int getItemVerticalAlignment() {
        return mGraphics.alignY;
    }

    @JavascriptInterface
    public String getPrinterName() {
        return ((BondStateMachine) printer).getConfigurationInfo().shownName;
    }

    @JavascriptInterface
    public boolean isPrinterOpened() {
        // Any state other than ordinals 0 and 5 counts as opened, including states that are still
        // in progress.
        int ordinal = ((BondStateMachine) printer).getState().ordinal();
        return ordinal != 0 && ordinal != 5;
    }

    /**
     * 根据传入的参数计算文字能装入区域时的字号：放不下时逐步缩小字号，返回最终字号。
     */
    @JavascriptInterface
    public double measureFontHeight(String text, double tx, double ty, double tw, double th, double fontSize, float lineSpacing) {
        // tx and ty are scaled nowhere, and only the box size and font size affect the result.
        int boxWidth = (int) (tw * 100.0);
        int boxHeight = (int) (th * 100.0);
        int result = (int) (fontSize * 100.0);
        LabelRenderer graphics = this.mGraphics;
        // With empty text, negative box sizes or a font size of 0 or less, the input font size is
        // returned as given, truncated to hundredths.
        if (!TextUtils.isEmpty(text) && boxWidth >= 0 && boxHeight >= 0 && result > 0) {
            float widthPx = graphics.toPixels(boxWidth);
            float heightPx = graphics.toPixels(boxHeight);
            float textSizePx = graphics.toPixels(result);
            int rotation = graphics.rotation;
            float lineWidth;
            if (rotation != 90 && rotation != 270) {
                lineWidth = widthPx;
            } else {
                lineWidth = heightPx;
            }
            // Chooses the wrap width and available height using the same rotation swap as
            // drawRichText.
            float areaHeight = LabelRenderer.rotatedWidth(widthPx, heightPx, rotation);
            Paint paint = graphics.createPaint();
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSizePx);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float fontHeight = fontMetrics.descent - fontMetrics.ascent;
            List<?> lines = LabelRenderer.wrapLines(text, lineWidth, paint, false);
            // Line height is the font height times (1 + lineSpacing). For example, height 20 with
            // spacing 0.5 gives 30.
            float lineHeight = fontHeight * lineSpacing + fontHeight;
            // Shrinks the size by 5% and wraps again until the lines fit. For example, 20 px
            // becomes 19 and then 18.05. With no positive area height the loop does not run.
            while (areaHeight > 0.0F && lines.size() * lineHeight > areaHeight) {
                textSizePx *= 0.95F;
                paint.setTextSize(textSizePx);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                float scaledHeight = metrics.descent - metrics.ascent;
                lineHeight = scaledHeight * lineSpacing + scaledHeight;
                lines = LabelRenderer.wrapLines(text, lineWidth, paint, false);
            }
            // In unit mode 1 the pixels go back to hundredths of a millimetre, so 80 px at 8 dots
            // per mm gives 1000 and the method returns 10.0. Otherwise the ceiling of the pixel
            // size is divided by 100.
            result = (int) (float) Math.ceil(graphics.unitMode == 1 ? textSizePx / graphics.dotsPerMm * 100.0F : textSizePx);
        }
        return result / 100.0;
    }

    // 根据名字连接打印机，名字为空时连接找到的第一台设备
    @JavascriptInterface
    public boolean openPrinter(String printerName) {
        // An empty name connects to the first device found by PluginUtils; otherwise the device is
        // looked up by name through BluetoothUtils.
        if (TextUtils.isEmpty(printerName)) {
            PrinterAddress address = PluginUtils.findFirstBluetoothDevice();
            return ((BondStateMachine) printer).connectAsync(address);
        } else {
            return ((BondStateMachine) printer).connectAsync(BluetoothUtils.findDevice(printerName));
        }
    }

    // 同步连接打印机
    @JavascriptInterface
    public boolean openPrinterSync(String printerName) {
        // Chooses the device the same way as openPrinter, but blocks in connectSync.
        if (TextUtils.isEmpty(printerName)) {
            PrinterAddress address = PluginUtils.findFirstBluetoothDevice();
            return ((BondStateMachine) printer).connectSync(address);
        } else {
            return ((BondStateMachine) printer).connectSync(BluetoothUtils.findDevice(printerName));
        }
    }

    @JavascriptInterface
    public void quit() {
        ((BondStateMachine) printer).quit();
    }

    // 关闭连接，并且重新连接打印机
    @JavascriptInterface
    public boolean reopenPrinter() {
        // reconnect(false) is the same call that reopenPrinterSync makes before it waits.
        return ((BondStateMachine) printer).reconnect(false);
    }

    // 同步版reopenPrinter
    @JavascriptInterface
    public boolean reopenPrinterSync() {
        BondStateMachine dzPrinter = (BondStateMachine) printer;
        // A failed reconnect returns false at once. After a successful one, the state decides
        // whether to wait.
        if (dzPrinter.reconnect(false)) {
            switch (dzPrinter.getState()) {
                case Disconnected:
                    // A disconnected printer with no stored MAC address and no device found cannot
                    // reconnect, so false is returned without waiting.
                    if (TextUtils.isEmpty(dzPrinter.getConfigurationInfo().macAddress) && PluginUtils.findFirstBluetoothDevice() == null)
                        return false;
                    // 继续等待连接完成
                case Connecting:
                    // Waits for the connection and returns its result. States other than
                    // Disconnected and Connecting return true without waiting.
                    if (!dzPrinter.waitConnected())
                        return false;
                    break;
                default:
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public void setBackground(int color) {
        // Only stores the colour on the renderer; nothing is redrawn here.
        mGraphics.backgroundColor = color;
    }

    /**
     * 设置相应的参数，如FONT_NAME等
     */
    @JavascriptInterface
    public void setDrawParam(String key, Object value) {
        LabelRenderer graphics = this.mGraphics;
        if (!TextUtils.isEmpty(key)) {
            // Any key is stored in hints with its value as given. For example, draw1DBarcode reads
            // "FORMAT" from here as its fallback barcode type.
            graphics.hints.put(key, value);
            // Changing FONT_NAME rebuilds the shared paint through createPaint, so later text uses
            // the new font. Other keys leave the current paint as it is.
            if (graphics.paint != null && "FONT_NAME".equals(key)) {
                graphics.paint = graphics.createPaint();
            }
        }
    }

    @JavascriptInterface
    public void setItemHorizontalAlignment(int horizontalAlignment) {
        mGraphics.setHorizontalAlign(horizontalAlignment);
    }

    @JavascriptInterface
    public void setItemOrientation(int orientation) {
        mGraphics.setRotation(orientation);
    }

    @JavascriptInterface
    public void setItemPenAlignment(int penAlignment) {
        // Pen alignment values other than 0 or 1 are ignored, and the previous lineMode is kept.
        if (penAlignment != 0 && penAlignment != 1) {
            return;
        }
        mGraphics.lineMode = penAlignment;
    }

    @JavascriptInterface
    public void setItemVerticalAlignment(int verticalAlignment) {
        mGraphics.setVerticalAlign(verticalAlignment);
    }

    /**
     * 启动一个新的任务
     *
     * @param w    每页的内容的宽度
     * @param h    每页的内容的高度
     * @param page 传给 LabelRenderer.initPage 的页面参数
     */
    @JavascriptInterface
    public boolean startJob(double w, double h, int page) {
        // Resets rotation, both alignments and lineMode before the page is set up, so no item
        // state carries over from an earlier job.
        mGraphics.setRotation(0);
        mGraphics.setHorizontalAlign(0);
        mGraphics.setVerticalAlign(0);
        mGraphics.lineMode = 0;

        // Width and height are scaled to hundredths. The third and fifth arguments are fixed at 0
        // and 1, and page is passed as given.
        int errorCode = mGraphics.initPage((int) (w * 100.0), (int) (h * 100.0), 0, page, 1);
        if (errorCode == 0) {
            // configured is set only when initPage succeeds; on failure it keeps its previous
            // value.
            mGraphics.configured = true;
        }
        return (errorCode == 0);
    }

    @JavascriptInterface
    public boolean startPage() {
        // Returns the createPage error code as a boolean and does not check whether a job was
        // started.
        int errorCode = mGraphics.createPage();
        return (errorCode == 0);
    }

}

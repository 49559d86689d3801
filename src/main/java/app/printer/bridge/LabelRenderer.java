/*
 * Renders label pages into Android bitmaps at printer resolution, drawing text, QR codes, images,
 * lines and ovals onto one shared Canvas and Paint. initPage fixes the page size, unit mode, dpi
 * and page rotation. Most drawing calls then go through ensurePage, which creates the page bitmap
 * when needed and reruns initPage if the page was closed; they convert coordinates with toPixels,
 * and text, QR codes and images are rendered into a temporary bitmap that is rotated by rotation
 * and placed using the alignment fields. finishPage rotates the finished pages by the page
 * rotation and closes the page, after which the next draw starts a fresh set and reset recycles
 * the old bitmaps unless retainPages is set. Alignment and rotation setters change shared fields,
 * so they apply to every later draw call, and methods report an int status where 0 means success.
 */
package app.printer.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import app.qrcode.EncodeHintsBuilder;
import imaging.BitmapMatrixConverter;
import result.BarcodeResult;
import app.dzprinter.PrinterClient;
import app.dzprinter.PrinterDevice;

import bluetooth.core.AssetUtils;
import bluetooth.core.CoreApplication;
import bluetooth.core.FileUtils;
import bluetooth.core.FlagFormatter;
import bluetooth.core.FlexBoolean;
import bluetooth.core.Logger;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class LabelRenderer {
    static {
        Logger.of("LPAPI");
    }
    /**
     * Page bitmaps in creation order: createPage appends to this list, finishPage rotates the
     * entries in place, and reset recycles them unless retainPages is set.
     */
    public LinkedList<Bitmap> pages = null;
    /**
     * When true, the next reset drops the list without recycling its bitmaps, so a caller still
     * holding them keeps usable bitmaps; reset clears this flag again, so it covers one reset
     * only.
     */
    public boolean retainPages = false;
    public boolean configured = false;
    /**
     * True once a bitmap for the current page exists and the canvas targets it; ensurePage reads
     * it to decide whether a new page must be created.
     */
    public boolean pageCreated = false;
    /**
     * Set by initPage and cleared by finishPage and reset; while it is false, createPage reruns
     * initPage from the stored size before drawing anything.
     */
    public boolean pageReady = false;
    /**
     * Shared drawing target, retargeted to each new page bitmap by createPage.
     */
    public Canvas canvas = null;
    /**
     * Shared paint built by createPaint in initPage; text and fill methods switch it to FILL and
     * back to STROKE, and drawStyledText toggles its style flags around each call.
     */
    public Paint paint = null;
    /**
     * Page rotation in degrees once initPage has run; finishPage applies it to every finished
     * page.
     */
    public int pageRotation = 0;
    /**
     * Selects the conversion branch in toPixels and toUnitValue; initPage accepts only 0 and 1.
     */
    public int unitMode = 1;
    /**
     * Gap between labels, stored in pixels after initPage.
     */
    public float gap = 0.0F;
    public int dpi = 203;
    /**
     * The default equals 203 / 25.4, the value initPage computes when no device is present.
     */
    public float dotsPerMm = 7.992126F;
    /**
     * Page size in pixels; createPage truncates these values to whole pixels when it allocates the
     * bitmap.
     */
    public float pageHeight = 800.0F;
    public float pageWidth = 800.0F;
    /**
     * -1 is opaque white, which fills each new page.
     */
    public int backgroundColor = -1;
    /**
     * Content rotation in degrees (0, 90, 180 or 270), applied to QR codes, text and images before
     * they are placed.
     */
    public int rotation = 0;
    /**
     * 0, 1 or 2 for start, centre or end; alignOffsetX shows how rotation swaps the start and end
     * sides.
     */
    public int alignX = 0;
    /**
     * 0, 1 or 2 for top, centre or bottom, adjusted for rotation in alignOffsetY.
     */
    public int alignY = 0;
    /**
     * Non-zero shifts straight lines and oval strokes so the stroke lies inside the given
     * coordinates instead of being centred on them.
     */
    public int lineMode = 1;
    /**
     * Set by setHorizontalAlign(3).
     */
    public boolean mirrored = false;
    /**
     * Keys read here are ERROR_CORRECTION and ENCODING_SEGMENT for QR codes and FONT_NAME for the
     * typeface; the whole map is also handed to EncodeHintsBuilder.
     */
    public final HashMap hints = new HashMap();
    /**
     * May be null, in which case initPage assumes 203 dpi; otherwise it must be a PrinterClient,
     * because initPage casts it.
     */
    public final PrinterDevice device;

    public LabelRenderer(PrinterDevice device) {
        this.device = device;
    }

    /**
     * Encodes the string at one pixel per module, then stretches that bitmap onto a square whose
     * side snaps to a step of the module bitmap size, aligned inside the box. Returns ensurePage's
     * failure, 1 for empty text or no size, 2 if encoding or conversion fails, and 0 after
     * drawing.
     */
    public final int drawQrCode(String string, int x, int y, int boxWidth, int boxHeight) {
        int ensurePage = ensurePage();
        if (ensurePage != 0) {
            return ensurePage;
        }
        // Negative sizes are rejected, and so is a box with both sides zero; a single zero side is
        // allowed and filled in next.
        if (TextUtils.isEmpty(string) || boxWidth < 0 || boxHeight < 0 || (boxWidth == 0 && boxHeight == 0)) {
            return 1;
        }
        // With one side zero, the box becomes a square of the other side, so (0, 800) becomes
        // (800, 800).
        if (boxWidth <= 0 || boxHeight <= 0) {
            boxWidth = Math.max(boxWidth, boxHeight);
            boxHeight = boxWidth;
        }
        float leftPx = toPixels(x);
        float topPx = toPixels(y);
        float widthPx = toPixels(boxWidth);
        float heightPx = toPixels(boxHeight);
        EncodeHintsBuilder encodeHintsBuilder = new EncodeHintsBuilder(this.hints);
        Object errorCorrectionHint = this.hints.get("ERROR_CORRECTION");
        // Accepts either a ZXing level or an Integer used as an index into
        // ErrorCorrectionLevel.values(), where 0 is L; any other value falls back to L.
        ErrorCorrectionLevel level = errorCorrectionHint instanceof ErrorCorrectionLevel ? (ErrorCorrectionLevel) errorCorrectionHint : errorCorrectionHint instanceof Integer ? ErrorCorrectionLevel.values()[((Integer) errorCorrectionHint).intValue()] : null;
        encodeHintsBuilder.errorCorrection = level == null ? ErrorCorrectionLevel.L : level;
        Object encodingSegmentHint = this.hints.get("ENCODING_SEGMENT");
        // Builds a FlexBoolean from a FlexBoolean, a Boolean, a FlagFormatter (true when its flags
        // are non-zero), an Integer (true when non-zero) or a non-blank String parsed with default
        // false; any other type or a blank string leaves it null, which means off.
        FlexBoolean encodingSegment = encodingSegmentHint != null ? encodingSegmentHint instanceof FlexBoolean ? new FlexBoolean(((FlexBoolean) encodingSegmentHint).value) : encodingSegmentHint instanceof Boolean ? new FlexBoolean((Boolean) encodingSegmentHint) : encodingSegmentHint instanceof FlagFormatter ? new FlexBoolean(((FlagFormatter) encodingSegmentHint).flags != 0) : encodingSegmentHint instanceof Integer ? new FlexBoolean(((Integer) encodingSegmentHint).intValue() != 0) : encodingSegmentHint instanceof String ? !TextUtils.isEmpty(((String) encodingSegmentHint).trim()) ? new FlexBoolean(FlexBoolean.parseBoolean(((String) encodingSegmentHint).trim(), false)) : null : null : null;
        encodeHintsBuilder.segmentEncoding = encodingSegment == null ? false : encodingSegment.value;
        if (TextUtils.isEmpty(string)) {
            string = " ";
        }
        BarcodeResult encodeAsBarcodeResult;
        try {
            // The encoder receives the chosen level together with the hints the builder produces
            // for this text.
            QRCode qrCode = Encoder.encode(string, encodeHintsBuilder.errorCorrection, encodeHintsBuilder.buildHints(string));
            // A MARGIN entry in the builder's settings becomes the quiet zone, in modules, on each
            // side; without one no quiet zone is added.
            Integer margin = (Integer) ((Map) encodeHintsBuilder.settings).get("MARGIN");
            int quietZone;
            if (margin == null) {
                quietZone = 0;
            } else {
                quietZone = margin;
            }
            ByteMatrix input = qrCode.getMatrix();
            int inputWidth = input.getWidth();
            int inputHeight = input.getHeight();
            int doubleQuietZone = quietZone << 1;
            int outputHeight = doubleQuietZone + inputHeight;
            // The numerator is 0, so multiple resolves to 1: each QR module becomes one output
            // pixel, and the padding equals the quiet zone.
            int multiple = Math.max(1, 0 / outputHeight);
            int padding = quietZone * multiple;
            // The output size is the module grid plus the quiet zone on both sides, times
            // multiple; a 21-module code with margin 4 gives 29 by 29.
            BitMatrix output = new BitMatrix((inputWidth + doubleQuietZone) * multiple, outputHeight * multiple);
            // scale each module of the code into the output matrix
            for (int inputY = 0, outputY = padding; inputY < inputHeight; inputY++, outputY += multiple) {
                for (int inputX = 0, outputX = padding; inputX < inputWidth; inputX++, outputX += multiple) {
                    if (input.get(inputX, inputY) == 1) {
                        output.setRegion(outputX, outputY, multiple, multiple);
                    }
                }
            }
            // The matrix, or null after a failure, is wrapped with a fixed type code and unwrapped
            // just below.
            encodeAsBarcodeResult = new BarcodeResult(29, output);
        } catch (Exception e) {
            e.printStackTrace();
            encodeAsBarcodeResult = new BarcodeResult(29, null);
        }
        BitMatrix matrix = (BitMatrix) encodeAsBarcodeResult.value;
        // A null matrix or a failed conversion ends with status 2 and nothing drawn.
        Bitmap toBitmap = matrix == null ? null : BitmapMatrixConverter.toBitmap(matrix);
        if (toBitmap == null) {
            return 2;
        }
        // The module bitmap's width serves as its size on both axes, and each box side is raised
        // so it is never smaller than that.
        float width = (float) toBitmap.getWidth();
        if (widthPx < width) {
            widthPx = width;
        }
        if (heightPx < width) {
            heightPx = width;
        }
        // Each side snaps to 1x the bitmap size below 2x, to exactly 2x from 2x up to 2.5x, and to
        // the box side from 2.5x on. With a 25 px bitmap, 40 px gives 25, 55 px gives 50 and 100
        // px gives 100.
        float doubleWidth = width * 2.0f;
        float size;
        if (widthPx < doubleWidth) {
            size = width;
        } else if (widthPx < width * 2.5) {
            size = doubleWidth;
        } else {
            size = widthPx;
        }
        float sizeY = width;
        if (!(heightPx < doubleWidth)) {
            if (heightPx < width * 2.5) {
                sizeY = doubleWidth;
            } else {
                sizeY = heightPx;
            }
        }
        // The smaller of the two snapped sides is kept, so the code stays square and inside the
        // box.
        if (!(size < sizeY)) {
            size = sizeY;
        }
        // alignY 1 centres the code and 2 moves it to the bottom of the box; alignX below does the
        // same horizontally. Unlike drawBitmapAligned, rotation does not change these offsets
        // here.
        if (this.alignY != 0) {
            topPx += this.alignY != 2 ? (heightPx - size) / 2.0f : heightPx - size;
        }
        if (this.alignX != 0) {
            leftPx += this.alignX != 2 ? (widthPx - size) / 2.0f : widthPx - size;
        }
        // The code is rotated first and then stretched into the square destination; the null
        // source rect means the whole rotated bitmap is used.
        this.canvas.drawBitmap(rotateBitmap(toBitmap, this.rotation), (Rect) null, new RectF(leftPx, topPx, leftPx + size, size + topPx), this.paint);
        return 0;
    }

    /**
     * Lays the text out in a transparent bitmap, shrinking the font in 5 percent steps until all
     * lines fit the box height, then places that bitmap with drawBitmapAligned. Each line is a
     * label and content pair from splitLines or wrapLines; with splitLabel the labels form a
     * column as wide as the widest label. Returns 0 when drawn, 1 for empty text, negative sizes
     * or no usable font size, or ensurePage's failure.
     */
    public final int drawText(String text, int x, int y, int width, int height, int fontSize, float lineSpacing, boolean splitLabel, boolean allowWrap) {
        ArrayList<String[]> lines;
        int status = 1;
        int ret = ensurePage();
        if (ret != 0) {
            return ret;
        }
        // Negative spacing is clamped to 0; lineSpacing is a fraction of the line height added
        // between lines, so 0.5 gives a step of 1.5 line heights.
        if (lineSpacing < 0.0F) {
            lineSpacing = 0.0F;
        }
        // A font size of 0 or less takes the box height, so a single line fills the box.
        if (fontSize <= 0) {
            fontSize = height;
        }
        if (!TextUtils.isEmpty(text) && width >= 0 && height >= 0 && fontSize > 0) {
            float boxWidth = toPixels(width);
            float boxHeight = toPixels(height);
            float textSize = toPixels(fontSize);
            // For 90 and 270 the text is laid out before rotation, so the wrap width is the box
            // height and the vertical room (bounds) is the box width.
            float wrapWidth = (this.rotation == 90 || this.rotation == 270) ? boxHeight : boxWidth;
            float bounds = rotatedWidth(boxWidth, boxHeight, this.rotation);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setTextSize(textSize);
            Paint.FontMetrics fm = this.paint.getFontMetrics();
            float lineHeight = fm.descent - fm.ascent;
            // For example, a line height of 30 px with spacing 0.2 gives a step of 36 px.
            float lineStep = lineHeight * lineSpacing + lineHeight;
            if (allowWrap) {
                lines = wrapLines(text, wrapWidth, this.paint, splitLabel);
            } else {
                lines = splitLines(text, this.paint, Float.MAX_VALUE, splitLabel);
            }
            // Shrinks until lines times step fits the bound: a bound of 100 px with a 30 px step
            // and 4 lines needs 120, so the size drops by 5 percent again and again, and
            // rewrapping after each step can change the line count. A bound of zero turns
            // shrinking off.
            while (bounds > 0.0F && ((float) lines.size()) * lineStep > bounds) {
                textSize *= 0.95f;
                this.paint.setTextSize(textSize);
                fm = this.paint.getFontMetrics();
                lineHeight = fm.descent - fm.ascent;
                lineStep = lineHeight + (lineHeight * lineSpacing);
                if (allowWrap) {
                    lines = wrapLines(text, wrapWidth, this.paint, splitLabel);
                } else {
                    lines = splitLines(text, this.paint, Float.MAX_VALUE, splitLabel);
                }
            }
            // Width of the label column, the widest text before a colon; it stays zero when labels
            // are off.
            float labelMaxWidth = 0.0F;
            if (splitLabel) {
                labelMaxWidth = measureWidth(text, this.paint, wrapWidth);
            }
            // With no box width, the bitmap widens to fit the widest label-plus-content line.
            if (wrapWidth <= 0.0F) {
                for (String[] parts : lines) {
                    float lineWidth = (TextUtils.isEmpty(parts[1]) ? 0.0F : this.paint.measureText(parts[1])) + labelMaxWidth;
                    if (lineWidth > wrapWidth) {
                        wrapWidth = lineWidth;
                    }
                }
            }
            float contentWidth = wrapWidth - labelMaxWidth;
            // The height covers all lines when they fit or no bound is given; otherwise it is
            // clipped to the bound.
            float outHeight = bounds <= 0.0F || lines.size() * lineStep < bounds ? lineStep * lines.size() : bounds;
            // ceil and round give whole pixel sizes at least as large as the measured layout.
            final Bitmap tmp = Bitmap.createBitmap(Math.round((float) Math.ceil(wrapWidth)), Math.round((float) Math.ceil(outHeight)), Bitmap.Config.ARGB_8888);
            new Canvas(tmp).drawColor(Color.TRANSPARENT);
            final Canvas cv = new Canvas(tmp);
            // Without wrapping, lines keep their full length; if the widest label plus the widest
            // content exceed the width, the canvas is squeezed horizontally only, so 300 px needed
            // in 200 px gives an x scale of 2/3.
            if (!allowWrap) {
                float maxHeadWidth = 0.0F;
                float maxContentWidth = 0.0F;
                if (lines != null) {
                    for (String[] parts : lines) {
                        if (parts != null) {
                            String label = "";
                            if (parts.length > 0) {
                                label = parts[0];
                            }

                            String content = "";
                            if (parts.length > 1) {
                                content = parts[1];
                            }

                            float lw = 0.0F;
                            if (!TextUtils.isEmpty(label)) {
                                lw = this.paint.measureText(label);
                            }

                            if (lw > maxHeadWidth) {
                                maxHeadWidth = lw;
                            }

                            float cw = 0.0F;
                            if (!TextUtils.isEmpty(content)) {
                                cw = this.paint.measureText(content);
                            }

                            if (cw > maxContentWidth) {
                                maxContentWidth = cw;
                            }
                        }
                    }
                }
                float totalWidth = maxHeadWidth + maxContentWidth;
                if (totalWidth > wrapWidth) {
                    cv.scale(wrapWidth / totalWidth, 1);
                }
            }
            // Lines are drawn top to bottom at multiples of lineStep, with labels in the label
            // column and content starting just after it.
            for (int i = 0; i < lines.size(); ++i) {
                String[] parts = lines.get(i);
                String label = parts[0];
                String content = parts[1];
                float labelWidth = 0.0F;
                if (!TextUtils.isEmpty(label)) {
                    labelWidth = this.paint.measureText(label);
                }

                float textWidth = this.paint.measureText(content);
                float labelX = 0.0F;
                float textX = labelMaxWidth;
                // With labels, centre and end alignment move only the label within its column
                // while the content stays at the column edge; without labels the content moves
                // inside contentWidth, so a 120 px line centred in 200 px starts at x 40.
                switch (this.alignX) {
                    case 0:
                    default:
                        break;
                    case 1:
                        if (labelMaxWidth > 0.0F) {
                            textX = labelMaxWidth;
                            labelX = (labelMaxWidth - labelWidth) / 2.0F;
                        } else {
                            textX = (contentWidth - textWidth) / 2.0F + labelMaxWidth;
                        }
                        break;
                    case 2:
                        if (labelMaxWidth > 0.0F) {
                            labelX = labelMaxWidth - labelWidth;
                        } else {
                            textX = labelMaxWidth + contentWidth - textWidth;
                        }
                        break;
                }

                // Clamped so a line wider than its space starts at the left edge instead of left
                // of the bitmap.
                if (labelX < 0.0F) {
                    labelX = 0.0F;
                }

                if (textX < 0.0F) {
                    textX = 0.0F;
                }

                // ascent is negative, so subtracting it puts the first baseline one ascent below
                // the top of the bitmap.
                float posY = (float) i * lineStep - fm.ascent;
                if (!TextUtils.isEmpty(parts[0])) {
                    cv.drawText(parts[0], labelX, posY, this.paint);
                }

                if (!TextUtils.isEmpty(parts[1])) {
                    cv.drawText(parts[1], textX, posY, this.paint);
                }
            }

            // Placement uses the original box, so alignment and rotation of the whole block happen
            // in drawBitmapAligned.
            drawBitmapAligned(tmp, toPixels(x), toPixels(y), boxWidth, boxHeight, this.paint);
            // The paint goes back to STROKE, the style createPaint sets, for later shape calls.
            this.paint.setStyle(Paint.Style.STROKE);
            status = 0;
        }

        return status;
    }

    /**
     * Decodes the stream and forwards the bitmap to drawBitmapScaled; returns 1 for a null stream
     * and 7 when decoding yields nothing or throws. The decoded bitmap is recycled after drawing
     * returns, and the stream is left open for the caller.
     */
    public final int drawBitmapStream(InputStream inputStream, int x, int y, int width, int height, int mode) {
        if (inputStream == null) {
            return 1;
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null) {
                return 7;
            }
            return drawBitmapScaled(bitmap, x, y, width, height, mode);
        } catch (Exception e) {
            e.printStackTrace();
            return 7;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Scales the source to the box, or keeps its own size where a box side is zero, converts it
     * according to mode and places it with drawBitmapAligned. Returns ensurePage's failure, 1 for
     * bad input, 2 if scaling yields an empty bitmap, and 0 after drawing.
     */
    public final int drawBitmapScaled(Bitmap source, int x, int y, int areaWidth, int areaHeight, int mode) {
        int status = ensurePage();
        if (status != 0) {
            return status;
        }
        // mode 257 draws the bitmap as is, 256 draws it in grayscale, and 0 to 255
        // is the black and white threshold.
        if (source == null || areaWidth < 0 || areaHeight < 0 || mode > 257 || mode < 0) {
            return 1;
        }
        float boxWidth = toPixels(areaWidth);
        float boxHeight = toPixels(areaHeight);
        if (boxWidth < 0.0F || boxHeight < 0.0F) {
            return 1;
        }
        // For rotation 90 or 270 the scaled size is (box height, box width): a 400x200 px box
        // gives a 200x400 image, which rotates into 400x200.
        float width = (this.rotation == 90 || this.rotation == 270) ? boxHeight : boxWidth;
        float height = rotatedWidth(boxWidth, boxHeight, this.rotation);
        if (width < 0.0F || height < 0.0F) {
            return 1;
        }
        // A zero side keeps the source size on that axis, without keeping the aspect ratio.
        if (width <= 0.0F) {
            width = (float) source.getWidth();
        }

        if (height <= 0.0F) {
            height = (float) source.getHeight();
        }

        // filter false gives nearest-neighbour scaling, which keeps hard pixel edges.
        Bitmap scaled = Bitmap.createScaledBitmap(source, (int) Math.ceil(width), (int) Math.ceil(height), false);
        if (scaled == null || scaled.getWidth() <= 0 || scaled.getHeight() <= 0) {
            return 2;
        }
        if (mode == 257) {
            drawBitmapAligned(scaled, toPixels(x), toPixels(y), boxWidth, boxHeight, this.paint);
            return 0;
        } else if (mode == 256) {
            // Saturation 0 removes all colour from the drawn pixels.
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0.0F);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            Bitmap grayBitmap = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.RGB_565);
            // Drawing through the filtered paint writes the desaturated copy; the RGB_565 target
            // has no alpha channel.
            new Canvas(grayBitmap).drawBitmap(scaled, 0.0F, 0.0F, paint);
            drawBitmapAligned(grayBitmap, toPixels(x), toPixels(y), boxWidth, boxHeight, this.paint);
            return 0;
        } else {
            // mode is the brightness threshold for black and white conversion
            Bitmap bwBitmap;
            if (scaled.getHeight() <= 0 || scaled.getWidth() <= 0) {
                bwBitmap = null;
            } else {
                int imgHeight = scaled.getHeight();
                int imgWidth = scaled.getWidth();
                // Row-major buffer of the result, one ARGB int per pixel.
                int[] pixels = new int[(imgWidth * imgHeight)];
                for (int row = 0; row < imgHeight; row++) {
                    for (int column = 0; column < imgWidth; column++) {
                        int color = scaled.getPixel(column, row);
                        // Luma with weights 0.3/0.59/0.11 is compared to the threshold mode. For
                        // example, (200, 100, 50) gives 124.5, which turns black at threshold 128
                        // and white at 100. -1 is opaque white and -16777216 opaque black.
                        pixels[(imgWidth * row) + column] = (((((double) Color.red(color)) * 0.3d) + (((double) Color.green(color)) * 0.59d)) + (((double) Color.blue(color)) * 0.11d)) >= ((double) mode) ? -1 : -16777216;
                    }
                }
                bwBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.RGB_565);
                bwBitmap.setPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
            }

            if (bwBitmap == null) {
                return 2;
            }
            drawBitmapAligned(bwBitmap, toPixels(x), toPixels(y), boxWidth, boxHeight, this.paint);
            return 0;
        }
    }

    /**
     * pattern lists alternating drawn and skipped lengths in input units, starting with a drawn
     * one; only the first repeatCount entries, capped at the pattern length, are cycled. Segments
     * are laid from the left end until their total reaches the line length, the last is trimmed to
     * end at the far point, and each drawn one goes through drawLine. Returns 1 for an empty
     * pattern, repeatCount below 1, a negative width or entry, a zero-length line, or no positive
     * entry in the cycle.
     */
    public final int drawDashedLine(int startX, int startY, int endX, int endY, int lineWidth, int[] pattern, int repeatCount) {
        int status = ensurePage();
        if (status != 0) {
            return status;
        }
        if (pattern.length <= 0 || repeatCount <= 0 || lineWidth < 0) {
            return 1;
        }
        // The width converts from input units, like every coordinate here.
        float drawWidth = toPixels(lineWidth);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(drawWidth);
        float fromX;
        float fromY;
        float toX;
        float toY;
        // always draw from the left end
        if (startX < endX) {
            fromX = toPixels(startX);
            fromY = toPixels(startY);
            toX = toPixels(endX);
            toY = toPixels(endY);
        } else {
            fromX = toPixels(endX);
            fromY = toPixels(endY);
            toX = toPixels(startX);
            toY = toPixels(startY);
        }

        // Length in pixels, used both to stop building segments and to trim the last one.
        double lineLength = Math.sqrt(Math.pow(fromY - toY, 2.0d) + Math.pow(fromX - toX, 2.0d));
        ArrayList<Float> validPattern = null;
        if (lineLength > 0.0d) {
            boolean valid = true;
            boolean hasVisiblePattern = false;
            // Any negative entry, even one beyond the cycled count, rejects the whole pattern.
            for (int k = 0; k < pattern.length; k++) {
                int value = pattern[k];
                if (value < 0) {
                    valid = false;
                    break;
                }
                // Only the entries that are cycled through (see count below) make the line visible.
                if (value > 0 && k < repeatCount) {
                    hasVisiblePattern = true;
                }
            }

            if (valid && hasVisiblePattern) {
                validPattern = new ArrayList<>();
                int count = pattern.length < repeatCount ? pattern.length : repeatCount;
                double totalLen = 0.0d;
                int index = 0;
                // repeat the pattern until it covers the whole line
                while (totalLen < lineLength && index < count) {
                    float lineLen = toPixels(pattern[index]);
                    if (lineLen < 0.0F) {
                        validPattern = null;
                        break;
                    }
                    totalLen += lineLen;
                    validPattern.add(lineLen);
                    // The index wraps after the last cycled entry, so {30, 20, 10} with
                    // repeatCount 2 cycles only 30 and 20.
                    index = index + 1 >= count ? 0 : index + 1;
                }

                // Example in pixels: a 90 px line with pattern {30, 20} and repeatCount 2 gets
                // segments 30, 20, 30, 20, which sum to 100, so the last becomes 10.
                if (validPattern != null && totalLen > lineLength && validPattern.size() > 0) {
                    int last = validPattern.size() - 1;
                    float trimmed = (float) (validPattern.get(last).floatValue() - (totalLen - lineLength));
                    validPattern.set(last, trimmed < 0.0F ? 0.0F : trimmed);
                }
            }
        }

        // If no segment list was built, status 1 is returned without drawing.
        if (validPattern != null && validPattern.size() > 0) {
            // from is the left end, so x never decreases along the line; for a vertical line the
            // denominator is 0, and the slope becomes negative infinity when y grows toward the
            // far end and positive infinity when it shrinks.
            double slope = ((double) fromY - toY) / ((double) fromX - toX);
            float[] buffer = {fromX, fromY, 0.0F, 0.0F};
            int draw = 1;
            for (Float segment : validPattern) {
                double len = segment.floatValue();
                double nextX = buffer[0];
                double y = buffer[1];
                double nextY;
                if (slope == Double.NEGATIVE_INFINITY) {
                    nextY = y + len;
                } else if (slope == Double.POSITIVE_INFINITY) {
                    nextY = y - len;
                } else if (slope >= 0.0d) {
                    nextX = Math.sqrt(1.0d / (Math.pow(slope, 2.0d) + 1.0d)) * len + nextX;
                    nextY = Math.sqrt(Math.pow(slope, 2.0d) / (Math.pow(slope, 2.0d) + 1.0d)) * len + y;
                } else if (slope < 0.0d) {
                    nextX = Math.sqrt(1.0d / (Math.pow(slope, 2.0d) + 1.0d)) * len + nextX;
                    nextY = y - Math.sqrt(Math.pow(slope, 2.0d) / (Math.pow(slope, 2.0d) + 1.0d)) * len;
                } else {
                    nextX = 0.0d;
                    nextY = 0.0d;
                }
                buffer[2] = (float) nextX;
                buffer[3] = (float) nextY;
                // segments alternate between drawn and skipped
                if (draw != 0) {
                    // The first segment is drawn; a non-zero status from drawLine stops at once,
                    // leaving earlier dashes on the page.
                    int result = drawLine(buffer[0], buffer[1], buffer[2], buffer[3], drawWidth);
                    if (result != 0) {
                        return result;
                    }
                }
                draw ^= 1;
                // The end of each segment starts the next, so dashes and gaps follow each other
                // exactly along the line.
                buffer[0] = buffer[2];
                buffer[1] = buffer[3];
            }
            return 0;
        }

        return 1;
    }

    /**
     * Takes pixel coordinates and draws straight onto the canvas; unlike most draw methods it does
     * not call ensurePage, so the canvas must already target a page. Returns 1 only for a negative
     * width.
     */
    public final int drawLine(float x1, float y1, float x2, float y2, float lineWidth) {
        if (lineWidth < 0.0F) {
            return 1;
        }
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(lineWidth);
        // lineMode 0 draws the stroke centred on the points; vertical lines are also drawn centred
        // in the other mode.
        if (this.lineMode == 0) {
            this.canvas.drawLine(x1, y1, x2, y2, this.paint);
            return 0;
        }
        if (x1 == x2) {
            this.canvas.drawLine(x1, y1, x2, y2, this.paint);
            return 0;
        }
        // shift the line by half of the stroke width so that it lies beside the given points
        double slope = ((double) y1 - y2) / ((double) x1 - x2);
        float[] coords = {x1, y1, x2, y2};
        float halfWidth = lineWidth / 2.0f;
        // Each branch moves both ends by half the width along the normal (-m, 1)/sqrt(1+m²) in
        // canvas coordinates, so the stroke lies on the side of the points where y is larger.
        if (slope > 0.0d) {
            double dy = 1.0d / Math.sqrt(Math.pow(slope, 2.0d) + 1.0d) * halfWidth;
            double dx = slope * dy;
            coords[0] = (float) (coords[0] - dx);
            coords[1] = (float) (coords[1] + dy);
            coords[2] = (float) (coords[2] - dx);
            coords[3] = (float) (coords[3] + dy);
        } else if (slope < 0.0d) {
            double dy = 1.0d / Math.sqrt(Math.pow(slope, 2.0d) + 1.0d) * halfWidth;
            double dx = Math.abs(slope) * dy;
            coords[0] = (float) (coords[0] + dx);
            coords[1] = (float) (coords[1] + dy);
            coords[2] = (float) (coords[2] + dx);
            coords[3] = (float) (coords[3] + dy);
        } else {
            // A horizontal line at y 10 with width 4 is drawn at y 12 and covers 10 to 14.
            coords[1] = y1 + halfWidth;
            coords[3] = halfWidth + y2;
        }

        this.canvas.drawLine(coords[0], coords[1], coords[2], coords[3], this.paint);
        return 0;
    }

    /**
     * Strokes the ellipse inscribed in the box. With lineMode non-zero the near edges move in by
     * half the line width and the far edges move in by the same amount, so the stroke's outer edge
     * meets the box: x 0, width 1000 and lineWidth 40 give 20 to 980, and the stroke spans 0 to
     * 1000. With lineMode 0 only the far edges move in, by a whole width. The halves use integer
     * division, so 41 is treated as 20.
     */
    public final int strokeOval(int x, int y, int width, int height, int lineWidth) {
        int status = ensurePage();
        if (status != 0) {
            return status;
        }
        if (lineWidth < 0 || width < 0 || height < 0) {
            return 1;
        }
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(toPixels(lineWidth));
        int hLine = 0;
        int vLine;
        if (this.lineMode != 0) {
            vLine = lineWidth / 2;
        } else {
            vLine = 0;
        }

        // farInset is added to the right and bottom edges, so it is stored as a negative amount.
        int farInset;
        if (this.lineMode != 0) {
            hLine = lineWidth / 2;
            farInset = -hLine;
        } else {
            farInset = -lineWidth;
        }

        this.canvas.drawOval(new RectF(toPixels(vLine + x), toPixels(vLine + y), toPixels(x + width + farInset), toPixels(y + height + farInset)), this.paint);
        return 0;
    }

    /**
     * Fills the ellipse inscribed in the box and restores STROKE afterwards; zero-size boxes pass
     * the check.
     */
    public final int fillOval(int x, int y, int width, int height) {
        int status = ensurePage();
        if (status != 0) {
            return status;
        }
        if (width < 0 || height < 0) {
            return 1;
        }
        this.paint.setStyle(Paint.Style.FILL);
        this.canvas.drawOval(new RectF(toPixels(x), toPixels(y), toPixels(x + width), toPixels(y + height)), this.paint);
        this.paint.setStyle(Paint.Style.STROKE);
        return 0;
    }

    /**
     * A string containing "://" after its first character is fetched through BitmapDownloader; any
     * other string is opened as a local file and streamed to drawBitmapStream. Returns 1 for an
     * empty string, 7 for a missing file or no downloaded bitmap, 2 for other exceptions on the
     * file path, and otherwise the drawing status.
     */
    public final int drawImage(String str, int x, int y, int width, int height, int mode) {
        if (TextUtils.isEmpty(str)) {
            return 1;
        }
        if (str.indexOf("://") <= 0) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(str);
                return drawBitmapStream(inputStream, x, y, width, height, mode);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return 7;
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            } finally {
                // The stream is closed here because drawBitmapStream leaves it open.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            Bitmap bitmap;
            // The one-element array serves both as the result slot handed to the downloader and as
            // the monitor for the wait below, which has no timeout.
            Bitmap[] bitmapArray = new Bitmap[1];
            try {
                // The download starts under the lock, so its notify cannot come before the wait.
                synchronized (bitmapArray) {
                    (new BitmapDownloader(str, bitmapArray)).start();
                    bitmapArray.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If the wait was interrupted or nothing was stored, element 0 is still null and 7 is
            // returned.
            bitmap = bitmapArray[0];
            if (bitmap != null) {
                try {
                    return drawBitmapScaled(bitmap, x, y, width, height, mode);
                } finally {
                    // Recycled once drawing has returned.
                    bitmap.recycle();
                }
            }

            return 7;
        }
    }

    /**
     * Rotates the bitmap by rotation and places the result inside the box at (x, y) using
     * alignOffsetX and alignOffsetY. Box sides that are not positive, NaN included, count as zero,
     * so centred or end-aligned content then extends before x or y. For 90 and 270 the two offset
     * functions swap axes, because after a quarter turn the content's horizontal direction runs
     * vertically on the page. At rotation 0 with centre alignment, a 60 px bitmap in a 100 px box
     * lands at x + 20.
     */
    public final void drawBitmapAligned(Bitmap bitmap, float x, float y, float width, float height, Paint paint) {
        if (bitmap != null) {
            float f5;
            if (!(width > 0.0f)) {
                width = 0.0f;
            }
            if (!(height > 0.0f)) {
                height = 0.0f;
            }
            Bitmap rotateBmp = rotateBitmap(bitmap, this.rotation);
            float f6 = 0.0f + ((float) rotateBmp.getWidth());
            float f7 = 0.0f + ((float) rotateBmp.getHeight());
            switch (this.rotation) {
                case 0:
                default:
                    f5 = (alignOffsetX(f6, width) + x) + 0.0f;
                    f6 = y + (alignOffsetY(f7, height) + 0.0f);
                    break;
                case 90:
                    f5 = x + (alignOffsetY(f6, width) + 0.0f);
                    f6 = y + (alignOffsetX(f7, height) + 0.0f);
                    break;
                case 180:
                    f5 = (alignOffsetX(f6, width) + x) + 0.0f;
                    f6 = y + (alignOffsetY(f7, height) + 0.0f);
                    break;
                case 270:
                    f5 = x + (alignOffsetY(f6, width) + 0.0f);
                    f6 = y + (alignOffsetX(f7, height) + 0.0f);
                    break;
            }

            this.canvas.drawBitmap(rotateBmp, f5, f6, paint);
        }
    }

    /**
     * style: 0 常规, 1 粗体, 2 斜体, 3 粗斜体, 4 下划线, 8 删除线
     */
    public final int drawStyledText(String text, int x, int y, int width, int height, int fontSize, int style, float lineSpacing, boolean splitLabel, boolean allowWrap) {
        // Applies one style to the shared paint for a single drawText call and switches it back
        // afterwards. Only the exact values 0, 1, 2, 3, 4 and 8 are handled, so a sum such as 5
        // returns 1, as does blank text. Style 0 adds a faint shadow of radius 0.01, which a
        // radius of 0 then removes.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
            int status = this.ensurePage();
            if (status != 0) {
                return status;
            }

            if (style == 0) {
                this.paint.setShadowLayer(0.01F, 0.0F, 0.0F, -3355444);
                int result = this.drawText(text, x, y, width, height, fontSize, lineSpacing, splitLabel, allowWrap);
                this.paint.setShadowLayer(0.0F, 0.0F, 0.0F, -16777216);
                return result;
            }

            if (style == 1) {
                this.paint.setFakeBoldText(true);
                int result = this.drawText(text, x, y, width, height, fontSize, lineSpacing, splitLabel, allowWrap);
                this.paint.setFakeBoldText(false);
                return result;
            }

            if (style == 2) {
                this.paint.setTextSkewX(-0.6F);
                int result = this.drawText(text, x, y, width, height, fontSize, lineSpacing, splitLabel, allowWrap);
                this.paint.setTextSkewX(0.0F);
                return result;
            }

            if (style == 3) {
                this.paint.setFakeBoldText(true);
                this.paint.setTextSkewX(-0.6F);
                int result = this.drawText(text, x, y, width, height, fontSize, lineSpacing, splitLabel, allowWrap);
                this.paint.setFakeBoldText(false);
                this.paint.setTextSkewX(0.0F);
                return result;
            }

            if (style == 4) {
                this.paint.setUnderlineText(true);
                int result = this.drawText(text, x, y, width, height, fontSize, lineSpacing, splitLabel, allowWrap);
                this.paint.setUnderlineText(false);
                return result;
            }

            if (style == 8) {
                this.paint.setStrikeThruText(true);
                int result = this.drawText(text, x, y, width, height, fontSize, lineSpacing, splitLabel, allowWrap);
                this.paint.setStrikeThruText(false);
                return result;
            }
        }
        return 1;
    }

    /**
     * Checks and stores the page geometry, then rebuilds the canvas, the paint and an empty page
     * list; no bitmap exists until createPage runs. Rotation accepts quarter-turn counts 0 to 3 or
     * the degrees 90, 180 and 270, and is stored in degrees; any other value returns 1, as do
     * non-positive sides, a negative gap or an unknown unit mode.
     */
    public final int initPage(int width, int height, int gap, int rotation, int unitMode) {
        if (rotation != 0 && rotation != 1 && rotation != 2 && rotation != 3) {
            if (rotation != 90 && rotation != 180 && rotation != 270) {
                return 1;
            }
        } else {
            rotation = rotation * 90;
        }

        // unitMode is 1 for hundredths of a millimetre, 0 for pixels. The gap may be 0,
        // but the page sides must be positive.
        if (width <= 0 || height <= 0 || gap < 0 || unitMode != 1 && unitMode != 0) {
            return 1;
        }

        // reset runs before the new geometry is stored, so earlier pages are recycled unless
        // retainPages was set.
        this.reset();
        if (this.device != null) {
            this.dpi = ((PrinterClient) this.device).getPrinterInfo().printerDPI;
        } else {
            this.dpi = 203;
        }

        // dotsPerMm and unitMode must both be set before the toPixels calls below, since both feed
        // the conversion: 203 dpi gives about 7.992 dots per mm, so a width of 5000 becomes about
        // 399.6 px.
        this.dotsPerMm = (float) this.dpi / 25.4F;
        this.unitMode = unitMode;
        this.pageHeight = this.toPixels(height);
        this.pageWidth = this.toPixels(width);
        this.pageRotation = rotation;
        this.canvas = new Canvas();
        // createPaint reads FONT_NAME from the hints here, so a font hint takes effect only from
        // the next initPage.
        this.paint = this.createPaint();
        this.pages = new LinkedList<>();
        this.gap = this.toPixels(gap);
        this.pageReady = true;
        return 0;
    }

    /**
     * Rotates every finished page by the page rotation and closes the page, leaving the bitmaps in
     * the list for the caller. Returns 5 after a reset when no page was ever created.
     */
    public final int finishPage() {
        if (this.pages != null && this.pages.size() > 0) {
            if (this.pageReady && this.pages != null) {
                int degree;
                // Both quarter-turn counts and degrees map to an angle; 3 and 270 become -90,
                // which is the same turn.
                switch (this.pageRotation) {
                    case 0:
                    default:
                        degree = 0;
                        break;
                    case 1:
                        degree = 90;
                        break;
                    case 2:
                        degree = 180;
                        break;
                    case 3:
                        degree = -90;
                        break;
                    case 90:
                        degree = 90;
                        break;
                    case 180:
                        degree = 180;
                        break;
                    case 270:
                        degree = -90;
                        break;
                }

                if (degree != 0) {
                    for (int i = 0; i < this.pages.size(); ++i) {
                        if (this.pages.get(i) != null) {
                            android.graphics.Matrix matrix = new android.graphics.Matrix();
                            // Rotating about the centre with createBitmap yields a bitmap sized to
                            // the rotated bounds, so a 400x800 page becomes 800x400 after 90
                            // degrees.
                            matrix.setRotate((float) degree, (float) this.pages.get(i).getWidth() / 2.0F, (float) this.pages.get(i).getHeight() / 2.0F);

                            try {
                                Bitmap newAlignedBmp = Bitmap.createBitmap(this.pages.get(i), 0, 0, this.pages.get(i).getWidth(), this.pages.get(i).getHeight(), matrix, true);
                                // If memory runs out, the page keeps its unrotated bitmap.
                                this.pages.set(i, newAlignedBmp);
                            } catch (OutOfMemoryError e) {
                                // NOP
                            }
                        }
                    }
                }
            }

            // With pageReady cleared, the next ensurePage goes through initPage and reset, which
            // recycles these bitmaps unless retainPages is set first.
            this.pageCreated = false;
            this.pageReady = false;
            this.configured = false;
            return 0;
        } else {
            this.reset();
            this.configured = false;
            return 5;
        }
    }

    /**
     * Accepts 0, 1 or 2; any other value returns 1 and keeps the current alignment.
     */
    public final int setVerticalAlign(int i) {
        if (i != 0 && i != 1 && i != 2) {
            return 1;
        } else {
            this.alignY = i;
            return 0;
        }
    }

    /**
     * 0 to 2 set alignX; 3 sets mirrored and leaves alignX unchanged; any other value returns 1.
     */
    public final int setHorizontalAlign(int i) {
        if (i != 0 && i != 1 && i != 2) {
            if (i != 3) {
                return 1;
            }
            this.mirrored = true;
        } else {
            this.alignX = i;
        }
        return 0;
    }

    /**
     * Uses the same mapping as initPage: 0 to 3 are quarter turns stored as degrees, 90, 180 and
     * 270 are stored as given, and anything else returns 1 and keeps the old rotation.
     */
    public final int setRotation(int i) {
        if (i != 0 && i != 1 && i != 2 && i != 3) {
            if (i == 90 || i == 180 || i == 270) {
                this.rotation = i;
                return 0;
            } else {
                return 1;
            }
        } else {
            this.rotation = i * 90;
            return 0;
        }
    }

    /**
     * Most draw methods start here; a page is created only when the list is empty or the current
     * page is not marked created, otherwise drawing continues on the current bitmap.
     */
    public final int ensurePage() {
        int status;
        if (this.pages == null || this.pages.size() <= 0 || !this.pageCreated)
            status = this.createPage();
        else
            status = 0;
        return status;
    }

    /**
     * If the page is not initialised, initPage is rerun from the stored pixel sizes converted back
     * to units; the rounding up can add one unit, e.g. 80 px at 203 dpi becomes 1001. A bitmap of
     * the page size is then added, made the canvas target and filled with backgroundColor.
     */
    public final int createPage() {
        if (this.canvas == null || this.paint == null || this.pages == null || !this.pageReady) {
            int status = this.initPage(toUnitValue(this.pageWidth), toUnitValue(this.pageHeight), toUnitValue(this.gap), this.pageRotation, this.unitMode);
            if (status != 0) {
                this.configured = false;
                return status;
            }

            this.configured = false;
        }

        // A page that was already created is reused, so repeated calls add no extra bitmaps.
        if (this.pages.size() > 0 && this.pageCreated)
            return 0;

        Bitmap bitmap = Bitmap.createBitmap((int) this.pageWidth, (int) this.pageHeight, Bitmap.Config.ARGB_8888);
        this.pages.add(bitmap);
        this.canvas.setBitmap(bitmap);
        this.canvas.drawColor(this.backgroundColor);
        this.pageCreated = true;
        return 0;
    }

    /**
     * Drops the page list, recycling each bitmap unless retainPages was set, and clears the
     * canvas, the paint and the page flags; retainPages itself is cleared every time.
     */
    public final void reset() {
        if (pages != null) {
            if (!retainPages) {
                for (Bitmap p : pages) {
                    p.recycle();
                }
            }
            pages = null;
        }

        this.retainPages = false;
        this.canvas = null;
        this.paint = null;
        this.pageCreated = false;
        this.pageReady = false;
    }

    /**
     * 测量各行label部分的最大宽度
     */
    public static float measureWidth(String content, Paint paint, float maxWidth) {
        // Splits with labels on and returns the widest label in paint units; lines without a label
        // count as 0, and empty content gives 0. A label counts only when splitLines accepts it as
        // narrower than maxWidth.
        float result = 0;

        if (!TextUtils.isEmpty(content)) {
            ArrayList<String[]> lines = splitLines(content, paint, maxWidth, true);
            for (String[] line : lines) {
                String text = line[0];
                float w = paint.measureText(text);
                if (w > result) {
                    result = w;
                }
            }
        }

        return result;
    }

    /**
     * 按字符串做 word break
     */
    public static ArrayList wrapLines(String content, float maxWidth, Paint paint, boolean splitWithLabel) {
        // Wraps per character, not at word boundaries: each content part is cut where adding the
        // next character would exceed the width left after the label column, and only the first
        // piece keeps the label. Returns null for empty content; a maxWidth of zero or less means
        // no limit.
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        if (maxWidth <= 0) {
            maxWidth = Float.MAX_VALUE;
        }

        float labelMaxWidth = measureWidth(content, paint, maxWidth);
        float wrapWidth = maxWidth;
        if (splitWithLabel) {
            wrapWidth -= labelMaxWidth;
        }

        ArrayList<String[]> lines = splitLines(content, paint, maxWidth, splitWithLabel);
        ArrayList<String[]> wrappedLines = new ArrayList<String[]>();
        for (String[] line : lines) {
            String label = line[0];
            String text = line[1];

            int textLeftIndex = 0;
            int textRightIndex = 0;
            // With 50 px of room and 20 px per character, "abcdef" becomes "ab", "cd" and "ef":
            // the cuts fall where the third character of each piece would make it 60 px.
            for (textRightIndex = 0; textRightIndex < text.length(); textRightIndex++) {
                float width = paint.measureText(text.substring(textLeftIndex, textRightIndex + 1));
                if (width > wrapWidth) {
                    wrappedLines.add(new String[]{label, text.substring(textLeftIndex, textRightIndex)});
                    label = "";
                    textLeftIndex = textRightIndex;
                }
            }

            // The tail after the last cut is added; a line that never needed a cut is added whole,
            // including one whose content part is empty.
            if (textLeftIndex > 0 && textLeftIndex < text.length()) {
                wrappedLines.add(new String[]{label, text.substring(textLeftIndex)});
            }

            if (textLeftIndex == 0) {
                wrappedLines.add(new String[]{label, text});
            }
        }

        return wrappedLines;
    }

    /**
     * 提取字符串中label的部分
     *
     * @param splitWithLabel 是否提取label
     * @return 各个文本行的label和content部分
     */
    public static ArrayList splitLines(String content, Paint paint, float maxWidth, boolean splitWithLabel) {
        // Splits on newlines, and Java's split drops trailing empty lines, so "a\n\n" gives one
        // line. With labels on, "Name: Bob" gives {"Name:", " Bob"}; a colon at index 0, no colon
        // at all, or a label not narrower than a positive maxWidth leaves the whole line as
        // content with an empty label.
        ArrayList<String[]> lines = new ArrayList<String[]>();

        if (!TextUtils.isEmpty(content)) {
            String[] contentLines = content.split("\n");
            for (String line : contentLines) {
                String label;

                // 提取一行字符中label的部分
                if (splitWithLabel) {
                    String label_txt = "";
                    String txt = line;

                    String[] splitStr = {label_txt, txt};
                    int colon = line.indexOf(':');
                    int cnColon = line.indexOf('：');
                    int colon_idx = colon;
                    // When one colon kind is missing (index -1) or sits at index 0, the other
                    // index is used; when both are past index 0, the earlier one wins.
                    if (colon <= 0 || cnColon <= 0) {
                        // 取存在的
                        if (colon <= 0) {
                            colon_idx = cnColon;
                        }
                    } else {
                        // 取靠前的
                        if (colon > cnColon) {
                            colon_idx = cnColon;
                        }
                    }

                    if (colon_idx > 0) {
                        int labelSliceIdx = colon_idx + 1;
                        label = line.substring(0, labelSliceIdx);
                        if (maxWidth <= 0 || paint.measureText(label) < maxWidth) {
                            splitStr[0] = line.substring(0, labelSliceIdx);
                            splitStr[1] = line.substring(labelSliceIdx);
                        }
                    }

                    lines.add(splitStr);
                } else {
                    lines.add(new String[]{"", line});
                }
            }
        }

        return lines;
    }

    public static void applyStyle(char style, Paint paint) {
        switch (style) {
            case 'B':
            case 'b':
                paint.setFakeBoldText(true);
                break;
            case 'I':
            case 'i':
                paint.setTextSkewX(-0.6F);
                break;
            case 'S':
            case 's':
                paint.setStrikeThruText(true);
                break;
            case 'U':
            case 'u':
                paint.setUnderlineText(true);
                break;
            case 'R':
            case 'r':
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0.0F);
                paint.setStrikeThruText(false);
                paint.setUnderlineText(false);
                break;
        }
    }

    /**
     * True for exactly the letters applyStyle handles, so measureStyledText skips only characters
     * that change the style.
     */
    public static boolean isStyleChar(char styleChar) {
        boolean isStyle = false;

        switch (styleChar) {
            case 'B':
            case 'b':
            case 'I':
            case 'i':
            case 'S':
            case 's':
            case 'U':
            case 'u':
            case 'R':
            case 'r':
                isStyle = true;
                break;
        }

        return isStyle;
    }

    /**
     * Returns pro for rotation 0, 180 or any other value, and s for 90 or 270; callers pass (box
     * width, box height) and get the vertical room for content laid out before rotation.
     */
    public static float rotatedWidth(float s, float pro, int rotation) {
        float w2 = pro;

        switch (rotation) {
            case 0:
            case 180:
            default:
                break;
            case 90:
            case 270:
                w2 = s;
                break;
        }

        return w2;
    }

    /**
     * 测量带样式转义字符的文本宽度
     */
    public static float measureStyledText(String content, Paint paint) {
        // Sums per-character advances of text with backslash escapes. A backslash followed by a
        // style letter applies that style to the passed paint, which stays changed afterwards, and
        // neither character is measured. A backslash before any other character is dropped and
        // that character is measured, so a doubled backslash counts once. While italic, the last
        // character before an escaped R, or before the end of the text, counts by its glyph bounds
        // instead of its advance, plus 1 at the end.
        float result = 0;
        if (content == null) {
            return result;
        }

        // 记录上一个字符的宽度
        float preCharWidth = 0;
        // 关闭斜体之前的一个字符
        char preChar = ' ';
        // 斜体系数
        float skewX = 0;
        // 将要关闭斜体状态
        boolean preCharSkewChange = false;

        // tmpPaint copies the style in force for the previous character, so that character's
        // bounds are measured with its own style before the R clears it.
        Paint tmpPaint = new Paint(paint);
        char escapeChar = '\\';
        boolean escape = false;
        for (int i = 0; i < content.length(); i++) {
            final char c = content.charAt(i);

            // 转义字符
            if (c == escapeChar && !escape) {
                escape = true;
                continue;
            }

            // 样式切换之前的字符需要特殊处理
            if (skewX < 0 && preChar != ' ' && (c == 'R' || c == 'r')) {
                preCharSkewChange = true;
            } else {
                preCharSkewChange = false;
            }

            // 有样式转义字符出现的后面一个字符需要单独处理
            if (escape) {
                if (isStyleChar(c)) {
                    if (preCharSkewChange) {
                        Rect bounds;

                        // 关闭之前的样式
                        bounds = new Rect();
                        tmpPaint.getTextBounds("" + preChar, 0, 1, bounds);
                        result = result - preCharWidth + bounds.width();
                        // preChar is reset so the same character is not corrected again at the end
                        // of the text.
                        preChar = ' ';
                    }

                    applyStyle(c, paint);
                    escape = false;
                    continue;
                }

                escape = false;
            }

            float[] widths = new float[1];
            paint.getTextWidths(String.valueOf(c), widths);
            preCharWidth = widths[0];
            result = result + preCharWidth;
            skewX = paint.getTextSkewX();

            preChar = c;
            tmpPaint = new Paint(paint);
        }

        // Text that ends in italic gets the same correction for its last character, using the
        // current paint, plus 1.
        if (skewX < 0 && preChar != ' ') {
            Rect bounds = new Rect();
            paint.getTextBounds("" + preChar, 0, 1, bounds);
            result = result - preCharWidth + bounds.width() + 1;
        }

        return result;
    }

    /**
     * Returns a new ARGB_8888 bitmap in every non-null case, rotation 0 included, and leaves the
     * input as it was. A non-zero rotation turns the image about its centre into a bitmap sized to
     * the rotated bounds; null input or running out of memory during the rotation returns null.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        if (bitmap == null) {
            return null;
        } else if (rotation == 0) {
            // 画布标准处理
            Bitmap newb = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(newb);
            final Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            cv.drawBitmap(bitmap, 0, 0, paint);
            return newb;
        } else {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.setRotate(rotation, (float) bitmap.getWidth() / 2.0F, (float) bitmap.getHeight() / 2.0F);

            android.graphics.Bitmap newAlignedBmp;
            try {
                // The rotated intermediate is then copied into a fresh ARGB_8888 bitmap of the
                // same size.
                newAlignedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
                return null;
            }

            // 画布标准处理
            Bitmap newb = Bitmap.createBitmap(newAlignedBmp.getWidth(), newAlignedBmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(newb);
            final Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            cv.drawBitmap(newAlignedBmp, 0, 0, paint);
            return newb;
        }
    }

    /**
     * Picks the typeface from the FONT_NAME hint, adding ".ttf" when the name has no dot, then
     * tries a fixed list of three bundled font asset names, then Typeface.DEFAULT. The paint is
     * black, anti-aliased and in STROKE style; text and fill methods switch it to FILL and back.
     */
    public final Paint createPaint() {
        Typeface typeface = null;

        String fontName = (String) hints.get("FONT_NAME");
        if (!TextUtils.isEmpty(fontName)) {
            if (fontName.indexOf('.') < 0) {
                fontName = fontName + ".ttf";
            }

            typeface = loadTypeface(fontName);
        }

        if (typeface == null) {
            typeface = loadTypeface("黑体.ttf");
        }
        if (typeface == null) {
            typeface = loadTypeface("SIMHEI.ttf");
        }
        if (typeface == null) {
            typeface = loadTypeface("FONT.ttf");
        }
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }

        final Paint result = new Paint();
        result.setTypeface(typeface);
        result.setAntiAlias(true);
        // Bitmap filtering is off, so bitmaps stretched with this paint, such as QR codes, keep
        // hard pixel edges.
        result.setFilterBitmap(false);
        result.setSubpixelText(true);
        result.setDither(true);
        result.setColor(Color.BLACK);
        result.setStyle(Paint.Style.STROKE);
        return result;
    }

    /**
     * Looks for the font file in the app's private "fonts" directory; if it is absent, copies the
     * asset with the same name there first, then loads the typeface from that file. Returns null
     * for an empty name, no application context, a failed copy, or a file that cannot be loaded as
     * a font.
     */
    public static Typeface loadTypeface(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        Context context = CoreApplication.getApplication();
        if (context == null) {
            return null;
        }

        String saveDir;
        synchronized (AssetUtils.class) {
            try {
                // Only the getDir call runs under the AssetUtils class lock.
                saveDir = context.getDir("fonts", Context.MODE_PRIVATE).getAbsolutePath();
            } catch (Exception ex) {
                return null;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(saveDir);
        // Ensures exactly one separator between the directory and the file name.
        if (!TextUtils.isEmpty(saveDir) && !saveDir.endsWith(File.separator)) {
            sb.append(File.separator);
        }
        sb.append(name);
        saveDir = sb.toString();

        // 缓存字体文件
        if (!TextUtils.isEmpty(name)) {
            boolean cached = false;
            if (!TextUtils.isEmpty(saveDir)) {
                File file = new File(saveDir);
                try {
                    cached = file.exists() && file.isFile();
                } catch (Exception e) {
                    FileUtils.log.error("DzFile.exists(%s) failed for %s", new Object[]{file.getName(), e.toString()});
                }
            }

            if (!cached) {
                InputStream stream = null;

                // 先写入临时文件再重命名
                String tmpFile = saveDir + ".tmp";
                try {
                    stream = context.getAssets().open(name);
                    // A failed or partial copy is deleted, so only a complete file reaches the
                    // final name that the existence check looks for.
                    if (FileUtils.copyStream(stream, tmpFile)) {
                        File file = new File(tmpFile);
                        file.renameTo(new File(saveDir));
                        cached = true;
                    } else {
                        FileUtils.deleteFile(tmpFile);
                    }
                } catch (IOException e) {
                    AssetUtils.log.warn("DzAssets.getClonedFile(%s) failed for %s", name, e.toString());
                    FileUtils.deleteFile(tmpFile);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!cached) {
                    saveDir = null;
                }
            }
        } else {
            saveDir = null;
        }

        if (saveDir == null) {
            return null;
        }

        Typeface typeface;
        try {
            // Any Throwable from font creation becomes null, so createPaint can fall back to the
            // next font.
            typeface = Typeface.createFromFile(saveDir);
        } catch (Throwable ex) {
            typeface = null;
        }

        return typeface;
    }

    /**
     * Mode 1 scales by dotsPerMm / 100: at 203 dpi, 1000 gives about 79.92 px. In mode 0 the value
     * is returned unchanged.
     */
    public final float toPixels(int value) {
        float pixelValue;

        if (this.unitMode == 1) {
            pixelValue = this.dotsPerMm * ((float) value / 100.0F);
        } else {
            pixelValue = (float) value;
        }

        return pixelValue;
    }

    /**
     * Inverse of toPixels, rounded up: 80 px at 203 dpi is about 1000.98 units, so 1001. In pixel
     * mode a fraction rounds up, so 399.2 gives 400.
     */
    public final int toUnitValue(float pixels) {
        int result;

        if (this.unitMode == 1) {
            result = Math.round((float) Math.ceil(pixels / this.dotsPerMm * 100.0F));
        } else {
            result = Math.round((float) Math.ceil(pixels));
        }

        return result;
    }

    /**
     * Offset of the content inside the box along the axis alignX controls. Centre (1) always
     * offsets by half the spare room; start (0) offsets by all of it at 180 and 270, and end (2)
     * only at 0 and 90, because those turns put the content's start on the other side. With a 100
     * box and 60 of content, alignX 2 gives 40 at rotation 0 and 0 at rotation 180; values other
     * than 0 to 2 give 0.
     */
    public final float alignOffsetX(float contentWidth, float boxWidth) {
        float offset = 0.0F;

        switch (this.alignX) {
            case 0:
                if (this.rotation == 180 || this.rotation == 270) {
                    offset = boxWidth - contentWidth;
                }
                break;
            case 1:
                offset = (boxWidth - contentWidth) / 2.0F;
                break;
            case 2:
                if (this.rotation == 0 || this.rotation == 90) {
                    offset = boxWidth - contentWidth;
                }
                break;
        }

        return offset;
    }

    /**
     * Same scheme for alignY: start offsets fully at 90 and 180, end at 0 and 270, and centre
     * always by half. With a 100 box and 60 of content, alignY 0 gives 40 at rotation 90 and 0 at
     * rotation 0.
     */
    public final float alignOffsetY(float contentHeight, float boxHeight) {
        float offset = 0.0F;

        switch (this.alignY) {
            case 0:
                if (this.rotation == 90 || this.rotation == 180) {
                    offset = boxHeight - contentHeight;
                }
                break;
            case 1:
                offset = (boxHeight - contentHeight) / 2.0F;
                break;
            case 2:
                if (this.rotation == 0 || this.rotation == 270) {
                    offset = boxHeight - contentHeight;
                }
                break;
        }

        return offset;
    }
}

// Stand-in for the native label canvas library libixlebex_canvas_image.so (no build of it exists
// for this machine): a Robolectric shadow of its native methods. nPrintDrawMargin draws the
// recorded label JSON with Android's Canvas into the page the SDK prints.
package com.ixlebex.canvas.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NBCanvasImageApi.class)
public class ShadowNBCanvasImageApi {
    static String fontPath;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public static void initFontPath(String path) {
        fontPath = path;
    }

    /** Draws the label at scale dots per millimetre, black on white. */
    @Implementation
    public static NBCanvasImage nPrintDrawMargin(int orientation, String labelJson, float scale, float yScale, boolean drawImage,
            float[] margins, float[] offsets, int[] split) {
        try {
            JSONObject label = new JSONObject(labelJson);
            int width = Math.round((float) label.getDouble("width") * scale);
            int height = Math.round((float) label.getDouble("height") * yScale);
            Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            JSONArray elements = label.getJSONArray("elements");
            for (int i = 0; i < elements.length(); i++) {
                JSONObject e = elements.getJSONObject(i);
                float x = (float) e.getDouble("x") * scale;
                float y = (float) e.getDouble("y") * yScale;
                if ("line".equals(e.getString("type"))) {
                    paint.setStyle(Paint.Style.FILL);
                    JSONArray dash = e.optJSONArray("dash");
                    float w = Math.max(1f, (float) e.getDouble("width") * scale);
                    float h = (float) e.getDouble("height") * yScale;
                    if (dash != null && dash.length() > 1 && dash.getDouble(0) > 0) {
                        float on = (float) dash.getDouble(0) * yScale;
                        float off = (float) dash.getDouble(1) * yScale;
                        for (float top = y; top < y + h; top += on + off) {
                            canvas.drawRect(x, top, x + w, Math.min(top + on, y + h), paint);
                        }
                    } else {
                        canvas.drawRect(x, y, x + w, y + h, paint);
                    }
                } else {
                    paint.setTextSize((float) e.getDouble("fontSize") * yScale);
                    paint.setTypeface(e.optBoolean("bold") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    // The text's ink is placed in its box (x, y, width, height) by the box's alignment.
                    String text = e.getString("text");
                    Rect ink = new Rect();
                    paint.getTextBounds(text, 0, text.length(), ink);
                    float spareX = (float) e.getDouble("width") * scale - ink.width();
                    float spareY = (float) e.getDouble("height") * yScale - ink.height();
                    canvas.drawText(text, x + spareX * e.optInt("alignHorizontal") / 2f - ink.left,
                            y + spareY * e.optInt("alignVertical") / 2f - ink.top, paint);
                }
            }
            NBCanvasImage image = new NBCanvasImage() {
            };
            image.bitmap = page;
            return image;
        } catch (Exception e) {
            throw new IllegalArgumentException("bad label JSON", e);
        }
    }
}

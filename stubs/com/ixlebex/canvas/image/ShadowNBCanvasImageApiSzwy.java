// Stand-in for the native label canvas library libNBCanvasImageApiSzwy.so (no build of it exists
// for this machine): a Robolectric shadow of its native methods that records the drawing calls
// and hands them back as JSON.
package com.ixlebex.canvas.image;

import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NBCanvasImageApiSzwy.class)
public class ShadowNBCanvasImageApiSzwy {
    static JSONObject board;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public static void InitDrawingBoard(float widthMM, float heightMM, int dpi, String[] fontDirectories) {
        board = new JSONObject();
        put(board, "width", widthMM);
        put(board, "height", heightMM);
        put(board, "elements", new JSONArray());
    }

    @Implementation
    public static void DrawLableLine(float startX, float startY, float endX, float endY, int dpi, int color, float[] boundary) {
        JSONObject line = new JSONObject();
        put(line, "type", "line");
        put(line, "x", startX);
        put(line, "y", startY);
        put(line, "width", endX);
        put(line, "height", endY);
        JSONArray dash = new JSONArray();
        if (boundary != null) {
            for (float length : boundary) {
                dash.put((Object) (double) length);
            }
        }
        put(line, "dash", dash);
        add(line);
    }

    /** The callers pass, after the font size: 0, the horizontal and vertical alignment (0 start, 1 centre, 2 end). */
    @Implementation
    public static void DrawLableText(float startX, float startY, float endX, float endY, String text, String fontName,
            float fontSize, int rotation, int alignHorizontal, int alignVertical, int lineMode,
            float lineHeight, float letterSpacing, boolean[] fontStyles, int color) {
        JSONObject item = new JSONObject();
        put(item, "type", "text");
        put(item, "x", startX);
        put(item, "y", startY);
        put(item, "width", endX);
        put(item, "height", endY);
        put(item, "text", text);
        put(item, "fontSize", fontSize);
        put(item, "bold", fontStyles != null && fontStyles.length > 0 && fontStyles[0]);
        put(item, "alignHorizontal", alignHorizontal);
        put(item, "alignVertical", alignVertical);
        add(item);
    }

    @Implementation
    public static byte[] GenerateLableJson() {
        return board == null ? new byte[0] : board.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void add(JSONObject element) {
        if (board != null) {
            board.optJSONArray("elements").put(element);
        }
    }

    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value instanceof Float ? (double) (Float) value : value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

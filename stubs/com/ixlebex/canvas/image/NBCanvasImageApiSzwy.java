// Stand-in for the canvas library's label builder (native in origin): collects one label's elements and gives them as label JSON.
package com.ixlebex.canvas.image;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Label JSON: {"width", "height" (mm), "rotate", "fonts", "elements": [...]}; each element has "type"
 * (text, barCode, qrCode, line, graph, image) and the parameter names the module uses for it.
 * A call that is refused (no board yet, size not positive, nothing to draw) returns false and adds nothing.
 */
public class NBCanvasImageApiSzwy {

    private static JSONObject label;

    public static synchronized boolean InitDrawingBoard(float width, float height, int rotate, String[] fonts) {
        if (width <= 0 || height <= 0) {
            label = null;
            return false;
        }
        label = new JSONObject(true);
        label.put("width", width);
        label.put("height", height);
        label.put("rotate", rotate);
        label.put("fonts", fonts == null ? new String[0] : fonts);
        label.put("elements", new JSONArray());
        return true;
    }

    public static synchronized boolean DrawLableText(float x, float y, float width, float height, String value, String fontFamily,
                                                     float fontSize, int rotate, int textAlignHorizontal, int textAlignVertical,
                                                     int lineMode, float letterSpace, float lineSpace, boolean[] fontStyle) {
        if (value == null || value.isEmpty() || fontSize <= 0) {
            return false;
        }
        JSONObject e = element("text", x, y, width, height, rotate);
        if (e == null) {
            return false;
        }
        boolean[] style = fontStyle == null ? new boolean[4] : fontStyle;
        e.put("value", value);
        e.put("fontFamily", fontFamily == null ? "" : fontFamily);
        e.put("fontSize", fontSize);
        e.put("textAlignHorizontal", textAlignHorizontal);
        e.put("textAlignVertical", textAlignVertical);
        e.put("lineMode", lineMode);
        e.put("letterSpace", letterSpace);
        e.put("lineSpace", lineSpace);
        // 顺序: bold, italics, underline, strikethrough
        e.put("bold", style.length > 0 && style[0]);
        e.put("italics", style.length > 1 && style[1]);
        e.put("underline", style.length > 2 && style[2]);
        e.put("strikethrough", style.length > 3 && style[3]);
        return add(e);
    }

    public static synchronized boolean DrawLableBarCode(float x, float y, float width, float height, int codeType, String value,
                                                        float fontSize, int rotate, float textHeight, int textPosition) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        JSONObject e = element("barCode", x, y, width, height, rotate);
        if (e == null) {
            return false;
        }
        e.put("codeType", codeType);
        e.put("value", value);
        e.put("fontSize", fontSize);
        e.put("textHeight", textHeight);
        e.put("textPosition", textPosition);
        return add(e);
    }

    public static synchronized boolean DrawLableQrCode(float x, float y, float width, float height, String value, int codeType, int rotate) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        JSONObject e = element("qrCode", x, y, width, height, rotate);
        if (e == null) {
            return false;
        }
        e.put("value", value);
        e.put("codeType", codeType);
        return add(e);
    }

    public static synchronized boolean DrawLableLine(float x, float y, float width, float height, int rotate, int lineType, float[] lineDashStyle) {
        JSONObject e = element("line", x, y, width, height, rotate);
        if (e == null) {
            return false;
        }
        e.put("lineType", lineType);
        e.put("lineDashStyle", lineDashStyle == null ? new float[0] : lineDashStyle);
        return add(e);
    }

    public static synchronized boolean DrawLableGraph(float x, float y, float width, float height, int graphType, int rotate,
                                                      float cornerRadius, float lineWidth, int lineType, float[] lineDashStyle) {
        JSONObject e = element("graph", x, y, width, height, rotate);
        if (e == null) {
            return false;
        }
        e.put("graphType", graphType);
        e.put("cornerRadius", cornerRadius);
        e.put("lineWidth", lineWidth);
        e.put("lineType", lineType);
        e.put("lineDashStyle", lineDashStyle == null ? new float[0] : lineDashStyle);
        return add(e);
    }

    public static synchronized boolean DrawLableImage(String imageData, float x, float y, float width, float height, int rotate,
                                                      int imageProcessingType, float imageProcessingValue) {
        if (imageData == null || imageData.isEmpty()) {
            return false;
        }
        JSONObject e = element("image", x, y, width, height, rotate);
        if (e == null) {
            return false;
        }
        e.put("imageData", imageData);
        e.put("imageProcessingType", imageProcessingType);
        e.put("imageProcessingValue", imageProcessingValue);
        return add(e);
    }

    /**
     * The label started by InitDrawingBoard, as UTF-8 JSON; empty when no label was started.
     */
    public static synchronized byte[] GenerateLableJson() {
        return label == null ? new byte[0] : label.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject element(String type, float x, float y, float width, float height, int rotate) {
        if (label == null || width <= 0 || height <= 0) {
            return null;
        }
        JSONObject e = new JSONObject(true);
        e.put("type", type);
        e.put("x", x);
        e.put("y", y);
        e.put("width", width);
        e.put("height", height);
        e.put("rotate", rotate);
        return e;
    }

    private static boolean add(JSONObject e) {
        label.getJSONArray("elements").add(e);
        return true;
    }
}

// Stand-in for the canvas library's renderer (native in origin): draws the elements of a label JSON plainly into pixels.
package com.ixlebex.canvas.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shapes, lines, codes and images are set dot by dot; text goes through Paint and Canvas.drawText
 * (it shows only where the graphics runtime draws glyphs).
 */
public class NBCanvasImageApi {

    private static String fontFolder = "";
    private static String defaultFamily = "";

    /**
     * Font folder and default family for text whose family is not in the folder; empty values mean
     * the machine's default font.
     */
    public static synchronized void setDefaultFont(String folder, String family) {
        fontFolder = folder == null ? "" : folder;
        defaultFamily = family == null ? "" : family;
    }

    /**
     * Renders the label JSON at the given dots per mm, turned clockwise by orientation. margins (mm)
     * come in the order of the print config's margin (top, left, bottom, right) and stay white;
     * offsets {vertical, horizontal} (mm) shift every element; colour {a, r, g, b} is the ink, black
     * when not given; flag is not used here. Returns null when the label JSON can't be read.
     */
    public static NBCanvasImage nPrintDrawMargin(int orientation, String labelJson, float dotsPerMmX, float dotsPerMmY,
                                                 boolean flag, float[] margins, float[] offsets, int[] colour) {
        JSONObject label;
        try {
            label = JSONObject.parseObject(labelJson);
        } catch (Exception e) {
            return null;
        }
        if (label == null || dotsPerMmX <= 0 || dotsPerMmY <= 0) {
            return null;
        }
        int pw = Math.round(label.getFloatValue("width") * dotsPerMmX);
        int ph = Math.round(label.getFloatValue("height") * dotsPerMmY);
        if (pw <= 0 || ph <= 0) {
            return null;
        }
        boolean[] page = new boolean[pw * ph];
        float offY = offsets != null && offsets.length > 0 ? offsets[0] * dotsPerMmY : 0;
        float offX = offsets != null && offsets.length > 1 ? offsets[1] * dotsPerMmX : 0;
        JSONArray elements = label.getJSONArray("elements");
        for (int i = 0; elements != null && i < elements.size(); i++) {
            JSONObject e = elements.getJSONObject(i);
            int ew = Math.round(e.getFloatValue("width") * dotsPerMmX);
            int eh = Math.round(e.getFloatValue("height") * dotsPerMmY);
            if (ew <= 0 || eh <= 0) {
                continue;
            }
            boolean[] ink = drawElement(e, ew, eh, dotsPerMmX, dotsPerMmY);
            if (ink != null) {
                float cx = e.getFloatValue("x") * dotsPerMmX + offX + ew / 2f;
                float cy = e.getFloatValue("y") * dotsPerMmY + offY + eh / 2f;
                place(page, pw, ph, ink, ew, eh, cx, cy, e.getIntValue("rotate"));
            }
        }

        int r = ((orientation % 360) + 360) % 360;
        int ow = r == 90 || r == 270 ? ph : pw;
        int oh = r == 90 || r == 270 ? pw : ph;
        float[] m = margins != null && margins.length == 4 ? margins : new float[4];
        float top = m[0] * dotsPerMmY;
        float left = m[1] * dotsPerMmX;
        float bottom = oh - m[2] * dotsPerMmY;
        float right = ow - m[3] * dotsPerMmX;
        int[] inkColour = colour != null && colour.length == 4 ? colour : new int[]{255, 0, 0, 0};
        byte[] data = new byte[ow * oh * 4];
        for (int oy = 0; oy < oh; oy++) {
            for (int ox = 0; ox < ow; ox++) {
                int sx = ox;
                int sy = oy;
                if (r == 90) {
                    sx = oy;
                    sy = ph - 1 - ox;
                } else if (r == 180) {
                    sx = pw - 1 - ox;
                    sy = ph - 1 - oy;
                } else if (r == 270) {
                    sx = pw - 1 - oy;
                    sy = ox;
                }
                boolean black = page[sy * pw + sx] && ox >= left && ox < right && oy >= top && oy < bottom;
                int o = (oy * ow + ox) * 4;
                data[o] = (byte) (black ? inkColour[0] : 255);
                data[o + 1] = (byte) (black ? inkColour[1] : 255);
                data[o + 2] = (byte) (black ? inkColour[2] : 255);
                data[o + 3] = (byte) (black ? inkColour[3] : 255);
            }
        }
        NBCanvasImage image = new NBCanvasImage();
        image.width = ow;
        image.height = oh;
        image.channels = 4;
        image.data = data;
        return image;
    }

    /** One element drawn in its own box of w x h dots, unrotated; null draws nothing. */
    private static boolean[] drawElement(JSONObject e, int w, int h, float dpmX, float dpmY) {
        String type = e.getString("type");
        if ("text".equals(type)) {
            Paint paint = textPaint(e.getString("fontFamily"), e.getFloatValue("fontSize") * dpmY,
                    e.getBooleanValue("bold"), e.getBooleanValue("italics"));
            paint.setUnderlineText(e.getBooleanValue("underline"));
            paint.setStrikeThruText(e.getBooleanValue("strikethrough"));
            if (paint.getTextSize() > 0) {
                paint.setLetterSpacing(e.getFloatValue("letterSpace") * dpmX / paint.getTextSize());
            }
            return textInk(e.getString("value"), paint, w, h, e.getIntValue("textAlignHorizontal"),
                    e.getIntValue("textAlignVertical"), e.getFloatValue("lineSpace") * dpmY);
        } else if ("barCode".equals(type) || "qrCode".equals(type)) {
            return codeInk(e, w, h, dpmY, "qrCode".equals(type));
        } else if ("line".equals(type)) {
            JSONArray dash = e.getJSONArray("lineDashStyle");
            boolean dashed = e.getIntValue("lineType") == 2 && dash != null && dash.size() >= 2;
            int on = dashed ? Math.max(1, Math.round(dash.getFloatValue(0) * dpmX)) : 1;
            int off = dashed ? Math.max(0, Math.round(dash.getFloatValue(1) * dpmX)) : 0;
            boolean[] ink = new boolean[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    ink[y * w + x] = (w >= h ? x : y) % (on + off) < on;
                }
            }
            return ink;
        } else if ("graph".equals(type)) {
            // graphType 1, 2: circle / ellipse in the box; otherwise a rectangle, rounded by cornerRadius
            boolean ellipse = e.getIntValue("graphType") == 1 || e.getIntValue("graphType") == 2;
            int lw = Math.max(1, Math.round(e.getFloatValue("lineWidth") * dpmX));
            float radius = e.getFloatValue("cornerRadius") * dpmX;
            boolean[] ink = new boolean[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    ink[y * w + x] = inside(ellipse, x + 0.5f, y + 0.5f, 0, 0, w, h, radius)
                            && !inside(ellipse, x + 0.5f, y + 0.5f, lw, lw, w - lw, h - lw, Math.max(0, radius - lw));
                }
            }
            return ink;
        } else if ("image".equals(type)) {
            return imageInk(e.getString("imageData"), w, h, e.getFloatValue("imageProcessingValue"));
        }
        return null;
    }

    private static boolean inside(boolean ellipse, float px, float py, float l, float t, float r, float b, float radius) {
        if (l >= r || t >= b) {
            return false;
        }
        if (ellipse) {
            float dx = (px - (l + r) / 2) / ((r - l) / 2);
            float dy = (py - (t + b) / 2) / ((b - t) / 2);
            return dx * dx + dy * dy <= 1;
        }
        if (px < l || px >= r || py < t || py >= b) {
            return false;
        }
        float rad = Math.min(radius, Math.min(r - l, b - t) / 2);
        float cx = Math.max(l + rad, Math.min(px, r - rad));
        float cy = Math.max(t + rad, Math.min(py, b - rad));
        return (px - cx) * (px - cx) + (py - cy) * (py - cy) <= rad * rad;
    }

    private static boolean[] codeInk(JSONObject e, int w, int h, float dpmY, boolean qr) {
        int codeType = e.getIntValue("codeType");
        int textPosition = e.getIntValue("textPosition");
        // bar codes: text below (0), above (1) or none (2), in a band textHeight mm high
        int textH = qr || textPosition == 2 ? 0 : Math.min(h - 1, Math.round(e.getFloatValue("textHeight") * dpmY));
        textH = Math.max(0, textH);
        BitMatrix matrix;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);
            matrix = new MultiFormatWriter().encode(e.getString("value"), format(codeType, qr), 0, 0, hints);
        } catch (Exception ex) {
            return null;
        }
        int barTop = textPosition == 1 ? textH : 0;
        int barH = h - textH;
        boolean[] ink = new boolean[w * h];
        for (int y = 0; y < barH; y++) {
            for (int x = 0; x < w; x++) {
                ink[(barTop + y) * w + x] = matrix.get(x * matrix.getWidth() / w, y * matrix.getHeight() / barH);
            }
        }
        if (textH > 0) {
            boolean[] text = textInk(e.getString("value"), textPaint("", e.getFloatValue("fontSize") * dpmY, false, false),
                    w, textH, 1, 1, 0);
            System.arraycopy(text, 0, ink, (textPosition == 1 ? 0 : barH) * w, text.length);
        }
        return ink;
    }

    private static BarcodeFormat format(int codeType, boolean qr) {
        if (qr) {
            switch (codeType) {
                case 32: return BarcodeFormat.PDF_417;
                case 33: return BarcodeFormat.DATA_MATRIX;
                case 34: return BarcodeFormat.AZTEC;
                default: return BarcodeFormat.QR_CODE;
            }
        }
        switch (codeType) {
            case 21: return BarcodeFormat.UPC_A;
            case 22: return BarcodeFormat.UPC_E;
            case 23: return BarcodeFormat.EAN_8;
            case 24: return BarcodeFormat.EAN_13;
            case 25: return BarcodeFormat.CODE_93;
            case 26: return BarcodeFormat.CODE_39;
            case 27: return BarcodeFormat.CODABAR;
            case 28: return BarcodeFormat.ITF;
            default: return BarcodeFormat.CODE_128;
        }
    }

    private static boolean[] imageInk(String imageData, int w, int h, float threshold) {
        Bitmap bitmap;
        try {
            String b64 = imageData.startsWith("data:") ? imageData.substring(imageData.indexOf(',') + 1) : imageData;
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ex) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int sw = bitmap.getWidth();
        int sh = bitmap.getHeight();
        int[] src = new int[sw * sh];
        bitmap.getPixels(src, 0, sw, 0, 0, sw, sh);
        float limit = threshold > 0 ? threshold : 127;
        boolean[] ink = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = src[(y * sh / h) * sw + x * sw / w];
                int a = c >>> 24;
                int lum = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
                // 透明部分按白色处理
                ink[y * w + x] = (lum * a + 255 * (255 - a)) / 255 < limit;
            }
        }
        return ink;
    }

    private static Paint textPaint(String family, float textSizePx, boolean bold, boolean italic) {
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        Typeface typeface = fontFile(family);
        if (typeface == null) {
            typeface = fontFile(defaultFamily);
        }
        typeface = typeface != null ? Typeface.create(typeface, style)
                : Typeface.create(family == null || family.isEmpty() ? defaultFamily : family, style);
        Paint paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setTypeface(typeface);
        paint.setTextSize(Math.max(0, textSizePx));
        paint.setFakeBoldText(bold);
        paint.setTextSkewX(italic ? -0.25f : 0);
        return paint;
    }

    private static Typeface fontFile(String family) {
        if (family == null || family.isEmpty() || fontFolder.isEmpty()) {
            return null;
        }
        for (String ext : new String[]{"", ".ttf", ".otf", ".ttc"}) {
            File file = new File(fontFolder, family + ext);
            if (file.isFile()) {
                try {
                    return Typeface.createFromFile(file);
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /** Text wrapped to the box width, aligned 0 left/top, 1 centre, 2 right/bottom. */
    private static boolean[] textInk(String value, Paint paint, int w, int h, int alignH, int alignV, float lineSpace) {
        List<String> lines = new ArrayList<>();
        for (String part : (value == null ? "" : value).split("\n", -1)) {
            int start = 0;
            do {
                int end = Math.min(start + 1, part.length());
                while (end < part.length() && paint.measureText(part, start, end + 1) <= w) {
                    end++;
                }
                lines.add(part.substring(start, end));
                start = end;
            } while (start < part.length());
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineH = fm.descent - fm.ascent + lineSpace;
        float total = lines.size() * lineH - lineSpace;
        float top = alignV == 0 ? 0 : alignV == 2 ? h - total : (h - total) / 2;
        for (int i = 0; i < lines.size(); i++) {
            float tw = paint.measureText(lines.get(i));
            float x = alignH == 0 ? 0 : alignH == 2 ? w - tw : (w - tw) / 2;
            canvas.drawText(lines.get(i), x, top + i * lineH - fm.ascent, paint);
        }
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        boolean[] ink = new boolean[w * h];
        for (int i = 0; i < px.length; i++) {
            ink[i] = (px[i] >>> 24) >= 128;
        }
        return ink;
    }

    /** Sets the element's dots on the page, turned clockwise by rotate about the box centre. */
    private static void place(boolean[] page, int pw, int ph, boolean[] ink, int w, int h, float cx, float cy, int rotate) {
        int r = ((rotate % 360) + 360) % 360;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!ink[y * w + x]) {
                    continue;
                }
                float dx = x + 0.5f - w / 2f;
                float dy = y + 0.5f - h / 2f;
                float rx = r == 90 ? -dy : r == 180 ? -dx : r == 270 ? dy : dx;
                float ry = r == 90 ? dx : r == 180 ? -dy : r == 270 ? -dx : dy;
                int px = (int) Math.floor(cx + rx);
                int py = (int) Math.floor(cy + ry);
                if (px >= 0 && py >= 0 && px < pw && py < ph) {
                    page[py * pw + px] = true;
                }
            }
        }
    }
}

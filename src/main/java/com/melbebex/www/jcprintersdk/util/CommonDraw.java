/*
 * Draws label pages on an Android Canvas. startPage makes a white ARGB page bitmap, keeps it in
 * the static page field and points the canvas at it; the draw methods then paint text, ZXing QR
 * codes and barcodes, shapes and images through that canvas; endPage hands back the same bitmap.
 * Because the page is one static field, the next startPage replaces it, so each page has to be
 * finished and taken before the next one starts. Shapes get their Paint from paint(): filled when
 * lineWidth is not positive, stroked otherwise, and dashed when dashWidth is positive. Stroked
 * boxes are shrunk by inset() so the line stays inside the given box.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面绘制：startPage给画布一张白色页面位图，各draw方法以点为单位在其上绘制，endPage取回该页。
 * 未给线宽的图形为实心。
 */
public class CommonDraw {

    //当前页
    public static Bitmap page;

    public static void startPage(Canvas canvas, int pageWidth, int pageHeight, int pageIndex) {
        // A new bitmap starts transparent, so it is erased to white to give the page a white
        // background.
        page = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // From here on, every draw call on this canvas lands in page.
        canvas.setBitmap(page);
    }

    public static Bitmap endPage(int pageWidth, int pageHeight, int pageIndex) {
        // Returns whatever the last startPage stored; before any startPage this is null.
        return page;
    }

    /**
     * 边距放不下页面内容时为true；旋转90/270度时左右边距对应页高
     */
    public static boolean marginError(int rotation, int marginLeft, int marginRight, int marginTop, int marginBottom, int pageWidth, int pageHeight) {
        // A quarter turn swaps the axes. With rotation 90 on a 400 x 240 page, left plus right
        // margins of 240 reach the page height of 240, so the result is true.
        boolean turned = rotation == 90 || rotation == 270;
        return marginLeft + marginRight >= (turned ? pageHeight : pageWidth)
                || marginTop + marginBottom >= (turned ? pageWidth : pageHeight);
    }

    public static void drawText(Canvas canvas, String text, int x, int y, int width, int height, int space, int lineSpace, float fontSize, byte fontZoom, int textAlign, int fontStyle, boolean isPrintHorizontalOffset, String fontFamily) {
        // Builds a plain typeface from the family name; the overload below adds bold and italic to
        // it from fontStyle.
        drawText(canvas, text, x, y, width, height, space, lineSpace, fontSize, fontZoom, textAlign, fontStyle, isPrintHorizontalOffset, Typeface.create(fontFamily, Typeface.NORMAL));
    }

    /**
     * 按行绘制文字；textAlign 0左 1中 2右，fontStyle 1粗体 2斜体 4下划线
     */
    public static void drawText(Canvas canvas, String text, int x, int y, int width, int height, int space, int lineSpace, float fontSize, byte fontZoom, int textAlign, int fontStyle, boolean isPrintHorizontalOffset, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        // fontStyle & 3 keeps the bold (1) and italic (2) bits, which match Typeface.BOLD, ITALIC
        // and BOLD_ITALIC; bit 4 is handled apart as underline, so 5 means bold and underlined.
        paint.setTypeface(Typeface.create(typeface, fontStyle & 3));
        paint.setUnderlineText((fontStyle & 4) != 0);
        paint.setTextAlign(textAlign == 1 ? Paint.Align.CENTER : textAlign == 2 ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // The anchor x follows the alignment. With x 10 and width 100, centred text is anchored at
        // 60 and right-aligned text at 110.
        float tx = textAlign == 1 ? x + width / 2f : textAlign == 2 ? x + width : x;
        // ascent() is negative, so subtracting it moves the baseline down until the top of the
        // first line sits at y.
        float ty = y - paint.ascent();
        for (String line : text.split("\n")) {
            canvas.drawText(line, tx, ty, paint);
            // Each line moves down by the font's line spacing plus lineSpace. Because split drops
            // trailing empty strings, trailing newlines add no lines.
            ty += paint.getFontSpacing() + lineSpace;
        }
    }

    public static void drawQrCode(Canvas canvas, String text, int x, int y, int width, int margin) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // MARGIN sets the quiet zone around the symbol, and UTF-8 lets non-ASCII text be encoded.
        hints.put(EncodeHintType.MARGIN, margin);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The width is passed for both sides, so the QR box is square.
        drawMatrix(canvas, text, BarcodeFormat.QR_CODE, x, y, width, width, hints);
    }

    /**
     * codeType 21 UPC-A, 22 UPC-E, 23 EAN-8, 24 EAN-13, 25 CODE93, 26 CODE39, 27 CODABAR, 28 ITF,
     * 其余CODE128
     */
    public static void drawBarCode(Canvas canvas, String text, int codeType, int x, int y, int width, int height, int space, int fontSize, int position, int pageIndex, int pageWidth, int pageHeight) {
        BarcodeFormat[] formats = {BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
                BarcodeFormat.CODE_93, BarcodeFormat.CODE_39, BarcodeFormat.CODABAR, BarcodeFormat.ITF};
        // codeType 24 picks formats[3], EAN-13; any value outside 21..28, such as 20 or 29, falls
        // back to CODE_128.
        BarcodeFormat format = codeType >= 21 && codeType <= 28 ? formats[codeType - 21] : BarcodeFormat.CODE_128;
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // A zero quiet zone lets the bars fill the given box.
        hints.put(EncodeHintType.MARGIN, 0);
        drawMatrix(canvas, text, format, x, y, width, height, hints);
    }

    public static void drawRectangle(Canvas canvas, int x, int y, int width, int height, int pagination, int color, int pageIndex) {
        canvas.drawRect(x, y, x + width, y + height, paint(color, 0, 0));
    }

    public static void drawRectangle(Canvas canvas, int x, int y, int width, int height, int radius, int lineWidth, int pagination, int color, int pageIndex) {
        // The rectangle is stroked and inset by half the line width, so a 2-point line drawn in a
        // 0..10 box spans 0..10 exactly.
        canvas.drawRoundRect(inset(x, y, width, height, lineWidth), radius, radius, paint(color, lineWidth, 0));
    }

    public static void drawRoundRect(Canvas canvas, int x, int y, int width, int height, int radius, int lineWidth, int dashWidth, int pagination, int color, int pageIndex) {
        canvas.drawRoundRect(inset(x, y, width, height, lineWidth), radius, radius, paint(color, lineWidth, dashWidth));
    }

    public static void drawRoundRect(Canvas canvas, int x, int y, int width, int height, int radius, int pagination, int color, int pageIndex) {
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), radius, radius, paint(color, 0, 0));
    }

    public static void drawCircle(Canvas canvas, int cx, int cy, int radius, int pagination, int color) {
        canvas.drawCircle(cx, cy, radius, paint(color, 0, 0));
    }

    public static void drawCircle(Canvas canvas, int cx, int cy, int radius, int pagination, int maxRadius, int lineWidth, int color) {
        // The radius is pulled in by half the stroke so the outer edge stays at radius. With
        // radius 10 and lineWidth 4, the path runs at 8 and the ink covers 8 to 10 on each side of
        // it.
        canvas.drawCircle(cx, cy, radius - lineWidth / 2f, paint(color, lineWidth, 0));
    }

    public static void drawLine(Canvas canvas, int sx, int sy, int ex, int ey, int maxRadius, int lineWidth, int dashWidth, int color) {
        canvas.drawLine(sx, sy, ex, ey, paint(color, lineWidth, dashWidth));
    }

    public static void drawLine(Canvas canvas, int sx, int sy, int ex, int ey, int maxRadius, int color) {
        canvas.drawLine(sx, sy, ex, ey, paint(color, 1, 0));
    }

    public static void drawOval(Canvas canvas, int x, int y, int width, int height, int radius, int lineWidth, int maxRadius, int color, int pageIndex) {
        canvas.drawOval(inset(x, y, width, height, lineWidth), paint(color, lineWidth, 0));
    }

    public static void drawOval(Canvas canvas, int x, int y, int width, int height, int maxRadius, int color, int pageIndex) {
        canvas.drawOval(new RectF(x, y, x + width, y + height), paint(color, 0, 0));
    }

    public static void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y, int width, int height, int filletType) {
        // A null source rectangle scales the whole bitmap into the destination box, stretching it
        // if the aspect ratios differ.
        canvas.drawBitmap(bitmap, null, new Rect(x, y, x + width, y + height), null);
    }

    //lineWidth为0时实心；dashWidth大于0时为虚线
    private static Paint paint(int color, int lineWidth, int dashWidth) {
        // No anti-alias flag is set here, unlike the text paint, so shape edges are not smoothed.
        Paint paint = new Paint();
        paint.setColor(color);
        if (lineWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineWidth);
        }
        if (dashWidth > 0) {
            // Dash and gap have the same length: dashWidth 3 gives 3 points on, then 3 off.
            paint.setPathEffect(new DashPathEffect(new float[]{dashWidth, dashWidth}, 0));
        }
        return paint;
    }

    //线条画在框内
    private static RectF inset(int x, int y, int width, int height, int lineWidth) {
        // Example: x 0, width 10 and lineWidth 2 give a path rectangle from 1 to 9, so the stroke
        // covers 0 to 10.
        float half = lineWidth / 2f;
        return new RectF(x + half, y + half, x + width - half, y + height - half);
    }

    private static void drawMatrix(Canvas canvas, String text, BarcodeFormat format, int x, int y, int width, int height, Map<EncodeHintType, Object> hints) {
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(text, format, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            // Content the format cannot encode, such as letters for EAN-13, draws nothing and
            // raises no error.
            return;
        }
        Paint paint = paint(Color.BLACK, 0, 0);
        for (int row = 0; row < matrix.getHeight(); row++) {
            for (int col = 0; col < matrix.getWidth(); col++) {
                // Each set module becomes one 1 x 1 square offset by x and y, so matrix cells map
                // one to one to canvas units.
                if (matrix.get(col, row)) {
                    canvas.drawRect(x + col, y + row, x + col + 1, y + row + 1, paint);
                }
            }
        }
    }
}

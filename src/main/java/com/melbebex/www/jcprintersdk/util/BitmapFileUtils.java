/*
 * Measures how far a label row overruns the print head, and renders label JSON into a cropped
 * bitmap. genBitmap reads orientation, scale, margins, offsets and crop from the
 * printerImageProcessingInfo object and draws through NBCanvasImageApi. It then copies the kept
 * region pixel by pixel into an ARGB_8888 bitmap.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixlebex.canvas.image.NBCanvasImage;
import com.ixlebex.canvas.image.NBCanvasImageApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位图工具：超出打印头宽度的裁切量、由标签数据生成位图
 */
public class BitmapFileUtils {

    //从左侧裁切
    public static final int CUTTING_POSITION_LEFT = 1;
    //两侧各裁一半
    public static final int CUTTING_POSITION_BOTH_SIDES = 2;
    //从右侧裁切
    public static final int CUTTING_POSITION_RIGHT = 3;

    /**
     * 行宽超出打印头宽度的点数，旋转90/270度时行宽为高度；两侧裁切时为每侧的量（向上取整）。
     * 不超出时为0。
     */
    public static int getTrimming(int orientation, int width, int height, int position, int printWidth) {
        int lineDots = orientation == 90 || orientation == 270 ? height : width;
        int over = Math.max(0, lineDots - printWidth);
        // For example, width 400 on a 384-dot head gives 16, or 8 per side; an overrun of 15
        // rounds up to 8 per side.
        return position == CUTTING_POSITION_BOTH_SIDES ? (over + 1) / 2 : over;
    }

    /**
     * 按打印信息(printerImageProcessingInfo: orientation, printMultiple, margin, imageCrop,
     * 偏移)渲染标签，返回裁切后的位图；失败返回null
     */
    public static Bitmap genBitmap(String labelJson, String printInfo) {
        try {
            JSONObject info = new JSONObject(printInfo).getJSONObject("printerImageProcessingInfo");
            float multiple = (float) info.getDouble("printMultiple");
            JSONArray margin = info.getJSONArray("margin");
            JSONArray crop = info.getJSONArray("imageCrop");
            // The same multiple scales both axes, and the offsets are passed vertical first, then
            // horizontal.
            NBCanvasImage image = NBCanvasImageApi.nPrintDrawMargin(info.optInt("orientation"), labelJson, multiple, multiple, false,
                    new float[]{(float) margin.getDouble(0), (float) margin.getDouble(1), (float) margin.getDouble(2), (float) margin.getDouble(3)},
                    new float[]{info.optInt("verticalOffset"), info.optInt("horizontalOffset")}, new int[]{255, 0, 0, 0});
            if (image == null || image.data == null) {
                return null;
            }
            int top = crop.getInt(0);
            int left = crop.getInt(1);
            // Crop order is top, left, bottom, right, so a 400x300 image with crop {10, 5, 10, 5}
            // keeps 390x280.
            int width = image.width - left - crop.getInt(3);
            int height = image.height - top - crop.getInt(2);
            if (width <= 0 || height <= 0) {
                return null;
            }
            int[] colors = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Each source pixel takes four bytes: bytes 1 to 3 become red, green and blue,
                    // and byte 0 is not used.
                    int i = ((y + top) * image.width + x + left) * 4;
                    colors[y * width + x] = Color.rgb(image.data[i + 1] & 0xFF, image.data[i + 2] & 0xFF, image.data[i + 3] & 0xFF);
                }
            }
            // Color.rgb sets full alpha, so the resulting bitmap is opaque.
            return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        } catch (JSONException e) {
            return null;
        }
    }
}

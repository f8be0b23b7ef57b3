/*
 * Converts print input into a black-and-white Bitmap for the printer. The input can be a
 * JSON/base64 page description, a Bitmap, or a raw buffer with 4 bytes per pixel. Subclasses
 * supply the device geometry through mm2Pix, getMarginPixels, getMaxWidth and getPrintMultiple.
 * Each generatePageData variant checks orientation and margins, gets a 4-byte-per-pixel image,
 * crops device margin pixels off every edge, paints the user margin band white, turns every
 * non-pure-white pixel black, and expands the result into an ARGB_8888 Bitmap. Job state lives in
 * shared fields that startJob, cancel, pauseJob and resume update, and most failure paths report
 * through callback, so startJob must run first.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.ixlebex.canvas.image.NBCanvasImage;
import com.ixlebex.canvas.image.NBCanvasImageApi;
import com.ixlebex.canvas.image.NBCanvasImageApiSzwy;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBitmapPrintTask implements PrintTask {
    /**
     * Set by startJob. reportError, pauseJob and resume check it for null, but the catch blocks in
     * generatePageData and prepareJobInfo call it directly, so it must be set before those run.
     */
    public PrintCallback callback;
    /**
     * Cleared by startJob and set by cancel.
     */
    public boolean stopped = false;
    /**
     * Written as a side effect by generatePageData(String, String, int) and parsePrintQuantity
     * from printerImageProcessingInfo.printQuantity.
     */
    public int printQuantity = 0;
    /**
     * pauseJob writes 2, resume writes 1 and failed page generation writes 3; pauseJob treats a
     * current value of 4 as its own case.
     */
    public int state = 0;
    /**
     * Taken only by pauseJob's non-4 branch around the write of state.
     */
    public final Object stateLock = new Object();
    /**
     * Passed as the density argument to getMarginPixels by prepareJobInfo; starts at 1.
     */
    public int density = 1;

    /**
     * Bound to the main looper, so anything posted here runs on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Posts a no-op runnable and returns at once; the runnable runs only after everything already
     * queued on the main thread.
     */
    public void postEmptyTask() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        handler.post(runnable);
    }

    public boolean cancel() {
        stopped = true;
        return true;
    }

    /**
     * Both branches end with state 2 and onPause(true) when a callback is set; only the branch for
     * states other than 4 writes state under stateLock.
     */
    public void pauseJob() {
        if (state == 4){
            state = 2;
            if(null != callback){
                callback.onPause(true);
            }
        }else {
            synchronized (stateLock) {
                state = 2;
            }
            if (null != callback) {
                callback.onPause(true);
            }
        }
    }


    /**
     * 生成页面数据
     *
     * @param base64    打印数据
     * @param printInfo 打印机信息参数
     * @param density   打印浓度
     */
    @Override
    public Object generatePageData(String base64, String printInfo, int density) {
        // Never throws: a JSONException is reported as 6656 and a PrinterException with its own
        // code, and both set state to 3 and return null.
        try {
            //解析json
            JSONObject printInfoJsonObject = new JSONObject(printInfo);
            JSONObject jsonPrinterObject = printInfoJsonObject.getJSONObject("printerImageProcessingInfo");
            // Stored before any validation, so the field keeps this value even when the page is
            // rejected later.
            this.printQuantity = jsonPrinterObject.getInt("printQuantity");
            double widthMm = jsonPrinterObject.getDouble("width");
            double heightMm = jsonPrinterObject.getDouble("height");
            //打印纸张大小必须为正数
            if (widthMm <= 0 || heightMm <= 0) {
                // A zero or negative paper size is rejected before any rendering or pixel work.
                throw new JCPrinter.PrinterException(6147);
            }
            //默认图片不旋转，方向为0，
            int orientation = 0;
            // Orientation is optional and defaults to 0.
            if (jsonPrinterObject.has("orientation")) {
                orientation = jsonPrinterObject.getInt("orientation");
            }
            //打印旋转角度只能是 0,90,180,270
            if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270) {
                throw new JCPrinter.PrinterException(6400);
            }
            //默认边距
            float[] margins = new float[]{0, 0, 0, 0};
            int widthPixel = mm2Pix(widthMm);
            int heightPixel = mm2Pix(heightMm);
            // Crop amounts in pixels; the loops below use index 0 as top, 1 as left, 2 as bottom
            // and 3 as right.
            int[] imageMarginPixels = getMarginPixels(orientation, widthPixel, heightPixel, density);
            Logger.debug("BaseBitmapPrintTask", "generatePageData", "SDK测试-开始生成数据，打印数据为:" + base64 + ",打印机信息数据为:" + printInfoJsonObject.toString());

            // If present, margin must have exactly four non-negative entries in the order top,
            // left, bottom, right (the renderer's order); if absent, all four stay 0.
            if (jsonPrinterObject.has("margin")) {
                JSONArray marginArray = jsonPrinterObject.getJSONArray("margin");
                if (marginArray.length() != 4) {
                    throw new JCPrinter.PrinterException(5376);
                }
                for (int i = 0; i < marginArray.length(); i++) {
                    if (marginArray.getDouble(i) < 0) {
                        throw new JCPrinter.PrinterException(5376);
                    }
                    margins[i] = (float) marginArray.getDouble(i);
                }

            }
            float marginTop = margins[0];
            float marginLeft = margins[1];
            float marginBottom = margins[2];
            float marginRight = margins[3];
            // optInt yields 0 when a key is absent; the two offsets go to the renderer as
            // {vertical, horizontal}.
            int horizontalOffset = jsonPrinterObject.optInt("horizontalOffset");
            int verticalOffset = jsonPrinterObject.optInt("verticalOffset");
            // Margins are checked in millimetres against the paper size; for example, width 50
            // with left 30 and right 25 sums to 55 and is rejected.
            if ((marginRight + marginLeft) > widthMm || (marginTop + marginBottom) > heightMm || marginTop < 0 || marginRight < 0 || marginBottom < 0 || marginLeft < 0) {
                throw new JCPrinter.PrinterException(5376);
            }

            // Renders the base64 page with the orientation, getPrintMultiple for both scales, the
            // margins, the offsets and a {255, 0, 0, 0} colour array. The result carries width,
            // height and 4 bytes per pixel.
            NBCanvasImage nbCanvasImage = NBCanvasImageApi.nPrintDrawMargin(orientation, base64, getPrintMultiple(), getPrintMultiple(), false, new float[]{marginTop, marginLeft, marginBottom, marginRight}, new float[]{verticalOffset,horizontalOffset}, new int[]{255, 0, 0, 0});
            // Rejects a missing result, or data shorter than widthMm * 4 * heightMm bytes; a 40 x
            // 30 mm page needs at least 4800 bytes.
            if (nbCanvasImage == null || nbCanvasImage.data == null || nbCanvasImage.data.length < widthMm * 4.0 * heightMm) {
                throw new JCPrinter.PrinterException(6656);
            }
            if (nbCanvasImage.width <= 0 || nbCanvasImage.height <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            // dataWidth and dataHeight are the exclusive ends of the kept columns and rows after
            // the right and bottom crops. The buffer holds one byte per kept pixel; for example,
            // width 400 with left and right crops of 8 keeps columns 8 to 391, which is 384 bytes
            // per row.
            int dataWidth = nbCanvasImage.width - imageMarginPixels[3];
            int dataHeight = nbCanvasImage.height - imageMarginPixels[2];
            ByteBuffer byteBuffer = ByteBuffer.allocate((dataWidth - imageMarginPixels[1]) * (dataHeight - imageMarginPixels[0]));
            byte[] data = nbCanvasImage.data;
            // Walks row-major and skips cropped rows and columns, so the bytes are written in
            // exactly the order and count the buffer was sized for.
            for (int row = 0; row < nbCanvasImage.height; row++) {
                if (row < imageMarginPixels[0] || row >= dataHeight) {
                    continue;
                }
                for (int col = 0; col < nbCanvasImage.width; col++) {
                    if (col < imageMarginPixels[1] || col >= dataWidth) {
                        continue;
                    }
                    // Adds the margins, in pixels, to the crop offsets. Pixels inside this band
                    // are written white without reading the rendered data.
                    boolean inMarginArea = (imageMarginPixels[1] + mm2Pix(marginLeft)) > col
                            || col > (dataWidth - mm2Pix(marginRight))
                            || (imageMarginPixels[0] + mm2Pix(marginTop)) > row
                            || row >= (dataHeight - mm2Pix(marginBottom));
                    // Offset of this pixel's 4-byte group; bytes 1 to 3 are read as colour and
                    // byte 0 is ignored.
                    int index = (row * nbCanvasImage.width + col) * 4;
                    if (inMarginArea) {
                        byteBuffer.put((byte) 0XFF);
                        continue;
                    }
                    byte pixel;
                    try {
                        byte red = data[index + 1];
                        byte green = data[index + 2];
                        byte blue = data[index + 3];
                        // Only pure white (all three bytes 0xFF) stays white; any other colour,
                        // even a light grey, becomes black 0.
                        if (red == (byte) 0xff && green == (byte) 0xff && blue == (byte) 0xff) {
                            pixel = (byte) 0XFF;
                        } else {
                            pixel = 0;
                        }
                    } catch (Exception ex) {
                        //读取越界时按白色处理
                        pixel = (byte) 0XFF;
                    }
                    byteBuffer.put(pixel);
                }

            }

            ImageParam model = new ImageParam();
            // Width and height equal the kept columns and rows, so width * height matches the
            // buffer length that createBitmap needs.
            model.width = nbCanvasImage.width - imageMarginPixels[1] - imageMarginPixels[3];
            model.height = nbCanvasImage.height - imageMarginPixels[0] - imageMarginPixels[2];
            model.data = byteBuffer.array();
            byte[] imageData = model.data;
            int[] colors = new int[imageData.length];
            // Expands each byte into an opaque ARGB int: 0 becomes black and 0xFF becomes white.
            for (int i = 0; i < imageData.length; i++) {
                int gray = imageData[i] == (byte) 0x00 ? 0 : 255;
                colors[i] = Color.rgb(gray, gray, gray);
            }
            Bitmap bitmap = Bitmap.createBitmap(colors, model.width, model.height, Bitmap.Config.ARGB_8888);
            return bitmap;
        } catch (JSONException e) { //json处理异常
            state = 3;
            callback.onError(6656);
            return null;
        } catch (JCPrinter.PrinterException e) {//封装后的SDK的异常
            state = 3;
            callback.onError(e.errorCode);
            return null;
        }
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        pauseJob();
    }

    public void resume(InputStream inputStream, OutputStream outputStream) {
        // Sets state 1 without taking stateLock, then notifies onResume(true) if a callback is
        // set.
        state = 1;
        if(null != callback){
            callback.onResume(true);
        }
    }

    public void startJob(PrintCallback callback) {
        // Installs the callback that the error paths use and clears any earlier cancel.
        this.callback = callback;
        stopped = false;
    }


    /**
     * Unlike generatePageData, this lets JSONException reach the caller and only updates the
     * printQuantity field.
     */
    public int parsePrintQuantity(String printInfo) throws JSONException {
        JSONObject jsonObject = new JSONObject(printInfo);
        JSONObject printerInfo = jsonObject.getJSONObject("printerImageProcessingInfo");
        int quantity = printerInfo.getInt("printQuantity");
        this.printQuantity = quantity;
        return quantity;
    }


    /**
     * Returns true only when both strings are non-empty and each parses as a JSON object; a string
     * holding a JSON array gives false because JSONObject rejects it.
     */
    public boolean isValidJson(String jsonString, String jsonString02) {
        if (TextUtils.isEmpty(jsonString) || TextUtils.isEmpty(jsonString02)) {
            return false;
        }
        try {
            // 检查JSONObject是否能被解析
            new JSONObject(jsonString);
            new JSONObject(jsonString02);
            // 如果没有抛出异常，则说明字符串是一个有效的JSON格式
            return true;
        } catch (JSONException e) {
            // 抛出异常表示字符串不是一个有效的JSON格式
            return false;
        }
    }

    /**
     * 验证打印纸的尺寸和边距
     *
     * @param printerImageProcessingInfo 打印信息
     * @param widthMM                    打印纸宽度
     * @param heightMM                   打印纸高度
     */
    public void validateMargins(JSONObject printerImageProcessingInfo, int widthMM, int heightMM) throws JSONException {
        // With no margin key, this inserts [0, 0, 0, 0] and returns without reading orientation.
        // Otherwise a missing orientation counts as 0, as in prepareJobInfo.
        if (!printerImageProcessingInfo.has("margin")) {
            JSONArray jsonArray2 = new JSONArray();
            jsonArray2.put(0).put(0).put(0).put(0);
            printerImageProcessingInfo.put("margin", jsonArray2);
            return;
        }
        JSONArray marginArray = printerImageProcessingInfo.getJSONArray("margin");
        int orientation = printerImageProcessingInfo.optInt("orientation");
        if (marginArray.length() != 4) {
            throw new JCPrinter.PrinterException(5376);
        }
        float[] margins = new float[4];
        for (int i = 0; i < marginArray.length(); i++) {
            double margin = marginArray.getDouble(i);
            if (margin < 0) {
                throw new JCPrinter.PrinterException(5376);
            }
            // Each margin is converted from millimetres to pixels with mm2Pix before it is
            // compared.
            margins[i] = (float) mm2Pix(margin);
        }
        // The paper size is scaled by getPrintMultiple, not mm2Pix; for example, heightMM 30 with
        // a multiple of 8 gives 240 px.
        int heightPx = heightMM * getPrintMultiple();
        int widthPx = widthMM * getPrintMultiple();
        // At 0 and 180 degrees, top plus bottom is checked against height. At 90 and 270 the axes
        // swap, so top plus bottom is checked against width. The checks use <=, so margins that
        // fill the whole side are rejected.
        if (orientation == 0 || orientation == 180) {
            if (heightPx <= margins[0] + margins[2] || widthPx <= margins[1] + margins[3]) {
                throw new JCPrinter.PrinterException(5376);
            }
        } else {
            if (widthPx <= margins[0] + margins[2] || heightPx <= margins[1] + margins[3]) {
                throw new JCPrinter.PrinterException(5376);
            }
        }


        // Overwrites the caller's margin array in place, replacing the millimetre values with
        // pixel values.
        for (int i = 0; i < marginArray.length(); i++) {
            marginArray.put(i, margins[i]);
        }
    }

    /**
     * 处理打印异常并回调错误信息
     *
     * @param errorCode 错误信息
     */
    public void reportError(int errorCode) {
        // Null-safe, so it can be called before startJob.
        if (null != this.callback) {
            this.callback.onError(errorCode);
        }
    }

    /**
     * 准备打印信息
     *
     * @param base64    打印数据
     * @param printInfo 打印机信息
     */
    public JSONObject prepareJobInfo(String base64, String printInfo) {
        // Reads width and height with getInt, which truncates a fractional value such as 50.5 to
        // 50. It runs validateMargins, which may rewrite the margin array, then adds imageCrop and
        // printMultiple to the same object and returns it.
        try {
            //将传入的打印机信息字符串转换为JSONObject
            JSONObject printInfoObject = new JSONObject(printInfo);
            JSONObject imageProcInfo = printInfoObject.getJSONObject("printerImageProcessingInfo");
            //提取打印宽度和打印高度
            int printWidthMM = imageProcInfo.getInt("width");
            int printHeightMM = imageProcInfo.getInt("height");
            //默认不旋转
            int orientation = 0;
            if (imageProcInfo.has("orientation")) {
                orientation = imageProcInfo.getInt("orientation");
            }
            validateMargins(imageProcInfo, printWidthMM, printHeightMM);

            //计算打印区域的边界
            int printWidth = mm2Pix(printWidthMM);
            int printHeight = mm2Pix(printHeightMM);
            // Uses the density field, not a parameter; the four crop values are stored as the
            // imageCrop JSON array.
            int[] printCrops = getMarginPixels(orientation, printWidth, printHeight, density);
            imageProcInfo.put("imageCrop", new JSONArray(printCrops));
            imageProcInfo.put("printMultiple", getPrintMultiple());
            return printInfoObject;
        }
        catch (JSONException e) {
            // JSON errors are thrown as PrinterException 1540. A validation PrinterException is
            // instead reported through the callback, and null is returned.
            e.printStackTrace();
            throw new JCPrinter.PrinterException(1540);
        } catch (JCPrinter.PrinterException ex) {
            callback.onError(ex.errorCode);
            return null;
        }
    }


    /**
     * The page lifecycle and drawing callbacks of PrintTask from here on are empty, so nothing is
     * drawn through them; bitmap tasks produce pages only through generatePageData.
     */
    public void startJob(double printWidthMm, double printHeightMm, int printQuantity, double labelWidthMm, double labelHeightMm, double topPaddingMm, double bottomPaddingMm) {

    }

    public void endPage(int pageNum) {

    }

    public void commitJob(boolean success, int imageWidth, int xmlWidth, String fileId, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {

    }

    public void startPage(Canvas canvas, int pageNum) {

    }

    public void drawBitmap(Canvas canvas, Bitmap bitmap, double xMm, double yMm, double widthMm, double heightMm, int angle) {

    }

    public void drawText(Canvas canvas, String text, double fontSizePx, double xMm, double yMm, double heightMm, double widthMm, double lineSpacingMm, float charSpacingMm, byte fontStyle, int stroke, int angle, boolean isBold, Typeface typeface) {

    }

    public void drawText(Canvas canvas, String text, double fontSizePx, double xMm, double yMm, double heightMm, double widthMm, double lineSpacingMm, float charSpacingMm, byte fontStyle, int stroke, int anInt, boolean isBold, String fontFamily) {

    }

    public void drawBarCode(Canvas canvas, String barcode, int barCodeHeight, double xMm, double yMm, double heightMm, double widthMm, double barIntervalMm, double scale, int bitSize, int angle) {

    }

    public void drawQrCode(Canvas canvas, String code, double errorLevel, double versionLevel, double sizeMm, int bitSize) {

    }

    public void drawRectangle(Canvas canvas, double lineSpacingMm, double xMm, double yMm, double heightMm, double widthMm, double cornerRadius, double lineWidthMm, int bitSize, int angle) {

    }

    public void drawRectangle(Canvas canvas, double lineSpacingMm, double xMm, double yMm, double scaleX, double lineWidthMm, int bitSize, int angle) {

    }

    public void drawOval(Canvas canvas, double lineSpacingMm, double xMm, double yMm, double scaleX, double scaleY, double cornerRadius, double lineWidthMm, int bitSize, int angle) {

    }

    public void drawOval(Canvas canvas, double lineSpacingMm, double xMm, double yMm, double scaleX, double lineWidthMm, int bitSize, int angle) {

    }

    public void drawLine(Canvas canvas, double lineSpacingMm, double xMm, double yMm, double heightMm, double widthMm, double lineLengthMm, double lineWidthMm, int bitSize) {

    }

    public void drawLine(Canvas canvas, double lineSpacingMm, double xMm, double yMm, double heightMm, double lineWidthMm, int bitSize) {

    }

    public void drawRoundRect(Canvas canvas, double lineSpacingMm, double xMm, double yMm, double scaleX, double scaleY, double radius, double cornerRadius, double lineWidthMm, int bitSize, int angle) {

    }

    public void drawRoundRect(Canvas canvas, double lineSpacingMm, double xMm, double yMm, double scaleX, double scaleY, double lineWidthMm, int bitSize, int angle) {

    }

    public void drawCircle(Canvas canvas, double lineSpacingMm, double xMm, double yMm, double scale, double radius, double lineWidthMm, int bitSize) {

    }

    public void drawCircle(Canvas canvas, double lineSpacingMm, double xMm, double yMm, double lineWidthMm, int bitSize) {

    }

    public Bitmap getPreview() {
        // Always null here, so there is no preview unless a subclass overrides it.
        return null;
    }

    /**
     * 默认空实现，子类可覆盖
     */
    public void handleCode(int code) {
    }

    /**
     * Every millimetre-to-pixel conversion in this class goes through this.
     */
    public abstract int mm2Pix(double mm);

    /**
     * Returns four crop amounts that callers index as top, left, bottom, right.
     */
    public abstract int[] getMarginPixels(int orientation, int width, int height, int density);

    /**
     * Only the raw-buffer generatePageData checks the output width against this.
     */
    public abstract int getMaxWidth();

    /**
     * Used as both scale factors for the renderer and as the pixel multiplier in validateMargins.
     */
    public abstract int getPrintMultiple();

    /**
     * Draws the bitmap at the origin on a white canvas the size of the paper, so transparent areas
     * come out white and anything outside the canvas is clipped. The canvas is sent through the
     * label JSON builder and the renderer, then goes through the same crop and threshold path as
     * above. Only PrinterException is caught; it sets state to 3 and reports through the callback.
     */
    @Override
    public Object generatePageData(int orientation, Bitmap bitmap, float width, float height, int density, int marginTop, int marginLeft, int marginBottom, int marginRight) {
        int imageWidth;
        int imageHeight;
        try {
            //打印旋转角度只能是 0,90,180,270
            if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270) {
                throw new JCPrinter.PrinterException(6400);
            }
            //处理打印纸的尺寸和边距
            imageWidth = mm2Pix(width);
            imageHeight = mm2Pix(height);
            Bitmap canvasBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);

            int[] imageMarginPixels = getMarginPixels(orientation, mm2Pix(width), mm2Pix(height), density);
            // Three steps in this order: set up the board with size and orientation, place the
            // base64 canvas image at the origin covering the full label, then take the generated
            // label JSON for rendering.
            NBCanvasImageApiSzwy.InitDrawingBoard(width, height, orientation, new String[0]);
            NBCanvasImageApiSzwy.DrawLableImage(Base64BitmapUtil.bitmapToBase64(canvasBitmap), 0, 0, width, height, 0, 1, 127.0F);
            byte[] json = NBCanvasImageApiSzwy.GenerateLableJson();
            // Margins go in as given (millimetres, top, left, bottom, right) and both offsets are 0.
            NBCanvasImage nbCanvasImage = NBCanvasImageApi.nPrintDrawMargin(orientation, new String(json), getPrintMultiple(), getPrintMultiple(), false, new float[]{marginTop, marginLeft, marginBottom, marginRight}, new float[]{0, 0}, new int[]{255, 0, 0, 0});
            // Here the length check uses the rendered width * 4 * height.
            if (nbCanvasImage == null || nbCanvasImage.data == null || nbCanvasImage.data.length < nbCanvasImage.width * 4 * nbCanvasImage.height) {
                throw new JCPrinter.PrinterException(6656);
            }
            if (nbCanvasImage.width <= 0 || nbCanvasImage.height <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            int dataWidth = nbCanvasImage.width - imageMarginPixels[3];
            int dataHeight = nbCanvasImage.height - imageMarginPixels[2];
            ByteBuffer byteBuffer = ByteBuffer.allocate((dataWidth - imageMarginPixels[1]) * (dataHeight - imageMarginPixels[0]));
            byte[] data = nbCanvasImage.data;
            for (int row = 0; row < nbCanvasImage.height; row++) {
                if (row < imageMarginPixels[0] || row >= dataHeight) {
                    continue;
                }
                for (int col = 0; col < nbCanvasImage.width; col++) {
                    if (col < imageMarginPixels[1] || col >= dataWidth) {
                        continue;
                    }
                    // Written as a negated conjunction. A pixel is outside the band only when it
                    // lies past the left and top margin offsets and before the bottom limit, with
                    // the right limit inclusive; margins are converted to pixels.
                    boolean inMarginArea = !(imageMarginPixels[1] + mm2Pix(marginLeft) <= col
                            && col <= dataWidth - mm2Pix(marginRight)
                            && imageMarginPixels[0] + mm2Pix(marginTop) <= row
                            && row < dataHeight - mm2Pix(marginBottom));
                    int index = (row * nbCanvasImage.width + col) * 4;
                    if (inMarginArea) {
                        byteBuffer.put((byte) 0XFF);
                        continue;
                    }
                    byte pixel;
                    try {
                        byte red = data[index + 1];
                        byte green = data[index + 2];
                        byte blue = data[index + 3];
                        if (red == (byte) 0xff && green == (byte) 0xff && blue == (byte) 0xff) {
                            pixel = (byte) 0XFF;
                        } else {
                            pixel = 0;
                        }
                    } catch (Exception ex) {
                        //读取越界时按白色处理
                        pixel = (byte) 0XFF;
                    }
                    byteBuffer.put(pixel);

                }

            }
            ImageParam model = new ImageParam();
            model.width = nbCanvasImage.width - imageMarginPixels[1] - imageMarginPixels[3];
            model.height = nbCanvasImage.height - imageMarginPixels[0] - imageMarginPixels[2];
            model.data = byteBuffer.array();
            byte[] imageData = model.data;

            int[] colors = new int[imageData.length];
            for (int i = 0; i < imageData.length; i++) {
                int gray = imageData[i] == (byte) 0x00 ? 0 : 255;
                colors[i] = Color.rgb(gray, gray, gray);
            }
            return Bitmap.createBitmap(colors, model.width, model.height, Bitmap.Config.ARGB_8888);
        } catch (JCPrinter.PrinterException ex) {
            state = 3;
            callback.onError(ex.errorCode);
            return null;
        }
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {

    }

    public Object generatePageData(int orientation, byte[] data, int width, int height, int top, int left, int bottom, int right, int density) {//处理尺寸和边距
        // For example, 384 x 240 pixels needs at least 368640 bytes.
        if (data.length < width * 4 * height) {
            throw new JCPrinter.PrinterException(6656);
        }

        //边距在像素坐标
        // The buffer is used as given, unrotated, so its crop is taken at orientation 0.
        int[] imageMarginPixels = getMarginPixels(0, width, height, density);
        int dataWidth = width - imageMarginPixels[3];
        int dataHeight = height - imageMarginPixels[2];
        ByteBuffer byteBuffer = ByteBuffer.allocate((dataWidth - imageMarginPixels[1]) * (dataHeight - imageMarginPixels[0]));
        // Margins arrive in millimetres and are compared in pixels after mm2Pix; the negative
        // checks use the raw values.
        if (mm2Pix(left) + mm2Pix(right) > width || mm2Pix(top) + mm2Pix(bottom) > height || top < 0 || left < 0 || bottom < 0 || right < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Column bounds are tested before row bounds here; the output order is still
                // row-major.
                if (col < imageMarginPixels[1] || col >= dataWidth) {
                    continue;
                }
                if (row < imageMarginPixels[0] || row >= dataHeight) {
                    continue;
                }
                // Bounds are inclusive on all four sides, using mm2Pix of each margin.
                boolean isMargin = !(imageMarginPixels[1] + mm2Pix(left) <= col
                        && col <= dataWidth - mm2Pix(right)
                        && imageMarginPixels[0] + mm2Pix(top) <= row
                        && row <= dataHeight - mm2Pix(bottom));

                int index = (row * width + col) * 4;
                // Bytes 1 to 3 decide white; byte 0 is read but not used. The value is computed
                // for every kept pixel and then dropped inside the margin band.
                byte a = data[index];
                byte g = data[index + 1];
                byte b = data[index + 2];
                byte r = data[index + 3];
                byte px = 0;
                if (r == (byte) 0xff && g == (byte) 0xff && b == (byte) 0xff) {
                    px = (byte) 0XFF;
                }
                if (isMargin) {
                    byteBuffer.put((byte) 0XFF);
                } else {
                    byteBuffer.put(px);
                }
            }
        }

        ImageParam model = new ImageParam();
        model.width = width - imageMarginPixels[1] - imageMarginPixels[3];
        model.height = height - imageMarginPixels[0] - imageMarginPixels[2];
        model.data = byteBuffer.array();
        Logger.debug("BaseBitmapPrintTask", "generatePageData", "pageHeight is " + model.height);
        // Checked only after the buffer is filled: a width above getMaxWidth, or a non-positive
        // width or height, throws 6147 to the caller.
        if (model.width > getMaxWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }
        if (model.width <= 0 || model.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }


        //将图像数据转换为颜色数组
        byte[] imageData = model.data;
        int[] colors = new int[imageData.length];
        // Same expansion as the other variants: 0 becomes black, anything else becomes white.
        for (int i = 0; i < imageData.length; i++) {
            int gray = imageData[i] == (byte) 0x00 ? 0 : 255;
            colors[i] = Color.rgb(gray, gray, gray);
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, model.width, model.height, Bitmap.Config.ARGB_8888);

        return bitmap;
    }
}

/*
 * Renders label JSON from the JCPrintApi drawing board into printable pages and checks the dots.
 * Each label is built with JCPrintApi calls and generateLabelJson, then passed with a config JSON
 * to generatePageData on B16PrintTask, SnbcPrintTask or SendPageController. B16PrintTask returns a
 * RasterPage whose data holds one byte per dot, with 0 for black; SnbcPrintTask returns a Bitmap.
 * The sizes asserted below fix the scale at 8 dots per millimetre, and a label that cannot be read
 * yields a null page plus an error through the task's callback.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 标签 JSON（JCPrintApi 画板）经 AbstractPrintTask.generatePageData 渲染成点阵页。
 */
@RunWith(RobolectricTestRunner.class)
public class LabelRenderTest {
    /**
     * A 10 by 5 mm label printed once; at 8 dots per mm it becomes the 80 by 40 dot page asserted
     * below.
     */
    private static final String CONFIG = "{\"printerImageProcessingInfo\":{\"printQuantity\":1,\"width\":10,\"height\":5}}";

    /**
     * Builds a fresh 10 by 5 mm board with one filled rectangle and returns its JSON. The test
     * below shows where it lands: x 2 mm and width 4 mm give dots 16 to 47, and y 1 mm and height
     * 2 mm give rows 8 to 23.
     */
    private static String rectangleLabel() {
        JCPrintApi api = JCPrintApi.getInstance(null);
        api.drawEmptyLabel(10, 5, 0, new ArrayList<>(Collections.singletonList("")));
        // 实心矩形：线宽等于高度的一半
        api.drawLabelGraph(2, 1, 4, 2, 3, 0, 0, 1, 1, new float[]{1, 1});
        return new String(api.generateLabelJson());
    }

    @Test
    public void labelRectangleBecomesBlackRows() {
        RasterPage page = (RasterPage) B16PrintTask.getInstance().generatePageData(rectangleLabel(), CONFIG, 0);
        assertEquals(80, page.width);
        assertEquals(40, page.height);
        for (int y = 0; y < 40; y++) {
            int black = 0;
            for (int x = 0; x < 80; x++) {
                // A zero byte is a black dot, and every black dot must fall inside the rectangle's
                // columns.
                if (page.data[y * 80 + x] == 0) {
                    black++;
                    assertTrue("x " + x, x >= 16 && x < 48);
                }
            }
            // Rows 8 to 23 hold exactly 32 black dots, the full 4 mm width, and every other row
            // holds none.
            assertEquals("row " + y, y >= 8 && y < 24 ? 32 : 0, black);
        }
    }

    /**
     * 位图任务（新北洋，832 点宽）：110 mm 宽的全黑标签左边裁掉 48 点，5 mm 左边距在裁切后留出 40 点白边。
     */
    @Test
    public void bitmapTaskLabelKeepsItsLeftMarginWhiteAfterTheCrop() {
        JCPrintApi api = JCPrintApi.getInstance(null);
        api.drawEmptyLabel(110, 10, 0, new ArrayList<>(Collections.singletonList("")));
        // Fills the whole 110 by 10 mm label, so any white left on the page can only come from the
        // margin.
        api.drawLabelGraph(0, 0, 110, 10, 3, 0, 0, 5, 1, new float[]{1, 1});
        // Margins are top, left, bottom and right in mm, so the 5 mm left margin is 40 dots.
        String config = "{\"printerImageProcessingInfo\":{\"printQuantity\":1,\"width\":110,\"height\":10,\"margin\":[0,5,0,0]}}";
        Bitmap page = (Bitmap) new SnbcPrintTask(null, null).generatePageData(new String(api.generateLabelJson()), config, 0);
        // The 880-dot label is trimmed to the 832-dot print width: 880 − 832 = 48 dots are cut
        // from the left.
        assertEquals(832, page.getWidth());
        // Dot 20 lies inside the 40 white margin dots, and dot 60 lies past them.
        assertEquals(Color.WHITE, page.getPixel(20, 40));
        assertEquals(Color.BLACK, page.getPixel(60, 40));
    }

    /**
     * 同上，页由位图给出，边距按上、左、下、右（毫米）传入。
     */
    @Test
    public void bitmapPageKeepsItsLeftMarginWhiteAfterTheCrop() {
        // 880 by 80 dots is the 110 by 10 mm label at 8 dots per mm, all black so that only the
        // margin turns white.
        Bitmap black = Bitmap.createBitmap(880, 80, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        Bitmap page = (Bitmap) new SnbcPrintTask(null, null).generatePageData(0, black, 110f, 10f, 0, 0, 5, 0, 0);
        assertEquals(832, page.getWidth());
        assertEquals(Color.WHITE, page.getPixel(20, 40));
        assertEquals(Color.BLACK, page.getPixel(60, 40));
    }

    /**
     * 有边距而无 orientation 的打印信息按 0 度处理，边距换成点数。
     */
    @Test
    public void bitmapJobInfoWithMarginsNeedsNoOrientation() throws Exception {
        JSONObject info = new SnbcPrintTask(null, null).prepareJobInfo("{}",
                "{\"printerImageProcessingInfo\":{\"printQuantity\":1,\"width\":40,\"height\":20,\"margin\":[1,1,1,1]}}");
        // Index 1 is the left margin: 1 mm times 8 dots per mm gives 8.
        assertEquals(8, info.getJSONObject("printerImageProcessingInfo").getJSONArray("margin").getInt(1));
    }

    @Test
    public void unreadableLabelReportsRenderError() {
        // A one-element array lets the anonymous callback store the code it receives.
        final int[] error = {0};
        AbstractPrintTask task = B16PrintTask.getInstance();
        task.callback = new PrintCallback() {
            public void onBufferFree(int a, int b) { }
            public void onProgress(int a, int b, HashMap<String, Object> m) { }
            public void onError(int code, int state) { }
            public void onError(int code) { error[0] = code; }
            public void onConcelJob(boolean b) { }
            public void onRibbonUsed(double v) { }
            public void onResume(boolean b) { }
            public void onPause(boolean b) { }
        };
        // Text that is not label JSON yields no page and an error through the single-argument
        // onError.
        assertNull(task.generatePageData("not a label", CONFIG, 0));
        assertEquals(6656, error[0]);
    }

    @Test
    public void labelWithoutMarginFitsTheDefaultMargins() {
        // 无margin时默认上下各2毫米，5毫米高的标签放得下
        assertNotNull(new SendPageController().generatePageData(rectangleLabel(), CONFIG, 0));
    }
}

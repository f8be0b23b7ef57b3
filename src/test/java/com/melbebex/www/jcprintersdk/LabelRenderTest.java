package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;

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
    private static final String CONFIG = "{\"printerImageProcessingInfo\":{\"printQuantity\":1,\"width\":10,\"height\":5}}";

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
                if (page.data[y * 80 + x] == 0) {
                    black++;
                    assertTrue("x " + x, x >= 16 && x < 48);
                }
            }
            assertEquals("row " + y, y >= 8 && y < 24 ? 32 : 0, black);
        }
    }

    @Test
    public void unreadableLabelReportsRenderError() {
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
        assertNull(task.generatePageData("not a label", CONFIG, 0));
        assertEquals(6656, error[0]);
    }

    @Test
    public void labelWithoutMarginFitsTheDefaultMargins() {
        // 无margin时默认上下各2毫米，5毫米高的标签放得下
        assertNotNull(new SendPageController().generatePageData(rectangleLabel(), CONFIG, 0));
    }
}

package com.kj.kjhmsscan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the scan tests share: a JS callback that keeps its answers, and frames with codes drawn on them. */
class ScanFixtures {
    static class Answers implements UniJSCallback {
        final List<Object> got = new ArrayList<>();

        @Override
        public synchronized void invoke(Object data) {
            got.add(data);
        }

        @Override
        public synchronized void invokeAndKeepAlive(Object data) {
            got.add(data);
        }

        /** The n-th answer, running the main looper until it comes (at most 5 s). */
        JSONObject await(int n) throws InterruptedException {
            for (int i = 0; i < 500 && size() <= n; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            synchronized (this) {
                return (JSONObject) got.get(n);
            }
        }

        synchronized int size() {
            return got.size();
        }
    }

    /** The codes ("FORMAT", "content", ...) side by side on a white frame; none: a plain frame of colour bg. */
    static Bitmap frame(int bg, String... codes) throws Exception {
        int w = 20;
        List<BitMatrix> ms = new ArrayList<>();
        for (int i = 0; i < codes.length; i += 2) {
            BitMatrix m = new MultiFormatWriter().encode(codes[i + 1], BarcodeFormat.valueOf(codes[i]), 200, 200);
            ms.add(m);
            w += m.getWidth() + 20;
        }
        int h = 240;
        int[] px = new int[w * h];
        Arrays.fill(px, bg);
        int x0 = 20;
        for (BitMatrix m : ms) {
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    px[(y + 20) * w + x0 + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            x0 += m.getWidth() + 20;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    static String file(Bitmap frame) throws Exception {
        File f = File.createTempFile("frame", ".png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f.getPath();
    }
}

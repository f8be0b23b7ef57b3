// Stand-in for the scan kit's analyzer (no registry serves it): finds one code or every code of a bitmap in the chosen scan types with ZXing.
package com.huawei.hms.ml.scan;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class HmsScanAnalyzer {
    private final HmsScanAnalyzerOptions options;

    public HmsScanAnalyzer(HmsScanAnalyzerOptions options) {
        this.options = options;
    }

    /** Every code in the frame; the answer reaches the task's listeners on the main thread. */
    public Task<List<HmsScan>> analyzInAsyn(MLFrame frame) {
        return Task.callInBackground(() -> {
            if (frame.readBitmap() == null) {
                throw new IllegalArgumentException("no bitmap in the frame");
            }
            return Arrays.asList(decode(frame.readBitmap(), options.mode, null, true));
        });
    }

    /**
     * The codes of the given scan types (bit flags; none set: all) in the bitmap, inside box when
     * one is given; the first one found or, with all, every one. No code: an empty array.
     */
    public static HmsScan[] decode(Bitmap bitmap, int scanTypes, Rect box, boolean all) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        LuminanceSource source = new RGBLuminanceSource(w, h, pixels);
        Rect r = box == null ? null : new Rect(box);
        if (r != null && r.intersect(0, 0, w, h)) {
            source = source.crop(r.left, r.top, r.width(), r.height());
        } else {
            r = new Rect(0, 0, w, h);
        }
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < HmsScan.FORMATS.length; i++) {
            if ((scanTypes & (1 << i)) != 0) {
                formats.add(HmsScan.FORMATS[i]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats.isEmpty() ? Arrays.asList(HmsScan.FORMATS) : formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();
        Result[] results;
        try {
            results = all ? new GenericMultipleBarcodeReader(reader).decodeMultiple(image, hints)
                    : new Result[]{reader.decode(image, hints)};
        } catch (NotFoundException e) {
            results = new Result[0];
        }
        HmsScan[] scans = new HmsScan[results.length];
        for (int i = 0; i < results.length; i++) {
            ResultPoint[] rp = results[i].getResultPoints();
            Point[] points = new Point[rp == null ? 0 : rp.length];
            for (int j = 0; j < points.length; j++) {
                points[j] = new Point(r.left + Math.round(rp[j].getX()), r.top + Math.round(rp[j].getY()));
            }
            int type = 1 << Arrays.asList(HmsScan.FORMATS).indexOf(results[i].getBarcodeFormat());
            scans[i] = new HmsScan(results[i].getText(), type, points);
        }
        return scans;
    }
}

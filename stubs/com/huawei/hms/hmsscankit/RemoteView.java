// Stand-in for the scan kit's embedded scan view (no registry serves it): while resumed it decodes the camera's frames as built (formats, bounding box, continuous or single), reports dark frames and switches the torch.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;

import standin.camera.Camera;

public class RemoteView extends FrameLayout implements Camera.Viewer {
    private final int formats;
    private final boolean continuously;
    private final Rect boundingBox;
    private OnResultCallback onResult;
    private OnLightVisibleCallBack onLightVisible;
    private boolean paused;
    private boolean scanned;
    private boolean dark;

    private RemoteView(Builder b) {
        super(b.context);
        formats = b.formats;
        continuously = b.continuously;
        boundingBox = b.boundingBox;
    }

    public static class Builder {
        private Activity context;
        private int formats;
        private boolean continuously = true;
        private Rect boundingBox;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setFormat(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) {
                formats |= f;
            }
            return this;
        }

        public Builder setContinuouslyScan(boolean continuously) {
            this.continuously = continuously;
            return this;
        }

        public Builder setBoundingBox(Rect boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(this);
        }
    }

    public void setOnResultCallback(OnResultCallback callback) {
        onResult = callback;
    }

    /** The stand-in camera does not fail, so this is never called back. */
    public void setOnErrorCallback(OnErrorCallback callback) {
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        onLightVisible = callback;
    }

    @Override
    public void onFrame(Bitmap frame) {
        // the preview shows only while the view is in a window
        if (!isAttachedToWindow()) {
            return;
        }
        // the torch button shows while the frames are dark (mean luminance under 64 of 255)
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] px = new int[w * h];
        frame.getPixels(px, 0, w, 0, 0, w, h);
        long sum = 0;
        for (int p : px) {
            sum += (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
        }
        boolean isDark = sum < 64L * px.length;
        if (isDark != dark) {
            dark = isDark;
            if (onLightVisible != null) {
                onLightVisible.onVisibleChanged(dark);
            }
        }
        if (paused || scanned) {
            return;
        }
        HmsScan[] scans = HmsScanAnalyzer.decode(frame, formats, boundingBox, false);
        if (scans.length > 0) {
            scanned = !continuously;
            if (onResult != null) {
                onResult.onResult(scans);
            }
        }
    }

    public boolean switchLight() {
        return Camera.switchTorch();
    }

    public boolean getLightStatus() {
        return Camera.isTorchOn();
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** The camera preview runs from onResume to onPause. */
    public void onStart() {
    }

    public void onResume() {
        Camera.open(this);
    }

    public void onPause() {
        Camera.close(this);
    }

    public void onStop() {
        Camera.close(this);
    }

    public void onDestroy() {
        Camera.close(this);
    }
}

// Stand-in for the scan kit's code-image options (no registry serves it): colours, margin, QR error correction and logo.
package com.huawei.hms.ml.scan;

import android.graphics.Bitmap;
import android.graphics.Color;

public class HmsBuildBitmapOption {
    public enum ErrorCorrectionLevel { L, M, Q, H }

    public final int bitmapColor;
    public final int backgroundColor;
    /** -1: ZXing's own quiet zone. */
    public final int margin;
    public final ErrorCorrectionLevel errorCorrectionLevel;
    public final Bitmap logo;

    private HmsBuildBitmapOption(Creator c) {
        bitmapColor = c.bitmapColor;
        backgroundColor = c.backgroundColor;
        margin = c.margin;
        errorCorrectionLevel = c.errorCorrectionLevel;
        logo = c.logo;
    }

    public static class Creator {
        private int bitmapColor = Color.BLACK;
        private int backgroundColor = Color.WHITE;
        private int margin = -1;
        private ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        private Bitmap logo;

        public Creator setBitmapColor(int color) {
            bitmapColor = color;
            return this;
        }

        public Creator setBitmapBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Creator setBitmapMargin(int margin) {
            this.margin = margin;
            return this;
        }

        public Creator setQRErrorCorrection(ErrorCorrectionLevel level) {
            errorCorrectionLevel = level;
            return this;
        }

        public Creator setQRLogoBitmap(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        public HmsBuildBitmapOption create() {
            return new HmsBuildBitmapOption(this);
        }
    }
}

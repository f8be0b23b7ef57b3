// Stand-in for the scan kit's scan screen (no registry serves it): decodes the camera's frames in the chosen scan types and answers with the first code.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;

import standin.camera.Camera;

public class ScanKitActivity extends Activity implements Camera.Viewer {
    static final String SCAN_TYPES = "scanTypes";

    @Override
    protected void onResume() {
        super.onResume();
        Camera.open(this);
    }

    @Override
    protected void onPause() {
        Camera.close(this);
        super.onPause();
    }

    @Override
    public void onFrame(Bitmap frame) {
        HmsScan[] scans = HmsScanAnalyzer.decode(frame, getIntent().getIntExtra(SCAN_TYPES, 0), null, false);
        if (scans.length > 0 && !isFinishing()) {
            setResult(RESULT_OK, new Intent().putExtra(ScanUtil.RESULT, scans[0]));
            finish();
        }
    }
}

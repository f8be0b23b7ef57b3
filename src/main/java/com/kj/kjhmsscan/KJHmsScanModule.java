/*
 * Gives a uni-app JavaScript page ways to scan, decode and generate barcodes, and reports through
 * UniJSCallback as JSON holding a "result" or "filePath" key, or an "error" key with the
 * exception's message. start opens the scanner screen and stores its callback in startCallback.
 * onActivityResult later reads that field to deliver the decoded code, so the two are linked by
 * that field and by REQUEST_CODE_SCAN. decodeForImage and multiDecodeForImage decode an image
 * file, and generateCode draws a code into a file. The scan paths turn type names into ints via
 * StringToint and JSONArrayToIntArr, pass them to setHmsScanTypes, and convert HmsScan results
 * with Tool.HmsScanToJSONObject.
 */
package com.kj.kjhmsscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

public class KJHmsScanModule extends UniModule {

    /**
     * Request code given to ScanUtil.startScan; onActivityResult ignores any result whose request
     * code differs, so both sides must use this constant.
     */
    private static final int REQUEST_CODE_SCAN = 1;
    /**
     * Callback from the most recent start call, kept so onActivityResult can answer it later; a
     * second start before the scan returns replaces it, and the earlier callback then receives
     * nothing.
     */
    UniJSCallback startCallback;

    
    /**
     * 将条形码类型字符串转换为数值
     * @param scanTypeName 条形码类型字符串
     * @return 整型
     */
    public int StringToint(String scanTypeName){
        
        // Matching is exact and case-sensitive, so "qr_code" falls through to the final return of
        // 0; a null name throws NullPointerException here, and every caller's try block turns that
        // into an error callback.
        if (scanTypeName.equals("QR_CODE")){
            return HmsScan.QRCODE_SCAN_TYPE;
        }
        else if (scanTypeName.equals("AZTEC")){
            return HmsScan.AZTEC_SCAN_TYPE;
        }
        else if (scanTypeName.equals("DATA_MATRIX")){
            return HmsScan.DATAMATRIX_SCAN_TYPE;
        }
        else if (scanTypeName.equals("PDF_417")){
            return HmsScan.PDF417_SCAN_TYPE;
        }
        else if (scanTypeName.equals("CODE_39")){
            return HmsScan.CODE39_SCAN_TYPE;
        }
        else if (scanTypeName.equals("CODE_93")){
            return HmsScan.CODE93_SCAN_TYPE;
        }
        else if (scanTypeName.equals("CODE_128")){
            return HmsScan.CODE128_SCAN_TYPE;
        }
        else if (scanTypeName.equals("EAN_13")){
            return HmsScan.EAN13_SCAN_TYPE;
        }
        else if (scanTypeName.equals("EAN_8")){
            return HmsScan.EAN8_SCAN_TYPE;
        }
        else if (scanTypeName.equals("ITF")){
            return HmsScan.ITF14_SCAN_TYPE;
        }
        else if (scanTypeName.equals("UPC_A")){
            return HmsScan.UPCCODE_A_SCAN_TYPE;
        }
        else if (scanTypeName.equals("UPC_E")){
            return HmsScan.UPCCODE_E_SCAN_TYPE;
        }
        else if (scanTypeName.equals("CODABAR")){
            return HmsScan.CODABAR_SCAN_TYPE;
        }
        
        // Any name not listed above, e.g. "MAXICODE", yields 0, and that 0 goes into the type
        // array unchanged.
        return 0;
    }

    /**
     * 将JSONArray类型转换为int类型的数组
     * @param array JSONArray类型数组
     * @return int类型数组
     */
    public int[] JSONArrayToIntArr(JSONArray array){
        // One slot per input element, in order; e.g. ["QR_CODE", "X"] gives
        // {HmsScan.QRCODE_SCAN_TYPE, 0}. A non-String element makes the cast throw
        // ClassCastException.
        int[] scanTypes = new int[array.size()];
        for (int i=0; i<array.size(); i++) {
            scanTypes[i] = StringToint((String) array.get(i));
        }
        return scanTypes;
    }

    /**
     * 设置要扫描的编码
     * @param creator Creator对象
     * @param scanTypes 编码数组
     */
    public void setHmsScanTypes(HmsScanAnalyzerOptions.Creator creator, int[] scanTypes){
        // Each length from 1 to 15 passes its elements as separate arguments in order; e.g. a
        // length-2 array makes the two-argument call below. An empty array, which is the default
        // when no scanTypes are sent, and any array longer than 15 both reach the final else,
        // which ignores the given entries.
        if (scanTypes.length == 1){
            creator.setHmsScanTypes(scanTypes[0]);
        }
        else if (scanTypes.length == 2){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1]);
        }
        else if (scanTypes.length == 3){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2]);
        }
        else if (scanTypes.length == 4){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3]);
        }
        else if (scanTypes.length == 5){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3],scanTypes[4]);
        }
        else if (scanTypes.length == 6){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3],scanTypes[4],scanTypes[5]);
        }
        else if (scanTypes.length == 7){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3],scanTypes[4],scanTypes[5],scanTypes[6]);
        }
        else if (scanTypes.length == 8){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3],scanTypes[4],scanTypes[5],scanTypes[6],scanTypes[7]);
        }
        else if (scanTypes.length == 9){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3],scanTypes[4],scanTypes[5],scanTypes[6],scanTypes[7],scanTypes[8]);
        }
        else if (scanTypes.length == 10){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3],scanTypes[4],scanTypes[5],scanTypes[6],scanTypes[7],scanTypes[8],scanTypes[9]);
        }
        else if (scanTypes.length == 11){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3],scanTypes[4],scanTypes[5],scanTypes[6],scanTypes[7],scanTypes[8],scanTypes[9],scanTypes[10]);
        }
        else if (scanTypes.length == 12){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3],scanTypes[4],scanTypes[5],scanTypes[6],scanTypes[7],scanTypes[8],scanTypes[9],scanTypes[10],scanTypes[11]);
        }
        else if (scanTypes.length == 13){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3],scanTypes[4],scanTypes[5],scanTypes[6],scanTypes[7],scanTypes[8],scanTypes[9],scanTypes[10],scanTypes[11],scanTypes[12]);
        }
        else if (scanTypes.length == 14){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3],scanTypes[4],scanTypes[5],scanTypes[6],scanTypes[7],scanTypes[8],scanTypes[9],scanTypes[10],scanTypes[11],scanTypes[12],scanTypes[13]);
        }
        else if (scanTypes.length == 15){
            creator.setHmsScanTypes(scanTypes[0], scanTypes[1], scanTypes[2],scanTypes[3],scanTypes[4],scanTypes[5],scanTypes[6],scanTypes[7],scanTypes[8],scanTypes[9],scanTypes[10],scanTypes[11],scanTypes[12],scanTypes[13],scanTypes[14]);
        }
        else {
            //所有编码类型的位掩码
            creator.setHmsScanTypes(8191);
        }
    }

    /**
     * 打开Activity
     * @param dic 参数
     * @param startCallback 回调
     */
    @UniJSMethod(uiThread = true)
    public void start(JSONObject dic, UniJSCallback startCallback){
        // The callback is stored first so that the catch block can still report a failure in any
        // later step. Success is never reported here, only by onActivityResult after the scanner
        // screen closes.
        try {
            this.startCallback = startCallback;
            // Defaults: an empty type array, which setHmsScanTypes sends to its final else branch,
            // and view type 0.
            int[] scanTypes = new int[0];
            int viewType = 0;
            if (dic.containsKey("scanTypes")){
                // The cast throws ClassCastException if scanTypes is not a JSON array, and the
                // catch block reports it as an error.
                JSONArray array = (JSONArray) dic.get("scanTypes");
                if (array != null){
                    scanTypes = JSONArrayToIntArr(array);
                }
            }
            if (dic.containsKey("viewType")){
                // viewType must arrive as an Integer; a missing key keeps 0, while a value of any
                // other type throws into the catch.
                viewType = ((Integer) dic.get("viewType")).intValue();
            }

            //配置参数
            HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
            // The view type is passed to the scanner options as given, with no range check.
            creator.setViewType(viewType);
            setHmsScanTypes(creator,scanTypes);
            HmsScanAnalyzerOptions options = creator.create();
            
            //调用扫码界面
            ScanUtil.startScan((Activity)mUniSDKInstance.getContext(), REQUEST_CODE_SCAN, options);
        }
        catch (Exception e){
            // Errors go out as {"error": message}. invokeAndKeepAlive, rather than invoke, leaves
            // the callback usable for later calls.
            if (this.startCallback != null) {
                JSONObject error = new JSONObject();
                error.put("error",e.getLocalizedMessage());
                this.startCallback.invokeAndKeepAlive(error);
            }
        }
    }

    /**
     * 扫码界面回调
     * @param requestCode 请求码
     * @param resultCode 成功或失败
     * @param data 回传数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // A result with a null Intent or another request code is dropped, so such a result
        // produces no callback at all.
        if ((data != null) && (requestCode == REQUEST_CODE_SCAN)){
            try {
                Parcelable extra = data.getParcelableExtra(ScanUtil.RESULT);
                // Only an HmsScan extra counts as a decoded code; a missing extra or one of
                // another type also leaves the callback uninvoked.
                if (extra instanceof HmsScan) { //扫码成功
                    HmsScan obj = (HmsScan) extra;
                    if (this.startCallback != null) {
                        JSONObject result = new JSONObject();
                        // The converted scan is nested under "result", the same shape that
                        // decodeForImage sends.
                        result.put("result",Tool.HmsScanToJSONObject(obj));
                        this.startCallback.invokeAndKeepAlive(result);
                    }
                }
            }
            catch (Exception e){
                if (this.startCallback != null) {
                    JSONObject error = new JSONObject();
                    error.put("error",e.getLocalizedMessage());
                    this.startCallback.invokeAndKeepAlive(error);
                }
            }
        }
    }

    /**
     * 扫描图片
     * @param dic 参数
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void decodeForImage(JSONObject dic, UniJSCallback callback){
        // The work moves to a new thread, so the call returns at once on the UI thread and the
        // callback fires later from that worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing filePath stays null and is passed to ScanUtil.compressBitmap
                    // unchanged.
                    String filePath = null;
                    if (dic.containsKey("filePath")){
                        filePath = (String) dic.get("filePath");
                    }
                    int[] scanTypes = new int[0];
                    if (dic.containsKey("scanTypes")){
                        JSONArray array = (JSONArray) dic.get("scanTypes");
                        if (array != null){
                            scanTypes = JSONArrayToIntArr(array);
                        }
                    }

                    //配置参数
                    HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
                    setHmsScanTypes(creator,scanTypes);
                    HmsScanAnalyzerOptions options = creator.create();

                    //扫描图片
                    Bitmap bitmap = ScanUtil.compressBitmap(mUniSDKInstance.getContext(), filePath);
                    // Decodes synchronously on this worker thread, restricted to the types set in
                    // options.
                    HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(mUniSDKInstance.getContext(), bitmap, options);

                    //返回数据
                    JSONObject result = new JSONObject();
                    // Only the first decoded code is returned. When nothing is found, result stays
                    // an empty object, so the caller gets {"result": {}} rather than an error.
                    if (hmsScans.length > 0) {
                        result = Tool.HmsScanToJSONObject(hmsScans[0]);
                    }
                    if (callback != null) {
                        JSONObject r = new JSONObject();
                        r.put("result",result);
                        callback.invokeAndKeepAlive(r);
                    }
                }
                catch (Exception e){
                    if (callback != null) {
                        JSONObject error = new JSONObject();
                        error.put("error",e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(error);
                    }
                }
            }
        }).start();
    }

    /**
     * 扫描多个码
     * @param dic 参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void multiDecodeForImage(JSONObject dic, UniJSCallback callback){
        // Unlike decodeForImage, this runs on the UI thread until the analyzer is built. The
        // decoding itself is asynchronous and is reported through the success or failure listener
        // below.
        try {
            String filePath = null;
            if (dic.containsKey("filePath")){
                filePath = (String) dic.get("filePath");
            }
            int[] scanTypes = new int[0];
            if (dic.containsKey("scanTypes")){
                JSONArray array = (JSONArray) dic.get("scanTypes");
                if (array != null){
                    scanTypes = JSONArrayToIntArr(array);
                }
            }

            //配置参数
            HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
            setHmsScanTypes(creator,scanTypes);
            HmsScanAnalyzerOptions options = creator.create();

            //扫描图片
            Bitmap bitmap = ScanUtil.compressBitmap(mUniSDKInstance.getContext(), filePath);
            // The analyzer uses the same type options as the single-result path.
            HmsScanAnalyzer analyzer = new HmsScanAnalyzer(options);

            ///返回扫码结果
            analyzer.analyzInAsyn(MLFrame.fromBitmap(bitmap)).addOnSuccessListener(new OnSuccessListener<List<HmsScan>>() {
                @Override
                public void onSuccess(List<HmsScan> hmsScans) {
                    // Every detected code is converted in list order; an empty list yields
                    // {"result": []}.
                    JSONArray result = new JSONArray();
                    for (int i=0; i < hmsScans.size(); i++) {
                        result.add(Tool.HmsScanToJSONObject(hmsScans.get(i)));
                    }
                    if (callback != null) {
                        JSONObject r = new JSONObject();
                        r.put("result",result);
                        callback.invokeAndKeepAlive(r);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Failures of the asynchronous analysis arrive here. Exceptions thrown while
                    // setting up go to the outer catch instead, and both send the same {"error":
                    // message} shape.
                    if (callback != null) {
                        JSONObject error = new JSONObject();
                        error.put("error",e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(error);
                    }
                }
            });
            
        }
        catch (Exception e){
            if (callback != null) {
                JSONObject error = new JSONObject();
                error.put("error",e.getLocalizedMessage());
                callback.invokeAndKeepAlive(error);
            }
        }
    }

    /**
     * 生成条形码或二维码
     * @param dic 参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void generateCode(JSONObject dic, UniJSCallback callback){
        // Generation and file writing run on a new thread, so the callback fires from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Defaults when keys are absent: content, savePath, format and the logo path
                    // are null, scanType 0, width and height 100, and quality 100. scanType goes
                    // through StringToint, so an unknown name also gives 0.
                    String content = null;
                    if (dic.containsKey("content")){
                        content = (String) dic.get("content");
                    }
                    int scanType = 0;
                    if (dic.containsKey("scanType")){
                        String scanTypeName = (String) dic.get("scanType");
                        scanType = StringToint(scanTypeName);
                    }
                    int width = 100;
                    if (dic.containsKey("width")){
                        width =  ((Integer) dic.get("width")).intValue();
                    }
                    int height = 100;
                    if (dic.containsKey("height")){
                        height =  ((Integer) dic.get("height")).intValue();
                    }
                    String savePath = null;
                    if (dic.containsKey("savePath")){
                        savePath = (String) dic.get("savePath");
                    }
                    String format = null;
                    if (dic.containsKey("format")){
                        format = (String) dic.get("format");
                    }
                    int quality = 100;
                    if (dic.containsKey("quality")){
                        // quality is unboxed straight from an Integer and later handed to
                        // Bitmap.compress, which reads it on a 0-100 scale and ignores it for PNG.
                        quality = (Integer) dic.get("quality");
                    }
                    String QRLogoFilePath = null;
                    if (dic.containsKey("QRLogoFilePath")){
                        QRLogoFilePath = (String) dic.get("QRLogoFilePath");
                    }

                    // The save directory, including any missing parents, is created before
                    // encoding. A missing savePath makes new File throw NullPointerException,
                    // which the error callback reports.
                    File file = new File(savePath);
                    if (!file.exists()) { file.mkdirs(); }

                    //配置参数
                    HmsBuildBitmapOption.Creator creator = new HmsBuildBitmapOption.Creator();
                    if (dic.containsKey("color")){
                        // Color.parseColor accepts values like "#FF0000" or "red"; an unparseable
                        // string throws IllegalArgumentException into the catch.
                        creator.setBitmapColor(Color.parseColor((String) dic.get("color")));
                    }
                    if (dic.containsKey("bgColor")){
                        creator.setBitmapBackgroundColor(Color.parseColor((String) dic.get("bgColor")));
                    }
                    if (dic.containsKey("errorCorrectionLevel")){
                        // Starts at L, so an unrecognized level such as "X" or lowercase "h" still
                        // sets L whenever the key is present.
                        HmsBuildBitmapOption.ErrorCorrectionLevel l = HmsBuildBitmapOption.ErrorCorrectionLevel.L;
                        String level = (String) dic.get("errorCorrectionLevel");
                        if (level.equals("L")) { l = HmsBuildBitmapOption.ErrorCorrectionLevel.L; }
                        else if (level.equals("M")) {   l = HmsBuildBitmapOption.ErrorCorrectionLevel.M; }
                        else if (level.equals("Q")) { l = HmsBuildBitmapOption.ErrorCorrectionLevel.Q; }
                        else if (level.equals("H")) { l = HmsBuildBitmapOption.ErrorCorrectionLevel.H; }

                        creator.setQRErrorCorrection(l);
                    }
                    if (dic.containsKey("margin")){
                        creator.setBitmapMargin((Integer) dic.get("margin"));
                    }
                    if (QRLogoFilePath != null){
                        // The logo is decoded as RGB_565 with dithering, which drops any alpha
                        // channel. A path that cannot be decoded gives a null bitmap to
                        // setQRLogoBitmap.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inDither = true;
                        creator.setQRLogoBitmap(BitmapFactory.decodeFile(QRLogoFilePath, options));
                    }
                    HmsBuildBitmapOption option = creator.create();
                    
                    //生成二维码或条形码
                    Bitmap bitmap = ScanUtil.buildBitmap(content, scanType, width, height, option);
                    
                    //保存路径
                    String path = savePath + "/" + new Date().getTime() + "." + format;
                    // The file name is the current time in milliseconds plus the given format;
                    // e.g. savePath "/sdcard/codes" and format "png" give
                    // "/sdcard/codes/<millis>.png". Two calls in the same millisecond target the
                    // same file.
                    File mFile = new  File(path);
                    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(mFile));
                    Bitmap.CompressFormat type = Bitmap.CompressFormat.JPEG;
                    // Only "PNG" or "png" selects PNG. Any other format, e.g. "jpg" or "webp", is
                    // written as JPEG while the file keeps the given extension.
                    if (format.equals("PNG") || format.equals("png")){
                        type = Bitmap.CompressFormat.PNG;
                    }
                    bitmap.compress(type, quality, output);
                    output.flush();
                    output.close();

                    //返回图片保存路径
                    if (callback != null) {
                        JSONObject r = new JSONObject();
                        // Success returns the full saved path under "filePath", not under "result"
                        // as the scan methods do.
                        r.put("filePath",path);
                        callback.invokeAndKeepAlive(r);
                    }
                }
                catch (Exception e){
                    if (callback != null) {
                        JSONObject error = new JSONObject();
                        error.put("error",e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(error);
                    }
                }
            }
        }).start();
    }
}

/*
 * Embeds a camera barcode-scanning RemoteView in a Weex container component so script code can
 * start scanning, receive decoded results and control the torch. Script code registers listeners
 * with onScanForResult and onLightVisible, which only store callbacks in fields; the RemoteView
 * listeners installed by init read those fields on each event. init builds the view from a JSON
 * options object, can lay an animated scan-line image over it, and reports success or failure
 * through its own callback. The activity lifecycle overrides and the torch and scan-pause methods
 * act on whichever RemoteView init last built, and do nothing or report an error before init.
 */
package com.kj.kjhmsscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.hmsscankit.OnErrorCallback;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.File;

/**
 * The FrameLayout host view stacks the RemoteView and the optional scan-line ImageView as
 * children, the ImageView added after and so drawn over the preview.
 */
public class KJHmsScanComponent extends WXVContainer<FrameLayout> {

    /**
     * Set in initComponentHostView; init casts it to Activity and dip2Px/px2Dip read display
     * density from it, so all of them need the host view to exist first.
     */
    private Context mContext;
    /**
     * Read on every scan result, so it may be registered before or after init; invokeAndKeepAlive
     * lets one callback fire for many results.
     */
    JSCallback onScanForResultCallback;
    /**
     * Read each time the light-visibility listener fires; replaced by every onLightVisible call.
     */
    JSCallback onLightVisibleCallback;
    /**
     * Null until an init call reaches build; each later init replaces it after tearing down the
     * old one.
     */
    private RemoteView remoteView;
    /**
     * Kept so a later init that carries scanLine can stop its animation and remove it before
     * adding a new one.
     */
    ImageView imageView;

    public KJHmsScanComponent(WXSDKInstance instance, WXVContainer parent,
                                BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }


    @Override
    protected FrameLayout initComponentHostView(Context context) {
        this.mContext = context;
        return new FrameLayout(context);
    }

    /**
     * Options: scanTypes (array of format names), isContinuouslyScan (defaults to true),
     * boundingBox and scanLine. Any exception, such as a ClassCastException from an option of the
     * wrong type or a context that is not an Activity, is caught and reported as result false with
     * the exception message.
     */
    @JSMethod
    public void init(JSONObject jsonObject,final JSCallback jsCallback) {
        try {
            // init may be called again; the previous RemoteView is paused, stopped, destroyed and
            // detached first so only one preview is in the host view and it frees the camera.
            if(remoteView != null) {
                remoteView.onPause();
                remoteView.onStop();
                remoteView.onDestroy();
                getHostView().removeView(remoteView);
            }
            // Stays empty when scanTypes is absent or null, which sends setFormat to its fallback
            // branch.
            int[] allScanTypes = new int[0];
            if (jsonObject.containsKey("scanTypes")) {
                JSONArray scanTypes = (JSONArray) jsonObject.get("scanTypes");
                if (scanTypes != null)
                    allScanTypes = JSONArrayToIntArr(scanTypes);
            }
            // A key present with a null value leaves this null, and unboxing it in
            // setContinuouslyScan throws a NullPointerException that the catch reports as result
            // false.
            Boolean isContinuouslyScan = true;
            if(jsonObject.containsKey("isContinuouslyScan")){
                isContinuouslyScan = (Boolean)jsonObject.get("isContinuouslyScan");
            }
            // 创建 RemoteView 实例
            // 指定扫描格式
            // 设置是否连续扫描
            RemoteView.Builder builder = new RemoteView.Builder().setContext((Activity) mContext);
            setFormat(builder,allScanTypes);
            builder.setContinuouslyScan(isContinuouslyScan);
            if(jsonObject.containsKey("boundingBox")){
                JSONObject boundingBoxjsonObject = (JSONObject) jsonObject.get("boundingBox");
                // getIntValue yields 0 for a missing key, so {"left":10,"top":20} gives
                // Rect(10,20,0,0); these values go to the builder as given, with no dp conversion,
                // unlike the scanLine values.
                int l = boundingBoxjsonObject.getIntValue("left");
                int t = boundingBoxjsonObject.getIntValue("top");
                int r = boundingBoxjsonObject.getIntValue("right");
                int b= boundingBoxjsonObject.getIntValue("bottom");
                builder.setBoundingBox(new Rect(l,t,r,b));
            }
            remoteView = builder.build();
            // The view is driven through onCreate, onStart and onResume by hand because it is
            // created after the activity has already resumed. Later lifecycle calls come from the
            // onActivity overrides.
            remoteView.onCreate(null);
            // 加载扫描结果回调
            remoteView.setOnResultCallback (new OnResultCallback() {
                @Override
                public void onResult(HmsScan[] result) {
                    // Only the first result is reported, and only when its original value is
                    // non-empty and a listener is registered; otherwise the result is dropped.
                    if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue()) && onScanForResultCallback != null ) {
                        JSONObject json = new JSONObject();
                        json.put("result", Tool.HmsScanToJSONObject(result[0]));
                        onScanForResultCallback.invokeAndKeepAlive(json);
                    }
                }

            });

            // 添加错误回调
            remoteView.setOnErrorCallback(new OnErrorCallback() {
                @Override
                public void onError(int errorCode) {
                }
            });

            // 添加亮度回调
            remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
                @Override
                public void onVisibleChanged(boolean isVisible) {
                    if(onLightVisibleCallback != null){
                        JSONObject json = new JSONObject();
                        json.put("result", isVisible);
                        onLightVisibleCallback.invokeAndKeepAlive(json);
                    }
                }
            });
            // Started and resumed only after all three listeners are attached.
            remoteView.onStart();
            remoteView.onResume();
            // MATCH_PARENT in both directions makes the preview fill the host FrameLayout.
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            getHostView().addView(remoteView, layoutParams);
            // filePath, x, y, height and animateDuration are required; a missing numeric key
            // unboxes to a NullPointerException that ends up in the catch. width, toY and
            // isAutoReverse are optional.
            if(jsonObject.containsKey("scanLine")){
                if(imageView != null){
                    imageView.clearAnimation();
                    getHostView().removeView(imageView);
                }
                JSONObject scanLinejsonObject = (JSONObject) jsonObject.get("scanLine");
                String filePath = (String)scanLinejsonObject.get("filePath");
                // At density 2.0, x = 10 gives (int)(20 + 0.5) = 20 pixels.
                int left = dip2Px ((Integer) scanLinejsonObject.get("x"));
                int top = dip2Px ((Integer) scanLinejsonObject.get("y"));
                // Default is the host's current pixel width, which is 0 if the host has not been
                // laid out yet.
                int width = getHostView().getWidth();
                if(scanLinejsonObject.containsKey("width")){
                    width = dip2Px ((Integer) scanLinejsonObject.get("width"));
                }
                int height = dip2Px ((Integer) scanLinejsonObject.get("height"));
                int animateDuration = (Integer) scanLinejsonObject.get("animateDuration"); //秒
                // Default end offset is the host's current pixel height, again 0 before layout.
                int toY =  getHostView().getHeight();
                if(scanLinejsonObject.containsKey("toY")){
                    toY = dip2Px ((Integer) scanLinejsonObject.get("toY"));
                }

                imageView = new ImageView(mContext);
                imageView.setImageURI(Uri.fromFile(new File(filePath)));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Only the left margin is applied; the vertical position comes entirely from the
                // animation, which starts at the y offset.
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(width,height);
                layoutParams2.leftMargin = left;
                getHostView().addView(imageView, layoutParams2);
                // ABSOLUTE values are pixel offsets from the view's own laid-out position.
                // Example: y = 20 at density 2.0 gives 40, and with toY left at a host height of
                // 800 the line slides from 40 to 800 pixels below its top edge.
                TranslateAnimation mTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, top,
                        Animation.ABSOLUTE, toY);//分别是滑动的起始和结束位置.
                // animateDuration is in seconds; 3 becomes 3000 ms per pass.
                mTranslateAnimation.setDuration(animateDuration*1000);//动画持续时间
                mTranslateAnimation.setRepeatCount(Animation.INFINITE);
                // RESTART jumps back to the start after each pass; the check below switches to
                // REVERSE, sliding back up, only when isAutoReverse is present and true.
                mTranslateAnimation.setRepeatMode(Animation.RESTART);
                if(scanLinejsonObject.containsKey("isAutoReverse") && (Boolean)scanLinejsonObject.get("isAutoReverse"))
                    mTranslateAnimation.setRepeatMode(Animation.REVERSE);
                mTranslateAnimation.setInterpolator(new LinearInterpolator());
                mTranslateAnimation.setFillEnabled(true);
                // fillAfter keeps the view at the animation's final offset instead of snapping
                // back to its layout position.
                mTranslateAnimation.setFillAfter(true);
                imageView.setAnimation(mTranslateAnimation);
            }

            // Reached only after every step above completed without throwing.
            if(jsCallback != null){
                JSONObject json = new JSONObject();
                json.put("result", true);
                jsCallback.invokeAndKeepAlive(json);
            }
        }catch (Exception e){
            if(jsCallback != null){
                JSONObject json = new JSONObject();
                json.put("result", false);
                json.put("error",e.getLocalizedMessage());
                jsCallback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * Rounds to the nearest pixel for positive input: 7 dp at density 1.5 is 10.5 + 0.5 = 11.
     */
    public int dip2Px(float dpValue) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2Px with the same rounding: 30 px at density 1.5 is 20 + 0.5, truncated to 20.
     */
    public int px2Dip(float pxValue) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Replaces any earlier listener; only the latest registration receives results.
     */
    @JSMethod
    public void onScanForResult(JSCallback jsCallback){
        onScanForResultCallback = jsCallback;
    }

    /**
     * Replaces any earlier listener, as onScanForResult does.
     */
    @JSMethod
    public void onLightVisible(JSCallback jsCallback){
        onLightVisibleCallback = jsCallback;
    }

    /**
     * Reports the torch state that switchLight returns; before init the callback gets an error key
     * instead of result.
     */
    @JSMethod
    public void switchLight(JSCallback jsCallback){
        if(remoteView != null) {
            boolean on = remoteView.switchLight();
            if (jsCallback != null) {
                JSONObject json = new JSONObject();
                json.put("result", on);
                jsCallback.invokeAndKeepAlive(json);
            }
        }else{
            if (jsCallback != null) {
                JSONObject json = new JSONObject();
                json.put("error", "没有init");
                jsCallback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * Same payload shape as switchLight but only reads the current torch state.
     */
    @JSMethod
    public void getLightStatus(JSCallback jsCallback){
        if(remoteView != null) {
            boolean on =remoteView.getLightStatus();
            if (jsCallback != null) {
                JSONObject json = new JSONObject();
                json.put("result", on);
                jsCallback.invokeAndKeepAlive(json);
            }
        }else{
            if (jsCallback != null) {
                JSONObject json = new JSONObject();
                json.put("error", "没有init");
                jsCallback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * Silently does nothing before init.
     */
    @JSMethod
    public void pauseContinuouslyScan() {
        if(remoteView != null) {
            remoteView.pauseContinuouslyScan();
        }
    }

    @JSMethod
    public void resumeContinuouslyScan(){
        if(remoteView != null) {
            remoteView.resumeContinuouslyScan();
        }
    }

    /**
     * These lifecycle overrides forward to the RemoteView; before init they only run the
     * superclass behavior.
     */
    @Override
    public void onActivityStart() {
        super.onActivityStart();
        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (remoteView != null) {
            remoteView.onResume();
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (remoteView != null) {
            remoteView.onPause();
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (remoteView != null) {
            remoteView.onDestroy();
        }
    }

    @Override
    public void onActivityStop() {
        super.onActivityStop();
        if (remoteView != null) {
            remoteView.onStop();
        }
    }


    /**
     * Matching is exact and case-sensitive; any other string, such as "ean_13", yields 0, and a
     * null argument throws a NullPointerException from s.equals.
     */
    public int StringToint(String s){
        if(s.equals("QR_CODE")){
            return HmsScan.QRCODE_SCAN_TYPE;
        }else if(s.equals("AZTEC")){
            return HmsScan.AZTEC_SCAN_TYPE;
        }else if(s.equals("DATA_MATRIX")){
            return HmsScan.DATAMATRIX_SCAN_TYPE;
        }else if(s.equals("PDF_417")){
            return HmsScan.PDF417_SCAN_TYPE;
        }else if(s.equals("CODE_39")){
            return HmsScan.CODE39_SCAN_TYPE;
        }else if(s.equals("CODE_93")){
            return HmsScan.CODE93_SCAN_TYPE;
        }else if(s.equals("CODE_128")){
            return HmsScan.CODE128_SCAN_TYPE;
        }else if(s.equals("EAN_13")){
            return HmsScan.EAN13_SCAN_TYPE;
        }else if(s.equals("EAN_8")){
            return HmsScan.EAN8_SCAN_TYPE;
        }else if(s.equals("ITF")){
            // The name "ITF" selects the ITF-14 type constant.
            return HmsScan.ITF14_SCAN_TYPE;
        }else if(s.equals("UPC_A")){
            return HmsScan.UPCCODE_A_SCAN_TYPE;
        }else if(s.equals("UPC_E")){
            return HmsScan.UPCCODE_E_SCAN_TYPE;
        }else if(s.equals("CODABAR")){
            return HmsScan.CODABAR_SCAN_TYPE;
        }
        return 0;
    }

    /**
     * Keeps input order and length, so duplicates and unknown names (as 0) are kept; a non-string
     * element throws ClassCastException, which init reports.
     */
    public int[] JSONArrayToIntArr(JSONArray jsonArray){
        int[] s = new int[jsonArray.size()];
        for (int i = 0, len = jsonArray.size(); i < len; i++) {
            s[i] = StringToint((String)jsonArray.get(i));
        }
        return s;
    }

    /**
     * Passes 1 to 15 entries to builder.setFormat as separate arguments in order; an empty array
     * or one longer than 15 takes the final branch.
     */
    public void setFormat(RemoteView.Builder builder, int[] allScanTypes){
        if(allScanTypes.length == 1){
            builder.setFormat(allScanTypes[0]);
        }else if(allScanTypes.length == 2){
            builder.setFormat(allScanTypes[0],allScanTypes[1]);
        }else if(allScanTypes.length == 3){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2]);
        }else if(allScanTypes.length == 4){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3]);
        }else if(allScanTypes.length == 5){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3],allScanTypes[4]);
        }else if(allScanTypes.length == 6){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3],allScanTypes[4],allScanTypes[5]);
        }else if(allScanTypes.length == 7){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3],allScanTypes[4],allScanTypes[5],allScanTypes[6]);
        }else if(allScanTypes.length == 8){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3],allScanTypes[4],allScanTypes[5],allScanTypes[6],allScanTypes[7]);
        }else if(allScanTypes.length == 9){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3],allScanTypes[4],allScanTypes[5],allScanTypes[6],allScanTypes[7],allScanTypes[8]);
        }else if(allScanTypes.length == 10){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3],allScanTypes[4],allScanTypes[5],allScanTypes[6],allScanTypes[7],allScanTypes[8],allScanTypes[9]);
        }else if(allScanTypes.length == 11){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3],allScanTypes[4],allScanTypes[5],allScanTypes[6],allScanTypes[7],allScanTypes[8],allScanTypes[9],allScanTypes[10]);
        }else if(allScanTypes.length == 12){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3],allScanTypes[4],allScanTypes[5],allScanTypes[6],allScanTypes[7],allScanTypes[8],allScanTypes[9],allScanTypes[10],allScanTypes[11]);
        }else if(allScanTypes.length == 13){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3],allScanTypes[4],allScanTypes[5],allScanTypes[6],allScanTypes[7],allScanTypes[8],allScanTypes[9],allScanTypes[10],allScanTypes[11],allScanTypes[12]);
        }else if(allScanTypes.length == 14){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3],allScanTypes[4],allScanTypes[5],allScanTypes[6],allScanTypes[7],allScanTypes[8],allScanTypes[9],allScanTypes[10],allScanTypes[11],allScanTypes[12],allScanTypes[13]);
        }else if(allScanTypes.length == 15){
            builder.setFormat(allScanTypes[0],allScanTypes[1],allScanTypes[2],allScanTypes[3],allScanTypes[4],allScanTypes[5],allScanTypes[6],allScanTypes[7],allScanTypes[8],allScanTypes[9],allScanTypes[10],allScanTypes[11],allScanTypes[12],allScanTypes[13],allScanTypes[14]);
        }else {
            // 所有码制的组合
            builder.setFormat(8191);
        }
    }
}

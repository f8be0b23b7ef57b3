/*
 * Bridges uni-app JavaScript calls to the JCPrintApi label-printer SDK: Bluetooth and Wi-Fi
 * discovery, connecting, running print jobs, building labels and rendering previews. initSDK must
 * run first, because the connect and job methods answer "init SDK first!" while jcApi is null.
 * Bluetooth discovery registers a broadcast receiver that fills mBluetoothDevices, and a Timer
 * task hands the list to the waiting callback after five seconds. A print session is startJob and
 * then one printData per page; the SDK's PrintCallback events answer the one-shot JS callbacks
 * held in fields, while the count and error listeners stay alive across events. Drawing methods
 * build a label that generateLabelJson returns as JSON text for printData or
 * generatePrintPreviewImage, and every reply carries a "code" field, 0 for success and -1 for
 * failure.
 */
package com.ixlebex.jcsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.bean.PrinterDevice;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.ixlebex.canvas.image.NBCanvasImage;
import com.ixlebex.canvas.image.NBCanvasImageApi;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one pending JS callback per kind of request, so a new request of the same kind either
 * answers or replaces the earlier one.
 */
public class JCApiModule extends UniModule implements IModule {

    /**
     * Codes placed in the "code" field by getResponseSuccess; CODE_OK is also compared with the
     * SDK's connect results.
     */
    private static final int CODE_OK = 0;
    private static final int CODE_FAIL = -1;
    /**
     * Passed as the request code for both the Bluetooth and the location permission sets;
     * onRequestPermissionsResult does not branch on it.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Assigned in initSDK; the connect, job and cancel methods test it for null before using it.
     */
    private JCPrintApi jcApi;

    /**
     * One-shot callback of the current getBluetoothDevicesWithName request; it is set to null as
     * soon as it is invoked, so the device list reaches a request at most once.
     */
    private JSCallback mGetDevicesCallback;
    /**
     * Live listener from onBluetoothDeviceFound; stopBluetoothDevicesDiscovery clears it, and the
     * five-second task calls that stop, so the listener must be registered again for each scan.
     */
    private JSCallback mScanCallback;

    //蓝牙适配器
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Devices collected by the receiver for the current request; replaced with a new list at each
     * request and after each delivery rather than cleared in place.
     */
    private ArrayList<JSONObject> mBluetoothDevices = new ArrayList<>();
    /**
     * A single Timer serves every request; its background thread runs the delivery task, not the
     * calling thread.
     */
    Timer mDeviceFoundTimer = new Timer();
    /**
     * Kept so the next request can cancel a delivery that has not fired yet.
     */
    private TimerTask mDeviceFoundTask;
    /**
     * Answered with success by the first onBufferFree after startPrintJob, or with failure by a
     * newer startJob, by close or by a failed validation.
     */
    private JSCallback mStartJobCallback;
    /**
     * Pending printData reply; while it is non-null, printData rejects new pages, so only one page
     * is in flight at a time.
     */
    private JSCallback mCommitDataCallback;
    /**
     * Registered once and invoked with invokeAndKeepAlive after every printed page; only resetSDK
     * drops it.
     */
    private JSCallback mReadPrintCountCallback;
    /**
     * Receives SDK error codes and the disconnect code 23 with invokeAndKeepAlive, so it survives
     * many events until resetSDK.
     */
    private JSCallback mReadPrintErrorCallback;
    /**
     * Answered by onConcelJob once the SDK reports the cancel.
     */
    private JSCallback mCancelJobCallback;


    //打印数据列表
    private final ArrayList<String> mPrintDataJsonList = new ArrayList<>();
    /**
     * Paired with mPrintDataJsonList: printData adds one entry to each, commits both and clears
     * both, so each commit carries exactly one page.
     */
    private final ArrayList<String> mPrintConfigJsonList = new ArrayList<>();
    /**
     * Incremented by onProgress and compared with the job's total to end it; startJob, close and
     * resetSDK set it back to 0.
     */
    private int mPrintedCount = 0;
    /**
     * Filter of the last device request; its "name" entry may be a JSONArray, a String or anything
     * else, and the receiver handles all three.
     */
    private JSONObject mFilterPrinterObject;
    /**
     * Keys read from the option objects that the JS side passes in.
     */
    private final static String JC_PARA_Name = "name";
    private final static String JC_PARA_Address = "address";
    private final static String JC_PARA_ImageData = "imageData";
    private final static String JC_PARA_DeviceType = "deviceType";
    private final static String JC_PARA_TotalCount = "totalCount";
    private final static String JC_PARA_Density = "density";
    private final static String JC_PARA_LabelType = "labelType";
    private final static String JC_PARA_PrintMode = "printMode";
    private final static String JC_PARA_TextHeight = "textHeight";
    private final static String JC_PARA_TextPosition = "textPosition";
    private final static String JC_PARA_TextBold = "bold";
    private final static String JC_PARA_TextItalics = "italics";
    private final static String JC_PARA_TextUnderline = "underline";
    private final static String JC_PARA_TextStrikethrough = "strikethrough";
    private final static String JC_PARA_Width = "width";
    private final static String JC_PARA_Height = "height";
    private final static String JC_PARA_X = "x";
    private final static String JC_PARA_Y = "y";
    private final static String JC_PARA_Value = "value";
    private final static String JC_PARA_TextAlignVertical = "textAlignVertical";
    private final static String JC_PARA_TextAlignHorizontal = "textAlignHorizontal";
    private final static String JC_PARA_LineMode = "lineMode";
    private final static String JC_PARA_LetterSpace = "letterSpace";
    private final static String JC_PARA_LineSpace = "lineSpace";
    private final static String JC_PARA_Rotate = "rotate";
    private final static String JC_PARA_FontFamily = "fontFamily";
    private final static String JC_PARA_FontSize = "fontSize";
    private final static String JC_PARA_CodeType = "codeType";
    private final static String JC_PARA_LineType = "lineType";
    private final static String JC_PARA_LineWidth = "lineWidth";
    private final static String JC_PARA_GraphType = "graphType";
    private final static String JC_PARA_CornerRadius = "cornerRadius";
    private final static String JC_PARA_ImageProcessingType = "imageProcessingType";
    private final static String JC_PARA_ImageProcessingValue = "imageProcessingValue";
    private final static String JC_PARA_PrintQuantity = "printQuantity";
    private final static String JC_KEY_PrintData = "printData";
    private final static String JC_PARA_WIFIName = "wifiName";
    private final static String JC_PARA_WIFIPwd = "wifiPwd";
    /**
     * Keys written into the result objects returned to the JS side.
     */
    private final static String JC_RESULT_Name = "name";
    private final static String JC_RESULT_Address = "address";
    private final static String JC_RESULT_Rssi = "rssi";
    private final static String JC_RESULT_DeviceType = "deviceType";
    private final static String JC_RESULT_Count = "count";
    private final static String JC_RESULT_Code = "code";
    private final static String JC_RESULT_Msg = "msg";
    private final static String JC_RESULT_Base64 = "base64";

    /**
     * Values of deviceType; getIntValue returns 0 for a missing key, so a connect request without
     * deviceType takes the Bluetooth path.
     */
    private final static int JC_DeviceType_BLE = 0;
    private final static int JC_DeviceType_ETH = 1;

    private final static String JC_RESULT_PaperType = "paperType";
    private final static String JC_RESULT_Direction = "direction";
    private final static String JC_RESULT_GapHeight = "gapHeight";
    private final static String JC_RESULT_GapHeightPixel = "gapHeightPixel";
    private final static String JC_RESULT_TailLength = "tailLength";
    private final static String JC_RESULT_TailLengthPixel = "tailLengthPixel";
    private final static String JC_RESULT_PaperWidth = "paperWidth";
    private final static String JC_RESULT_PaperWidthPixel = "paperWidthPixel";
    private final static String JC_RESULT_TotalHeight = "totalHeight";
    private final static String JC_RESULT_TotalHeightPixel = "totalHeightPixel";

    @Override
    @UniJSMethod
    public void initSDK() {
        // Of all the SDK status events, only a disconnect is acted on; every other handler has an
        // empty body.
        jcApi = JCPrintApi.getInstance(new Callback() {
            @Override
            public void onConnectSuccess(String address, int type) {

            }

            @Override
            public void onDisConnect() {
                if(mReadPrintErrorCallback!=null){
                    // Reports a lost connection through the error listener as code 23 with an
                    // empty message, keeping the listener registered.
                    mReadPrintErrorCallback.invokeAndKeepAlive(getResponse(23,""));
                }
            }

            @Override
            public void onPaperStatus(int paperStatus) {

            }

            @Override
            public void onElectricityChange(int powerLevel) {

            }

            @Override
            public void onCoverStatus(int coverStatus) {

            }

            @Override
            public void onRfidReadStatus(int rfidReadStatus) {

            }

            @Override
            public void onRibbonRfidReadStatus(int ribbonRfidReadStatus) {

            }

            @Override
            public void onRibbonStatus(int ribbonStatus) {

            }

            @Override
            public void wifiRssi(int rssi) {

            }

            @Override
            public void onFirmErrors() {

            }

            @Override
            public void onTemp(int temp) {

            }
        });

        // The SDK is initialised with the application context only when a uni-app instance is
        // attached; otherwise jcApi is set but init is not called.
        if (mUniSDKInstance != null) {
            Log.d("kkk-->>", "mUniSDKInstance OK");
            jcApi.init((Application) mUniSDKInstance.getContext().getApplicationContext());
            jcApi.initImageProcessingDefault("", "");
        }
    }

    @Override
    @UniJSMethod
    public void resetSDK(){
        // Drops the job callbacks without answering them, so their JS callers get no reply; the
        // scan callbacks, device list and name filter are left as they are.
        mStartJobCallback = null;
        mCommitDataCallback = null;
        mReadPrintCountCallback = null;
        mReadPrintErrorCallback = null;
        mCancelJobCallback = null;
        mPrintedCount = 0;
    }   

    /**
     * Returns true when the scan permissions are held, or when the check does not apply (below API
     * 23, or no context). On false it starts an asynchronous permission request and returns at
     * once, so the caller has to try again after the user answers. The context is cast to
     * Activity, so it must be one.
     */
    public boolean checkPermissions() {
        //校验蓝牙扫描所需权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mUniSDKInstance.getContext() != null) {
            // From Android 12 (API 31) scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; both
            // are requested together if either one is missing.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                if (mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED
                 || mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    String[] Permissions = {
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                    };
                    ((Activity)mUniSDKInstance.getContext()).requestPermissions(Permissions, PERMISSION_REQUEST_COARSE_LOCATION);
                    return false;
                }
            }else{
                // Before Android 12 only coarse location is checked, because earlier versions tie
                // Bluetooth discovery results to location access.
                if (mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    String[] Permissions = {
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    };
                    ((Activity)mUniSDKInstance.getContext()).requestPermissions(Permissions, PERMISSION_REQUEST_COARSE_LOCATION);
                    return false;
                }
            }

        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only delegates to the base class; no scan restarts after a grant, so the JS side has to
        // start discovery again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    @UniJSMethod
    public void startBluetoothDevicesDiscovery(){
        if (!checkPermissions()) {
            // Without permission, a waiting device request is answered at once with an empty list,
            // so it is not left hanging; the later timer task then finds the callback null and
            // only stops the scan.
            if(mGetDevicesCallback != null) {
                ArrayList<JSONObject> devices = new ArrayList<>();
                mGetDevicesCallback.invoke(devices);
                mGetDevicesCallback = null;
            }
            return;
        }
        // Fetched lazily and cached; it stays null on hardware without Bluetooth.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // A missing or switched-off adapter also answers the waiting request with an empty list.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            if(mGetDevicesCallback != null) {
                ArrayList<JSONObject> devices = new ArrayList<>();
                mGetDevicesCallback.invoke(devices);
                mGetDevicesCallback = null;
            }
            return;
        }

        // 开始搜索
        if (mBluetoothAdapter.isDiscovering()) {
            // 当前在搜索，停止搜索
            mBluetoothAdapter.cancelDiscovery();
        }

        IntentFilter filter = new IntentFilter();
        // Only ACTION_FOUND broadcasts are registered, so the receiver sees one broadcast per
        // discovered device.
        filter.addAction(BluetoothDevice.ACTION_FOUND);

        if(mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            // With no context the receiver is not registered, and discovery still starts but
            // delivers no devices to this module.
            mUniSDKInstance.getContext().registerReceiver(searchDevicesBroadcastReceiver, filter);
        }

        // 开始搜索设备
        mBluetoothAdapter.startDiscovery();
    }

    @Override
    @UniJSMethod
    public void stopBluetoothDevicesDiscovery(){
        try {
            // Android throws IllegalArgumentException when unregistering a receiver that is not
            // registered; catching it lets stop run twice, from a new request and then from the
            // timer task.
            mUniSDKInstance.getContext().unregisterReceiver(searchDevicesBroadcastReceiver);
        } catch (Exception e) {
            Log.d("kkk-->>", "unregister searchDevicesBroadcastReceiver multiple. " + e);
        }
        if(mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Also ends the live per-device listener, so the next scan needs a fresh
        // onBluetoothDeviceFound call.
        mScanCallback = null;
    }

    @Override
    @UniJSMethod
    public void onBluetoothDeviceFound(JSCallback callback){
        // The return value is ignored: the callback is stored even while permission is still being
        // requested.
        checkPermissions();
        mScanCallback = callback;
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void configWifi(JSONObject options, JSCallback callback) {
        String ssid = options.getString(JC_PARA_WIFIName);
        String pwd = options.getString(JC_PARA_WIFIPwd);
        // Both the SSID and the password must be present and non-empty; otherwise the SDK is not
        // called and the reply has code -1.
        if (ssid == null || pwd == null || ssid.equals("")|| pwd.equals("")) {
            if (callback != null) {
                callback.invoke(getResponseSuccess(false, "parameter invalid"));
            }
        } else {
            int ret = jcApi.configurationWifi(ssid,pwd);
            if (callback != null) {
                // The SDK's return value becomes the code as it is, and the message follows it: 0
                // gives "success", -3 "not support", anything else "failed".
                callback.invoke(getResponse(ret, ret==0?"success":(ret==-3?"not support":"failed")));
            }
        }
    }

    @Override
    @UniJSMethod
    public void getWifiDevices(JSCallback callback){
        // Filled by onScan and handed to the callback once, in onFinish; each entry has deviceType
        // 1 and rssi fixed at 0.
        JSONArray deviceListJson = new JSONArray();

        jcApi.scanWifiPrinter(new ScanCallback() {
            @Override
            public void onScan(PrinterDevice device) {
                Log.d("KK","IP:"+device.getDeviceIp()+" name:"+device.getDeviceName());
                JSONObject obj = new JSONObject();
                obj.put(JC_RESULT_Address, device.getDeviceAddress());
                obj.put(JC_RESULT_Name, device.getDeviceName());
                obj.put(JC_RESULT_Rssi, 0);
                obj.put(JC_RESULT_DeviceType, JC_DeviceType_ETH);
                deviceListJson.add(obj);
            }

            @Override
            public void onFinish() {
                if(callback!=null)
                    callback.invoke(deviceListJson);
            }
        });

    }

    @Override
    @UniJSMethod
    public void getBluetoothDevices(JSCallback callback){
        JSONObject option = new JSONObject();
        // fastjson keeps the String[] as it is, so the receiver finds neither a JSONArray nor a
        // String and adds "" to the filter, which lets every device name through.
        option.put(JC_PARA_Name, new String[] {});
        getBluetoothDevicesWithName(option,callback);
    }

    @Override
    @UniJSMethod
    public void getBluetoothDevicesWithName(JSONObject option, JSCallback callback){
        // Read by the receiver for each device found during this request's scan.
        mFilterPrinterObject = option;;
        // A previous request's five-second task is cancelled, so it neither stops the new scan nor
        // answers the new request. A previous request still waiting is answered early with the
        // devices found so far, and its scan is stopped before the new scan starts.
        if (mDeviceFoundTask != null) {
            mDeviceFoundTask.cancel();
        }
        if(mGetDevicesCallback != null) {
            // The list is copied through JSON serialisation, giving the caller a JSONArray
            // snapshot rather than the live list.
            JSONArray deviceListJson = JSONObject.parseArray(JSONObject.toJSONString(mBluetoothDevices));
            mGetDevicesCallback.invoke(deviceListJson);
            mGetDevicesCallback = null;
            // Removes the cancelled task from the timer's queue.
            mDeviceFoundTimer.purge();
            stopBluetoothDevicesDiscovery();
        }

        mGetDevicesCallback = callback;
        // A fresh list, so devices from the earlier scan do not leak into this request's result.
        mBluetoothDevices = new ArrayList<>();

        // If discovery cannot start, this request has already been answered with an empty list,
        // and the task scheduled below then only stops the scan.
        startBluetoothDevicesDiscovery();
        // After 5000 ms the scan stops and the collected list is delivered once to this request.
        mDeviceFoundTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread five seconds after scheduling; it stops first, so no
                // device is added after the list is copied.
                stopBluetoothDevicesDiscovery();
                if (mGetDevicesCallback != null) {
                    JSONArray deviceListJson = JSONObject.parseArray(JSONObject.toJSONString(mBluetoothDevices));
                    mGetDevicesCallback.invoke(deviceListJson);
                    mGetDevicesCallback = null;
                }
                mBluetoothDevices = new ArrayList<>();
            }
        };
        mDeviceFoundTimer.schedule(mDeviceFoundTask, 5000);
    }

    @Override
    @UniJSMethod
    public void didReadPrintCountInfo(JSCallback callback){
        // Registration only; counts arrive later from onProgress of the running job.
        mReadPrintCountCallback = callback;
    }

    @Override
    @UniJSMethod
    public void didReadPrintErrorInfo(JSCallback callback){
        // Registration only; codes arrive from onError and from a disconnect.
        mReadPrintErrorCallback = callback;
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void openPrinterByDevice(JSONObject options, JSCallback jsCallback){
        if (jcApi == null) {
            if(jsCallback != null) {
                jsCallback.invoke(getResponseSuccess(false,"init SDK first!"));
            }
            return;
        }
        Log.d("kkk-->>", "openPrinterByDevice:" + options.toJSONString());
        // deviceType 1 connects over the network; any other value, including a missing one, goes
        // through Bluetooth.
        int nDeviceType = options.getIntValue(JC_PARA_DeviceType);
        if (nDeviceType == JC_DeviceType_ETH) {
            // A missing address becomes an empty string and still reaches the SDK, which then
            // decides the outcome.
            String address = options.getString(JC_PARA_Address) == null?"":options.getString(JC_PARA_Address);
            int port = 9100;
            // The Wi-Fi connect runs on the calling thread (uiThread = false) and answers before
            // the method returns.
            if (jcApi.connectWifiPrinter(address, port) == CODE_OK) {
                if(jsCallback != null) {
                    jsCallback.invoke(getResponseSuccess(true,"ok"));
                }
            } else {
                if(jsCallback != null) {
                    jsCallback.invoke(getResponseSuccess(false,"connect fail"));
                }
            }
        } else {
            String address = options.getString(JC_PARA_Address) == null?"":options.getString(JC_PARA_Address);

            // The Bluetooth open runs on its own thread, so the method returns before the result
            // and the callback is invoked from that thread.
            Thread tmpThread =new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        if (jcApi.openPrinterByAddress(address) == CODE_OK) {
                            if(jsCallback != null) {
                                jsCallback.invoke(getResponseSuccess(true,"ok"));
                            }
                        } else {
                            if(jsCallback != null) {
                                jsCallback.invoke(getResponseSuccess(false,"connect fail"));
                            }
                        }

                    } catch (Throwable t) {
                        if(jsCallback != null) {
                            jsCallback.invoke(getResponseSuccess(false,"connect fail"));
                        }
                    }
                }
            };
            tmpThread.start();
        }
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void close(){
        // close answers a pending startJob (its job never began) and a pending printData with
        // failure, and then resets the printed count. Before initSDK there is no printer to close.
        if (jcApi != null) {
            jcApi.close();
        }
        if (mStartJobCallback != null) {
            mStartJobCallback.invoke(getResponseSuccess(false,"close fail"));
            mStartJobCallback = null;
        }

        if (mCommitDataCallback != null) {
            mCommitDataCallback.invoke(getResponseSuccess(false,"close fail"));
            mCommitDataCallback = null;
        }

        mPrintedCount = 0;
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject isConnected(){
        int ret = 0;
        if(jcApi!= null) {
            if (jcApi.isConnection() != -1) {
                ret = 1;
            }
        }
        Log.d("kkk-->>", "isConnection");
        JSONObject config = new JSONObject();
        config.put("value", ret);
        return config;
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void startJob(JSONObject options, JSCallback startJobCallback) {
        if (jcApi == null) {
            if (startJobCallback != null) {
                startJobCallback.invoke(getResponseSuccess(false,"init SDK first!"));
            }
            return;
        }

        // An earlier startJob that has not yet seen onBufferFree is answered with failure before
        // this call replaces it.
        if (mStartJobCallback != null) {
            // 上次还没完成
            mStartJobCallback.invoke(getResponseSuccess(false,"startJob error"));
            mStartJobCallback = null;
        }

        mPrintedCount = 0;
        // Absent options default to 0, except printMode, which defaults to 1. With {labelType: 1}
        // alone, totalQuantity is 0, so the first onProgress gives count 1 >= 0 and ends the job
        // after one page.
        final int totalQuantity = options.get(JC_PARA_TotalCount) == null ? 0 : options.getInteger(JC_PARA_TotalCount);
        final int density = options.get(JC_PARA_Density) == null ? 0 : options.getInteger(JC_PARA_Density);
        final int labelType = options.get(JC_PARA_LabelType) == null ? 0 : options.getInteger(JC_PARA_LabelType);
        final int printMode = options.get(JC_PARA_PrintMode) == null ? 1 : options.getInteger(JC_PARA_PrintMode);

        float multiple = jcApi.getMultiple();
        options.put("printMultiple", multiple);

        // Stored before validation so that onBufferFree can answer it; each rejection below clears
        // it again.
        mStartJobCallback = startJobCallback;
        // Checks run in order labelType, totalCount, printMode; the first failure is the only one
        // reported.
        if (labelType <= 0) {
            if (startJobCallback != null) {
                startJobCallback.invoke(getResponseSuccess(false,"labelType invalid"));
                mStartJobCallback = null;
            }
        } else if (totalQuantity < 0) {
            if (startJobCallback != null) {
                startJobCallback.invoke(getResponseSuccess(false,"totalCount invalid"));
                mStartJobCallback = null;
            }
        } else {
            // Only modes 1 and 2 start a job; the total quantity is set before startPrintJob is
            // called.
            if (printMode == 1 || printMode == 2) {
                jcApi.setTotalQuantityOfPrints(totalQuantity);
                jcApi.startPrintJob(density, labelType, printMode, new PrintCallback() {
                    @Override
                    public void onBufferFree(int pageIndex, int bufferSize) {
                        if (mCommitDataCallback != null) {
                            mCommitDataCallback.invoke(getResponseSuccess(true,"ok"));
                            mCommitDataCallback = null;
                        }

                        if (mStartJobCallback != null) {
                            mStartJobCallback.invoke(getResponseSuccess(true,"ok"));
                            mStartJobCallback = null;
                        }
                    }

                    @Override
                    public void onProgress(int current, int currentProgress, HashMap<String, Object> hashMap) {
                        // Counts one per progress event and ignores the SDK's current and
                        // currentProgress values.
                        mPrintedCount += 1;

                        if (mReadPrintCountCallback != null) {
                            JSONObject info = new JSONObject();
                            info.put(JC_RESULT_Count, mPrintedCount);
                            mReadPrintCountCallback.invokeAndKeepAlive(getResponse(CODE_OK, info));
                        }

                        // The job ends once the count reaches the total; with totalCount 3, the
                        // third onProgress calls endJob.
                        if (mPrintedCount >= totalQuantity) {
                            jcApi.endJob();
                        }
                    }

                    @Override
                    public void onError(int code, int printEndStatus) {
                        Log.d("kkk-->>", "onError code = " + code);

                        if (mReadPrintErrorCallback != null) {
                            mReadPrintErrorCallback.invokeAndKeepAlive(getResponse(code,""));
                        }

                        if (mCommitDataCallback != null) {
                            mCommitDataCallback.invoke(getResponseSuccess(false,"fail"));
                            mCommitDataCallback = null;
                        }

                        if (printEndStatus == 2) {
                            jcApi.endJob();
                        }
                    }

                    @Override
                    public void onError(int code) {
                        Log.d("kkk-->>", "onError code = " + code);

                        if (mReadPrintErrorCallback != null) {
                            mReadPrintErrorCallback.invokeAndKeepAlive(getResponse(code,""));
                        }

                        if (mCommitDataCallback != null) {
                            mCommitDataCallback.invoke(getResponseSuccess(false,"fail"));
                            mCommitDataCallback = null;
                        }

                        // 这两种错误不结束打印任务
                        if (code == 19 || code == 30){
                            return;
                        }

                        // Every code other than 19 and 30 ends the job after it is reported.
                        jcApi.endJob();
                    }

                    @Override
                    public void onConcelJob(boolean isSuccess) {
                        // The cancel caller gets code 0 whatever isSuccess holds, and a pending
                        // page is answered with failure and message "false".
                        if (mCancelJobCallback != null) {
                            mCancelJobCallback.invoke(getResponseSuccess(true,"ok"));
                            mCancelJobCallback = null;
                        }

                        if (mCommitDataCallback != null) {
                            mCommitDataCallback.invoke(getResponseSuccess(false,"false"));
                            mCommitDataCallback = null;
                        }
                    }

                    @Override
                    public void onRibbonUsed(double usedLength) {

                    }

                    @Override
                    public void onResume(boolean isSuccess) {

                    }

                    @Override
                    public void onPause(boolean isSuccess) {

                    }

                });
            } else {
                // An unsupported printMode is rejected before the SDK is asked to start anything.
                if (startJobCallback != null) {
                    startJobCallback.invoke(getResponseSuccess(false,"printMode invalid"));
                    mStartJobCallback = null;
                }
            }
        }
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void printData(JSONObject options, JSONObject config, JSCallback commitDataCallback){
        // The label comes in as JSON text under "printData", which is the shape generateLabelJson
        // returns.
        JSONObject printData = JSONObject.parseObject(options.getString(JC_KEY_PrintData) == null ? "" : options.getString(JC_KEY_PrintData));
        if (jcApi == null) {
            if(commitDataCallback != null) {
                commitDataCallback.invoke(getResponseSuccess(false,"init SDK first!"));
            }
            return;
        }

        // Rejects a second page while one is still pending, and a printQuantity below 1; a missing
        // printQuantity reads as 0 and is rejected.
        if (mCommitDataCallback != null || config.getIntValue(JC_PARA_PrintQuantity) < 1) {
            if(commitDataCallback != null) {
                commitDataCallback.invoke(getResponseSuccess(false,"parameter invalid"));
            }
            return;
        }

        // Width and height fall back to the label's own values; a config with no width and a label
        // with width 50 sends width 50.
        if (config.get(JC_PARA_Width) == null) {
            if (printData.get(JC_PARA_Width) == null && commitDataCallback != null) {
                commitDataCallback.invoke(getResponseSuccess(false,"parameter invalid"));
                return;
            }
            config.put(JC_PARA_Width,printData.getFloatValue(JC_PARA_Width));
        }

        if (config.get(JC_PARA_Height) == null) {
            if (printData.get(JC_PARA_Height) == null && commitDataCallback != null){
                commitDataCallback.invoke(getResponseSuccess(false,"parameter invalid"));
                return;
            }
            config.put(JC_PARA_Height,printData.getFloatValue(JC_PARA_Height));
        }

        // The label's rotate becomes the config's orientation only when the config has none of its
        // own.
        if (config.get("orientation") == null && printData.get(JC_PARA_Rotate) != null) {
            config.put("orientation",printData.getFloatValue(JC_PARA_Rotate));
        }

        // Set before commitData so that onBufferFree, onError or onConcelJob can answer this page.
        mCommitDataCallback = commitDataCallback;
        mPrintDataJsonList.add(JSONObject.toJSONString(printData));

        JSONObject pl = new JSONObject();
        // The SDK takes the processing settings nested under "printerImageProcessingInfo".
        pl.put("printerImageProcessingInfo", config);
        mPrintConfigJsonList.add(JSONObject.toJSONString(pl));

        jcApi.commitData(mPrintDataJsonList, mPrintConfigJsonList);
        // Cleared after each commit so the next page is not sent with this one.
        mPrintDataJsonList.clear();
        mPrintConfigJsonList.clear();
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void cancelJob(JSCallback callback){

        if (jcApi == null) {
            if(callback != null) {
                // Before initSDK the reply is code 0 with an explanatory message, not a failure.
                callback.invoke(getResponseSuccess(true,"init SDK first"));
            }
            return;
        }
        mCancelJobCallback = callback;
        // The reply comes later, through onConcelJob in the job's PrintCallback.
        jcApi.cancelJob();
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void initDrawingBoard(JSONObject params){
        // Starts a new label; the drawLabel* calls then add elements to it and generateLabelJson
        // reads it out, so the calls must come in that order. Drawing goes through
        // JCPrintApi.getInstance(null), not jcApi.
        float w = params.getFloatValue(JC_PARA_Width);
        float h = params.getFloatValue(JC_PARA_Height);
        int orientation = params.getIntValue(JC_PARA_Rotate);
        List<String> fontList = new ArrayList<>();
        fontList.add("");
        JCPrintApi.getInstance(null).drawEmptyLabel(w,h,orientation,fontList);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void drawLabelText(JSONObject params){
        float x = params.getFloatValue(JC_PARA_X);
        float y = params.getFloatValue(JC_PARA_Y);
        float width = params.getFloatValue(JC_PARA_Width);
        float height = params.getFloatValue(JC_PARA_Height);
        String text = params.getString(JC_PARA_Value);
        String fontFamily = params.getString(JC_PARA_FontFamily) == null ? "" :params.getString(JC_PARA_FontFamily);
        float fontSize = params.getFloatValue(JC_PARA_FontSize);
        int orientation = params.getIntValue(JC_PARA_Rotate);
        // Alignment and line mode default to 1, 1 and 2 when absent, whereas the other numeric
        // fields read 0 when missing.
        int textAlignHorizontal = params.getInteger(JC_PARA_TextAlignHorizontal) == null ? 1:params.getInteger(JC_PARA_TextAlignHorizontal);
        int textAlignVertical = params.getInteger(JC_PARA_TextAlignVertical) == null ? 1:params.getInteger(JC_PARA_TextAlignVertical);
        int lineMode = params.getInteger(JC_PARA_LineMode) == null ? 2:params.getInteger(JC_PARA_LineMode);
        float letterSpace = params.getFloatValue(JC_PARA_LetterSpace);
        float lineSpace = params.getFloatValue(JC_PARA_LineSpace);
        boolean bold = params.getBooleanValue(JC_PARA_TextBold);
        boolean italics = params.getBooleanValue(JC_PARA_TextItalics);
        boolean underline = params.getBooleanValue(JC_PARA_TextUnderline);
        boolean strikethrough = params.getBooleanValue(JC_PARA_TextStrikethrough);
        // The SDK takes the style flags as one array in the order bold, italics, underline,
        // strikethrough.
        boolean[] richTextOptions = {bold, italics, underline, strikethrough};
        JCPrintApi.getInstance(null).drawLabelText(x,y,width,height,text,fontFamily,fontSize,orientation,textAlignHorizontal,textAlignVertical,lineMode,letterSpace,lineSpace,richTextOptions);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void drawLabelBarCode(JSONObject params){
        float x = params.getFloatValue(JC_PARA_X);
        float y = params.getFloatValue(JC_PARA_Y);
        float width = params.getFloatValue(JC_PARA_Width);
        float height = params.getFloatValue(JC_PARA_Height);
        String barcodeText = params.getString(JC_PARA_Value) == null ? "" : params.getString(JC_PARA_Value);
        float fontSize = params.getFloatValue(JC_PARA_FontSize);
        int orientation = params.getIntValue(JC_PARA_Rotate);
        int barcodeType = params.getIntValue(JC_PARA_CodeType);
        int showTextPadding = params.getIntValue(JC_PARA_TextHeight);
        int textAlignType = params.getIntValue(JC_PARA_TextPosition);
        JCPrintApi.getInstance(null).drawLabelBarCode(x,y,width,height,barcodeType,barcodeText,fontSize,orientation,showTextPadding,textAlignType);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void drawLabelQrCode(JSONObject params){
        float x = params.getFloatValue(JC_PARA_X);
        float y = params.getFloatValue(JC_PARA_Y);
        float width = params.getFloatValue(JC_PARA_Width);
        float height = params.getFloatValue(JC_PARA_Height);
        // get() is tested instead of getString(), with the same result: a missing value becomes an
        // empty string.
        String qrText = params.get(JC_PARA_Value) == null ? "" : params.getString(JC_PARA_Value);
        int orientation = params.getIntValue(JC_PARA_Rotate);
        int barcodeType = params.getIntValue(JC_PARA_CodeType);
        JCPrintApi.getInstance(null).drawLabelQrCode(x,y,width,height,qrText,barcodeType,orientation);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void drawLabelLine(JSONObject params){
        float x = params.getFloatValue(JC_PARA_X);
        float y = params.getFloatValue(JC_PARA_Y);
        float width = params.getFloatValue(JC_PARA_Width);
        float height = params.getFloatValue(JC_PARA_Height);
        int orientation = params.getIntValue(JC_PARA_Rotate);
        int lineType = params.getInteger(JC_PARA_LineType) == null ? 1 : params.getInteger(JC_PARA_LineType);
        // The dash pattern is fixed at {1, 1}; only lineType comes from the caller, defaulting to
        // 1.
        float[] lineDashStyle = {1, 1};
        JCPrintApi.getInstance(null).drawLabelLine(x, y, width, height, orientation, lineType, lineDashStyle);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void drawLabelGraph(JSONObject params){
        float x = params.getFloatValue(JC_PARA_X);
        float y = params.getFloatValue(JC_PARA_Y);
        float width = params.getFloatValue(JC_PARA_Width);
        float height = params.getFloatValue(JC_PARA_Height);
        int graphType = params.getIntValue(JC_PARA_GraphType);
        int orientation = params.getIntValue(JC_PARA_Rotate);
        float cornerRadius = params.getFloatValue(JC_PARA_CornerRadius);
        float lineWidth = params.getFloatValue(JC_PARA_LineWidth);
        int lineType = params.getInteger(JC_PARA_LineType) == null ? 1 : params.getInteger(JC_PARA_LineType);
        float[] lineDashStyle = {1, 1};
        JCPrintApi.getInstance(null).drawLabelGraph(x,y,width,height,graphType,orientation,cornerRadius,lineWidth,lineType,lineDashStyle);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public void drawLabelImage(JSONObject params){
        String imgBase64 = params.getString(JC_PARA_ImageData) == null ? "" : params.getString(JC_PARA_ImageData);
        float x = params.getFloatValue(JC_PARA_X);
        float y = params.getFloatValue(JC_PARA_Y);
        float width = params.getFloatValue(JC_PARA_Width);
        float height = params.getFloatValue(JC_PARA_Height);
        int orientation = params.getIntValue(JC_PARA_Rotate);
        // Image processing defaults to type 1 with value 127 when the caller gives neither.
        int ditherType = params.getInteger(JC_PARA_ImageProcessingType) == null ? 1 : params.getInteger(JC_PARA_ImageProcessingType);
        float ditherValue = params.getFloat(JC_PARA_ImageProcessingValue) == null ? 127f : params.getFloat(JC_PARA_ImageProcessingValue);
        JCPrintApi.getInstance(null).drawLabelImage(imgBase64, x, y, width, height, orientation, ditherType, ditherValue);
    }

    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject generateLabelJson(){

        byte[] bytes = JCPrintApi.getInstance(null).generateLabelJson();
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        String loadStr = new String(bytes);

        JSONObject obj = new JSONObject();
        // Returned under "printData", so the object can be passed unchanged as printData's
        // options.
        obj.put("printData", loadStr);
        return obj;
    }
    
    @Override
    @UniJSMethod(uiThread = false)
    public JSONObject generatePrintPreviewImage(JSONObject params){
        String printData = params.getString(JC_KEY_PrintData);
        String base64 = "";

        // With no printData, or after any exception while rendering, the reply is {"base64": ""}.
        if (printData != null) {
            try {
                JSONObject label = JSONObject.parseObject(printData);
                int rotate = label.getIntValue(JC_PARA_Rotate);

                NBCanvasImage img = NBCanvasImageApi.nPrintDrawMargin(rotate, printData, 8, 8, false, new float[]{0,0,0,0},new float[]{0,0},new int[]{});
                if (img.data != null) {
                    // Pixel count is bytes divided by channels; 400 bytes at 4 channels give 100
                    // pixels.
                    int len = img.data.length / img.channels;
                    int[] dot = new int[len];
                    for (int i = 0; i < len; i++) {
                        // Bytes 1 to 3 of each pixel are taken as red, green and blue and byte 0
                        // is skipped, so each pixel needs at least four channels; Color.rgb makes
                        // every pixel fully opaque.
                        dot[i] = Color.rgb(ByteUtil.byte2int(img.data[img.channels * i + 1]),
                                ByteUtil.byte2int(img.data[img.channels * i + 2]),
                                ByteUtil.byte2int(img.data[img.channels * i + 3]));
                    }

                    // createBitmap needs width times height to equal the number of pixels built
                    // above.
                    Bitmap bitmap = Bitmap.createBitmap(dot, img.width, img.height, Bitmap.Config.ARGB_8888);
                    // Base64.DEFAULT breaks its output into lines; the line breaks are removed so
                    // the JS side gets one continuous string.
                    base64 = bitmapToBase64(bitmap).replaceAll("\r|\n","");
                }
            } catch (Exception e) {

            }
        }

        JSONObject r = new JSONObject();
        r.put(JC_RESULT_Base64, base64);
        return r;
    }

    @Override
    @UniJSMethod
    public void enableDebugLog() {
    }

    /**
     * Adds each named classic or dual-mode device to the request's list once, if it passes the
     * name filter, and sends every such device to the live listener.
     */
    private final BroadcastReceiver searchDevicesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (state == BluetoothAdapter.STATE_OFF) {
                    //如果蓝牙关闭，清空扫描列表
                    mBluetoothDevices.clear();
                }
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 如果是Android 12则需要 Manifest.permission.BLUETOOTH_CONNECT 权限
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Devices without a name are dropped, and so are LE-only devices, so only classic
                // and dual-mode devices are reported.
                if (device == null) {
                    return;
                }
                if (device.getName() == null || device.getName().length() == 0) {
                    return;
                }
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    return;
                }
                // Short.MIN_VALUE stands for an RSSI that is missing from the broadcast.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                JSONObject obj = new JSONObject();
                obj.put(JC_RESULT_Address, device.getAddress());
                obj.put(JC_RESULT_Name, device.getName());
                obj.put(JC_RESULT_Rssi, (int) rssi);
                Log.d("kkk-->>", "found:: " + device.getName());

                //校验打印机名称
                boolean validName = true;
                // Names match by case-insensitive prefix against the filter list, and an empty
                // string in the list accepts every name; with filter ["ab"], "AB-01" passes and
                // "XAB" does not. Without a filter or a "name" key, every name is accepted.
                if (mFilterPrinterObject != null && mFilterPrinterObject.containsKey(JC_PARA_Name)) {
                    JSONArray filterList = new JSONArray();
                    if(mFilterPrinterObject.get(JC_PARA_Name) instanceof JSONArray) {
                        filterList = mFilterPrinterObject.getJSONArray(JC_PARA_Name);
                    } else if(mFilterPrinterObject.get(JC_PARA_Name) instanceof String){
                        filterList.add(mFilterPrinterObject.getString(JC_PARA_Name));
                    } else {
                        filterList.add("");
                    }

                    validName = false;
                    if (!filterList.contains("")) {
                        Object[] list = filterList.toArray();
                        for (Object item : list) {
                            if (device.getName() != null && item != null && device.getName().toLowerCase().startsWith(item.toString().toLowerCase())) {
                                validName = true;
                                break;
                            }
                        }
                    } else {
                        validName = true;
                    }
                }

                // 如果该设备已经在队列中，就不再加入
                boolean contain = false;
                // A device counts as already listed only when both address and name match, so it
                // appears once per request.
                for (JSONObject item : mBluetoothDevices) {
                    if(Objects.equals(item.getString(JC_RESULT_Address), obj.getString(JC_RESULT_Address)) &&
                            Objects.equals(item.getString(JC_RESULT_Name), obj.getString(JC_RESULT_Name))) {
                        contain = true;
                        break;
                    }
                }
                if (validName && !contain) {
                    mBluetoothDevices.add(obj);
                }

                // The live listener gets every device that reaches this point, including ones the
                // filter rejected and repeats.
                if (mScanCallback != null) {
                    mScanCallback.invokeAndKeepAlive(obj);
                }
            }
        }
    };

    private JSONObject getResponseSuccess(boolean ok, String message) {
        // Turns a boolean into the two codes: true gives 0 and false gives -1.
        return getResponse(ok ? CODE_OK : CODE_FAIL, message);
    }

    private JSONObject getResponse(int code, String message) {
        JSONObject tmpObj = new JSONObject();
        // A null message leaves out "msg" entirely rather than sending a null value.
        if (message != null) {
            tmpObj.put(JC_RESULT_Msg, message);
        }
        return getResponse(code, tmpObj);
    }

    private JSONObject getResponse(int code, JSONObject data) {
        JSONObject result = new JSONObject();
        result.put(JC_RESULT_Code, code);

        // The data's keys sit at the top level beside "code", so getResponse(0, {"count": 3})
        // gives {"code": 0, "count": 3}, and a "code" key inside data would replace the code.
        result.putAll(data);
        return result;
    }

    /**
     * Encodes the bitmap as a quality-100 JPEG in Base64; a null bitmap or an IOException gives an
     * empty string. Closing a ByteArrayOutputStream has no effect, so the second flush and close
     * are harmless.
     */
    private static String bitmapToBase64(Bitmap bitmap) {
        String result = "";
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


}

// The uni-app host's part for one run: creates the modules and views over a Robolectric activity, runs the steps of a calls file (-Dcalls) and prints every callback and return value as one JSON line.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;
import com.dothantech.printer.IDzPrinter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.ixlebex.jcsdk.BluetoothLink;
import com.ixlebex.jcsdk.DeviceClock;
import com.melbebex.www.jcprintersdk.BluetoothConnection;
import com.snbc.sdk.barcode.PrinterController;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.camera.Camera;
import standin.printer.LabelPrinter;
import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * Runs as a JUnit test under Robolectric. Native graphics mode gives Bitmaps real pixels, which
 * the dot counts and character pictures below read. DeviceClock is installed as a shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceClock.class)
public class ExampleHost {
    /**
     * The one activity built in run. Views are added to it, permissions are checked against it,
     * and its shadow is polled in forward for started activities and permission requests.
     */
    private Activity activity;
    /**
     * One WXSDKInstance shared by every view and module that call creates.
     */
    private WXSDKInstance instance;
    /**
     * Keyed by the class name given in a step's "module". Each module is built on first use and
     * reused by later steps. The insertion order is the order in which lifecycle, activity results
     * and permission results reach the modules.
     */
    private final Map<String, Object> modules = new LinkedHashMap<>();
    /**
     * Holds the last data of each callback name, and each return kept "as" a name. Every new value
     * overwrites the old one. resolve reads it, so a step can only refer to values produced by
     * earlier steps.
     */
    private final Map<String, Object> payloads = new HashMap<>();
    private String out;
    /**
     * Holds at most one activity started for a result. A newer start found in forward replaces it,
     * and startedCode goes with it.
     */
    private ActivityController<? extends Activity> started;
    private int startedCode;
    /**
     * Compared by identity, so each permission request is answered only once, however many times
     * forward runs.
     */
    private ShadowActivity.PermissionsRequest answered;
    private JSONArray bluetoothDevices = new JSONArray();
    /**
     * Set once the devices have been broadcast for the current discovery. It is cleared when the
     * adapter stops discovering, so the next discovery announces them again.
     */
    private boolean discoveryAnnounced;
    /**
     * Keyed by the printer's Bluetooth "address" when given, otherwise by its wifiAddress. A
     * second printer with the same key replaces the first in the map.
     */
    private final Map<String, LabelPrinter> printers = new LinkedHashMap<>();
    /**
     * The socket already handed to a printer, so forward serves each socket object once.
     */
    private BluetoothSocket served;
    /**
     * Created on the first call that needs it, then reused for every later one.
     */
    private HandlerThread jsThread;

    /**
     * Each step's first matching key picks its action, checked in this order: device, image, jpeg,
     * camera, lifecycle, and otherwise a module call. After each step the main looper runs for the
     * step's "wait". When the steps end, the printers are stopped and what each one received is
     * printed, followed by what the vendor printer classes recorded.
     */
    @Test
    public void run() throws Exception {
        out = Files.createTempDirectory("example").toString();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new WXSDKInstance(activity);
        // The file named by the system property "calls" must hold a JSON array of step objects.
        JSONArray steps = JSON.parseArray(Files.readString(Paths.get(System.getProperty("calls"))));
        for (int i = 0; i < steps.size(); i++) {
            // The step text is resolved again before each step, so its placeholders see the
            // payloads and returns left by the steps before it.
            JSONObject step = JSON.parseObject(resolve(steps.getJSONObject(i).toJSONString()));
            if (step.containsKey("device")) {
                device(step.getJSONObject("device"));
            } else if (step.containsKey("image")) {
                image(step);
            } else if (step.containsKey("jpeg")) {
                jpeg(step);
            } else if (step.containsKey("camera")) {
                Camera.show(BitmapFactory.decodeFile(step.getString("camera")));
            } else if (step.containsKey("lifecycle")) {
                // For example, "Pause" reflectively calls onActivityPause. Only modules that are
                // WXVContainer views get it; other modules are skipped.
                for (Object m : modules.values()) {
                    if (m instanceof WXVContainer) {
                        WXVContainer.class.getMethod("onActivity" + step.getString("lifecycle")).invoke(m);
                    }
                }
            } else {
                call(step);
            }
            // A missing "wait" reads as 0, which still gives one pass of idle.
            idle(step.getLongValue("wait"));
        }
        stopPrinters();
        for (LabelPrinter p : printers.values()) {
            JSONObject line = new JSONObject(true);
            line.put("printer", p.deviceName);
            line.put("received", JSON.parseObject(p.received.toJson()));
            print(line);
        }
        // Each of these writes a line only when its list of printed bitmaps is not empty.
        vendorPrinted("IDzPrinter", IDzPrinter.printed);
        vendorPrinted("zpBluetoothPrinter", zpBluetoothPrinter.printed);
        vendorPrinted("PrinterController", PrinterController.printed);
    }

    /** What a vendor library stand-in printed: each bitmap's size and black dots. */
    private static void vendorPrinted(String name, java.util.List<Bitmap> printed) {
        // Writes no line for a vendor with nothing printed.
        if (printed.isEmpty()) {
            return;
        }
        JSONArray pages = new JSONArray();
        for (Bitmap b : printed) {
            int dots = 0;
            for (int y = 0; y < b.getHeight(); y++) {
                for (int x = 0; x < b.getWidth(); x++) {
                    int px = b.getPixel(x, y);
                    // A pixel counts as a black dot when it is more than half opaque and its
                    // channel sum is below 384, an average under 128. For example, (100,100,100)
                    // sums to 300 and counts; (200,200,0) sums to 400 and does not; a fully
                    // transparent black pixel does not count.
                    dots += Color.alpha(px) > 127 && Color.red(px) + Color.green(px) + Color.blue(px) < 384 ? 1 : 0;
                }
            }
            // For example "384x240, 1520 black dots".
            pages.add(b.getWidth() + "x" + b.getHeight() + ", " + dots + " black dots");
        }
        JSONObject line = new JSONObject(true);
        line.put("vendorPrinter", name);
        line.put("printed", pages);
        print(line);
    }

    private void stopPrinters() {
        for (LabelPrinter p : printers.values()) {
            p.stop();
        }
    }

    /** "${out}": the run's scratch folder; "${name.path}" / "${name[i].path}": that field of callback name's last payload (or of a return kept "as" name). */
    private String resolve(String text) {
        // Group 1 is the name, up to the first '.', '[' or '}'; group 2 is the rest.
        // "${scan.result.code}" gives "scan" and "$.result.code". "${list[0].name}" gives "list"
        // and "$[0].name", because the optional dot is absent. Anything named "out" yields the
        // folder, whatever follows.
        Matcher m = Pattern.compile("\\$\\{([^}.\\[]+)\\.?([^}]*)}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object v = m.group(1).equals("out") ? out : JSONPath.eval(payloads.get(m.group(1)),
                    m.group(2).startsWith("[") ? "$" + m.group(2) : "$." + m.group(2));
            // inside a JSON string: quoted as one (e.g. a label JSON)
            String quoted = JSON.toJSONString(String.valueOf(v));
            // JSON escaping, then dropping the outer quotes, lets the value sit inside a JSON
            // string of the step: a"b becomes a\"b. quoteReplacement keeps any '$' or '\' in it
            // literal. A null value becomes the text null.
            m.appendReplacement(sb, Matcher.quoteReplacement(quoted.substring(1, quoted.length() - 1)));
        }
        return m.appendTail(sb).toString();
    }

    private void call(JSONObject step) throws Exception {
        String name = step.getString("module");
        Object module = modules.get(name);
        // A WXVContainer class is built as a root view with no parent, and its host view is added
        // at full size (-1 means match parent). Any other class needs a public no-arg constructor
        // and must be a UniModule, since it is cast to one to receive the shared instance.
        if (module == null) {
            Class<?> c = Class.forName(name);
            if (WXVContainer.class.isAssignableFrom(c)) {
                WXVContainer<?> view = (WXVContainer<?>) c.getConstructor(WXSDKInstance.class, WXVContainer.class,
                        BasicComponentData.class).newInstance(instance, null, new BasicComponentData(name, name));
                view.createView();
                activity.addContentView(view.getHostView(), new ViewGroup.LayoutParams(-1, -1));
                module = view;
            } else {
                module = c.getConstructor().newInstance();
                ((UniModule) module).mUniSDKInstance = instance;
            }
            modules.put(name, module);
        }
        Method method = null;
        // Only public methods with one of the two annotations count. If several share the name,
        // the last one getMethods lists is used.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(step.getString("method"))
                    && (m.isAnnotationPresent(UniJSMethod.class) || m.isAnnotationPresent(JSMethod.class))) {
                method = m;
            }
        }
        JSONArray args = step.containsKey("args") ? step.getJSONArray("args") : new JSONArray();
        // Extra args are ignored, and parameters beyond the given args stay null. For example, a
        // method (JSONObject, UniJSCallback) called with one arg gets null as its callback.
        Object[] values = new Object[method.getParameterCount()];
        for (int i = 0; i < values.length && i < args.size(); i++) {
            Object a = args.get(i);
            // An object whose only key is "callback" becomes a printing callback under that name.
            // Any other value is converted to the parameter's type by fastjson.
            if (a instanceof JSONObject && ((JSONObject) a).size() == 1 && ((JSONObject) a).containsKey("callback")) {
                values[i] = callback(((JSONObject) a).getString("callback"));
            } else {
                values[i] = TypeUtils.cast(a, method.getParameterTypes()[i], ParserConfig.getGlobalInstance());
            }
        }
        JSONObject line = new JSONObject(true);
        line.put("call", module.getClass().getSimpleName() + "." + method.getName());
        // The "call" line is printed before the invocation, so callbacks fired during the call
        // appear after it.
        print(line);
        line = new JSONObject(true);
        Object[] result = new Object[1];
        Throwable[] thrown = new Throwable[1];
        Method target = method;
        Object receiver = module;
        // The lambda records its outcome in one-slot arrays, because it cannot assign locals.
        // InvocationTargetException is unwrapped so the printed exception is the method's own.
        Runnable invoke = () -> {
            try {
                result[0] = target.invoke(receiver, values);
            } catch (InvocationTargetException e) {
                thrown[0] = e.getCause();
            } catch (Exception e) {
                thrown[0] = e;
            }
        };
        UniJSMethod uni = method.getAnnotation(UniJSMethod.class);
        // These methods run on a separate looper thread. Meanwhile this thread idles the main
        // looper in 10 ms slices until the latch opens, so main-thread posts the method waits on
        // still run. Methods with JSMethod, or with uiThread true, run directly on this thread.
        if (uni != null && !uni.uiThread()) {
            // the host runs these on its JS thread (a looper thread); the main looper keeps running meanwhile
            if (jsThread == null) {
                jsThread = new HandlerThread("JSBridgeThread");
                jsThread.start();
            }
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            new Handler(jsThread.getLooper()).post(() -> {
                invoke.run();
                done.countDown();
            });
            while (done.getCount() > 0) {
                idle(10);
            }
        } else {
            invoke.run();
        }
        // A second line holds either the exception or, for a non-void method, the return value,
        // printed even when null. A void method that returns normally adds no second line.
        if (thrown[0] != null) {
            line.put("exception", thrown[0].toString());
        } else if (method.getReturnType() != void.class) {
            line.put("return", result[0]);
            if (step.containsKey("as")) {
                // The return is kept only when the call did not throw.
                payloads.put(step.getString("as"), result[0]);
            }
        }
        if (!line.isEmpty()) {
            print(line);
        }
    }

    /**
     * Both invoke forms behave the same, and a callback may fire any number of times. Each firing
     * replaces the payload under its name and prints one line.
     */
    private UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                payloads.put(name, data);
                JSONObject line = new JSONObject(true);
                line.put("callback", name);
                line.put("data", data);
                print(line);
            }
        };
    }

    /**
     * Synchronized because lines come from the test thread and from the JS thread.
     * WriteMapNullValue keeps null-valued keys such as "return": null.
     */
    private static synchronized void print(JSONObject line) {
        System.out.println(JSON.toJSONString(line, SerializerFeature.WriteMapNullValue));
    }

    /**
     * Device state the host owns: "grant"/"deny" (permission names), "bluetooth" (on/off),
     * "bluetoothDevices" ([{name, address, rssi}], found while a discovery runs), "wifi" (on/off),
     * "printer" (settings of a stand-in printer, see below).
     */
    private void device(JSONObject d) throws Exception {
        // The keys are independent and applied in this order within one step. Grants and denies
        // affect what forward later reports for permission requests.
        if (d.containsKey("grant")) {
            shadowOf(activity.getApplication()).grantPermissions(d.getJSONArray("grant").toArray(new String[0]));
        }
        if (d.containsKey("deny")) {
            shadowOf(activity.getApplication()).denyPermissions(d.getJSONArray("deny").toArray(new String[0]));
        }
        if (d.containsKey("bluetooth")) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(d.getBooleanValue("bluetooth"));
        }
        if (d.containsKey("bluetoothDevices")) {
            // The devices are named now, but they are broadcast only later, by forward, once a
            // discovery is running.
            bluetoothDevices = d.getJSONArray("bluetoothDevices");
            for (int i = 0; i < bluetoothDevices.size(); i++) {
                shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothDevices.getJSONObject(i).getString("address")))
                        .setName(bluetoothDevices.getJSONObject(i).getString("name"));
            }
        }
        if (d.containsKey("wifi")) {
            ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(d.getBooleanValue("wifi"));
        }
        if (d.containsKey("printer")) {
            // the stand-in printer: its settings (public fields), "address" the Bluetooth device it answers as; "stop": stops them all
            JSONObject p = d.getJSONObject("printer");
            // Stopped printers stay in the map, so what they received is still printed at the end
            // of run.
            if (p.getBooleanValue("stop")) {
                stopPrinters();
            } else {
                // The printer's public fields are filled from the JSON by fastjson, and it is
                // started before it is registered. With an address, the remote device also takes
                // the printer's deviceName, so Bluetooth lookups see that name.
                LabelPrinter printer = p.toJavaObject(LabelPrinter.class);
                printer.start();
                if (p.containsKey("address")) {
                    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(p.getString("address"))).setName(printer.deviceName);
                    printers.put(p.getString("address"), printer);
                } else {
                    printers.put(printer.wifiAddress, printer);
                }
            }
        }
    }

    /** Decodes a base64 JPEG ("jpeg"), saves it as file "save" and prints its size and a picture of it in characters ('#' dark). */
    private void jpeg(JSONObject step) throws Exception {
        // The bytes are saved unchanged before they are decoded.
        byte[] bytes = android.util.Base64.decode(step.getString("jpeg"), android.util.Base64.DEFAULT);
        Files.write(Paths.get(step.getString("save")), bytes);
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        JSONObject image = new JSONObject(true);
        image.put("width", b.getWidth());
        image.put("height", b.getHeight());
        JSONArray picture = new JSONArray();
        // The picture is at most 80 columns wide. Rows follow the aspect ratio, halved and at
        // least 1. For a 640x480 image, cols is 80 and rows is 80*480/640/2 = 30, so each cell
        // covers an 8x16 pixel block. An image narrower than 80 gets one column per pixel.
        int cols = Math.min(80, b.getWidth());
        int rows = Math.max(1, cols * b.getHeight() / b.getWidth() / 2);
        for (int r = 0; r < rows; r++) {
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < cols; c++) {
                int dark = 0;
                int all = 0;
                for (int y = r * b.getHeight() / rows; y < (r + 1) * b.getHeight() / rows; y++) {
                    for (int x = c * b.getWidth() / cols; x < (c + 1) * b.getWidth() / cols; x++) {
                        int px = b.getPixel(x, y);
                        dark += Color.red(px) + Color.green(px) + Color.blue(px) < 384 ? 1 : 0;
                        all++;
                    }
                }
                // A cell becomes '#' when more than a quarter of its pixels are dark. In an 8x16
                // cell of 128 pixels, that means at least 33 dark pixels.
                row.append(dark * 4 > all ? '#' : ' ');
            }
            picture.add(row.toString());
        }
        image.put("picture", picture);
        JSONObject line = new JSONObject(true);
        line.put("jpeg", image);
        print(line);
    }

    /** Draws the "codes" ([{format, content, width, height}]) side by side on "background" and saves a PNG. */
    private void image(JSONObject step) throws Exception {
        // The canvas starts 40 wide and 240 tall. Each code adds its width plus 40, and the height
        // grows to the tallest code plus 40. A missing or non-positive size defaults to 200. For
        // two codes that come out 200x200, the canvas is 520x240, with the codes at x 40 and 280
        // and 20 pixels from the top.
        JSONArray codes = step.containsKey("codes") ? step.getJSONArray("codes") : new JSONArray();
        BitMatrix[] ms = new BitMatrix[codes.size()];
        int w = 40;
        int h = 240;
        for (int i = 0; i < ms.length; i++) {
            JSONObject c = codes.getJSONObject(i);
            ms[i] = new MultiFormatWriter().encode(c.getString("content"), BarcodeFormat.valueOf(c.getString("format")),
                    c.getIntValue("width") > 0 ? c.getIntValue("width") : 200, c.getIntValue("height") > 0 ? c.getIntValue("height") : 200);
            // The matrix's actual size is used, since the writer may return a size other than the
            // one requested.
            w += ms[i].getWidth() + 40;
            h = Math.max(h, ms[i].getHeight() + 40);
        }
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, Color.parseColor(step.containsKey("background") ? step.getString("background") : "#FFFFFF"));
        for (int i = 0, x0 = 40; i < ms.length; x0 += ms[i].getWidth() + 40, i++) {
            for (int y = 0; y < ms[i].getHeight(); y++) {
                for (int x = 0; x < ms[i].getWidth(); x++) {
                    // Code pixels overwrite the background with pure black or white. The rest of
                    // the canvas keeps the "background" color, white by default.
                    px[(y + 20) * w + x0 + x] = ms[i].get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
        }
        Bitmap b = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        new File(step.getString("image")).getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(step.getString("image"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** Runs the main looper for ms (at least once), answering what the host answers meanwhile. */
    private void idle(long ms) throws Exception {
        // The loop stops by wall time, and each pass advances the main looper's clock by 10 ms.
        // With ms 0 there is exactly one pass and no sleep. With ms 100 there are about ten
        // passes, each sleeping 10 ms so the JS thread and the printers can make progress.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            forward();
            Thread.sleep(ms > 0 ? 10 : 0);
        } while (System.currentTimeMillis() < end);
    }

    private void forward() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        // Implicit intents, which have no component, are not launched.
        if (next != null && next.intent.getComponent() != null) {
            // an activity started for a result (a permission request is answered below): run it; its result goes to the modules when it finishes
            Class<? extends Activity> c = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
            started = Robolectric.buildActivity(c, next.intent).setup();
            startedCode = next.requestCode;
        }
        // When the started activity finishes, its lifecycle is driven to destroy. Its result code
        // and data then go to every UniModule with the request code stored when it was started.
        if (started != null && started.get().isFinishing()) {
            Intent data = shadowOf(started.get()).getResultIntent();
            int resultCode = shadowOf(started.get()).getResultCode();
            started.pause().stop().destroy();
            started = null;
            if (data != null) {
                // results cross the system parcelled, as on a device
                Parcel p = Parcel.obtain();
                data.writeToParcel(p, 0);
                p.setDataPosition(0);
                data = Intent.CREATOR.createFromParcel(p);
                // Setting the test's class loader lets the modules read custom Parcelable extras
                // after unparcelling.
                data.setExtrasClassLoader(getClass().getClassLoader());
                p.recycle();
            }
            for (Object m : modules.values()) {
                if (m instanceof UniModule) {
                    ((UniModule) m).onActivityResult(startedCode, resultCode, data);
                }
            }
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Each grant value comes from checkSelfPermission on the activity. A permission is
        // therefore reported as granted only if an earlier device step granted it.
        if (request != null && request != answered) {
            answered = request;
            int[] grants = new int[request.requestedPermissions.length];
            for (int i = 0; i < grants.length; i++) {
                grants[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            for (Object m : modules.values()) {
                if (m instanceof UniModule) {
                    ((UniModule) m).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
                }
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Each listed device gets one ACTION_FOUND broadcast per discovery, with its RSSI as a
        // short extra. Receivers get these broadcasts when the main looper next idles.
        if (adapter != null && adapter.isDiscovering() && !discoveryAnnounced) {
            discoveryAnnounced = true;
            for (int i = 0; i < bluetoothDevices.size(); i++) {
                JSONObject d = bluetoothDevices.getJSONObject(i);
                BluetoothDevice device = adapter.getRemoteDevice(d.getString("address"));
                shadowOf(device).setName(d.getString("name"));
                activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) d.getIntValue("rssi")));
            }
        } else if (adapter != null && !adapter.isDiscovering()) {
            discoveryAnnounced = false;
        }
        BluetoothSocket socket = BluetoothConnection.socket;
        // BluetoothConnection.socket is read as a static field. It is served only when its remote
        // address matches a printer registered by Bluetooth address; printers keyed by wifiAddress
        // are found here only if that key equals the address.
        if (socket != null && socket != served && printers.containsKey(socket.getRemoteDevice().getAddress())) {
            // the SDK opened a socket to a device a stand-in printer answers as: the printer serves its streams
            served = socket;
            BluetoothLink.serve(printers.get(socket.getRemoteDevice().getAddress()), socket);
        }
    }
}

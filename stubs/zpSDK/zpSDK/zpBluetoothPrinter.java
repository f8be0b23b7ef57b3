// Stand-in for the zpSDK Bluetooth printer: opens and closes by address, reports its state, keeps the bitmaps and darkness it is sent.
package zpSDK.zpSDK;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class zpBluetoothPrinter implements PrinterInterface {

    /** Every bitmap printed through any instance, in order. */
    public static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());

    /** getPrintersState: 0 closed, 3 connected */
    private int state = 0;
    public String address;
    public int blackness;
    public int paperType;

    public zpBluetoothPrinter(Context context) {
    }

    /** Opens any address that is given. */
    public synchronized boolean openPrinterSync(String address) {
        if (address == null || address.isEmpty()) {
            return false;
        }
        this.address = address;
        state = 3;
        return true;
    }

    public synchronized void close() {
        address = null;
        state = 0;
    }

    public synchronized int getPrintersState() {
        return state;
    }

    @Override
    public synchronized boolean settingblackness(int blackness) {
        this.blackness = blackness;
        return state == 3;
    }

    /** Takes one label: the bitmap's area (x, y, width, height), its rotation and the paper type. */
    public synchronized boolean drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int rotate, int paperType) {
        if (state != 3 || bitmap == null) {
            return false;
        }
        this.paperType = paperType;
        printed.add(bitmap);
        return true;
    }
}

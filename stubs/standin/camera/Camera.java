// Stand-in for the device camera behind the scan screen and the scan view: shows its open viewers the frames (images) the example host puts before it, and keeps the torch.
package standin.camera;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class Camera {
    public interface Viewer {
        void onFrame(Bitmap frame);
    }

    private static final List<Viewer> viewers = new ArrayList<>();
    private static boolean torch;

    private Camera() {
    }

    /** A frame before the lens: every open viewer sees it, on the caller's (main) thread. */
    public static void show(Bitmap frame) {
        for (Viewer v : new ArrayList<>(viewers)) {
            v.onFrame(frame);
        }
    }

    public static void open(Viewer v) {
        if (!viewers.contains(v)) {
            viewers.add(v);
        }
    }

    /** The torch goes out when the last viewer closes the camera. */
    public static void close(Viewer v) {
        viewers.remove(v);
        if (viewers.isEmpty()) {
            torch = false;
        }
    }

    public static boolean switchTorch() {
        torch = !torch;
        return torch;
    }

    public static boolean isTorchOn() {
        return torch;
    }
}

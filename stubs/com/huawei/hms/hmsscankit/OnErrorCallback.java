// Stand-in for the scan kit's scan view callback (no registry serves it).
package com.huawei.hms.hmsscankit;

public interface OnErrorCallback {
    void onError(int errorCode);
}

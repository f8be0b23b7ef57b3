// Stand-in for the scan kit's scan view callback (no registry serves it).
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}

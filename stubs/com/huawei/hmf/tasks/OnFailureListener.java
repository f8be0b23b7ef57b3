// Stand-in for the scan kit's task listener (no registry serves it).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

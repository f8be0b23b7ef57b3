// Stand-in for the uni-app / weex host's page instance: no registry serves the host, so this only carries the context it hands to modules and components.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}

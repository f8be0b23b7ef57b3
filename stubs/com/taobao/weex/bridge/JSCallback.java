// Stand-in for the uni-app / weex host: a page's JavaScript function handed to native code.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}

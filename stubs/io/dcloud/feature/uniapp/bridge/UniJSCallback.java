// Stand-in for the uni-app host: a page's JavaScript function handed to a module.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}

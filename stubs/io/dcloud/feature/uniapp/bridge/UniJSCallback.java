/* Stands in for the uni-app runtime: the callback that a page hands to a module method. */
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}

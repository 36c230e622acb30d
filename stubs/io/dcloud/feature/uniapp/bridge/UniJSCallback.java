package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/**
 * Stand-in for the uni-app runtime: the callback a module method gets from the script.
 */
public interface UniJSCallback extends JSCallback {
}

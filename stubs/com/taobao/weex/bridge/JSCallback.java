package com.taobao.weex.bridge;

/**
 * Stand-in for the uni-app (weex) runtime, which no registry serves: a result channel back to the
 * script. invoke delivers once; invokeAndKeepAlive keeps the callback usable for more results.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}

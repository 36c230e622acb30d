package io.dcloud.feature.uniapp.common;

import com.taobao.weex.common.WXModule;

/**
 * Stand-in for the uni-app runtime: a module that the runtime destroys with its page.
 */
public abstract class UniDestroyableModule extends WXModule {
    public abstract void destroy();
}

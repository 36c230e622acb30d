package com.taobao.weex;

import android.app.Application;

/**
 * Stand-in for the uni-app runtime: the application it was started with.
 */
public class WXEnvironment {
    public static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}

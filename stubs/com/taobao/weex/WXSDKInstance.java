package com.taobao.weex;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the uni-app runtime: the page instance a module belongs to. The runtime makes one
 * for its Activity; runOnUiThread posts to the main looper, so the work runs later.
 */
public class WXSDKInstance {
    private final Context mContext;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public WXSDKInstance(Context context) {
        mContext = context;
        WXEnvironment.sApplication = (Application) context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public void runOnUiThread(Runnable runnable) {
        mUiHandler.post(runnable);
    }
}

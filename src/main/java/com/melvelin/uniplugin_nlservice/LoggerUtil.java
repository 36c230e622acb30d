/*
 * Diagnostic sink: each send writes a timestamp and message into one shared static JSON object
 * that also carries device fields. It then delivers that object to the JS callback if init
 * supplied one, otherwise to logcat.
 */
package com.melvelin.uniplugin_nlservice;

import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class LoggerUtil {

    /**
     * Reused for every message, so time and content are overwritten on each send while brand,
     * manufacturer, model and sdk persist from init.
     */
    public static JSONObject sJson = new JSONObject();
    public static UniJSCallback sJsCallback;
    public static void init(UniJSCallback jsCallback) {
        sJsCallback = jsCallback;

        sJson.put("brand", Build.BRAND);
        sJson.put("manufacturer", Build.MANUFACTURER);
        sJson.put("model", Build.MODEL);
        sJson.put("sdk", Build.VERSION.SDK_INT);
    }

    public static void send(String content) {
        String tag = "LoggerUtil";
        // Without init, sJsCallback is null and messages go to logcat without the device fields.
        if (null != sJsCallback) {
            sJson.put("time", System.currentTimeMillis());
            sJson.put("content", content);
            sJsCallback.invokeAndKeepAlive(JSON.toJSONString(sJson));
        } else {
            sJson.put("time", System.currentTimeMillis());
            sJson.put("content", content);
            Log.i(tag, JSON.toJSONString(sJson));
        }
    }
}

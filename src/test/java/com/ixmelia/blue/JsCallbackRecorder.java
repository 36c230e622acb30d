package com.ixmelia.blue;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the script side of a module call, keeping what each callback receives. */
public class JsCallbackRecorder implements UniJSCallback {
    public final List<Object> results = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        results.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        results.add(data);
    }

    public String last() {
        return results.isEmpty() ? null : String.valueOf(results.get(results.size() - 1));
    }
}

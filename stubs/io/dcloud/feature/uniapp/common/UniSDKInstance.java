/* Stands in for the uni-app runtime: a page's instance, with its context and the global events that the page listens to. */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import com.taobao.weex.bridge.JSCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UniSDKInstance {
    private final Context context;
    private final Map<String, JSCallback> listeners = new ConcurrentHashMap<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addGlobalEventListener(String event, JSCallback listener) {
        listeners.put(event, listener);
    }

    public void fireGlobalEventCallback(String event, Map<String, Object> params) {
        JSCallback listener = listeners.get(event);
        if (listener != null) {
            listener.invokeAndKeepAlive(params);
        }
    }
}

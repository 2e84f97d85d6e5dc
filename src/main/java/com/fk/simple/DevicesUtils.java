/*
 * Exposes a uni-app module method that runs off the UI thread and sends the device's SIM state to
 * a JavaScript callback, caching the telephony service in a field after the first call.
 */
package com.fk.simple;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class DevicesUtils extends UniModule {

    private TelephonyManager telephonyManager;

    @UniJSMethod(uiThread = false)
    public void getSimState(JSCallback callback) {
        if (callback == null || mWXSDKInstance.getContext() == null) {
            return;
        }
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) mWXSDKInstance.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        // Keep-alive invocation lets the same JavaScript callback receive more results later.
        callback.invokeAndKeepAlive(telephonyManager.getSimState());
    }
}

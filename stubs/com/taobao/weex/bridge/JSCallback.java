/* Stands in for the uni-app runtime: a page's callback, which a module may call again and again. */
package com.taobao.weex.bridge;

public interface JSCallback {
    /**
     * Weex's JSCallback also declares invoke; this stub has only invokeAndKeepAlive.
     */
    void invokeAndKeepAlive(Object data);
}

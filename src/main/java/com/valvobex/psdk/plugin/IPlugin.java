/*
 * Base contract for every plugin: it reports whether a named method is supported.
 */
package com.valvobex.psdk.plugin;

public interface IPlugin {
    /**
     * 是否支持该方法
     */
    boolean isSupportMethod(String methodName);
}

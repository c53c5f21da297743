/*
 * Sends string data over the bridge, optionally with a reply callback.
 */
package com.jz.jzmy.utilsweb;

public interface WebViewJavascriptBridge {

	public void send(String data);

	public void send(String data, CallBackFunction responseCallback);

}

/*
 * Handles bridge data from the page and replies through the supplied callback.
 */
package com.jz.jzmy.utilsweb;

public interface BridgeHandler {

	void handler(String data, CallBackFunction function);
	
}

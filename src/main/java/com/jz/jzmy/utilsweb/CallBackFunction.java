/*
 * Receives a string result delivered back over the bridge.
 */
package com.jz.jzmy.utilsweb;

public interface CallBackFunction {
	void onCallBack(String data);
}

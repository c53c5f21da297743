/*
 * Stand-in for Aliyun one-key login's TokenResultListener (com.mobile.auth.gatewayauth): receives
 * PhoneNumberAuthHelper's results as TokenRet JSON, on the main thread.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {

    void onTokenSuccess(String json);

    void onTokenFailed(String json);
}

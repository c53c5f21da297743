package com.valvobex.center;

/**
 * The user centre's callback to its plugin. Codes: 1000 success, 1001 failure.
 */
public interface SDKListener {
    /**
     * code is 1000 or 1001. message explains a failure.
     */
    void onInit(int code, String message);

    /**
     * @param infoData the user token on success, otherwise an error message
     */
    void onLogin(int code, String infoData);

    void onLogout(int code, String infoData);

    void onRealName(int code);

    /**
     * Unlike GameListener.onExit, this carries no code.
     */
    void onExit();
}

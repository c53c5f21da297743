package com.valvobex.psdk;

/**
 * The game's callback from the SDK. Codes: 1000 success, 1001 failure.
 */
public interface GameListener {
    /**
     * code is 1000 for success or 1001 for failure, as it is for onPay, onLogout, onExit and
     * onRealName.
     */
    void onInit(int code);

    /**
     * @param data the fusion token on success, otherwise an error message
     */
    void onLogin(int code, String data);

    void onPay(int code, String msg);

    void onLogout(int code);

    /**
     * Unlike SDKListener.onExit, this carries a result code.
     */
    void onExit(int code);

    void onRealName(int code);

    /**
     * @param age the user's verified age, 0 when unknown
     */
    void onAntiAddiction(int age);
}

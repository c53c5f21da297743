/*
 * Handles the intents WeChat sends back after an authorisation or share request. Each intent,
 * whether from onCreate or onNewIntent, builds an IWXAPI from the stored app id and passes the
 * intent to it. WeChat's answer then comes back through onResp. An authorisation result starts a
 * third-party login request, or shows a toast for a cancel or a refusal. The activity then closes.
 * All UI work that outlives it goes to the activity SSPSDK holds.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives WeChat's answers. An authorised login sends the code to the server and finishes the
 * login on the game's activity; this activity always finishes at once, so every callback and
 * toast uses the game's activity instead.
 */
public class WXBaseActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = WXBaseActivity.class.getSimpleName();

    /**
     * Third-party login type of WeChat (the Aliyun one-key login is 1).
     */
    private static final int TYPE_THIRD_WX = 2;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also reached on recreation, in which case getIntent returns the launching intent again.
        handleWXIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in handleWXIntent would still return the first intent and
        // the old answer would be handled a second time.
        setIntent(intent);
        handleWXIntent();
    }

    private void handleWXIntent() {
        api = WXAPIFactory.createWXAPI(this, SDKUtils.getSP(this, "wxAppId", ""), false);
        // Parses the intent and calls onReq or onResp on this activity before handleIntent
        // returns.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        SDKLogger.d(TAG, "onResp: " + resp.errCode);
        // Taken from SSPSDK because the HTTP answer arrives after this activity has finished. A
        // toast or login step started on it would then be tied to a finished activity.
        final Activity activity = SSPSDK.getInstance().getContext();
        // Share answers (SendMessageToWX.Resp) only finish.
        if (resp instanceof SendAuth.Resp) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // The one-time code from WeChat goes to the server with type 2. A success
                    // passes the server's JSON to LoginController. A failure only shows the
                    // server's message, and the game gets no login callback.
                    UserAction.thirdLogin(activity, TYPE_THIRD_WX, ((SendAuth.Resp) resp).code, new HttpListener() {
                        @Override
                        public void onResponse(JSONObject result) throws JSONException {
                            LoginController.getInstance().loginSuccess(activity, result);
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            SSToast.showToast(activity, msg, false, true);
                        }
                    });
                    break;
                // Cancel and refusal show their own messages. Any other error code falls through
                // to default and closes without telling the user.
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    SSToast.showToast(activity, ResourceHelper.getStringById(activity, "ssc_wx_login_cancel"), false, true);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    SSToast.showToast(activity, ResourceHelper.getStringById(activity, "ssc_wx_login_denied"), false, true);
                    break;
                default:
                    break;
            }
        }
        // Runs for every response type and before the thirdLogin request returns, so the activity
        // never waits for the network.
        finish();
    }
}

/*
 * Hosts an H5 game in a web view and connects it to the SSP SDK in both directions. The web view
 * is built by initWebview only after two gates open: the SDK reports init code 1000 in
 * sdkListener.onInit and, when X5 is enabled, H5ViewRefreshReceiver gets the X5-ready broadcast;
 * whichever arrives second triggers the build. initWebview then loads the game page and registers
 * JavaScript handlers that forward login, logout, role reports, payment and age queries to SSPUser
 * and SSPPay. SDK results come back through sdkListener, which passes JSON or plain strings to the
 * page with callHandler. The role from the latest report is kept in info for later payments, and
 * every lifecycle callback is forwarded to SSPSDK and, once it exists, to the web view.
 */
package com.jz.jzmy;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.jz.jzmy.util.AppUtils;
import com.jz.jzmy.util.GameConfig;
import com.jz.jzmy.util.LogUtil;
import com.jz.jzmy.utilsweb.BridgeHandler;
import com.jz.jzmy.utilsweb.CallBackFunction;
import com.jz.jzmy.utilsweb.H5WebViewManager;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.psdk.GameListener;
import com.valvobex.psdk.SSPPay;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.utils.ResourceHelper;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JzmyActivity extends Activity {
    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private H5ViewRefreshReceiver h5ViewRefreshReceiver;
    /**
     * Role from the most recent reportRoleInfo call, replaced on every report; ask_pay passes it
     * to SSPPay, and it stays null until the page has reported a role.
     */
    private RoleInfo info;
    /**
     * One of the two gates for building the web view; set only when onInit receives code 1000.
     */
    private Boolean sdkInit = false;
    /**
     * Second gate, held as the string "true" or "false"; only the X5 broadcast receiver sets it to
     * "true".
     */
    private String X5Init = "false";
    /** 角色信息上报 进入游戏,只上报一次 **/
    private Boolean isLoginReport = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation so that the first "entering game" role report after a new start
        // is submitted.
        isLoginReport = false;
        // The layout is looked up by name through ResourceHelper; it is shown only until
        // initWebview replaces the content with the web view.
        int layout_id = ResourceHelper.getIdByName(this, "layout", "activity_main");
        setContentView(layout_id);
        // Registered before the SDK and X5 callbacks can fire.
        WebActivityManager.getInstance().setActivity(this);

        // The action must match the one JzmyApplication broadcasts when the X5 view init finishes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jzmy.h5view");
        h5ViewRefreshReceiver = new H5ViewRefreshReceiver();
        registerReceiver(h5ViewRefreshReceiver, filter);

        // Starts SDK initialisation; the outcome arrives later in sdkListener.onInit.
        SSPSDK.getInstance().onCreate(this,sdkListener);
        // The check runs only above API 23, so from API 24 on; the result of request 10008 is
        // passed to SSPSDK in onRequestPermissionsResult.
        if(android.os.Build.VERSION.SDK_INT > 23 )
        {
            if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED )
            {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},10008);
            }

        }
    }

    /**
     * Resolves a view id from its resource type and name, and the caller's target type decides T,
     * so no cast is needed at the call site.
     */
    private <T extends View> T findLayoutView(String idType, String name) {
        int id = ResourceHelper.getIdByName(this, idType, name);
        T view = findViewById(id);
        return view;
    }


    /**
     * In every callback that checks a code, 1000 means success.
     */
    GameListener sdkListener = new GameListener() {
        @Override
        public void onInit(int code) {
            if(code == 1000) {
                sdkInit = true;
                // Without X5, a successful SDK init alone builds the web view. With X5, it builds
                // only if the broadcast has already arrived; otherwise the receiver does it later.
                if(!AppUtils.isUseX5WebView()) {
                    initWebview();
                }else{
                    if(X5Init.equals("true") && sdkInit){
                        initWebview();
                    }
                }
            }else{
                LogUtil.d("sdk初始化失败");
            }
        }
        @Override
        public void onLogin(int code,String data) {
            if(code == 1000){
                LogUtil.d("登录成功");
                // The page gets status 0 plus the login token and the SDK's game, channel and
                // SDK-type ids.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", 0);
                    jsonObject.put("token", data);
                    jsonObject.put("game_id", SSPSDK.getInstance().getGameID());
                    jsonObject.put("channel_id", SSPSDK.getInstance().getChannelID());
                    jsonObject.put("sdk_type", SSPSDK.getInstance().getSDKType());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                H5WebViewManager.getInstance().callHandler("onLoginCallBack", jsonObject.toString(), null);
            }
        }

        @Override
        public void onPay(int code,String msg) {
            // Code 1000 maps to status 0 and any other code to 1; for example, the 1001 sent by
            // ask_pay on a parse error reaches the page as status 1.
            Integer status = code == 1000 ? 0 : 1;
            LogUtil.d("支付返回："+code+msg);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", status);
                jsonObject.put("msg", msg);
            }catch (JSONException e){
                e.printStackTrace();
            }
            H5WebViewManager.getInstance().callHandler("onPayCallBack", jsonObject.toString(), null);
        }

        @Override
        public void onLogout(int code) {
            if(code == 1000){
                LogUtil.d("登出成功");
                // Cleared so the next "entering game" report after a new login is submitted again.
                isLoginReport = false;
                H5WebViewManager.getInstance().callHandler("onLogoutCallBack", "", null);
                // The page is told about the logout first and then reloaded.
                H5WebViewManager.getInstance().reload();
            }
        }

        @Override
        public void onExit(int code) {
            if(code == 1000){
                H5WebViewManager.getInstance().callHandler("onExitCallBack", "", null);
                // The activity is finished and then the process is killed, so the app ends fully
                // rather than only closing this screen.
                JzmyActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        @Override
        public void onRealName(int code) {

        }

        @Override
        public void onAntiAddiction(int data) {
            LogUtil.d("当前用户真实年龄: "+data);
            // The age from the SDK is passed to the page as a decimal string.
            H5WebViewManager.getInstance().callHandler("queryAntiAddictionCallBack", String.valueOf(data), null);
        }
    };

    /**
     * Any broadcast with the registered action marks X5 as ready, whatever its extras say. It
     * builds the web view only if the SDK has already initialised; otherwise onInit will build it.
     */
    public class H5ViewRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            X5Init = "true";
            LogUtil.d("X5初始化成功状态："+X5Init);
            if (X5Init.equals("true") && sdkInit){
                initWebview();
            }
        }
    }

    /**
     * Needs both gates open before it runs. With X5 it tells the manager whether the TBS core is
     * initialised, and without X5 it passes false.
     */
    public void initWebview() {
        if(AppUtils.isUseX5WebView()) {
            H5WebViewManager.getInstance().initWebView(JzmyActivity.this, QbSdk.isTbsCoreInited());
        }else{
            H5WebViewManager.getInstance().initWebView(JzmyActivity.this, false);
        }
        // Replaces the placeholder layout with the web view, so the manager's view must exist
        // here.
        setContentView(H5WebViewManager.getInstance().getView());
        H5WebViewManager.getInstance().getView().setKeepScreenOn(true);
        Map<String, String> extraHeaders = new HashMap<String, String>();
        // The page load is sent with a Referer header set to the payment URL.
        extraHeaders.put("Referer", GameConfig.PAY_URL);
        LogUtil.d(" 获取Game_url路径："+GameConfig.GAME_URL());
        H5WebViewManager.getInstance().loadUrl(GameConfig.GAME_URL(), extraHeaders);
        // Handlers are registered after loadUrl is called, on the same manager instance the page
        // talks to.
        registerJscallSDKHandler();
    }

    /**
     * 外部js调用SDK的处理
     */
    private void registerJscallSDKHandler() {
        // Reports loading as finished with result 1 and then opens the SDK login; the token comes
        // back through onLogin.
        H5WebViewManager.getInstance().registerHandler("login", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.d(" js->java调用登录");
                SSPUser.getInstance().submitLoadingResult(1, "游戏启动加载完成");
                SSPUser.getInstance().login();
            }
        });
        H5WebViewManager.getInstance().registerHandler("logout", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.d(" js->java调用登出");
                SSPUser.getInstance().logout();
                // Allows the next "entering game" report to be submitted again after the player
                // logs back in.
                isLoginReport = false;
            }
        });
        H5WebViewManager.getInstance().registerHandler("reportRoleInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // All keys except role_party_name are required: a missing or mistyped one
                    // throws JSONException, and then nothing is submitted.
                    JSONObject object = new JSONObject(data);
                    info = new RoleInfo();
                    info.setDataType(object.getInt("report_type"));
                    // Server and role ids arrive as numbers and are passed on as strings.
                    info.setServerId(String.valueOf(object.getLong("server_id")));
                    info.setServerName(object.getString("server_name"));
                    info.setRoleId(String.valueOf(object.getLong("role_id")));
                    info.setRoleName(object.getString("role_name"));
                    info.setRoleLevel(object.getInt("role_level"));
                    // The creation time is divided by 1000, so 1234567 becomes 1234, turning
                    // milliseconds into seconds.
                    info.setRoleCTime(object.getLong("role_create_time")/1000);
                    info.setBalance(String.valueOf(object.getLong("gold_num")));
                    info.setVipLevel(object.getInt("role_vip_level"));
                    if(object.has("role_party_name")){
                        info.setPartyName(object.getString("role_party_name"));
                    }else{
                        info.setPartyName("");
                    }
                    // Type 2 is submitted only once until logout or a new creation clears
                    // isLoginReport; every other type is submitted each time.
                    if (object.getInt("report_type") == 2) {
                        if(!isLoginReport) {
                            SSPUser.getInstance().submitExtraData(info);
                            isLoginReport = true;
                            LogUtil.d(" js->java 角色信息上报RoleInfo进入游戏：" + info);
                        }
                    }else {
                        LogUtil.d(" js->java 角色信息上报RoleInfo：" + info);
                        SSPUser.getInstance().submitExtraData(info);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
        H5WebViewManager.getInstance().registerHandler("ask_pay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject object = new JSONObject(data);
                    Payment payment = new Payment();
                    payment.setOrderId(object.getString("orderId"));
                    // productId must be an integer in the JSON and is passed on as its decimal
                    // string.
                    payment.setProductId(String.valueOf(object.getInt("productId")));
                    payment.setProductName(object.getString("productName"));
                    payment.setProductDesc(object.getString("productDesc"));
                    // The ratio is fixed at 10 for every order.
                    payment.setRatio(10);
                    // The page's price is multiplied by 100, so a productPrice of 6 is passed as
                    // 600.
                    payment.setProductPrice((object.getInt("productPrice")*100));
                    payment.setExt(object.getString("extra"));
                    LogUtil.d(" 请求支付Data："+payment);
                    // Uses the role from the last reportRoleInfo call, which is null if the page
                    // has not reported one yet.
                    SSPPay.getInstance().pay(info,payment);
                }catch (JSONException e){
                    e.printStackTrace();
                    // A parse failure goes through the same onPay path, so the page gets status 1
                    // with the exception message.
                    sdkListener.onPay(1001, e.getMessage());
                }
            }
        });
        H5WebViewManager.getInstance().registerHandler("queryAntiAddiction", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The answer comes back asynchronously in sdkListener.onAntiAddiction.
                SSPUser.getInstance().queryAntiAddiction();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        SSPSDK.getInstance().onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SSPSDK.getInstance().onPause();
        // The web view exists only after initWebview, so pausing or resuming it earlier is
        // skipped.
        if(H5WebViewManager.getInstance().getView() != null) {
            H5WebViewManager.getInstance().onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SSPSDK.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SSPSDK.getInstance().onResume();
        if(H5WebViewManager.getInstance().getView() != null) {
            H5WebViewManager.getInstance().onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SSPSDK.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(h5ViewRefreshReceiver);
        SSPSDK.getInstance().onDestroy();
        if(H5WebViewManager.getInstance().getView() != null) {
            H5WebViewManager.getInstance().destroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SSPSDK.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SSPSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SSPSDK.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SSPSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // If the SDK provides its own exit screen, it handles the exit. Otherwise a confirmation
        // dialog is shown, and only its confirm button calls exit; a successful exit ends in
        // sdkListener.onExit.
        if(SSPUser.getInstance().hasExitUI()){
            SSPUser.getInstance().exit();
        }else {
            NormalDialog dialog = new NormalDialog(this, "退出游戏？", "不", null, "是的", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SSPUser.getInstance().exit();
                }
            });
            dialog.show();
        }
    }
}

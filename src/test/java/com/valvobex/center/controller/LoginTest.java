/*
 * Tests of page-initiated login, logout and exit through the user centre's dialogs. Each starts
 * StubServer and the app, has the page call login (or launches an already logged-in visitor), then
 * clicks dialog views found by resource name. Results are checked through page callbacks, the
 * requests StubServer recorded, and the local account database. Logins are spaced by a real
 * three-second sleep, since a second page login within that time is refused. The private helpers
 * at the end wait for particular dialogs and click views by id, idling the main looper after each
 * click.
 */
package com.valvobex.center.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jz.jzmy.AppTestRunner;
import com.jz.jzmy.GamePage;
import com.jz.jzmy.PageShadow;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.valvobex.center.widget.AccountsDialog;
import com.valvobex.center.widget.ForgetPwdDialog;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.ProtocolDialog;
import com.valvobex.utils.ResourceHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

/** Jobs 2, 7 and 8: the page's login through the user centre's dialogs, logout and exit. */
@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class LoginTest {
    /**
     * Path of the fusion login request; its channelInfo field carries the user's token, which
     * firstUser and the token checks rely on.
     */
    private static final String FUSION = "/fusion-user/fusion/user/login";

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void pageLoginByOneKeyEndsInOnLoginCallBackWithFusionToken() throws Exception {
        pageLogin(true);
        Dialog aliPage = oneKeyPage();
        // The login button has no resource id here, so it is found by its tag on the dialog's
        // decor view.
        aliPage.getWindow().getDecorView().findViewWithTag(PhoneNumberAuthHelper.LOGIN_BTN_TAG).performClick();

        JSONObject cb = new JSONObject(GamePage.await("onLoginCallBack"));
        assertEquals(0, cb.getInt("status"));
        // The page receives the ftoken from StubServer's latest fusion answer, not the user-centre
        // token.
        assertEquals(StubServer.lastAnswer(FUSION).getJSONObject("data").getString("ftoken"), cb.getString("token"));
        assertEquals(1052, cb.getInt("game_id"));
        assertEquals(2001, cb.getInt("channel_id"));
        assertEquals(1008, cb.getInt("sdk_type"));
        // The number given to the SIM in pageLogin becomes the account's phone.
        assertEquals("13812341234", firstUser().phone);
        assertFalse(aliPage.isShowing());
        // The saved account, token and password included, stays out of external storage.
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "S3SDK/YXC.db").exists());
    }

    @Test
    public void oneKeyPageOtherLoginOpensMainDialogAndVisitorLogsIn() throws Exception {
        pageLogin(true);
        Dialog aliPage = oneKeyPage();
        click(aliPage, "tv_other_login");
        assertFalse(aliPage.isShowing());
        MainLoginDialog main = (MainLoginDialog) ShadowDialog.getLatestDialog();

        // The main dialog's extra button goes back to the one-key page while that works.
        click(main, "tv_other_bt");
        aliPage = oneKeyPage();
        assertFalse(main.isShowing());
        click(aliPage, "tv_visitor_login");
        GamePage.await("onLoginCallBack");
        assertEquals(1, StubServer.requests("/user/s/u/touristLogin").size());
        assertFalse(aliPage.isShowing());
    }

    @Test
    public void newPhoneFromAreaPickerLogsInBySmsCodeOnlyAfterProtocolAgreed() throws Exception {
        pageLogin(false);
        MainLoginDialog main = mainDialog();
        click(main, "rl_area_code");
        // Picks the list's second entry, which the next line shows to be +852.
        popupList(main).performItemClick(null, 1, 1);
        assertEquals("+852", text(main, "tv_area_code"));
        // An 8-digit Hong Kong number passes: the mainland pattern applies to +86 only.
        smsCode(main, "51234567");
        // The chosen area code reaches the server as the integer 852, without the plus sign.
        assertEquals(852, StubServer.requests("/user/s/u/sendVCode").get(0).getInt("areaCode"));
        // Declining the protocol keeps the main dialog open and sends no vcodeLogin request.
        click(protocol(), "btn_denial");
        assertTrue(main.isShowing());
        assertTrue(StubServer.requests("/user/s/u/vcodeLogin").isEmpty());

        // Tapping login again brings the protocol back; only agreeing lets the SMS login go
        // through.
        click(main, "btn_login");
        click(protocol(), "btn_agree");
        GamePage.await("onLoginCallBack");
        assertEquals("51234567", firstUser().phone);
        assertFalse(main.isShowing());
    }

    @Test
    public void visitorButtonLogsInOnlyAfterProtocolAgreed() {
        pageLogin(false);
        MainLoginDialog main = mainDialog();
        // With no SIM number this is the visitor button, and it waits for the protocol before
        // logging in.
        click(main, "tv_other_bt");
        Dialog protocol = protocol();
        assertTrue(StubServer.requests("/user/s/u/touristLogin").isEmpty());
        click(protocol, "btn_agree");
        GamePage.await("onLoginCallBack");
        assertFalse(main.isShowing());
        assertEquals(1, StubServer.requests("/user/s/u/touristLogin").size());
    }

    @Test
    public void staleTokenOpensPasswordLoginWhereWrongPasswordLogsNobodyIn() throws Exception {
        GamePage page = GamePage.launchAsVisitor();
        StubServer.User visitor = firstUser();
        // Only StubServer's record changes, so the token the app saved no longer matches and its
        // token login fails.
        visitor.token = "renewed" + visitor.token;
        afterLoginInterval();
        page.call("login", "");
        MainLoginDialog main = mainDialog();
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(visitor.name, text(main, "et_name"));
        // The right-hand link opens the forget-password dialog, which shows the configured support
        // number.
        click(main, "tv_right");
        Dialog forget = ShadowDialog.getLatestDialog();
        assertTrue(forget instanceof ForgetPwdDialog);
        assertEquals("800012345", text(forget, "tv_qq"));
        click(forget, "btn_cancel");

        text(main, "et_pwd", visitor.password + "x");
        click(main, "btn_login");
        GamePage.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.isShowing());
        // Still only the fusion request from launch, so the wrong password never got past the
        // user-centre login.
        assertEquals(1, StubServer.requests(FUSION).size());

        text(main, "et_pwd", visitor.password);
        click(main, "btn_login");
        // Two callbacks in all: the one from launchAsVisitor and the one from this password login.
        GamePage.waitFor(() -> GamePage.sent("onLoginCallBack").size() == 2);
        // The password login obtained the renewed token, which is then sent as channelInfo.
        assertEquals(visitor.token, StubServer.requests(FUSION).get(1).getString("channelInfo"));
        assertFalse(main.isShowing());
    }

    @Test
    public void returningUserLogsInByTokenWithToastAndAfterLogoutPageReloadsToAccountList() throws Exception {
        GamePage page = GamePage.launchAsVisitor();
        StubServer.User visitor = firstUser();
        afterLoginInterval();
        page.login();
        // The returning user's saved token is sent to tokenLogin unchanged.
        assertEquals(visitor.token, StubServer.requests("/user/s/u/tokenLogin").get(0).getString("token"));
        View toast = ShadowToast.getLatestToast().getView();
        // The custom toast view shows the account name followed by the success string.
        assertEquals(visitor.name + ResourceHelper.getStringById(page.activity, "ssc_login_success"),
                ((TextView) view(toast, "toast_content2")).getText().toString());

        relogin(page);
        assertEquals(1, GamePage.sent("onLogoutCallBack").size());
        // Logout sends one onLogoutCallBack and reloads the WebView once.
        assertEquals(1, page.shadow().getReloadInvocations());
        AccountsDialog accounts = (AccountsDialog) ShadowDialog.getLatestDialog();
        // No second tokenLogin: after a logout the account list is shown instead of an automatic
        // login.
        assertEquals(1, StubServer.requests("/user/s/u/tokenLogin").size());
        click(accounts, "btn_login");
        // Three in all: the launch login, the token login and this account-list login.
        GamePage.waitFor(() -> GamePage.sent("onLoginCallBack").size() == 3);
        assertEquals(visitor.token, StubServer.requests(FUSION).get(2).getString("channelInfo"));
    }

    @Test
    public void accountListAddsSwitchesAndDeletingLastAccountOpensMainLogin() throws Exception {
        GamePage page = GamePage.launchAsVisitor();
        String visitor = firstUser().name;
        relogin(page);
        click(ShadowDialog.getLatestDialog(), "rl_show_list");
        // Adding a user leads to the main dialog, where a new phone logs in by SMS code.
        click(ShadowDialog.getLatestDialog(), "ll_add_user");
        smsCode(mainDialog(), "13900002222");
        click(protocol(), "btn_agree");
        // The second fusion request marks the new phone's login as finished.
        GamePage.waitFor(() -> StubServer.requests(FUSION).size() == 2);

        relogin(page);
        AccountsDialog accounts = (AccountsDialog) ShadowDialog.getLatestDialog();
        // The account list shows the most recent login, the new phone, as the current account.
        assertEquals("13900002222", text(accounts, "tv_uname"));
        click(accounts, "rl_show_list");
        ListView list = (ListView) view(accounts, "lv_users");
        // Row 1 is the earlier visitor; getView builds that row so its item view can be clicked.
        click(list.getAdapter().getView(1, null, list), "ssc_rl_item");
        assertEquals(visitor, text(accounts, "tv_uname"));

        click(accounts, "rl_show_list");
        // Switches the list into delete mode, so each row shows a delete icon.
        click(accounts, "ll_del_user");
        // Each pass deletes row 0 and confirms, taking the count from 2 to 1, then to 0.
        for (int left = 1; left >= 0; left--) {
            click(list.getAdapter().getView(0, null, list), "ssc_iv_del_user");
            click(ShadowDialog.getLatestDialog(), "btn_right");
            assertEquals(left, list.getAdapter().getCount());
        }
        assertEquals(ResourceHelper.getStringById(page.activity, "ssc_del_users_tip"), ShadowToast.getTextOfLatestToast());
        assertFalse(accounts.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof MainLoginDialog);
        // Deleting every account also clears the last-login user from the database.
        assertEquals(null, DBHelper.getInstance().getLastLoginUser());
    }

    @Test
    public void backKeyExitDialogConfirmSendsOnExitCallBackAndFinishes() {
        StubServer.start();
        GamePage page = GamePage.launch();
        // A down and an up event together make one back press.
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idles so the exit dialog shown by the back press is on screen before it is read.
        GamePage.idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof NormalDialog);
        assertEquals(ResourceHelper.getStringById(page.activity, "ssc_exit_tips"), text(exit, "tv_msg"));

        click(exit, "btn_right");
        assertEquals(1, GamePage.sent("onExitCallBack").size());
        assertTrue(page.activity.isFinishing());
        // ShadowProcess records that the app killed its own process after sending onExitCallBack.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** SSCenter refuses a page login within 3 s (wall clock) of the last one. */
    private static void afterLoginInterval() throws InterruptedException {
        // A real sleep, because the guard reads the wall clock, which Robolectric's looper clock
        // does not move.
        Thread.sleep(3000);
    }

    /** The page logs out, then logs in again. */
    private static void relogin(GamePage page) throws InterruptedException {
        // The logout comes first and the sleep follows, so the new login is not refused by the
        // guard.
        page.call("logout", "");
        afterLoginInterval();
        page.call("login", "");
    }

    /** Starts the stand-in and the app (on a phone whose SIM reports a number, if asked); the page calls login. */
    private static void pageLogin(boolean simCard) {
        StubServer.start();
        GamePage page = GamePage.launch();
        if (simCard) {
            // Set after launch but before the page calls login, so the phone-number check done at
            // login sees it.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("13812341234");
        }
        page.call("login", "");
    }

    /** Waits for the Aliyun one-key page, a plain Dialog holding the login button. */
    private static Dialog oneKeyPage() {
        // The one-key page is a plain Dialog, so it is recognised by a showing window whose view
        // tree holds the tagged login button.
        GamePage.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.getWindow().getDecorView()
                    .findViewWithTag(PhoneNumberAuthHelper.LOGIN_BTN_TAG) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The list of the popup window shown last (the area picker). */
    private static ListView popupList(Dialog d) {
        // The window manager shadow lists every root view added; the last one is the popup opened
        // most recently.
        List<View> roots = ((ShadowWindowManagerImpl) Shadow.extract(d.getWindow().getWindowManager())).getViews();
        View v = roots.get(roots.size() - 1);
        // Descends through first children until a ListView is reached, assuming the popup's
        // ListView sits on that chain.
        while (!(v instanceof ListView)) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        return (ListView) v;
    }

    private static MainLoginDialog mainDialog() {
        // Both checks matter: an earlier MainLoginDialog may still be the latest dialog after it
        // has closed.
        GamePage.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MainLoginDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MainLoginDialog) ShadowDialog.getLatestDialog();
    }

    private static View view(Dialog d, String id) {
        return view(d.getWindow().getDecorView(), id);
    }

    private static View view(View root, String id) {
        // Ids are resolved by name in the view's own context.
        return root.findViewById(ResourceHelper.getIdByName(root.getContext(), "id", id));
    }

    private static void click(Dialog d, String id) {
        click(d.getWindow().getDecorView(), id);
    }

    private static void click(View root, String id) {
        // performClick returns true only if a click listener ran; the id serves as the failure
        // message.
        assertTrue(id, view(root, id).performClick());
        // Runs the work the click posted to the main looper before the caller checks its result.
        GamePage.idle();
    }

    private static void text(Dialog d, String id, String value) {
        ((TextView) view(d, id)).setText(value);
    }

    private static String text(Dialog d, String id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    /** The user the stand-in's first fusion login was for. */
    private static StubServer.User firstUser() throws Exception {
        // Looks the user up in StubServer by the token sent as channelInfo in the first fusion
        // request.
        return StubServer.user(StubServer.requests(FUSION).get(0).getString("channelInfo"));
    }

    /** In the main dialog's SMS mode: sends a code to the phone, enters it and taps login. */
    private static void smsCode(MainLoginDialog main, String phone) {
        text(main, "et_phone", phone);
        click(main, "tv_vcode");
        // The code exists only once StubServer has handled the send-code request, which arrives
        // asynchronously.
        GamePage.waitFor(() -> StubServer.lastCode(phone) != null);
        text(main, "et_vcode", StubServer.lastCode(phone));
        click(main, "btn_login");
    }

    private static ProtocolDialog protocol() {
        GamePage.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProtocolDialog && ShadowDialog.getLatestDialog().isShowing());
        return (ProtocolDialog) ShadowDialog.getLatestDialog();
    }
}

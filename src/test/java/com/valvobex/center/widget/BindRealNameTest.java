/*
 * Tests of the steps that follow a visitor's login: the bind-phone prompt and dialog, and the
 * real-name dialog with its ID check. Each test logs in through GamePage with StubServer
 * answering, fills fields found by resource name and clicks buttons. Results are checked on both
 * sides, in StubServer's user records and in the app's local database, plus the age the page gets
 * back from its query.
 */
package com.valvobex.center.widget;

import static com.jz.jzmy.GamePage.showing;
import static com.jz.jzmy.GamePage.text;
import static com.jz.jzmy.GamePage.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.jz.jzmy.AppTestRunner;
import com.jz.jzmy.GamePage;
import com.jz.jzmy.PageShadow;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.utils.ResourceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** After login: the bind-phone prompt and dialog, and the real-name dialog with its ID check. */
@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class BindRealNameTest {

    /**
     * Runs after every test so the next test starts without a running server.
     */
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void bindPromptThenBindingWithSentCodeStoresPhone() {
        GamePage page = GamePage.launchAsVisitor();
        UserBean user = LoginController.getInstance().getCurrUser();
        // The visitor's prompt shows the account and the password the server made for it.
        NormalDialog prompt = showing(NormalDialog.class);
        // The prompt's password text ends with the password StubServer generated for this
        // visitor's token.
        assertTrue(text(prompt, "tv_pwd").endsWith(StubServer.user(user.getToken()).password));
        // Confirming the prompt opens the bind-phone dialog.
        view(prompt, "btn_right").performClick();

        PhoneBindDialog bind = showing(PhoneBindDialog.class);
        String phone = "13800001111";
        ((TextView) view(bind, "et_phone")).setText(phone);
        view(bind, "tv_vcode").performClick();
        // Waits until the server has recorded a code for this number, since the send is
        // asynchronous.
        GamePage.waitFor(() -> StubServer.lastCode(phone) != null);
        ((TextView) view(bind, "et_code")).setText(StubServer.lastCode(phone));
        view(bind, "btn_bind").performClick();
        // The dialog closes only after the bind request succeeds.
        GamePage.waitFor(() -> !bind.isShowing());

        // The phone is stored on the server and in the local database alike.
        assertEquals(phone, StubServer.user(user.getToken()).phone);
        assertEquals(phone, DBHelper.getInstance().getUserById(user.getUId()).getPhone());
        // Closing the bind dialog goes on to the real-name check.
        showing(RealNameDialog.class);
        // Binding and going on to the real-name check send no logout event to the page.
        assertEquals(0, page.events.stream().filter(e -> e.startsWith("onLogout")).count());
    }

    @Test
    public void realNameRefusesInvalidIdThenAdultSetsAgeForQuery() {
        StubServer.start();
        // Visitor settings from AntiAddictionTest's login, without an anti-addiction mode; the
        // real-name dialog follows login.
        StubServer.config().put("touristAutoLogin", 1);
        StubServer.config().put("touristProtocol", 0);
        StubServer.config().put("band", 0);
        GamePage page = GamePage.launch();
        page.login();
        RealNameDialog dialog = showing(RealNameDialog.class);
        ((TextView) view(dialog, "ssc_et_name")).setText("张三");
        String id = StubServer.idCard(30);
        // A wrong check digit is refused before any request.
        ((TextView) view(dialog, "ssc_et_id_num")).setText(id.substring(0, 17) + (id.endsWith("1") ? "2" : "1"));
        view(dialog, "ssc_btn_id_bind").performClick();
        GamePage.idle();
        assertEquals(ResourceHelper.getStringById(page.activity, "ssc_id_card_hint"), ShadowToast.getTextOfLatestToast());
        // The check runs locally, so no idVerify request reaches the server.
        assertEquals(0, StubServer.requests("/user/s/u/idVerify").size());
        assertTrue(dialog.isShowing());

        ((TextView) view(dialog, "ssc_et_id_num")).setText(id);
        view(dialog, "ssc_btn_id_bind").performClick();
        GamePage.waitFor(() -> !dialog.isShowing());
        UserBean user = LoginController.getInstance().getCurrUser();
        // The age derived from the ID, 30, is stored locally and on the server.
        assertEquals(30, DBHelper.getInstance().getUserById(user.getUId()).getAge());
        assertEquals(30, StubServer.user(user.getToken()).age);

        // The page's age query answers the verified age.
        int before = GamePage.sent("queryAntiAddictionCallBack").size();
        // The page's query now reports 30 where it reported 0 before verification.
        page.call("queryAntiAddiction", "");
        List<String> ages = GamePage.sent("queryAntiAddictionCallBack");
        assertEquals(before + 1, ages.size());
        assertEquals("30", ages.get(ages.size() - 1));
    }
}

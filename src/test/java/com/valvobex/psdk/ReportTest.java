package com.valvobex.psdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.bytedance.applog.AppLog;
import com.jz.jzmy.AppTestRunner;
import com.jz.jzmy.GamePage;
import com.jz.jzmy.PageShadow;
import com.valvobex.center.widget.AccountsDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** Jobs 5 and 13: the page's role report, the heartbeat and ad tracking. */
@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class ReportTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** The role the page reports, as its reportRoleInfo data. */
    static String role(int type) {
        // PayTest relies on role id 1001, which it sees as roleId "1001" in the create request.
        return "{\"report_type\":" + type + ",\"server_id\":7,\"server_name\":\"s7\",\"role_id\":1001,\"role_name\":\"r1\","
                + "\"role_level\":10,\"role_create_time\":1700000000123,\"gold_num\":5,\"role_vip_level\":1}";
    }

    /** Starts the stand-in with visitor auto-login and the given settings (name, value, ...), then the app. */
    private static GamePage launch(Object... settings) {
        StubServer.start();
        StubServer.config().put("touristAutoLogin", 1);
        StubServer.config().put("touristProtocol", 0);
        // Settings come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            StubServer.config().put((String) settings[i], settings[i + 1]);
        }
        return GamePage.launch();
    }

    private static String ftoken() throws Exception {
        // The token of the latest login callback, which reports send as their ftoken.
        return new JSONObject(GamePage.await("onLoginCallBack")).getString("token");
    }

    @Test
    public void enterGameIsReportedOncePerLoginAndEndSendsPlayTime() throws Exception {
        GamePage page = GamePage.launchAsVisitor();
        page.call("reportRoleInfo", role(2));
        GamePage.waitFor(() -> StubServer.lastAnswer("/report/role") != null);
        // A code of 0 means the server accepted the report's signature.
        assertEquals("sec accepted", 0, StubServer.lastAnswer("/report/role").getInt("code"));
        JSONObject enter = StubServer.requests("/report/role").get(0);
        assertEquals(ftoken(), enter.getString("ftoken"));
        assertEquals("1001", enter.getString("roleId"));

        // The SDK times the session with the real clock.
        Thread.sleep(2000);
        page.call("reportRoleInfo", role(2));
        // A second type 2 within the same login is not reported again, but type 4 is, so exactly
        // two requests are expected.
        page.call("reportRoleInfo", role(4));
        GamePage.waitFor(() -> StubServer.requests("/report/role").size() >= 2);
        // Leaves time for any late extra request to show up before the count is checked.
        Thread.sleep(500);
        List<JSONObject> sent = StubServer.requests("/report/role");
        assertEquals(2, sent.size());
        assertEquals(4, sent.get(1).getInt("dataType"));
        // Play time is in seconds. The 2 s sleep gives at least 2, and the upper bound allows
        // slack for slow runs.
        long time = sent.get(1).getLong("time");
        assertTrue("play time " + time, time >= 2 && time < 10);
    }

    /** The heartbeat thread sleeps a real 60-70 s before its first beat, so this test waits that long. */
    @Test
    public void offlineHeartbeatLogsOutAndNextLoginReportsEnterGameAgain() throws Exception {
        GamePage page = GamePage.launchAsVisitor();
        page.call("reportRoleInfo", role(2));
        // The kick-out comes after the role report, so the heartbeat finds this ftoken offline.
        StubServer.kickOut(ftoken());
        // The 80 s deadline covers the 60 to 70 s wait before the first beat.
        long end = System.currentTimeMillis() + 80000;
        while (!page.events.contains("onLogout 1000") && System.currentTimeMillis() < end) {
            // Idles on each round so that logout work posted to the main looper can run.
            GamePage.idle();
            Thread.sleep(100);
        }
        assertEquals(ftoken(), StubServer.requests("/report/heartbeat").get(0).getString("ftoken"));
        assertTrue(page.events.contains("onLogout 1000"));
        assertEquals(1, GamePage.sent("onLogoutCallBack").size());
        assertEquals("您的账号已在其他地方登录，请重新登录", ShadowToast.getTextOfLatestToast());

        // The next login, from the account list, sends its enter-game report again.
        page.call("login", "");
        GamePage.view(GamePage.showing(AccountsDialog.class), "btn_login").performClick();
        // Two callbacks means the second login has completed.
        GamePage.waitFor(() -> GamePage.sent("onLoginCallBack").size() == 2);
        page.call("reportRoleInfo", role(2));
        GamePage.waitFor(() -> StubServer.requests("/report/role").size() == 2);
        // A new login resets the once-per-login rule, so enter-game (type 2) goes out again.
        assertEquals(2, StubServer.requests("/report/role").get(1).getInt("dataType"));
    }

    @Test
    public void adTrackingGetsActivationRegisterAndLifecycle() {
        AppLog.clearEvents();
        // The permission is granted before launch so that init can use it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the switch on, the login answer carries no base-package user id.
        GamePage page = launch("adtActive", 3, "version", 1);
        // Activation comes with the fusion init answer, before any login.
        GamePage.waitFor(() -> AppLog.getEvents().contains(
                "init:appId=100001,channel=2001,uriConfig=0,enablePlay=true,abEnable=true,started=true"));

        page.login();
        assertTrue(AppLog.getEvents().contains("register:method=1,success=true"));

        AppLog.clearEvents();
        // Pause followed by resume gives exactly these two events, in order.
        page.controller.pause().resume();
        assertEquals("[pause, resume]", AppLog.getEvents().toString());
    }
}

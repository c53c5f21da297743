/*
 * Robolectric tests of the in-game floating entry: the plain icon with its menu after a visitor
 * login, and the web sidebar ball shown when the login answer carries a sidebar URL. Each test
 * launches the game page against StubServer and finds views by resource name. The search covers
 * every window root the activity's window manager holds, so views added through the window manager
 * are found as well. Views are driven with synthetic taps or clicks, then the main looper is
 * drained. Results are read from started intents, the latest dialog, shared preferences, server
 * request logs and the page's event list.
 */
package com.valvobex.center.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.jz.jzmy.AppTestRunner;
import com.jz.jzmy.GamePage;
import com.jz.jzmy.PageShadow;
import com.valvobex.center.controller.Floating;
import com.valvobex.utils.ResourceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class FloatTest {

    /**
     * Runs after every test, passed or failed, so the next test's StubServer.start begins from a
     * stopped server.
     */
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void floatViewOpensAccountPageAndSettingsTurnAutoLoginOff() throws InterruptedException {
        GamePage page = GamePage.launchAsVisitor();
        Activity a = page.activity;
        // The token handed out by the visitor login is the one the account page URL must carry.
        String token = StubServer.lastAnswer("/user/s/u/touristLogin").optJSONObject("data").optString("token");
        // No sidebar URL is configured here, so the float is the plain icon and the sidebar
        // WebView id must be absent.
        assertNull(find(a, "game_float_wv"));

        tap(find(a, "game_float_iv"));
        // The first menu item starts WebActivity instead of showing a dialog, so the check reads
        // the next started intent.
        find(a, "float_menu_ll1").performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(StubServer.BASE + "/web/account?token=" + token, web.getStringExtra("url"));

        // The icon is tapped again to reopen the menu before the fourth item is picked.
        tap(find(a, "game_float_iv"));
        find(a, "float_menu_ll4").performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof SettingDialog);
        ((Switch) settings.findViewById(id(a, "sw_auto"))).setChecked(false);
        // The preference is read only after dismissing and draining the looper, so any write
        // posted by the switch or the dismissal has run.
        settings.dismiss();
        GamePage.idle();
        // The default is true, so a missing key fails the assertion just as a stored true would.
        assertFalse(a.getSharedPreferences("ssp_sdk_sp", Context.MODE_PRIVATE).getBoolean("isAutoLogin", true));

        // The next login (past the 3 s wall-clock guard) asks for an account, not the token login.
        Thread.sleep(3000);
        page.call("login", "");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AccountsDialog);
        // Once login shows the account list, the float icon is no longer in any window.
        assertNull(find(a, "game_float_iv"));
    }

    @Test
    public void longPressOnSettingsItemOffersLogout() {
        GamePage page = GamePage.launchAsVisitor();
        Activity a = page.activity;
        tap(find(a, "game_float_iv"));
        // A long click on the same item, not a plain click, brings up a confirmation dialog whose
        // message must be the logout tip.
        find(a, "float_menu_ll4").performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(ResourceHelper.getStringById(a, "ssc_logout_tips"),
                ((TextView) d.findViewById(id(a, "tv_msg"))).getText().toString());
        // The right button confirms; the page must then see one onLogout event with code 1000,
        // exactly one onLogoutCallBack, and no float icon.
        d.findViewById(id(a, "btn_right")).performClick();
        GamePage.idle();
        assertTrue(page.events.contains("onLogout 1000"));
        assertEquals(1, GamePage.sent("onLogoutCallBack").size());
        assertNull(find(a, "game_float_iv"));
    }

    /** The page's role report of that type, for server 7 and role 42. */
    private static String role(int type) {
        // Server 7 and role 42 are the values that later show up as serverId=7 and roleId=42 in
        // the sidebar panel's URL.
        return "{\"report_type\":" + type + ",\"server_id\":7,\"server_name\":\"s7\",\"role_id\":42,"
                + "\"role_name\":\"r\",\"role_level\":1,\"role_create_time\":1700000000000,\"gold_num\":0,\"role_vip_level\":0}";
    }

    /** Logs in as a visitor whose login answer carries a sidebar URL. */
    private static GamePage launchWithSidebar() {
        // The config is filled in before GamePage.launch, so the app's init and login answers
        // already carry visitor auto-login and the sidebar URL.
        StubServer.start();
        StubServer.config().put("touristAutoLogin", 1);
        StubServer.config().put("touristProtocol", 0);
        StubServer.config().put("sidebar", StubServer.BASE + "/web/side");
        GamePage page = GamePage.launch();
        page.login();
        return page;
    }

    @Test
    public void redPointAnswerArrivingAfterSidebarIsGoneIsDropped() {
        GamePage page = launchWithSidebar();
        page.call("reportRoleInfo", role(3));
        // The query runs at once; its answer waits on the main looper while the sidebar goes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the executor override, hasRedPoint sends its request immediately, and destroyFloat
        // removes the sidebar before GamePage.idle delivers the answer.
        Floating.getInstance().hasRedPoint(page.activity);
        Floating.getInstance().destroyFloat();
        GamePage.idle();
        // Exactly one tips request proves the query did run, so the missing red point shows the
        // late answer was dropped rather than never fetched.
        assertEquals(1, StubServer.requests("/red-envelope/sdk/redEnvelope/tips").size());
        assertNull(find(page.activity, "float_red_point"));
    }

    @Test
    public void sidebarBallOpensPanelWithRoleShowsRedPointAndFirstWebDialog() {
        GamePage page = launchWithSidebar();
        Activity a = page.activity;
        String token = StubServer.lastAnswer("/user/s/u/touristLogin").optJSONObject("data").optString("token");
        assertNull(find(a, "game_float_iv"));
        // With a sidebar URL the icon is replaced by a WebView ball that loads a bundled asset
        // page.
        WebView ball = (WebView) find(a, "game_float_wv");
        assertEquals("file:///android_asset/ssc_side_float.html", shadowOf(ball).getLastLoadedUrl());
        View redPoint = find(a, "float_red_point");
        assertEquals(View.GONE, redPoint.getVisibility());

        page.call("reportRoleInfo", role(2));
        // A type 2 report triggers the tips query; the answer arrives asynchronously, so the test
        // polls until the red point turns visible.
        GamePage.waitFor(() -> redPoint.getVisibility() == View.VISIBLE);
        assertEquals(1, StubServer.requests("/red-envelope/sdk/redEnvelope/tips").size());

        tap(ball);
        // The fragment's tag is the full panel URL: base + /web/side, the login token, happy=1,
        // then roleId=42 and serverId=7 from role(2).
        SideFragment side = (SideFragment) a.getFragmentManager().findFragmentByTag(
                StubServer.BASE + "/web/side?token=" + token + "&happy=1&roleId=42&serverId=7");
        assertTrue(side.isShow());
        WebView panel = side.getView().findViewById(id(a, "wv_float"));
        assertEquals(side.getTag(), shadowOf(panel).getLastLoadedUrl());
        // While the panel is showing, the ball's container is hidden but still laid out.
        assertEquals(View.INVISIBLE, ((View) ball.getParent()).getVisibility());

        // The enter-game report opens the popup (type 1) 3 s later.
        assertFalse(ShadowDialog.getLatestDialog() instanceof FirstWebDialog);
        // The paused looper's clock is advanced by 3 s, which releases the delayed popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof FirstWebDialog);
        // The popup's WebView has no id lookup here, so it is found by walking the dialog's decor
        // view.
        WebView notice = webView((ViewGroup) first.getWindow().getDecorView());
        assertEquals(StubServer.BASE + "/web/notice", shadowOf(notice).getLastLoadedUrl());

        // Closing the panel brings the ball back; the popup page's openFloat reopens the panel.
        side.getView().findViewById(id(a, "rl_float_close")).performClick();
        GamePage.idle();
        assertEquals(View.VISIBLE, ((View) ball.getParent()).getVisibility());
        ((FirstWebDialog.ObjectJS) shadowOf(notice).getJavascriptInterface("android")).openFloat("&act=9");
        GamePage.idle();
        assertFalse(first.isShowing());
        assertTrue(((SideFragment) a.getFragmentManager().findFragmentByTag(
                StubServer.BASE + "/web/side?token=" + token + "&happy=1&roleId=42&serverId=7&act=9")).isShow());
    }

    /**
     * Depth-first search in child order; returns the first WebView found, or null when the tree
     * holds none.
     */
    private static WebView webView(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            WebView w = c instanceof WebView ? (WebView) c
                    : c instanceof ViewGroup ? webView((ViewGroup) c) : null;
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    private static int id(Context ctx, String name) {
        return ResourceHelper.getIdByName(ctx, "id", name);
    }

    /** The view with that id in any window the activity's window manager holds, or null. */
    private static View find(Activity a, String name) {
        // Shadow.extract reaches the Robolectric shadow of the window manager, whose getViews
        // lists the root view of each window added to it; the first root holding the id wins.
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        for (View root : wm.getViews()) {
            View v = root.findViewById(id(a, name));
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Sends ACTION_DOWN then ACTION_UP 50 ms later at (10, 10) with one shared down time t, so the
     * view sees a short tap, then drains the looper so its click handlers run.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        GamePage.idle();
    }
}

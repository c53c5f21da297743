/*
 * Tests of the play-time limits applied after a visitor logs in. Each run configures StubServer
 * with the anti-addiction mode, launches the game and logs in. Play time is advanced with
 * Robolectric's main-looper clock, local time is set by changing the JVM default time zone, and
 * the assertions read the resulting dialogs, page events and the minutes stored for the current
 * user. The @After method restores the zone and stops the server, so each test starts from the
 * real clock zone.
 */
package com.valvobex.center.controller;

import static com.jz.jzmy.GamePage.find;
import static com.jz.jzmy.GamePage.showing;
import static com.jz.jzmy.GamePage.text;
import static com.jz.jzmy.GamePage.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.widget.TextView;

import com.jz.jzmy.AppTestRunner;
import com.jz.jzmy.GamePage;
import com.jz.jzmy.PageShadow;
import com.valvobex.center.widget.AntiTipsDialog;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.RealNameDialog;
import com.valvobex.utils.ResourceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.ZoneOffset;
import java.util.TimeZone;

import stubserver.StubServer;

/** The play-time rules after login: visitor and minor limits, the minute timer, the night hours. */
@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class AntiAddictionTest {
    /**
     * Captured when the test instance is built, before setLocalTime can replace the JVM-wide
     * default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        StubServer.stop();
        // Without this, a shifted zone would leak into later tests in the same JVM.
        TimeZone.setDefault(zone);
    }

    @Test
    public void visitorTimerAddsAMinuteAndTimeOverAt60LogsOut() {
        GamePage page = loginAsVisitor(1);
        // Mode 1: the unverified visitor may close the real-name dialog and plays on a timer.
        view(showing(RealNameDialog.class), "title_right").performClick();
        // The toast formats 60, the visitor's remaining minutes, into the remaining-time string.
        assertEquals(String.format(string(page, "ssc_time_remaining"), 60), ShadowToast.getTextOfLatestToast());
        // Closed unverified: the game hears of it and gets the age, still 0.
        GamePage.idle();
        assertTrue(page.events.contains("onAntiAddiction 0"));

        // Each simulated minute adds one to the stored count: 1 now, 59 after the next 58, and the
        // 60th shows the time-over dialog.
        minutes(1);
        assertEquals(1, storedMinutes());
        minutes(58);
        // At 59 minutes the time-over dialog has not appeared yet.
        assertEquals(null, find(NormalDialog.class));
        minutes(1);
        NormalDialog over = showing(NormalDialog.class);
        assertEquals(string(page, "ssc_time_over_tip2"), text(over, "tv_msg"));
        // Confirming the time-over dialog logs the player out, which the page hears as onLogout
        // 1000.
        view(over, "btn_left").performClick();
        assertTrue(page.events.contains("onLogout 1000"));
    }

    @Test
    public void timerRestartedByLoginInNewActivityShowsTimeOverThere() throws InterruptedException {
        GamePage first = loginAsVisitor(1);
        view(showing(RealNameDialog.class), "title_right").performClick();
        // The first activity goes through pause, stop and destroy, so the timer's dialog cannot be
        // shown on it any more.
        first.controller.pause().stop().destroy();
        // A new game activity logs in again (past SSCenter's 3 s wall-clock guard).
        Thread.sleep(3000);
        GamePage second = GamePage.launch();
        second.awaitEvent("onInit 1000");
        second.login();
        view(showing(RealNameDialog.class), "title_right").performClick();
        // The whole 60 minutes pass on the second activity's timer.
        minutes(60);
        NormalDialog over = showing(NormalDialog.class);
        // The dialog's context wraps the second activity, so the restarted timer shows its dialog
        // on the live activity.
        assertSame(second.activity, ((ContextWrapper) over.getContext()).getBaseContext());
    }

    @Test
    public void minorPastDailyLimitInMode2LogsOut() {
        GamePage page = minorAtLimit(2);
        view(showing(AntiTipsDialog.class), "btn_right").performClick();
        // In mode 2, confirming the play-fail dialog logs the minor out.
        assertTrue(page.events.contains("onLogout 1000"));
    }

    @Test
    public void minorPastDailyLimitInMode3ResetsMinutes() {
        GamePage page = minorAtLimit(3);
        view(showing(AntiTipsDialog.class), "btn_right").performClick();
        // In mode 3, confirming resets the stored minutes to 0, and counting resumes from there
        // without a logout.
        assertEquals(0, storedMinutes());
        minutes(1);
        assertEquals(1, storedMinutes());
        assertFalse(page.events.contains("onLogout 1000"));
    }

    @Test
    public void minorVerifiedAtNightGetsNightBanAndLogsOut() {
        // 23:30 local time falls within the night hours, so verification as a minor leads straight
        // to the night-ban dialog.
        setLocalTime(23);
        GamePage page = loginAsVisitor(1);
        verifyAsMinor();
        AntiTipsDialog ban = showing(AntiTipsDialog.class);
        assertEquals(string(page, "ssc_play_fail_tips3"), text(ban, "tv_msg"));
        view(ban, "btn_right").performClick();
        assertTrue(page.events.contains("onLogout 1000"));
    }

    /**
     * Logs in as a visitor in daytime, verifies as a 16-year-old and plays until the 90 minutes of
     * a school day are used up; returns with the play-fail dialog showing.
     */
    private GamePage minorAtLimit(int mode) {
        // 12:30 local time keeps the night rule out of the way, so only the daily limit applies.
        setLocalTime(12);
        GamePage page = loginAsVisitor(mode);
        verifyAsMinor();
        if (mode == 2) {
            // Mode 2 tells the minor the time left before the timer starts.
            AntiTipsDialog tip = showing(AntiTipsDialog.class);
            // The expected text states the 90 minutes a minor gets on a school day.
            assertEquals(String.format(string(page, "ssc_real_name_tips2"), "1小时30分钟"), text(tip, "tv_msg"));
            view(tip, "btn_right").performClick();
        }
        // After 89 minutes the count is stored but no dialog yet; the 90th minute reaches the
        // limit.
        minutes(89);
        assertEquals(89, storedMinutes());
        minutes(1);
        assertEquals(string(page, "ssc_play_fail_tips1"), text(showing(AntiTipsDialog.class), "tv_msg"));
        return page;
    }

    /** Verifies the logged-in visitor's real name as a 16-year-old. */
    private static void verifyAsMinor() {
        RealNameDialog realName = showing(RealNameDialog.class);
        ((TextView) view(realName, "ssc_et_name")).setText("李四");
        ((TextView) view(realName, "ssc_et_id_num")).setText(StubServer.idCard(16));
        view(realName, "ssc_btn_id_bind").performClick();
        // The dialog closes only after the asynchronous verify request has been answered.
        GamePage.waitFor(() -> !realName.isShowing());
    }

    /** The minutes played today as stored for the current user. */
    private static int storedMinutes() {
        // Reads the count from the local database, keyed by the logged-in user's id.
        return DBHelper.getInstance().getUserById(LoginController.getInstance().getCurrUser().getUId()).getLoginedTime();
    }

    private static GamePage loginAsVisitor(int mode) {
        // The config values are put before launch so the app's init receives them; only the
        // anti-addiction mode varies by caller.
        StubServer.start();
        StubServer.config().put("touristAutoLogin", 1);
        StubServer.config().put("touristProtocol", 0);
        StubServer.config().put("band", 0);
        StubServer.config().put("antiAddicationMode", mode);
        GamePage page = GamePage.launch();
        page.login();
        return page;
    }

    /** Makes the local time now about hour:30 by choosing the default time zone. */
    private static void setLocalTime(int hour) {
        long day = 24 * 3600_000L;
        // Offset needed to move UTC time of day to hour:30, taken modulo one day; e.g. hour 12 at
        // 08:00 UTC gives 43,200,000 + 1,800,000 − 28,800,000 = 16,200,000 ms, i.e. 4.5 h.
        long offset = Math.floorMod(hour * 3600_000L + 1800_000L - System.currentTimeMillis() % day, day);
        // Offsets of half a day or more become negative, keeping the zone between −12 h and +12 h.
        // Truncating to whole minutes is why the result is only about hour:30; the 4.5 h example
        // gives 16,200 s.
        int seconds = (int) ((offset >= day / 2 ? offset - day : offset) / 60_000) * 60;
        // The example becomes the zone GMT+04:30, making 08:00 UTC read 12:30 locally.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + ZoneOffset.ofTotalSeconds(seconds).getId()));
    }

    private static void minutes(int n) {
        // idleFor advances the main looper's clock and runs every task due within those minutes,
        // which drives the app's minute timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(n));
    }

    private static String string(GamePage page, String name) {
        return ResourceHelper.getStringById(page.activity, name);
    }
}

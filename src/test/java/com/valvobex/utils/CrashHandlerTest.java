/*
 * Tests crash reporting. The Application subclasses install a recording default handler and start
 * StubServer before the app's own onCreate, so the SDK's handler, set up afterwards, passes each
 * crash on to PLATFORM. A crash that cannot be sent is kept under ssp_game_crash and sent later,
 * then cleared. A crash saved by an earlier run goes out at the next start. With the crash switch
 * off, nothing is saved or sent.
 */
package com.valvobex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jz.jzmy.AppTestRunner;
import com.jz.jzmy.GamePage;
import com.jz.jzmy.JzmyApplication;
import com.jz.jzmy.PageShadow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/** Job 14: crash report to the heartbeat address. */
@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class, application = CrashHandlerTest.NewProcess.class)
public class CrashHandlerTest {
    /** Crashes that reached the platform's handler, which the SDK's handler passes them on to. */
    static final List<Throwable> PLATFORM = new CopyOnWriteArrayList<>();
    /**
     * The test compares the sent exCause with this exact text.
     */
    static final String EARLIER = "2024-01-01 00:00:00.000\njava.lang.IllegalStateException: earlier";

    /**
     * The app in a new process: the platform's crash handler is the default one and the stand-in
     * server is up before the app starts.
     */
    public static class NewProcess extends JzmyApplication {
        @Override
        public void onCreate() {
            // PLATFORM is static, so it is emptied at each app creation to count only this test's
            // crashes.
            PLATFORM.clear();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> PLATFORM.add(e));
            StubServer.start();
            super.onCreate();
        }
    }

    /** A new process whose previous run saved a crash it could not send. */
    public static class AfterUnsentCrash extends NewProcess {
        @Override
        public void onCreate() {
            // commit() writes at once, so the saved crash is in place before the SDK starts and
            // looks for it.
            getSharedPreferences("ssp_sdk_sp", Context.MODE_PRIVATE).edit().putString("ssp_game_crash", EARLIER).commit();
            super.onCreate();
        }
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private static String saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ssp_sdk_sp", Context.MODE_PRIVATE)
                .getString("ssp_game_crash", "");
    }

    /** A background thread of the app dies of an uncaught exception. */
    private static void crash(String msg) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(msg);
        });
        t.start();
        // join returns only after the thread has died and the uncaught handlers have run.
        t.join();
    }

    @Test
    public void crashIsSavedAndSentToHeartbeatAddress() throws Exception {
        GamePage.launchAsVisitor();
        String ftoken = new JSONObject(GamePage.await("onLoginCallBack")).getString("token");
        // With the server down, the first crash can only be saved, and the saved text must include
        // its stack frames.
        StubServer.stop();
        crash("unsent");
        assertTrue(saved(), saved().contains("java.lang.IllegalStateException: unsent\n\tat "));

        StubServer.start();
        crash("boom");
        // With the server back, a second crash is sent and the saved one cleared; both crashes
        // also reached the platform handler.
        GamePage.waitFor(() -> !StubServer.crashes().isEmpty() && saved().isEmpty());
        JSONObject report = StubServer.crashes().get(0);
        assertTrue(report.getString("exCause").contains("java.lang.IllegalStateException: boom"));
        assertEquals(ftoken, report.getString("ftoken"));
        assertEquals("1.0", report.getString("appVersion"));
        assertEquals(2, PLATFORM.size());
    }

    @Test
    @Config(application = AfterUnsentCrash.class)
    public void savedCrashIsSentAtNextStartAndCleared() throws Exception {
        GamePage.waitFor(() -> !StubServer.crashes().isEmpty() && saved().isEmpty());
        assertEquals(EARLIER, StubServer.crashes().get(0).getString("exCause"));
    }

    @Test
    public void crashSwitchOffSendsNothing() throws Exception {
        // The server is already running from NewProcess, so its config is changed before the app
        // is launched.
        StubServer.config().put("crash", 0);
        StubServer.config().put("touristAutoLogin", 1);
        StubServer.config().put("touristProtocol", 0);
        GamePage.launch().login();
        crash("quiet");
        // The sleep gives any send time to happen; afterwards only the platform handler has seen
        // the crash.
        Thread.sleep(500);
        assertEquals(1, PLATFORM.size());
        assertEquals("", saved());
        assertEquals(0, StubServer.crashes().size());
    }
}

/*
 * Start-up tests that drive the app through GamePage, with StubServer answering its HTTP calls.
 * They cover a successful launch and its game URL, a server error code, and no server at all. Two
 * more need no server: the X5 view-ready callback arriving before any activity exists, and the
 * OAID cached when the app starts. Each test that starts the server depends on the @After method
 * to stop it again.
 */
package com.jz.jzmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.jz.jzmy.util.GameConfig;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.utils.OAIDHelper;
import com.valvobex.utils.ResourceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartTest {

    /**
     * Runs after every test, including failed ones, so a server left running cannot answer the
     * next test's requests.
     */
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void launchLoadsGamePageAndRegistersHandlers() {
        StubServer.start();
        GamePage page = GamePage.launch();
        // events holds the SDK callbacks in arrival order; code 1000 is what the successful path
        // reports, against 1001 in the failing tests below.
        assertEquals("onInit 1000", page.events.get(0));

        String url = page.shadow().getLastLoadedUrl();
        // The query carries 1052, 2001 and 1008, the same values LoginTest expects back as
        // game_id, channel_id and sdk_type.
        assertEquals("https://ucdn.game.example/index.html?tx_package_id=10007&yxgi=1052&yxci=2001&yxst=1008", url);
        assertEquals(url, GameConfig.GAME_URL());
        assertEquals(GameConfig.PAY_URL, page.shadow().getLastAdditionalHttpHeaders().get("Referer"));
        // Exactly one request to each init endpoint, so a successful start neither repeats nor
        // skips either call.
        assertEquals(1, StubServer.requests("/fusion-user/fusion/init").size());
        assertEquals(1, StubServer.requests("/user/s/init").size());

        // Before login, queryAntiAddiction reports age 0 and logout sends no onLogoutCallBack.
        page.call("queryAntiAddiction", "");
        // await hands back the argument the page callback received; before login the age is "0".
        assertEquals("0", GamePage.await("queryAntiAddictionCallBack"));
        page.call("logout", "");
        assertEquals(0, GamePage.sent("onLogoutCallBack").size());
        // With no phone number and visitor auto-login off, login ends at the main login dialog.
        page.call("login", "");
        // waitFor keeps polling until the dialog appears, because login reaches it through
        // asynchronous server calls.
        GamePage.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MainLoginDialog);
    }

    @Test
    public void serverErrorCodeShowsEmulatorDialogAndFailsInit() {
        StubServer.start();
        // Set before GamePage.start so the app's init request already gets the error code.
        StubServer.config().put("errorCode", "E01");
        GamePage page = GamePage.start();
        GamePage.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Context ctx = page.activity;
        // Resource ids are looked up by name at run time, in the activity's context.
        TextView msg = ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getIdByName(ctx, "id", "tv_msg"));
        // The dialog text is the emulator tips string with the server's code appended, e.g. tips +
        // "E01".
        assertEquals(ResourceHelper.getStringById(ctx, "ssc_emulator_tips") + "E01", msg.getText().toString());
        // Drains the main looper so the failed init callback reaches events before it is checked.
        GamePage.idle();
        assertEquals("[onInit 1001]", page.events.toString());
        // A failed init leaves H5WebViewManager without a game view.
        assertEquals(null, com.jz.jzmy.utilsweb.H5WebViewManager.getInstance().getView());
    }

    @Test
    public void noServerToastsAndFailsInit() {
        // StubServer is never started, so the init request gets no answer and the app shows its
        // HTTP error toast.
        GamePage page = GamePage.start();
        GamePage.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(ResourceHelper.getStringById(page.activity, "ssc_http_error"), ShadowToast.getTextOfLatestToast());
        assertEquals("[onInit 1001]", page.events.toString());
        assertEquals(null, com.jz.jzmy.utilsweb.H5WebViewManager.getInstance().getView());
    }

    @Test
    public void x5ReadyCallbackBeforeAnyActivityIsBroadcast() {
        JzmyApplication app = (JzmyApplication) RuntimeEnvironment.getApplication();
        // Calls the stored X5 callback directly, with no activity launched, so the app can only
        // broadcast the result.
        app.cb.onViewInitFinished(true);
        assertEquals("com.jzmy.h5view", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void unknownManufacturerOaidIsCachedEmptyAtAppStart() {
        // Robolectric's manufacturer is none that OAIDHelper knows.
        assertEquals("", SSPSDK.getInstance().getOAID());
        // An empty string rather than null shows that a value was written to the preferences, not
        // that the key is missing.
        assertEquals("", RuntimeEnvironment.getApplication()
                .getSharedPreferences("ssp_sdk_sp", Context.MODE_PRIVATE).getString("ssp_oaid", null));
    }
}

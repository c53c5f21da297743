/*
 * Tests WeChat login and share through ThirdLoginController and the app's WXEntryActivity. answer
 * builds the intent WeChat would send, with a SendAuth.Resp written into the extras, checks that
 * the manifest resolves it, and starts the activity through Robolectric. The login tests then
 * check the thirdTokenLogin request, the login callback, toasts and that the activity finishes.
 * Other tests cover no WeChat app, an empty app id, and the size of a share thumbnail fetched from
 * a local HttpServer.
 */
package com.valvobex.center.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorratro.sdk.qmkol.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.jz.jzmy.AppTestRunner;
import com.jz.jzmy.GamePage;
import com.jz.jzmy.PageShadow;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.valvobex.center.controller.ThirdLoginController;
import com.valvobex.utils.ResourceHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class WeChatTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** WeChat's answer to a SendAuth.Req, as WeChat sends it to the app's WXEntryActivity. */
    private static WXEntryActivity answer(GamePage page, int errCode, String code) {
        // The response fields are set first, then toBundle copies them into the extras the entry
        // activity will read.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "ss_sdk";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // This content string, the SDK version and the package name go into their own extras and
        // also into the CHECK_SUM value, so all four must stay in step.
        String content = "weixin://sendresp?appid=wx00stub00000001";
        // WeChat starts the activity by name: <package>.wxapi.WXEntryActivity.
        String pkg = page.activity.getPackageName();
        Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity").putExtras(bundle)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM, a.a(content, Build.SDK_INT, "com.tencent.mm"));
        // A null here means the manifest declares no activity at <package>.wxapi.WXEntryActivity,
        // so WeChat's start could not reach the app.
        assertNotNull(page.activity.getPackageManager().resolveActivity(intent, 0));
        // setup() drives the activity through create, start and resume, so its handling of the
        // intent has run when this returns.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void authAnswerLogsInThroughThirdTokenLoginAndFinishes() throws Exception {
        StubServer.start();
        GamePage page = GamePage.launch();
        // The game asks for a login first (the login dialog opens), then WeChat answers.
        page.call("login", "");
        // The authorization code "wx-code-1" must reach the server unchanged as the login token.
        WXEntryActivity wx = answer(page, BaseResp.ErrCode.ERR_OK, "wx-code-1");
        JSONObject login = new JSONObject(GamePage.await("onLoginCallBack"));
        assertEquals(0, login.getInt("status"));
        assertTrue(page.events.contains("onLogin 1000 " + login.getString("token")));
        assertTrue(wx.isFinishing());

        // Exactly one thirdTokenLogin request, with type 2 and the WeChat code as its token.
        List<JSONObject> sent = StubServer.requests("/user/s/u/thirdTokenLogin");
        assertEquals(1, sent.size());
        assertEquals(2, sent.get(0).getInt("type"));
        assertEquals("wx-code-1", sent.get(0).getString("token"));
    }

    @Test
    public void cancelledOrDeniedAnswerToastsAndFinishes() {
        StubServer.start();
        GamePage page = GamePage.launch();
        // Cancel and deny carry no code; each call builds a fresh activity, and neither may send a
        // thirdTokenLogin request.
        WXEntryActivity wx = answer(page, BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals(ResourceHelper.getStringById(page.activity, "ssc_wx_login_cancel"), ShadowToast.getTextOfLatestToast());
        assertTrue(wx.isFinishing());
        answer(page, BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertEquals(ResourceHelper.getStringById(page.activity, "ssc_wx_login_denied"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, StubServer.requests("/user/s/u/thirdTokenLogin").size());
    }

    @Test
    public void withoutWeChatInstalledLoginFailsAndShareToasts() {
        StubServer.start();
        GamePage page = GamePage.launch();
        // The test environment has no WeChat package installed, so login reports false and share
        // only toasts the start error.
        assertFalse(ThirdLoginController.loginByWeChat(page.activity));
        ThirdLoginController.shareByWeChat(page.activity, new JSONObject());
        assertEquals(ResourceHelper.getStringById(page.activity, "ssc_start_wx_error"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareThumbnailOfFullSizeImageStaysUnderWeChatLimit() throws Exception {
        // A 1000 x 800 photo-like (noisy) PNG, served over HTTP as a share's thumbImgUrl is.
        BufferedImage photo = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same image on every run, and random pixels leave the PNG nearly
        // incompressible: 1000 × 800 × 3 bytes is about 2.4 MB of raw data, far over the limit.
        Random noise = new Random(1);
        for (int x = 0; x < 1000; x++) {
            for (int y = 0; y < 800; y++) {
                photo.setRGB(x, y, noise.nextInt());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);
        // Port 0 lets the system pick a free port, which the URL reads back through
        // getAddress().getPort().
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/photo.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            png.writeTo(ex.getResponseBody());
            ex.close();
        });
        images.start();
        // compareAndSet keeps only the first thumbnail the task delivers through the main-looper
        // handler.
        AtomicReference<byte[]> thumb = new AtomicReference<>();
        try {
            new ThirdLoginController.LoadThumbImgTask(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + images.getAddress().getPort() + "/photo.png",
                    new Handler(Looper.getMainLooper(), m -> thumb.compareAndSet(null, (byte[]) m.obj))).start();
            GamePage.waitFor(() -> thumb.get() != null);
        } finally {
            // The server is stopped in finally, so it is released even when the wait times out.
            images.stop(0);
        }
        // WXMediaMessage refuses thumbData over 64 KB.
        assertTrue(thumb.get().length + " bytes", thumb.get().length <= 65536);
    }

    @Test
    public void withoutAppIdLoginFailsAndShareToasts() {
        StubServer.start();
        // The empty app id is set before launch, so the app starts without one; login then fails
        // and share toasts the missing-app-id message.
        StubServer.config().put("wxAppId", "");
        GamePage page = GamePage.launch();
        assertFalse(ThirdLoginController.loginByWeChat(page.activity));
        ThirdLoginController.shareByWeChat(page.activity, new JSONObject());
        assertEquals(ResourceHelper.getStringById(page.activity, "ssc_no_wx_appId"), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * One test for WebActivity: it loads the "url" extra in a WebView that refuses mixed content. The
 * page's JavaScript logout ends the session with one logout event and callback and the Logouted
 * status. The close button finishes the activity.
 */
package com.valvobex.center.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.jz.jzmy.AppTestRunner;
import com.jz.jzmy.GamePage;
import com.jz.jzmy.PageShadow;
import com.valvobex.center.SSCenter;
import com.valvobex.utils.ResourceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class WebActivityTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void loadsUrlExtraAndPageLogoutLogsOut() {
        GamePage page = GamePage.launchAsVisitor();
        String url = StubServer.BASE + "/web/account";
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(page.activity, WebActivity.class).putExtra("url", url)).setup().get();
        LinearLayout box = web.findViewById(ResourceHelper.getIdByName(web, "id", "ssc_web_act_container"));
        // The WebView is reached as the container's first child rather than by its own id.
        WebView view = (WebView) box.getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());

        ((WebActivity.ObjectJS) shadowOf(view).getJavascriptInterface("android")).logout();
        // Draining the looper lets the posted logout callbacks reach the page before they are
        // checked.
        GamePage.idle();
        assertTrue(page.events.contains("onLogout 1000"));
        assertEquals(1, GamePage.sent("onLogoutCallBack").size());
        assertEquals(SSCenter.Status.Logouted, SSCenter.getInstance().getStatus());

        web.findViewById(ResourceHelper.getIdByName(web, "id", "ssc_web_act_close")).performClick();
        assertTrue(web.isFinishing());
    }
}

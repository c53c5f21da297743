/*
 * Tests the page's ask_pay flow. The order is created at CREATE and its pay page opens in a
 * WebDialog; a tapped link leaves for a pay app through the WebView client. Closing the dialog
 * ends with a result callback to the page. Paid, cancelled and unpaid orders are covered, as are
 * bad input and the real-name prompt for a user with no age. Each pay test first logs in and
 * reports a role, because ask_pay fails without one.
 */
package com.valvobex.psdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.applog.AppLog;
import com.jz.jzmy.AppTestRunner;
import com.jz.jzmy.GamePage;
import com.jz.jzmy.PageShadow;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.RealNameDialog;
import com.valvobex.psdk.widget.WebDialog;
import com.valvobex.utils.ResourceHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Job 6: the page's ask_pay, the pay dialog and the order check. */
@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class PayTest {
    /**
     * The same path is used to read both the create request and its answer from StubServer.
     */
    private static final String CREATE = "/fusion-order/fusion/order/create";

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * The price is in whole units: order(6) makes the create request carry amount 600 and the
     * purchase event amount=6.
     */
    private static String order(int price) {
        return "{\"orderId\":\"g-1\",\"productId\":60,\"productName\":\"60元宝\",\"productDesc\":\"d\",\"productPrice\":" + price
                + ",\"extra\":\"x\"}";
    }

    /** Logs in as a visitor of that age and reports the role (level-up, type 3). */
    private static GamePage loggedInWithRole(int age) throws Exception {
        GamePage page = GamePage.launchAsVisitor();
        // The server-side user is looked up by the channelInfo of the first fusion login and given
        // this age; 30 lets the order through, 0 brings up the real-name prompt instead.
        StubServer.user(StubServer.requests("/fusion-user/fusion/user/login").get(0).getString("channelInfo")).age = age;
        page.call("reportRoleInfo", ReportTest.role(3));
        return page;
    }

    /** The page asks to pay; returns the pay dialog once the order is made. */
    private static WebDialog payDialog(GamePage page) {
        page.call("ask_pay", order(6));
        // Order creation is asynchronous, so this polls until the latest dialog is the pay dialog.
        GamePage.waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        return (WebDialog) ShadowDialog.getLatestDialog();
    }

    private static WebView web(Dialog d) {
        LinearLayout box = d.findViewById(ResourceHelper.getIdByName(d.getContext(), "id", "ssp_web_dia_container"));
        return (WebView) box.getChildAt(0);
    }

    /** The payment page's "打开支付App" link, tapped: the WebView asks its client about the URL. */
    private static void leaveForPayApp(WebDialog d, String orderNo) {
        WebView web = web(d);
        // The WebView client is asked directly, as the WebView would on a link tap; a stubpay: URL
        // makes the app start an activity with that URI.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "stubpay://pay?orderNo=" + orderNo);
    }

    private static void close(Dialog d) {
        d.findViewById(ResourceHelper.getIdByName(d.getContext(), "id", "ssp_web_dia_close")).performClick();
    }

    private static String payResult() {
        // Counting first makes the wait end only on a new callback, so an earlier pay result
        // cannot be taken for this one.
        int before = GamePage.sent("onPayCallBack").size();
        GamePage.waitFor(() -> GamePage.sent("onPayCallBack").size() > before);
        return GamePage.await("onPayCallBack");
    }

    @Test
    public void paidOrderEndsWithSuccessAndPurchaseEvent() throws Exception {
        AppLog.clearEvents();
        GamePage page = loggedInWithRole(30);
        WebDialog d = payDialog(page);
        JSONObject made = StubServer.requests(CREATE).get(0);
        assertEquals(600, made.getInt("amount"));
        // "1001" is the role_id in ReportTest.role, carried into the order.
        assertEquals("1001", made.getString("roleId"));
        String orderNo = StubServer.lastAnswer(CREATE).getJSONObject("data").getString("orderNo");
        assertEquals(StubServer.BASE + "/pay/" + orderNo, shadowOf(web(d)).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(d).getSettings().getMixedContentMode());

        leaveForPayApp(d, orderNo);
        Intent app = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("stubpay://pay?orderNo=" + orderNo, app.getDataString());
        // The server marks the order paid before the dialog closes, so the check on close finds it
        // paid and the result's msg is the order number.
        StubServer.confirmPay(orderNo);
        close(d);
        assertEquals("{\"status\":0,\"msg\":\"" + orderNo + "\"}", payResult());
        // The failure message prints every recorded event, to show what was logged instead.
        assertTrue(AppLog.getEvents().toString(), AppLog.getEvents().contains(
                "purchase:type=,name=60元宝,id=60,num=1,channel=unKnown,currency=¥,success=true,amount=6"));
    }

    @Test
    public void badInputFailsWithoutOrder() throws Exception {
        GamePage page = GamePage.launchAsVisitor();
        page.call("ask_pay", order(6));
        // Without a role report, ask_pay fails at once with status 1.
        assertEquals(1, new JSONObject(GamePage.await("onPayCallBack")).getInt("status"));
        page.call("reportRoleInfo", ReportTest.role(3));
        page.call("ask_pay", order(0));
        assertEquals("{\"status\":1,\"msg\":\"order amount error!\"}", GamePage.await("onPayCallBack"));
        // Neither rejected call may reach the create endpoint.
        assertEquals(0, StubServer.requests(CREATE).size());
    }

    @Test
    public void closedOrUnpaidOrderFails() throws Exception {
        GamePage page = loggedInWithRole(30);
        // Closing without leaving for the pay app cancels the order, and no check request is sent.
        close(payDialog(page));
        assertEquals("{\"status\":1,\"msg\":\"订单已取消\"}", payResult());
        assertEquals(0, StubServer.requests("/fusion-order/fusion/order/check").size());

        WebDialog d = payDialog(page);
        // Leaving for the pay app without the server confirming payment makes the check on close
        // report the order unpaid.
        leaveForPayApp(d, StubServer.lastAnswer(CREATE).getJSONObject("data").getString("orderNo"));
        close(d);
        assertEquals("{\"status\":1,\"msg\":\"订单未支付\"}", payResult());
    }

    @Test
    public void userWithoutVerifiedAgeGetsRealNamePrompt() throws Exception {
        GamePage page = loggedInWithRole(0);
        page.call("ask_pay", order(6));
        assertEquals(1, new JSONObject(GamePage.await("onPayCallBack")).getInt("status"));
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof NormalDialog);
        TextView msg = tips.findViewById(ResourceHelper.getIdByName(tips.getContext(), "id", "tv_msg"));
        assertEquals(ResourceHelper.getStringById(tips.getContext(), "ssc_pay_tip1"), msg.getText().toString());
        // The right button of the tip dialog leads to the real-name dialog.
        tips.findViewById(ResourceHelper.getIdByName(tips.getContext(), "id", "btn_right")).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RealNameDialog);
    }
}

/*
 * Tests the contact dialog opened from the emulator-error dialog: the server returns error code
 * E01 and an empty customerQQ. One row copies a name to the clipboard and confirms that in a
 * dialog, one starts a dial intent, and the QQ row only shows a toast because no QQ is configured.
 */
package com.valvobex.center.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.jz.jzmy.AppTestRunner;
import com.jz.jzmy.GamePage;
import com.jz.jzmy.PageShadow;
import com.valvobex.utils.ResourceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@Config(shadows = PageShadow.class)
public class ContactDialogTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void contactDialogFromEmulatorDialogCopiesWeChatNameDialsAndLacksQQ() {
        StubServer.start();
        StubServer.config().put("errorCode", "E01");
        // An empty customerQQ makes the QQ row show its null toast.
        StubServer.config().put("customerQQ", "");
        GamePage page = GamePage.start();
        GamePage.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Context ctx = page.activity;
        // The emulator dialog's left button opens the contact dialog.
        ShadowDialog.getLatestDialog().findViewById(id(ctx, "btn_left")).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        assertTrue(contact instanceof ContactDialog);

        contact.findViewById(id(ctx, "tv_wxn")).performClick();
        TextView msg = ShadowDialog.getLatestDialog().findViewById(id(ctx, "tv_msg"));
        assertEquals("公众号“乐园服务号”已复制，打开微信搜索即可关注。", msg.getText().toString());
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("乐园服务号", cm.getPrimaryClip().getItemAt(0).getText().toString());

        contact.findViewById(id(ctx, "rl_tel")).performClick();
        // getNextStartedActivity returns the dial intent the row started, without a real dialer
        // running.
        Intent dial = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-1234", dial.getDataString());

        contact.findViewById(id(ctx, "rl_qq")).performClick();
        assertEquals(ResourceHelper.getStringById(ctx, "ssc_chat_qq_null"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Looks up view ids by resource name, as the other tests do.
     */
    private static int id(Context ctx, String name) {
        return ResourceHelper.getIdByName(ctx, "id", name);
    }
}

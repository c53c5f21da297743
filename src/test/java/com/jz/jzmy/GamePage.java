package com.jz.jzmy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jz.jzmy.utilsweb.BridgeInterface;
import com.jz.jzmy.utilsweb.H5WebViewManager;
import com.jz.jzmy.utilsweb.SystemWebView;
import com.valvobex.psdk.GameListener;
import com.valvobex.utils.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test helper: starts the app as Android does (application and launcher activity from the
 * manifest) and plays the game page's side of the JS bridge. Tests using it run with
 * AppTestRunner and {@code @Config(shadows = PageShadow.class)}.
 */
public final class GamePage {
    /** Singletons of the app that live in static fields; cleared so each test starts fresh. */
    private static final String[] SINGLETONS = {"com.jz.jzmy.WebActivityManager",
            "com.jz.jzmy.utilsweb.H5WebViewManager", "com.valvobex.psdk.SSPSDK", "com.valvobex.psdk.SSPUser",
            "com.valvobex.psdk.SSPPay", "com.valvobex.psdk.SSPAdTracking", "com.valvobex.psdk.plugin.PluginFactory",
            "com.valvobex.center.SSCenter", "com.valvobex.center.controller.LoginController",
            "com.valvobex.center.controller.DBHelper", "com.valvobex.center.controller.Floating",
            "com.valvobex.center.controller.ThirdLoginController", "com.valvobex.utils.CrashHandler"};

    public final ActivityController<JzmyActivity> controller;
    public final JzmyActivity activity;
    /** Every call the SDK makes on the game's listener, as "onInit 1000", oldest first. */
    public final List<String> events = new ArrayList<>();

    private GamePage(ActivityController<JzmyActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // The real listener; every call is still forwarded to it.
        final GameListener game = activity.sdkListener;
        activity.sdkListener = (GameListener) Proxy.newProxyInstance(GameListener.class.getClassLoader(),
                new Class<?>[]{GameListener.class}, (proxy, m, args) -> {
                    StringBuilder e = new StringBuilder(m.getName());
                    for (Object a : args) {
                        e.append(' ').append(a);
                    }
                    // Recorded before forwarding, so the event is listed even when the game's
                    // handler throws.
                    events.add(e.toString());
                    return m.invoke(game, args);
                });
    }

    /** Waits for the SDK to call the game's listener with that event, e.g. "onInit 1000". */
    public void awaitEvent(String event) {
        waitFor(() -> events.contains(event));
    }

    /** Launches the app and waits until the game page is loaded. */
    public static GamePage launch() {
        GamePage page = start();
        waitFor(() -> H5WebViewManager.getInstance().getView() != null);
        return page;
    }

    /** Launches the app without waiting for the SDK's init answer. */
    public static GamePage start() {
        // Cleared so that sent() and await() see only the messages of this launch.
        PageShadow.SCRIPTS.clear();
        GamePage page = new GamePage(Robolectric.buildActivity(JzmyActivity.class));
        // setup() creates, starts and resumes the activity.
        page.controller.setup();
        return page;
    }

    /** Called by AppTestRunner before the application of each test is created. */
    public static void resetSingletons() {
        try {
            for (String name : SINGLETONS) {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Final statics are left alone; only fields that a run can reassign are reset.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                        f.setAccessible(true);
                        // Every such field starts at its type's default value.
                        f.set(null, f.getType() == boolean.class ? Boolean.FALSE : f.getType().isPrimitive() ? 0 : null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public SystemWebView view() {
        return (SystemWebView) H5WebViewManager.getInstance().getView();
    }

    public ShadowWebView shadow() {
        return shadowOf(view());
    }

    /** The page calls a native handler, as its callHandler(name, data) does. */
    public void call(String handlerName, String data) {
        ((BridgeInterface) shadow().getJavascriptInterface(BridgeInterface.NAME)).callNative(handlerName, data, "");
        // Runs the main looper, so the work the handler posted is done before returning.
        idle();
    }

    /**
     * Starts the stand-in server with visitor auto-login on and no protocol dialog, launches the
     * app and logs in from the page as the server's visitor.
     */
    public static GamePage launchAsVisitor() {
        StubServer.start();
        // Set before launch, so the init answer already carries these values.
        StubServer.config().put("touristAutoLogin", 1);
        StubServer.config().put("touristProtocol", 0);
        GamePage page = launch();
        page.login();
        return page;
    }

    /** The page calls login; returns the data of the page's next onLoginCallBack. */
    public JSONObject login() {
        // Counting earlier callbacks first makes a second login wait for its own answer instead of
        // returning the previous one.
        int before = sent("onLoginCallBack").size();
        call("login", "");
        waitFor(() -> sent("onLoginCallBack").size() > before);
        try {
            return new JSONObject(await("onLoginCallBack"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Messages native sent to the page's handler of that name, oldest first. */
    public static List<String> sent(String handlerName) {
        List<String> out = new ArrayList<>();
        // Copied because scripts may be added while this loop runs.
        for (String js : new ArrayList<>(PageShadow.SCRIPTS)) {
            int start = js.indexOf('(');
            // Only bridge dispatches count; their JSON argument lies between the first '(' and the
            // last ')'.
            if (start < 0 || !js.startsWith("WebViewJavascriptBridge._handleMessageFromNative")) {
                continue;
            }
            try {
                JSONObject m = new JSONObject(js.substring(start + 1, js.lastIndexOf(')')));
                if (handlerName.equals(m.optString("handlerName"))) {
                    out.add(m.optString("data"));
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return out;
    }

    /** Waits for the page's handler to receive a message and returns the last one. */
    public static String await(String handlerName) {
        waitFor(() -> !sent(handlerName).isEmpty());
        List<String> all = sent(handlerName);
        // Returns the newest message; earlier ones stay in sent().
        return all.get(all.size() - 1);
    }

    /** Waits for a showing dialog of that type and returns the newest one. */
    public static <T extends Dialog> T showing(Class<T> type) {
        waitFor(() -> find(type) != null);
        return find(type);
    }

    /** The newest showing dialog of that type, null when none shows. */
    public static <T extends Dialog> T find(Class<T> type) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Searches newest first and skips dialogs already dismissed.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i)) && all.get(i).isShowing()) {
                return type.cast(all.get(i));
            }
        }
        return null;
    }

    /** The dialog's view with that resource name. */
    public static View view(Dialog d, String id) {
        return d.findViewById(ResourceHelper.getIdByName(d.getContext(), "id", id));
    }

    public static String text(Dialog d, String id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background requests finish, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // 15 s deadline. The condition is checked after every idle, so a change made at the last
        // moment still passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // Short sleeps give background threads time to finish requests between looper
                // runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

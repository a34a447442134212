/*
 * Robolectric tests that start the app through AppHarness and read what the page would receive
 * from Cordova's native-to-JS queue, in its encoded form. They check three things: the launch URL
 * and the registered plugins, the isInMainThread answer and its Toast from both the main thread
 * and a plain thread, and that a WeChat login response handed to WXEntryActivity reaches the page
 * callback waiting for it.
 */
package com.dralalia.xinwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dralalia.xinwo.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cordova.plugin.DZFPlugin.DZFPlugin;
import xu.li.cordova.wechat.Wechat;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsWithConfigLaunchPageAndPlugins() {
        MainActivity activity = AppHarness.start();
        assertEquals("file:///android_asset/www/index.html", AppHarness.webView(activity).getUrl());
        PluginManager plugins = AppHarness.webView(activity).getPluginManager();
        assertTrue(plugins.getPlugin("DZFPlugin") instanceof DZFPlugin);
        assertTrue(plugins.getPlugin("Wechat") instanceof Wechat);
    }

    @Test
    public void isInMainThreadAnswersThePage() throws Exception {
        MainActivity activity = AppHarness.start();
        AppHarness.exec(activity, "isInMainThread", "[]");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String page = AppHarness.answers(activity);
        // Cordova's encoding is S for success, 0 for a callback not kept, 1 for the OK status,
        // then the callback id "cb" that AppHarness.exec uses, then t for the boolean true.
        assertTrue(page, page.endsWith("S01 cb t"));
        assertEquals("主线程true", ShadowToast.getTextOfLatestToast());
        // asked from a thread without a Looper
        boolean[] isMain = {true};
        // A plain Thread has no Looper, so the answer must be false there; the main looper is then
        // idled so that anything posted to the main thread runs before the Toast is checked.
        Thread thread = new Thread(() -> isMain[0] = activity.isInMainThread());
        thread.start();
        thread.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(isMain[0]);
        assertEquals("主线程false", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatLoginResultReachesThePage() throws Exception {
        MainActivity activity = AppHarness.start();
        // the page's login request; no WeChat app here, so the request itself is refused
        AppHarness.exec(activity, "Wechat", "sendAuthRequest", "[\"snsapi_userinfo\",\"state1\"]");
        // Robolectric has no WeChat app, so the send fails at once and the page receives the
        // plugin's ERROR_SEND_REQUEST_FAILED.
        assertTrue(AppHarness.answers(activity).contains(Wechat.ERROR_SEND_REQUEST_FAILED));
        // as when WeChat accepted it: the plugin waits on the page's callback
        Field pending = Wechat.class.getDeclaredField("currentCallbackContext");
        pending.setAccessible(true);
        pending.set(Wechat.instance, new CallbackContext("login", AppHarness.webView(activity)));

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code-1";
        resp.state = "state1";
        // onResp is called directly, as WeChat would call it. The page must then receive an answer
        // for "login" carrying the auth code, and the entry activity must be finishing.
        entry.onResp(resp);

        String page = AppHarness.answers(activity);
        assertTrue(page, page.contains("login") && page.contains("auth-code-1"));
        assertTrue(entry.isFinishing());
    }
}

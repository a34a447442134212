package com.norbetro.ydbleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.manager.YDBleManager;
import com.norbetro.ydbleapi.util.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import lockserver.LockServer;

/** J7: the lock SDK's session (setAccessToken, initialize, delAccessToken) against the lock server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String TOKEN = "a1b2c3d4e5f6a7b8-session";
    private static final String PHONE = "13800000001";
    private static final String UUID = "0123456789abcdef0123456789abcdef";
    private static final String TRANS_KEY = "Tk7uVb2QxL9pZr4M";

    private LockServer server;
    private Context ctx;
    private YDBleManager manager;

    @Before
    public void setUp() throws Exception {
        server = LockServer.start();
        server.addUser(TOKEN, PHONE, "alice");
        server.addLock(UUID, TRANS_KEY, PHONE);
        ctx = RuntimeEnvironment.getApplication();
        manager = freshManager();
    }

    /** A new YDBleManager, as after the app restarts (SPUtil's instance goes too). */
    private static YDBleManager freshManager() throws Exception {
        for (Field instance : new Field[] {YDBleManager.class.getDeclaredField("instance"),
                SPUtil.class.getDeclaredField("mInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return YDBleManager.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void goodTokenIsStoredAndAfterRestartInitializeFetchesTransKey() throws Exception {
        Recorder session = new Recorder();
        manager.setAccessToken(ctx, TOKEN, session);
        assertEquals(Arrays.asList("ok", "alice", PHONE), session.await());
        assertEquals(TOKEN, SPUtil.getInstance(ctx).get("access_token", ""));
        assertEquals(PHONE, SPUtil.getInstance(ctx).get("phone_number", ""));

        manager = freshManager();   // initialize now signs with the stored token and phone
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        assertEquals(0, manager.initialize(ctx, UUID));
        // the server sends the trans key AES-encrypted under the token; util.AesUtil must give it back
        Field transKey = YDBleManager.class.getDeclaredField("mCurTranskey");
        transKey.setAccessible(true);
        idleUntil(() -> !"".equals(get(transKey)));
        assertEquals(TRANS_KEY, get(transKey));

        manager.delAccessToken(ctx);
        assertEquals("", manager.getAccessToken());
    }

    @Test
    public void wrongTokenGetsServersMessage() {
        Recorder session = new Recorder();
        manager.setAccessToken(ctx, "f0e1d2c3b4a59687-unknown", session);
        assertEquals(Arrays.asList("error", 4001, "access token invalid"), session.await());
        assertEquals("", SPUtil.getInstance(ctx).get("access_token", ""));
    }

    @Test
    public void requestSignedForAnotherAccountIsRefused() {
        Recorder session = new Recorder();
        manager.setAccessToken(ctx, TOKEN, session);
        session.await();
        manager.setPhoneNum("13900000009");   // the SDK now signs phone:token:/path with a phone not the token's
        Recorder result = new Recorder();
        new HttpMethod().fetchTransKey(ctx, UUID, result);
        assertEquals(Arrays.asList("error", 4003, "sign invalid"), result.await());
    }

    /** Records the first answer of an SDK callback as ["ok", data...] or ["error", code, message]. */
    static class Recorder implements YDBleCallback.GeneralCallback, HttpInterface.GeneralCallback {
        List<Object> answer;

        @Override
        public void onSuccess(Object... data) {
            if (answer == null) {
                answer = new java.util.ArrayList<>(Arrays.asList(data));
                answer.add(0, "ok");
            }
        }

        @Override
        public void onError(int code, String error) {
            if (answer == null) {
                answer = Arrays.asList("error", code, error);
            }
        }

        @Override
        public void onWrong(String error) {
            onError(-1, error);
        }

        List<Object> await() {
            idleUntil(() -> answer != null);
            assertNotNull("no answer", answer);
            return answer;
        }
    }

    /** loopj posts its results to the main looper, which runs only when the test idles it. */
    static void idleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private Object get(Field field) {
        try {
            return field.get(manager);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

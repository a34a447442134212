/*
 * Tests the session calls against a bare LockServer with a fresh YDBleManager and no FakeLock. A
 * good token passed to setAccessToken is stored in SPUtil with the phone. A later fresh manager's
 * initialize uses the stored token and phone to fetch the lock's trans key, which is read here by
 * reflection on mCurTranskey. A refused token leaves nothing stored.
 */
package com.norbetro.ydbleapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dralalia.xinwo.AppHarness;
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

import lockserver.LockServer;

/** The lock SDK's session (setAccessToken, initialize, delAccessToken) against the lock server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * This token differs from LockFixture.TOKEN; the server knows only the tokens added in setUp.
     */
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
        // The lock is registered as owned by this phone.
        server.addLock(UUID, TRANS_KEY, PHONE);
        ctx = RuntimeEnvironment.getApplication();
        // Resets the SDK singletons so no stored state from another test carries over.
        manager = LockFixture.freshManager();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void goodTokenIsStoredAndAfterRestartInitializeFetchesTransKey() throws Exception {
        LockFixture.Recorder session = new LockFixture.Recorder();
        manager.setAccessToken(ctx, TOKEN, session);
        // A successful check answers with the user's name and phone.
        assertEquals(Arrays.asList("ok", "alice", PHONE), session.await());
        assertEquals(TOKEN, SPUtil.getInstance(ctx).get("access_token", ""));
        assertEquals(PHONE, SPUtil.getInstance(ctx).get("phone_number", ""));

        manager = LockFixture.freshManager();   // initialize now signs with the stored token and phone
        // With the BLE feature declared and the adapter enabled, initialize is expected to return
        // 0.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        assertEquals(0, manager.initialize(ctx, UUID));
        // the server sends the trans key AES-encrypted under the token; util.AesUtil must give it back
        Field transKey = YDBleManager.class.getDeclaredField("mCurTranskey");
        transKey.setAccessible(true);
        // The key arrives after initialize returns, so this polls for up to 10000 until the field
        // is no longer empty.
        AppHarness.idleUntil(() -> !"".equals(get(transKey)), 10000);
        assertEquals(TRANS_KEY, get(transKey));

        // After deletion, getAccessToken gives an empty string.
        manager.delAccessToken(ctx);
        assertEquals("", manager.getAccessToken());
    }

    @Test
    public void wrongTokenGetsServersMessage() {
        LockFixture.Recorder session = new LockFixture.Recorder();
        manager.setAccessToken(ctx, "f0e1d2c3b4a59687-unknown", session);
        // The server's code 4001 and its text pass through to onError unchanged.
        assertEquals(Arrays.asList("error", 4001, "access token invalid"), session.await());
        assertEquals("", SPUtil.getInstance(ctx).get("access_token", ""));
    }

    /**
     * Reads from whichever manager is current, wrapping the checked exception so the lambda above
     * can call it.
     */
    private Object get(Field field) {
        try {
            return field.get(manager);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

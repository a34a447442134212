/*
 * Tests bindLock2User and getBatteryInfo end to end, then inspect both the lock and the server.
 * Most tests start from an unbound LockFixture. Each failure test changes one thing: a token the
 * server rejects, a lock that stops advertising, or a stopped server. BindRecorder lets a progress
 * callback count as the first answer, so a refusal reported through onProgress can be asserted
 * like success or error.
 */
package com.norbetro.ydbleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norbetro.ydbleapi.bean.Constants;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.SPUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import lockserver.LockServer;

/** bindLock2User and getBatteryInfo: the SDK meeting the lock and the lock cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LockBindTest {
    /**
     * Created inside each test because tests differ on bound or unbound; tearDown assumes a test
     * has set it.
     */
    private LockFixture fixture;

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void bindRegistersTheLockToTheOwnerWithItsKeyAndBattery() throws Exception {
        fixture = new LockFixture(false);
        // The battery is set before binding so the level the bind reports to the server can be
        // checked.
        fixture.lock.setBattery(64);
        assertEquals(0, fixture.manager.initialize(fixture.ctx, LockFixture.UUID));

        BindRecorder bind = new BindRecorder();
        fixture.manager.bindLock2User(fixture.ctx, LockFixture.UUID, bind);
        // A lone "ok" means onSuccess arrived with no data.
        assertEquals(Arrays.asList("ok"), bind.await());

        LockServer.Lock onServer = fixture.server.lock(LockFixture.UUID);
        assertTrue(onServer.bound);
        assertEquals(LockFixture.PHONE, onServer.owner);
        assertEquals(64, onServer.battery);
        // For example, C4:7F:51:00:12:34 gives SNC47F51001234.
        assertEquals("SN" + LockFixture.ADDRESS.replace(":", ""), onServer.info.get("sn"));   // the lock's config, read over BLE
        assertEquals(LockFixture.ADDRESS, onServer.info.get("mac"));
        // The server made an owner key that was used once, and the lock now holds the same token
        // under that key's id.
        LockServer.Key key = fixture.server.ownerKey(LockFixture.UUID);
        assertEquals(1, key.used);
        assertTrue(fixture.lock.isBound());
        assertEquals(LockFixture.UUID, fixture.lock.uuid());
        assertEquals(key.token, fixture.lock.key(key.id).token);

        // Opening afterwards shows the key written during binding works for a real command.
        LockFixture.Recorder open = new LockFixture.Recorder();
        fixture.manager.openLock(fixture.ctx, LockFixture.UUID, open);
        assertEquals("ok", open.await().get(0));
        assertTrue(fixture.lock.isOpen());
    }

    @Test
    public void bindWithATokenTheServerRefusesReportsItsMessage() throws Exception {
        fixture = new LockFixture(false);
        // The token is written straight into SPUtil, bypassing setAccessToken, so the server never
        // accepted it.
        SPUtil.getInstance(fixture.ctx).put("access_token", "zzzzzzzzzzzzzzzz-revoked");
        // A fresh manager rereads SPUtil, so from here the SDK signs with the refused token.
        fixture.manager = LockFixture.freshManager();
        fixture.manager.initialize(fixture.ctx, LockFixture.UUID);

        BindRecorder bind = new BindRecorder();
        fixture.manager.bindLock2User(fixture.ctx, LockFixture.UUID, bind);
        // The refusal comes through onProgress with REGIST_FAILED and the server's own text, not
        // through onError.
        assertEquals(Arrays.asList("stage", Constants.YD_BLE_PROGRESS_CODE_REGIST_FAILED, "access token invalid"),
                bind.await());
        // After the refusal, neither the server nor the lock is bound.
        assertFalse(fixture.server.lock(LockFixture.UUID).bound);
        assertFalse(fixture.lock.isBound());
    }

    @Test
    public void bindWithNoLockInRangeFailsWhenTheScanEnds() throws Exception {
        fixture = new LockFixture(false);
        // With advertising stopped, a scan finds nothing.
        fixture.lock.stopAdvertising();
        fixture.manager.initialize(fixture.ctx, LockFixture.UUID);

        BindRecorder bind = new BindRecorder();
        fixture.manager.bindLock2User(fixture.ctx, LockFixture.UUID, bind);
        // Advances the main looper 121 s so the scan ends; the answer is then read directly rather
        // than awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        // Error code -1 arrives with the SDK's connection-failure text.
        assertEquals(Arrays.asList("error", -1, "连接门锁失败"), bind.answer);
    }

    @Test
    public void registerFinishWithTheServerDownReportsANetworkError() throws Exception {
        fixture = new LockFixture(false);
        // The server is stopped first, so the HTTP request cannot connect.
        fixture.server.stop();
        LockFixture.Recorder finish = new LockFixture.Recorder();
        // HttpMethod is called directly, without a manager, so code 0 and the network message come
        // from the HTTP layer itself.
        new HttpMethod().registFinish(fixture.ctx, LockFixture.UUID, finish);
        assertEquals(Arrays.asList("error", 0, "连接网络错误"), finish.await());
    }

    @Test
    public void batteryIsReadFromTheLockAndStoredOnTheServer() throws Exception {
        fixture = new LockFixture(true);
        HashMap<String, String> addresses = new HashMap<>();
        addresses.put(LockFixture.UUID, LockFixture.ADDRESS);
        // Writes the uuid-to-address map to the file named after the phone, so the lock's address
        // is on file without calling matchLock.
        FileUtils.syncHashMapToFile(fixture.ctx, addresses, LockFixture.PHONE + "_uuid_addr");
        assertEquals(0, fixture.manager.initialize(fixture.ctx, LockFixture.UUID));

        fixture.lock.setBattery(37);
        LockFixture.Recorder first = new LockFixture.Recorder();
        fixture.manager.getBatteryInfo(fixture.ctx, LockFixture.UUID, first);
        // The result is code 0 followed by the level as a string.
        assertEquals(Arrays.asList("ok", 0, "37"), first.await());
        assertEquals(37, fixture.server.lock(LockFixture.UUID).battery);

        // A changed level shows each call reads the lock again and overwrites the server's value.
        fixture.lock.setBattery(81);
        LockFixture.Recorder second = new LockFixture.Recorder();
        fixture.manager.getBatteryInfo(fixture.ctx, LockFixture.UUID, second);
        assertEquals(Arrays.asList("ok", 0, "81"), second.await());
        assertEquals(81, fixture.server.lock(LockFixture.UUID).battery);
    }

    /** A BindLockCallback's first answer, as LockFixture.Recorder records it; onProgress as ["stage", n, text]. */
    static class BindRecorder extends LockFixture.Recorder implements YDBleCallback.BindLockCallback {
        @Override
        public void onProgress(int stage, String text) {
            // The same answer field is used as Recorder's callbacks, so whichever of progress,
            // success or error comes first is kept.
            if (answer == null) {
                answer = Arrays.asList("stage", stage, text);
            }
        }
    }
}

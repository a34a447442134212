package com.norbetro.ydbleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralalia.xinwo.AppHarness;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.manager.YDBleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

import lock.FakeLock;

/**
 * The SDK's own BLE path meets the lock stand-in, with no server: bindLock2User scans, finds the
 * advertising lock, connects, enables notifications and asks for the lock's config; the lock's
 * 0x81 answer arrives in 20-byte notifications, the SDK parses it into the lock's details and acks it.
 */
@RunWith(RobolectricTestRunner.class)
public class LockLinkTest {

    @Test
    public void bindReadsTheLockConfigOverBle() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        FakeLock lock = FakeLock.install(ctx, "C4:7F:51:00:12:34");
        lock.advertise();
        Field instance = YDBleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        YDBleManager manager = YDBleManager.getInstance();
        assertEquals(0, manager.initialize(ctx, "0123456789abcdef0123456789abcdef"));

        manager.bindLock2User(ctx, "", new YDBleCallback.BindLockCallback() {
            @Override
            public void onError(int errorCode, String e) {
            }

            @Override
            public void onProgress(int stage, String arg1) {
            }

            @Override
            public void onSuccess(Object... arg) {
            }
        });

        assertTrue(AppHarness.idleUntil(() -> !lock.acked().isEmpty(), 10000));
        assertEquals(Collections.singletonList("91/01"), lock.commands());
        Field info = YDBleManager.class.getDeclaredField("mBindLockerInfo");
        info.setAccessible(true);
        assertEquals("SNC47F51001234", ((LockerInfo) info.get(manager)).getSn());
        assertEquals("C4:7F:51:00:12:34", ((LockerInfo) info.get(manager)).getMac());
    }
}

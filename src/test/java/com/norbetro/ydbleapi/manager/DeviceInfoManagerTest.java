/*
 * Stores one record of each kind through a DeviceInfoManager, then restarts the SDK with new
 * singletons. It checks that a second instance reads every record back, including the lock address
 * that matchLock recorded beforehand. Records are built with Gson from JSON, as server data would
 * be, or with setters. Lookups for a uuid nothing was kept for check the empty answers.
 */
package com.norbetro.ydbleapi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.LockFixture;
import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.GatewayInfo;
import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.LockerInfo;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/** The SDK's local records are kept in files and read back after the app restarts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoManagerTest {
    /**
     * A uuid for which no records are ever kept.
     */
    private static final String OTHER = "ffffffffffffffffffffffffffffffff";
    private LockFixture f;

    @After
    public void tearDown() {
        f.stop();
    }

    @Test
    public void recordsAndTheMatchedAddressSurviveARestart() throws Exception {
        f = new LockFixture(true);
        // This instance is used for writing; the next restart gives another one for reading.
        DeviceInfoManager first = restart();
        LockFixture.Recorder match = new LockFixture.Recorder();
        // The anonymous callback forwards success and error to a Recorder and drops stages, so
        // only a final answer is awaited.
        f.manager.matchLock(f.ctx, LockFixture.UUID, new YDBleCallback.matchLockCallback() {
            @Override
            public void onError(int code, String e) {
                match.onError(code, e);
            }

            @Override
            public void onStage(int stage, String text) {
            }

            @Override
            public void onSuccess(Object... data) {
                match.onSuccess(data);
            }
        });
        assertEquals("ok", match.await().get(0));

        Gson gson = new Gson();
        String center = "{\"uuid\":\"gw1\",\"online\":1,\"nickname\":\"hall\"}";
        // Copied into an ArrayList because singletonList cannot be changed.
        first.setCenterList(new ArrayList<>(Collections.singletonList(gson.fromJson(center, GatewayInfo.class))));
        // The locker's parent is the gateway uuid "gw1" from the line above.
        String locker = "{\"uuid\":\"" + LockFixture.UUID + "\",\"name\":\"front door\",\"parent\":\"gw1\",\"bleKey\":{\"id\":3}}";
        first.addLockerInfo(gson.fromJson(locker, LockerInfo.class));
        BleKeyInfo key = new BleKeyInfo();
        key.setUuid(LockFixture.UUID);
        key.setToken("0123456789abcdefghijklmnopqrstuv");
        first.addBleKey(key);
        LockPasswordInfo pwd = new LockPasswordInfo();
        pwd.setId(7);
        pwd.setPwdValue("135790");
        first.updatePwdLocal(new ArrayList<>(Collections.singletonList(pwd)), LockFixture.UUID);
        OpenDoorHistoryInfo event = new OpenDoorHistoryInfo();
        // The time is in milliseconds.
        event.setTime(1700000000000L);
        first.updateHistoryLocal(new ArrayList<>(Collections.singletonList(event)), LockFixture.UUID);

        DeviceInfoManager again = restart();
        // Distinct instances, so the values below come from files and not from memory.
        assertNotSame(first, again);
        assertEquals("front door", again.getLockerInfo(LockFixture.UUID).getName());
        assertEquals("hall", again.getCenterInfo("gw1").getNickname());
        // equal copies, as from the server, are found
        assertTrue(again.findLockerInfo(gson.fromJson(locker, LockerInfo.class)));
        assertTrue(again.findCenterInfo(gson.fromJson(center, GatewayInfo.class)));
        assertEquals(key.getToken(), again.getBleKey(LockFixture.UUID).getToken());
        assertEquals("135790", again.findPwd(LockFixture.UUID, 7).getPwdValue());
        assertEquals(1700000000000L, again.syncHistoryFromFile(LockFixture.UUID).get(0).getTime());
        // Both lookups return the address recorded by matchLock; getAddressByUuid also takes the
        // phone.
        assertEquals(LockFixture.ADDRESS, again.getAddressByUuid(LockFixture.UUID, LockFixture.PHONE));
        assertEquals(LockFixture.ADDRESS, again.fingAddrByUuid(LockFixture.UUID));
        // a lock nothing was kept for: no records, no address
        assertNull(again.getLockerInfo(OTHER));
        assertTrue(again.syncHistoryFromFile(OTHER).isEmpty());
        // A missing address is an empty string, not null.
        assertEquals("", again.fingAddrByUuid(OTHER));
    }

    /** The app starts again: new SDK singletons; initialize (with the stored session) makes the DeviceInfoManager. */
    private DeviceInfoManager restart() throws Exception {
        f.manager = LockFixture.freshManager();
        // The stored session lets initialize return 0 without a new setAccessToken call.
        assertEquals(0, f.manager.initialize(f.ctx, LockFixture.UUID));
        DeviceInfoManager manager = DeviceInfoManager.getInstance(f.ctx);
        assertNotNull(manager);
        return manager;
    }
}

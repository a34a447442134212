/*
 * Tests the owner's BLE key management through LockFixture's manager, server and lock. setUp
 * registers two more users with the server. Each call reports through a Recorder whose await
 * returns the result list: "ok" followed by data, or "error", a code and a message. The main test
 * runs in a fixed order: give keys, list them, withdraw Bob's, sync the lock's key ids with the
 * server's, then fetch and reset the owner's key. Each step relies on the state the earlier ones
 * left. Two more tests cover an unknown lock and a server that is down.
 */
package com.norbetro.ydbleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.norbetro.ydbleapi.bean.BleKeyInfo;
import com.norbetro.ydbleapi.bean.DeviceInfo;
import com.norbetro.ydbleapi.bean.SlaveUserInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.util.AesUtil;
import com.norbetro.ydbleapi.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The owner gives, lists and withdraws other users' BLE keys, syncs the lock's key ids and resets its own key. */
@RunWith(RobolectricTestRunner.class)
public class BleKeysTest {
    private static final String BOB = "13800000002";
    private static final String CAROL = "13800000003";

    private LockFixture f;

    @Before
    public void setUp() throws Exception {
        f = new LockFixture(true);
        f.server.addUser("b0b0b0b0b0b0b0b0-bob", BOB, "bob");
        f.server.addUser("c0c0c0c0c0c0c0c0-carol", CAROL, "carol");
    }

    @After
    public void tearDown() {
        f.stop();
    }

    @Test
    public void ownerGivesListsWithdrawsSyncsAndResetsKeys() throws Exception {
        // Bob gets status 1 with end 0, and Carol status 2 ending at 1900000000. The list returns
        // them in that order with those fields.
        assertEquals(Collections.singletonList("ok"), give(BOB, "Bob", permission(1, 0)));
        assertEquals(Collections.singletonList("ok"), give(CAROL, "Carol", permission(2, 1900000000L)));
        List<SlaveUserInfo> users = list();
        assertEquals(2, users.size());
        assertEquals(Arrays.asList(BOB, 1), Arrays.asList(users.get(0).getPhone(), users.get(0).getPermission().getStatus()));
        assertEquals(Arrays.asList(CAROL, "Carol", 2, 1900000000L), Arrays.asList(users.get(1).getPhone(),
                users.get(1).getNickname(), users.get(1).getPermission().getStatus(), users.get(1).getPermission().getEnd()));

        // Keys are put on the lock directly under the server's key ids. After the server withdraws
        // Bob's key, the lock still holds it until the sync.
        for (String phone : new String[] {BOB, CAROL}) {   // both have used their keys on the lock
            f.lock.addKey(f.server.key(LockFixture.UUID, phone).id, "t".repeat(32), "s".repeat(16), 1, 0, 0);
        }
        LockFixture.Recorder withdrawn = new LockFixture.Recorder();
        f.manager.delBleKeyOfServer(f.ctx, LockFixture.UUID, BOB, withdrawn);
        assertEquals(Collections.singletonList("ok"), withdrawn.await());
        users = list();   // signed as the owner again
        assertEquals(1, users.size());
        assertEquals(CAROL, users.get(0).getPhone());

        // the lock still holds Bob's key; the app names the ids the server keeps
        HashMap<String, String> addresses = new HashMap<>();
        addresses.put(LockFixture.UUID, LockFixture.ADDRESS);
        // The UUID-to-address map is saved under the owner's phone plus "_uuid_addr" before
        // initialize, which is asserted to return 0.
        FileUtils.syncHashMapToFile(f.ctx, addresses, LockFixture.PHONE + "_uuid_addr");
        assertEquals(0, f.manager.initialize(f.ctx, LockFixture.UUID));
        // The owner's and Carol's ids are kept. After the sync, both the lock and the server hold
        // exactly this list in this order, with Bob's id gone.
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(f.server.ownerKey(LockFixture.UUID).id,
                f.server.key(LockFixture.UUID, CAROL).id));
        LockFixture.Recorder synced = new LockFixture.Recorder();
        f.manager.updateBleKeyListOfLock(f.ctx, LockFixture.UUID, ids, synced);
        assertEquals(Collections.singletonList("ok"), synced.await());
        assertEquals(ids, f.lock.keyIds());
        assertEquals(ids, f.server.lock(LockFixture.UUID).bleIds);

        LockFixture.Recorder fetched = new LockFixture.Recorder();
        f.manager.getBleKeyFromServer(f.ctx, LockFixture.UUID, fetched);
        // Element 1 of the fetch result is the owner's BleKeyInfo; its token must equal the one
        // the lock holds for the owner's key id.
        String old = ((BleKeyInfo) fetched.await().get(1)).getToken();
        assertEquals(f.lock.key(f.server.ownerKey(LockFixture.UUID).id).token, old);
        LockFixture.Recorder reset = new LockFixture.Recorder();
        f.manager.resetBleKey(f.ctx, LockFixture.UUID, reset);
        // The reset's DeviceInfo carries the new token AES-CBC encrypted, and it is decrypted with
        // the first 16 characters of LockFixture.TOKEN. The result must differ from the old token
        // and match the server's new owner key.
        String fresh = AesUtil.cbcDecrypt(((DeviceInfo) reset.await().get(1)).getToken().getToken(),
                LockFixture.TOKEN.substring(0, 16));
        assertNotEquals(old, fresh);
        assertEquals(f.server.ownerKey(LockFixture.UUID).token, fresh);
    }

    @Test
    public void keyForUnknownLockIsRefused() {
        LockFixture.Recorder r = new LockFixture.Recorder();
        // A UUID the server does not know gives error 4004 with "lock not found".
        f.manager.sendBleKey2User(f.ctx, "fedcba9876543210fedcba9876543210", BOB, "Bob", new YDPermission(), r);
        assertEquals(Arrays.asList("error", 4004, "lock not found"), r.await());
    }

    @Test
    public void userCheckWithTheServerDownReportsANetworkError() {
        // With the server stopped the HTTP call cannot connect, and the Recorder gets code 0 with
        // the network error message.
        f.server.stop();
        LockFixture.Recorder r = new LockFixture.Recorder();
        new HttpMethod().checkTargetUserExist(f.ctx, LockFixture.UUID, r);
        assertEquals(Arrays.asList("error", 0, "连接网络错误"), r.await());
    }

    private static YDPermission permission(int status, long end) {
        YDPermission p = new YDPermission();
        p.setStatus(status);
        p.setEnd(end);
        return p;
    }

    /**
     * Wraps one manager call and blocks on the Recorder. list works the same way, asserting "ok"
     * and then casting element 1 of the stored answer.
     */
    private List<Object> give(String phone, String name, YDPermission permission) {
        LockFixture.Recorder r = new LockFixture.Recorder();
        f.manager.sendBleKey2User(f.ctx, LockFixture.UUID, phone, name, permission, r);
        return r.await();
    }

    @SuppressWarnings("unchecked")
    private List<SlaveUserInfo> list() {
        LockFixture.Recorder r = new LockFixture.Recorder();
        f.manager.getBleKeyListFromServer(f.ctx, LockFixture.UUID, r);
        assertEquals("ok", r.await().get(0));
        return (List<SlaveUserInfo>) r.answer.get(1);
    }
}

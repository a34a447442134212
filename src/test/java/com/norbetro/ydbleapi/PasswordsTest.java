/*
 * Each test starts from a bound, matched lock. writeSyncFetchDeleteAndSendNew runs its steps in
 * order on shared state, so each assertion depends on every step before it. call wraps one SDK
 * call in a new PwdRecorder and blocks until its first answer. password builds a LockPasswordInfo
 * whose YDPermission carries the same status and the given window.
 */
package com.norbetro.ydbleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.bean.LockPasswordInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import lock.FakeLock;

/**
 * Passwords, through YDBleManager with the lock and lock-cloud stand-ins: written to the lock, the lock's
 * list synchronised to the server and fetched back, deleted from the lock (and forcibly from the server), a
 * new password asked of the server for another user.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordsTest {
    private LockFixture f;

    /** An OperatePwdCallback / matchLockCallback that records the first answer; stages are only progress. */
    static class PwdRecorder extends LockFixture.Recorder
            implements YDBleCallback.OperatePwdCallback, YDBleCallback.matchLockCallback {
        /**
         * Left empty so progress never becomes the recorded answer; only success or error ends
         * await.
         */
        @Override
        public void onStage(int stage, String text) {
        }
    }

    @Before
    public void setUp() throws Exception {
        f = new LockFixture(true);
        assertEquals(0, f.manager.initialize(f.ctx, LockFixture.UUID));
        PwdRecorder match = new PwdRecorder();
        f.manager.matchLock(f.ctx, LockFixture.UUID, match);   // the lock's address on file, the link up
        assertEquals("ok", match.await().get(0));
    }

    @After
    public void tearDown() {
        f.stop();
    }

    /**
     * Fails the test through Recorder.await if op produces no answer in time.
     */
    private List<Object> call(Consumer<PwdRecorder> op) {
        PwdRecorder r = new PwdRecorder();
        op.accept(r);
        return r.await();
    }

    /**
     * The status is set both on the password and on its permission.
     */
    private static LockPasswordInfo password(int id, String digits, int status, long begin, long end) {
        LockPasswordInfo p = new LockPasswordInfo();
        YDPermission permission = new YDPermission();
        permission.setStatus(status);
        permission.setBegin(begin);
        permission.setEnd(end);
        p.setId(id);
        p.setPwdValue(digits);
        p.setStatus(status);
        p.setPermission(permission);
        return p;
    }

    /**
     * Ids come in the order FakeLock lists its passwords.
     */
    private static List<Integer> lockIds(FakeLock lock) {
        List<Integer> ids = new ArrayList<>();
        for (FakeLock.Password p : lock.passwords()) {
            ids.add(p.id);
        }
        return ids;
    }

    @Test
    public void writeSyncFetchDeleteAndSendNew() {
        // Both values are in seconds; end is one day later, 86400 s on.
        long begin = System.currentTimeMillis() / 1000;
        long end = begin + 86400;
        // Password 1 has status 1 and a zero begin and end; password 2 has status 2 and the
        // one-day window.
        assertEquals("ok", call(r -> f.manager.writePassword2Lock(f.ctx, LockFixture.UUID,
                password(1, "123456", 1, 0, 0), r)).get(0));
        assertEquals("ok", call(r -> f.manager.writePassword2Lock(f.ctx, LockFixture.UUID,
                password(2, "654321", 2, begin, end), r)).get(0));
        assertEquals(Arrays.asList(1, 2), lockIds(f.lock));
        assertEquals("654321", f.lock.password(2).digits);

        List<Object> got = call(r -> f.manager.getPasswordsFromServer(f.ctx, LockFixture.UUID, r));
        @SuppressWarnings("unchecked")
        List<LockPasswordInfo> list = (List<LockPasswordInfo>) got.get(1);
        // Sorted by id so the check does not rely on the server's order; subtraction is safe for
        // ids this small.
        list.sort((a, b) -> a.getId() - b.getId());
        assertEquals(2, list.size());
        assertEquals("123456", list.get(0).getPwdValue());
        assertEquals(1, list.get(0).getPermission().getStatus());
        assertEquals("654321", list.get(1).getPwdValue());
        // Status, begin and end of password 2 come back from the server unchanged.
        assertEquals(Arrays.asList(2L, begin, end), Arrays.asList((long) list.get(1).getPermission().getStatus(),
                list.get(1).getPermission().getBegin(), list.get(1).getPermission().getEnd()));

        // With force false, deleting id 1 still removes it from the server as well as from the
        // lock.
        assertEquals("ok", call(r -> f.manager.delPasswordOfLock(f.ctx, LockFixture.UUID, 1, false, r)).get(0));
        assertEquals(Collections.singletonList(2), lockIds(f.lock));
        assertEquals(Collections.singleton(2), f.server.lock(LockFixture.UUID).passwords.keySet());

        // With force true, the client sends a request to /v1/delete_password, as checked below.
        assertEquals("ok", call(r -> f.manager.delPasswordOfLock(f.ctx, LockFixture.UUID, 2, true, r)).get(0));
        assertTrue(f.lock.passwords().isEmpty());
        assertTrue(f.server.lock(LockFixture.UUID).passwords.isEmpty());
        assertTrue(f.server.requests().contains("POST /v1/delete_password"));

        // Id 2 is reused after its deletion, now for another user with the same window.
        assertEquals("ok", call(r -> f.manager.sendNewPassword(f.ctx, LockFixture.UUID, 2, "bob", "13800000002",
                begin, end, r)).get(0));
        got = call(r -> f.manager.getPasswordsFromServerWithoutUpdate(f.ctx, LockFixture.UUID, r));
        // The first listed entry carries the name given to sendNewPassword.
        assertEquals("bob", ((LockPasswordInfo) ((List<?>) got.get(1)).get(0)).getName());
    }

    @Test
    public void deletingAnIdTheLockDoesNotHoldIsAnError() {
        // Id 9 was never written; the lock's own result code becomes the error code, together with
        // the SDK's delete-failure text.
        assertEquals(Arrays.asList("error", FakeLock.RESULT_NO_SUCH_ID, "删除密码失败"),
                call(r -> f.manager.delPasswordOfLock(f.ctx, LockFixture.UUID, 9, false, r)));
    }
}

/*
 * Each test drives YDBleManager against FakeLock and LockServer through LockFixture, with the lock
 * bound and matched in setUp. History is seeded into FakeLock with timestamps in seconds. It is
 * then fetched through getOpenDoorHistoryFromServer, or through the upload call followed by the
 * read-without-update call. Results are checked on the returned OpenDoorHistoryInfo times, on the
 * events and uploads the server holds, and on the commands the lock received. Answers records
 * stages and the first success, so each call can be awaited with AppHarness.idleUntil.
 */
package com.norbetro.ydbleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dralalia.xinwo.AppHarness;
import com.norbetro.ydbleapi.bean.OpenDoorHistoryInfo;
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

import lock.FakeLock;

/** Open-door history read from the lock over BLE, uploaded to the lock cloud and read back from it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private LockFixture f;

    @Before
    public void setUp() throws Exception {
        // Passing true makes the server list the lock as the owner's and gives the lock the
        // owner's key, which matchLock needs in order to succeed.
        f = new LockFixture(true);
        assertEquals(0, f.manager.initialize(f.ctx, LockFixture.UUID));
        Answers match = new Answers();
        f.manager.matchLock(f.ctx, LockFixture.UUID, match);
        // Every test in this class relies on this match having succeeded before its own history
        // calls.
        assertNotNull(match.await());
    }

    @After
    public void tearDown() {
        f.stop();
    }

    @Test
    public void historyIsReadUploadedOnceAndReturned() {
        // FakeLock takes whole seconds, while getTime on the results is in milliseconds; hence the
        // division here and the multiplication by 1000 below.
        long now = System.currentTimeMillis() / 1000;
        // i runs 3, 2, 1, so records are added oldest first: now-300, now-200, now-100.
        for (int i = 3; i >= 1; i--) {
            f.lock.addHistory(FakeLock.EVENT_OPEN, FakeLock.SOURCE_BLE_KEY, 1, now - i * 100);
        }
        // The expected order is newest first, the reverse of insertion.
        List<Long> times = Arrays.asList((now - 100) * 1000, (now - 200) * 1000, (now - 300) * 1000);

        assertEquals(times, times(history()));
        // A second read gives the same three records, not six.
        assertEquals(times, times(history()));
        // Three events after two reads shows the history reached the server only once.
        assertEquals(3, f.server.lock(LockFixture.UUID).events.size());
        // The last upload body is an empty JSON array, so the second read sent nothing new.
        assertEquals("[]", last(f.server.lock(LockFixture.UUID).uploads));
    }

    @Test
    public void fortyFiveRecordsComeInTwoBatches() {
        // Starting 1000 s back with 10 s steps puts the last record at start+440, still before
        // now.
        long start = System.currentTimeMillis() / 1000 - 1000;
        for (int i = 0; i < 45; i++) {
            f.lock.addHistory(FakeLock.EVENT_OPEN, FakeLock.SOURCE_BLE_KEY, 1, start + i * 10);
        }
        Answers upload = new Answers();
        // The upload must finish before the server-only read below, which counts what it stored.
        f.manager.uploadOpenDoorHistory2Server(f.ctx, LockFixture.UUID, upload);
        upload.await();

        Answers read = new Answers();
        f.manager.getOpenDoorHistoryFromServerWithoutUpdate(f.ctx, LockFixture.UUID, 0, 0, 50, read);
        assertEquals(45, ((List<?>) read.await().get(0)).size());
        // The lock received command "91/22" twice while handing over the 45 records.
        assertEquals(2, Collections.frequency(f.lock.commands(), "91/22"));
    }

    @Test
    public void anUnknownLockIsReportedAsAStage() {
        Answers answers = new Answers();
        // This uuid was never added to the server.
        f.manager.getOpenDoorHistoryFromServer(f.ctx, "ffffffffffffffffffffffffffffffff", 0, 0, 10, answers);
        // The wait is on stages, not on success, because this call ends in onError, which Answers
        // records as a stage.
        AppHarness.idleUntil(() -> answers.stages.contains(4004), 20000);
        // Exactly one code arrives, 4004, with no progress stages before it.
        assertEquals(Collections.singletonList(4004), answers.stages);
    }

    private List<OpenDoorHistoryInfo> history() {
        Answers answers = new Answers();
        f.manager.getOpenDoorHistoryFromServer(f.ctx, LockFixture.UUID, 0, 0, 10, answers);
        @SuppressWarnings("unchecked")
        List<OpenDoorHistoryInfo> list = (List<OpenDoorHistoryInfo>) answers.await().get(0);
        return list;
    }

    /**
     * Keeps the list's order, so order is part of every comparison made with it.
     */
    private static List<Long> times(List<OpenDoorHistoryInfo> list) {
        List<Long> times = new ArrayList<>();
        for (OpenDoorHistoryInfo info : list) {
            times.add(info.getTime());
        }
        return times;
    }

    private static String last(List<String> list) {
        // Returns null on an empty list, so a missing upload fails the assertion instead of
        // throwing an index error.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Stages as they come, and the first success or error of a history, match or upload callback. */
    static class Answers implements YDBleCallback.HistoryCallback, YDBleCallback.matchLockCallback,
            YDBleCallback.GeneralCallback {
        /**
         * Holds onStage values and onError codes together, in arrival order.
         */
        final List<Integer> stages = new ArrayList<>();
        List<Object> success;

        @Override
        public void onStage(int stage, String text) {
            stages.add(stage);
        }

        @Override
        public void onSuccess(Object... data) {
            // Only the first onSuccess is kept; later calls are ignored.
            if (success == null) {
                success = Arrays.asList(data);
            }
        }

        @Override
        public void onError(int code, String error) {
            // Since errors land in stages, await times out on an error, and its failure message
            // then shows the code.
            stages.add(code);
        }

        List<Object> await() {
            AppHarness.idleUntil(() -> success != null, 20000);
            // Fails with the stages seen so far if no success arrived within the wait.
            assertNotNull("no answer; stages " + stages, success);
            return success;
        }
    }
}

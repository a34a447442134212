/*
 * Tests getBleKeyVerify from the page against a LockFixture, which is stopped after each case. The
 * page sends four strings, with the token second and the lock UUID fourth. await idles the main
 * looper until the page has an answer or 20 s pass. The tests then check the answer text and
 * whether the lock opened.
 */
package com.dralalia.xinwo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbetro.ydbleapi.LockFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page opens the smart lock through DZFPlugin getBleKeyVerify (token, match, open). */
@RunWith(RobolectricTestRunner.class)
public class PageLockTest {
    private LockFixture fixture;

    @After
    public void tearDown() {
        fixture.stop();
    }

    private static String await(MainActivity activity) {
        StringBuilder page = new StringBuilder();
        // answers pops the queue, so each poll's text is appended and nothing already popped is
        // lost. An empty string means no answer yet.
        AppHarness.idleUntil(() -> page.append(AppHarness.answers(activity)).length() > 0, 20000);
        return page.toString();
    }

    @Test
    public void pageOpensTheLock() throws Exception {
        fixture = new LockFixture(true);
        MainActivity activity = AppHarness.start();
        AppHarness.exec(activity, "getBleKeyVerify", "[\"\",\"" + LockFixture.TOKEN + "\",\"\",\"" + LockFixture.UUID + "\"]");
        String page = await(activity);
        assertTrue(page, page.contains("开锁成功"));
        assertTrue(fixture.lock.isOpen());
    }

    @Test
    public void wrongTokenGivesThePageTheErrorAndTheLockStaysShut() throws Exception {
        fixture = new LockFixture(true);
        MainActivity activity = AppHarness.start();
        // An unknown token must leave the page with the "access token invalid" text, and the lock
        // must not open.
        AppHarness.exec(activity, "getBleKeyVerify", "[\"\",\"f0e1d2c3b4a59687-unknown\",\"\",\"" + LockFixture.UUID + "\"]");
        String page = await(activity);
        assertTrue(page, page.contains("access token invalid"));
        assertFalse(fixture.lock.isOpen());
    }
}

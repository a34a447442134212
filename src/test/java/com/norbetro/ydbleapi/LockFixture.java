package com.norbetro.ydbleapi;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.dralalia.xinwo.AppHarness;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.manager.DeviceInfoManager;
import com.norbetro.ydbleapi.manager.YDBleManager;
import com.norbetro.ydbleapi.util.SPUtil;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lock.FakeLock;
import lockserver.LockServer;

/** The lock cloud stand-in and a lock stand-in, with a fresh YDBleManager whose session is the owner's. */
public class LockFixture {
    public static final String TOKEN = "a1b2c3d4e5f6a7b8-owner";
    public static final String PHONE = "13800000001";
    public static final String UUID = "0123456789abcdef0123456789abcdef";
    public static final String TRANS_KEY = "Tk7uVb2QxL9pZr4M";
    public static final String ADDRESS = "C4:7F:51:00:12:34";

    public final Context ctx = RuntimeEnvironment.getApplication();
    public final LockServer server;
    public final FakeLock lock;
    public YDBleManager manager;

    /** bound: the server holds the lock as the owner's and the lock holds the owner's key. */
    public LockFixture(boolean bound) throws Exception {
        server = LockServer.start();
        server.addUser(TOKEN, PHONE, "alice");
        // The owner is set only when bound; null leaves the lock without an owner on the server.
        server.addLock(UUID, TRANS_KEY, bound ? PHONE : null);
        lock = FakeLock.install(ctx, ADDRESS);
        if (bound) {
            // The lock gets the same UUID and trans key as the server, plus the server's owner
            // key.
            lock.seedBound(UUID, TRANS_KEY);
            LockServer.Key key = server.ownerKey(UUID);
            lock.addKey(key.id, key.token, key.secret, 1, 0, 0);
        }
        lock.advertise();
        // A fresh manager keeps one test's session out of the next.
        manager = freshManager();
        Recorder session = new Recorder();
        manager.setAccessToken(ctx, TOKEN, session);
        // The constructor returns only once the server has answered setAccessToken; the answer
        // itself is not checked.
        session.await();
    }

    /** A new YDBleManager, as after the app restarts (SPUtil's and DeviceInfoManager's instances go too). */
    public static YDBleManager freshManager() throws Exception {
        // The field names must match the SDK's static singleton fields. Nulling them makes the
        // next getInstance build new instances.
        for (Field instance : new Field[] {YDBleManager.class.getDeclaredField("instance"),
                SPUtil.class.getDeclaredField("mInstance"), DeviceInfoManager.class.getDeclaredField("mManager")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return YDBleManager.getInstance();
    }

    public void stop() {
        // Only the server is stopped; the lock is not.
        server.stop();
    }

    /** Records the first answer of an SDK callback as ["ok", data...], ["error", code, message] or ["stage", n, text]. */
    public static class Recorder implements YDBleCallback.GeneralCallback, HttpInterface.GeneralCallback {
        public List<Object> answer;

        @Override
        public void onSuccess(Object... data) {
            if (answer == null) {
                // This is copied into an ArrayList because Arrays.asList is fixed-size, and add(0)
                // on it would throw UnsupportedOperationException.
                answer = new ArrayList<>(Arrays.asList(data));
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
            // onWrong is reported as error code -1.
            onError(-1, error);
        }

        public List<Object> await() {
            // The helper waits up to 20000 and fails with "no answer" if nothing came.
            AppHarness.idleUntil(() -> answer != null, 20000);
            assertNotNull("no answer", answer);
            return answer;
        }
    }
}

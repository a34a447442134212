package com.dralalia.xinwo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.norbetro.ydbleapi.LockFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gate.GateDevice;

/**
 * Starts the app here: MainActivity in Robolectric (the Android host), with the lock cloud, a lock and a gate
 * from stubs/, then does the page's actions named in -Dapp.actions (comma-separated: getBleKeyVerify,
 * openGateDoor, getDeviceData, isInMainThread) and prints what the page and the Toasts show.
 * Not part of the test run: see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // These run for the whole loop and are stopped at the end.
        LockFixture stands = new LockFixture(true);
        GateDevice gate = new GateDevice(GateTest.SN, GateTest.MAC, GateTest.DEV_KEY);
        gate.startAdvertising();
        MainActivity activity = AppHarness.start();
        System.out.println("started: " + AppHarness.webView(activity).getUrl());
        // This is the default action list when -Dapp.actions is not given.
        String actions = System.getProperty("app.actions", "isInMainThread,getDeviceData,openGateDoor,getBleKeyVerify");
        for (String action : actions.split(",")) {
            String args = "[]";
            if (action.equals("openGateDoor")) {
                args = GateTest.gateArg(GateTest.MAC, GateTest.DEV_KEY);
            } else if (action.equals("getBleKeyVerify")) {
                args = "[\"\",\"" + LockFixture.TOKEN + "\",\"\",\"" + LockFixture.UUID + "\"]";
            }
            // The reset keeps each printed Toast to the action that made it; with none, null is
            // printed.
            ShadowToast.reset();
            AppHarness.exec(activity, action, args);
            // The condition is never true, so each action gets the full 6 s of real time while the
            // looper clock moves on.
            AppHarness.idleUntil(() -> false, 6000);
            System.out.println(action + " -> page: " + AppHarness.answers(activity)
                    + " | toast: " + ShadowToast.getTextOfLatestToast());
        }
        gate.stopAdvertising();
        stands.stop();
    }
}

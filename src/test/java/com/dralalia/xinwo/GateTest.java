/*
 * Tests the gate actions the page can call. openGateDoor is judged by the last Toast and by the
 * GateDevice's open count, and getDeviceData by the encoded answers the page receives. Before each
 * test, BLE support and the Bluetooth adapter are switched on in Robolectric. Time is driven
 * through the main looper's clock, so the SDK's timeouts and scan timers pass in fake
 * milliseconds. The last test also calls LibDevModel.scanDevice directly to check its return
 * codes.
 */
package com.dralalia.xinwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.synotor.sdk.LibDevModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import gate.GateDevice;

/** The page opens a gate and scans for gates, against the gate stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    static final String SN = "GT00000001";
    static final String MAC = "C0:11:22:33:44:55";
    static final String DEV_KEY = "00112233445566778899AABBCCDDEEFF";

    /** The page's "sn=..=mac=..=key=.." with a 68-character ekey: device key, two phones, card, res, tag. */
    static String gateArg(String mac, String devKey) {
        // The ekey is the 32 hex digits of the device key, then two 11-digit phones, a 10-digit
        // card, a 1-character res and a 3-character tag: 32+11+11+10+1+3 = 68.
        return "[\"sn=" + SN + "=mac=" + mac + "=key=" + devKey + "13800000001" + "13900000002" + "0000001234" + "1" + "TAG" + "\"]";
    }

    static String toastAfterOpen(MainActivity activity, String arg, long fakeMs) {
        // The reset keeps a Toast from an earlier open from passing for this one. The result is
        // read only after fakeMs of looper time.
        ShadowToast.reset();
        AppHarness.exec(activity, "openGateDoor", arg);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fakeMs));
        return ShadowToast.getTextOfLatestToast();
    }

    @Before
    public void phoneWithBluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void pageOpensGateWithItsKeyOnly() {
        GateDevice gate = new GateDevice(SN, MAC, DEV_KEY);
        MainActivity activity = AppHarness.start();
        // With the matching key the gate opens once and the Toast reads "Success". A key that
        // differs in its first byte gets device status 1, shown as "Failure:1", and the open count
        // stays at 1.
        assertEquals("Success", toastAfterOpen(activity, gateArg(MAC, DEV_KEY), 1000));
        assertEquals(1, gate.timesOpened());
        assertEquals("Failure:1", toastAfterOpen(activity, gateArg(MAC, "FF112233445566778899AABBCCDDEEFF"), 1000));
        assertEquals(1, gate.timesOpened());
    }

    @Test
    public void openFailuresReachThePage() {
        MainActivity activity = AppHarness.start();
        // no gate answers at this address: the SDK gives up after 10 s
        assertEquals("Failure:-104", toastAfterOpen(activity, gateArg("C0:11:22:33:44:66", DEV_KEY), 11000));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, the refusal comes with no looper time at all.
        assertEquals("Failure:-101", toastAfterOpen(activity, gateArg(MAC, DEV_KEY), 0));
    }

    @Test
    public void pageScanGetsEachGateSerialThenTheEnd() {
        GateDevice gate = new GateDevice(SN, MAC, DEV_KEY);
        gate.startAdvertising();
        MainActivity activity = AppHarness.start();
        AppHarness.exec(activity, "getDeviceData", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        String page = AppHarness.answers(activity);
        // S11 means success with the callback kept (1) and the OK status, so more answers can
        // follow, and s marks a string. The serial appears exactly once, and the closing "S01 cb
        // s" is the empty serial with the callback released.
        assertTrue(page, page.contains("S11 cb s" + SN));
        assertEquals(page, page.indexOf(SN), page.lastIndexOf(SN));
        assertTrue(page, page.endsWith("S01 cb s"));
        gate.stopAdvertising();
    }

    @Test
    public void aNewScanIsNotEndedByTheEarlierScansTimer() {
        // The second scan starts 3000 ms into the first. At 6000 ms the first scan's 5 s timer has
        // passed, yet nothing may arrive. The end comes only at 3000+2100 = 5100 ms after the
        // second start.
        MainActivity activity = AppHarness.start();
        AppHarness.exec(activity, "getDeviceData", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        AppHarness.exec(activity, "getDeviceData", "[]");
        // Drops whatever the first scan has sent, so only what follows the second exec is checked.
        AppHarness.answers(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("", AppHarness.answers(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(AppHarness.answers(activity).endsWith("S01 cb s"));
    }

    @Test
    public void scanRefusesBluetoothOffAndBadScanTime() {
        MainActivity activity = AppHarness.start();
        // A 61 s scan time is refused with -109 while Bluetooth is still on; with it off, -101 is
        // returned.
        assertEquals(-109, LibDevModel.scanDevice(activity, true, 61, null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(-101, LibDevModel.scanDevice(activity, true, 5, null));
        AppHarness.exec(activity, "getDeviceData", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        // The 12 is the length of "F09 cb n-101": F for failure, 0 for a callback not kept, status
        // 9, and the number -101.
        assertEquals("12 F09 cb n-101", AppHarness.answers(activity));
    }
}

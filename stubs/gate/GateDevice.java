/*
 * A stand-in for the BLE gate door (an access-control reader), for tests and runs here, met through
 * Robolectric's Bluetooth shadows. It advertises its serial in the scan record ScanDevice reads (bytes 5-6
 * B8 5C, byte 15 = 14, byte 16 = 0x09 local name "GT-" + the 10-character serial, serial at 20-29), and
 * accepts a GATT link on the ids com.synotor.sdk.LibDevModel uses: service fff0, the phone writes to fff2,
 * the gate notifies on fff1 once the phone has enabled it. It speaks the frames in ResolveUtils' class
 * comment (0xAA | len | body | xor, in chunks of 20 bytes): a random request (01 | key_from | phone) gets
 * 01 | 00 | 8 random bytes; an open command (02 | XXTEA(len | random | pad) under the device key) opens the
 * door and gets 02 | 00 when it holds the random just handed out, else 02 | 01. Other commands get
 * cmd | 03 (not kept here). Its answers arrive on the main looper.
 */
package gate;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class GateDevice {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte HEAD = (byte) 0xAA;
    static final byte CMD_GET_RAND = 0x01;
    static final byte CMD_OPEN = 0x02;
    static final byte OK = 0x00;
    static final byte KEY_ERROR = 0x01;
    static final byte NOT_KEPT = 0x03;
    static final int ADVERTISING_MS = 100;
    static final int RSSI = -60;

    private final String serial;
    private final String mac;
    private final int[] key;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom rng = new SecureRandom();
    private boolean advertising;
    private int opened;

    /** serial: 10 characters; devKeyHex: the 32 hex characters the gate's ekeys start with. */
    public GateDevice(String serial, String mac, String devKeyHex) {
        this.serial = serial;
        this.mac = mac;
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++) {
            k[i] = (byte) Integer.parseInt(devKeyHex.substring(2 * i, 2 * i + 2), 16);
        }
        this.key = words(k);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("GT-" + serial);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** How many times the door has opened. */
    public int timesOpened() {
        return opened;
    }

    /** Advertises every 100 ms to whoever is scanning, until stopAdvertising. */
    public void startAdvertising() {
        advertising = true;
        handler.post(advertise);
    }

    public void stopAdvertising() {
        advertising = false;
        handler.removeCallbacks(advertise);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            byte[] record = scanRecord();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                cb.onLeScan(device, RSSI, record);
            }
            if (advertising) {
                handler.postDelayed(this, ADVERTISING_MS);
            }
        }
    };

    /** Flags, manufacturer data (company B8 5C), then the complete local name "GT-" + serial; 62 bytes. */
    private byte[] scanRecord() {
        byte[] r = new byte[62];
        byte[] name = ("GT-" + serial).getBytes(StandardCharsets.US_ASCII);
        byte[] head = {0x02, 0x01, 0x06, 0x0B, (byte) 0xFF, (byte) 0xB8, 0x5C, 0x01, 0, 0, 0, 0, 0, 0, 0,
                (byte) (name.length + 1), 0x09};
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(name, 0, r, head.length, name.length);
        return r;
    }

    /** A phone connects: the gate's service shows up and the link comes up a moment later. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback(), notify));
        handler.post(() -> shadow.notifyConnection(mac));
    }

    /** One phone's link: passes every callback on to the phone and reads what the phone writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback phone;
        private final BluetoothGattCharacteristic notify;
        private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
        private boolean notifying;
        private byte[] random;

        Link(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.phone = phone;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = CCCD.equals(d.getUuid()) && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] chunk = ch.getValue().clone();
            phone.onCharacteristicWrite(g, ch, status);
            if (WRITE.equals(ch.getUuid())) {
                receive(chunk);
            }
        }

        private void receive(byte[] chunk) {
            rx.write(chunk, 0, chunk.length);
            byte[] buf = rx.toByteArray();
            if (buf[0] != HEAD) {
                rx.reset();
                return;
            }
            if (buf.length < 2 || buf.length < (buf[1] & 0xFF) + 3) {
                return;
            }
            rx.reset();
            int len = buf[1] & 0xFF;
            byte[] body = Arrays.copyOfRange(buf, 2, 2 + len);
            if (xor(buf, 1, len + 1) == buf[len + 2]) {
                answer(body);
            }
        }

        private void answer(byte[] body) {
            if (body[0] == CMD_GET_RAND) {
                random = new byte[8];
                rng.nextBytes(random);
                send(CMD_GET_RAND, OK, random);
            } else if (body[0] == CMD_OPEN) {
                byte[] plain = unseal(Arrays.copyOfRange(body, 1, body.length));
                boolean right = random != null && Arrays.equals(plain, random);
                random = null;
                if (right) {
                    opened++;
                }
                send(CMD_OPEN, right ? OK : KEY_ERROR);
            } else {
                send(body[0], NOT_KEPT);
            }
        }

        private void send(byte cmd, byte status, byte... data) {
            byte[] frame = new byte[data.length + 5];
            frame[0] = HEAD;
            frame[1] = (byte) (data.length + 2);
            frame[2] = cmd;
            frame[3] = status;
            System.arraycopy(data, 0, frame, 4, data.length);
            frame[frame.length - 1] = xor(frame, 1, frame.length - 2);
            for (int pos = 0; pos < frame.length; pos += 20) {
                byte[] chunk = Arrays.copyOfRange(frame, pos, Math.min(pos + 20, frame.length));
                handler.post(() -> {
                    if (notifying) {
                        notify.setValue(chunk);
                        phone.onCharacteristicChanged(gatt, notify, chunk);
                    }
                });
            }
        }
    }

    /** len | plain | pad, XXTEA under the device key; null when it does not read as such. */
    private byte[] unseal(byte[] sealed) {
        if (sealed.length < 8 || sealed.length % 4 != 0) {
            return null;
        }
        int[] v = words(sealed);
        int n = v.length;
        int delta = 0x9E3779B9;
        int rounds = 6 + 52 / n;
        int sum = rounds * delta;
        int y = v[0];
        int z;
        while (rounds-- > 0) {
            int e = (sum >>> 2) & 3;
            for (int p = n - 1; p >= 0; p--) {
                z = v[(p + n - 1) % n];
                int mx = (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (key[(p & 3) ^ e] ^ z));
                y = v[p] -= mx;
            }
            sum -= delta;
        }
        byte[] block = new byte[n * 4];
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) (v[i / 4] >>> (8 * (i % 4)));
        }
        int len = block[0] & 0xFF;
        return len + 1 > block.length ? null : Arrays.copyOfRange(block, 1, 1 + len);
    }

    private static int[] words(byte[] b) {
        int[] w = new int[b.length / 4];
        for (int i = 0; i < b.length; i++) {
            w[i / 4] |= (b[i] & 0xFF) << (8 * (i % 4));
        }
        return w;
    }

    private static byte xor(byte[] data, int from, int count) {
        byte x = 0;
        for (int i = from; i < from + count; i++) {
            x ^= data[i];
        }
        return x;
    }
}

package lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.norbetro.ydbleapi.security.AESUtil;
import com.norbetro.ydbleapi.stack.BleCommand;
import com.norbetro.ydbleapi.stack.BleMessage;
import com.norbetro.ydbleapi.stack.BleProtocol;
import com.norbetro.ydbleapi.stack.BleStack;
import com.norbetro.ydbleapi.stack.BytesUtilsBE;
import com.norbetro.ydbleapi.stack.CRC16;
import com.norbetro.ydbleapi.stack.StackL1;
import com.norbetro.ydbleapi.stack.StackL2;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A stand-in for the BLE smart lock that com.norbetro.ydbleapi talks to, for tests and runs here.
 * <p>
 * It lives in Robolectric's Bluetooth shadows: {@link #install} puts it in range of the phone
 * (the device at its address takes GATT connections, the phone's adapter is switched on),
 * {@link #advertise} makes it show up in LE scans ({@code BluetoothAdapter.startLeScan}, which
 * YDBleManager uses). A connection offers the UART service 6e400001; the phone writes frames to
 * 6e400002 in 20-byte pieces and, once it has enabled descriptor 2902, gets the lock's frames as
 * 20-byte notifications on 6e400003, each posted to the main looper. Frames are the SDK's own
 * L1/L2 format (StackL1, BleStack, CRC16, AESUtil are reused); the lock acks every command frame,
 * answers from its own state (uuid, trans key, config, battery, BLE keys, passwords, open-door
 * history) and changes that state as a lock would. Plain public methods seed and read the state.
 */
public class FakeLock {

    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /** The phone writes here. */
    public static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /** The lock notifies here. */
    public static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Remote-service results (2 bytes): YDBleManager takes 1000 and 1101 as success. */
    public static final int RESULT_OK = 1000;
    /** Add key / add password for an id the lock already holds: replaced. */
    public static final int RESULT_REPLACED = 1101;
    /** Delete password for an id the lock does not hold. */
    public static final int RESULT_NO_SUCH_ID = 1001;
    /** Code of the unprompted 0xA1 frame for a bad signature, a wrong check token or an undecodable frame. */
    public static final int SIGN_ERROR = 50;

    /** This lock's history codes for an unlock it performs. */
    public static final int EVENT_OPEN = 1;
    public static final int SOURCE_BLE_KEY = 1;

    private static final long ADVERTISING_INTERVAL_MS = 100;
    private static final int CHUNK = 20;
    /** YDBleManager.MAX_PACKET_ITEM_NUM: a full batch makes the SDK ask again. */
    private static final int HISTORY_BATCH = 40;
    private static final int HISTORY_RECORDS_PER_FRAME = 10;

    /** A BLE key the lock holds. begin/end are epoch seconds, 0 for a permanent key (status 1). */
    public static final class Key {
        public final int id;
        public final String token;
        public final String aesSecret;
        public final int status;
        public final int isDefault;
        public final long begin;
        public final long end;

        Key(int id, String token, String aesSecret, int status, int isDefault, long begin, long end) {
            this.id = id;
            this.token = token;
            this.aesSecret = aesSecret;
            this.status = status;
            this.isDefault = isDefault;
            this.begin = begin;
            this.end = end;
        }
    }

    /** A keypad password. status 1 permanent, 2 limited to begin..end (epoch seconds). */
    public static final class Password {
        public final int id;
        public final String digits;
        public final int state;
        public final int isDefault;
        public final int status;
        public final long begin;
        public final long end;

        Password(int id, String digits, int state, int isDefault, int status, long begin, long end) {
            this.id = id;
            this.digits = digits;
            this.state = state;
            this.isDefault = isDefault;
            this.status = status;
            this.begin = begin;
            this.end = end;
        }
    }

    /** An open-door history record; time in epoch seconds. */
    public static final class Record {
        public final int event;
        public final int source;
        public final int sourceId;
        public final long time;

        Record(int event, int source, int sourceId, long time) {
            this.event = event;
            this.source = source;
            this.sourceId = sourceId;
            this.time = time;
        }
    }

    private final String address;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());

    // lock state
    private String uuid;
    private String transKey;
    private boolean transKeyPinned;
    private String receivedSecretKey;
    private String checkToken;
    private boolean bound;
    private boolean wasReset;
    private String sn;
    private String model = "YD-L1";
    private final String mac;
    private String hardwareVersion = "1.0";
    private String appVersion = "1.0.0";
    private String protocolVersion = "1.0";
    private String zigbeeVersion = "0";
    private int hasSuper = 0;
    private int factoryState = 1;
    private int battery = 100;
    private long utcTime;
    private final Map<Integer, Key> keys = new TreeMap<>();
    private final Map<Integer, Password> passwords = new TreeMap<>();
    private final List<Record> history = new ArrayList<>();
    private boolean open;
    private int openCount;
    private int lastUnlockResult = -1;

    // link state
    private int rssi = -50;
    private boolean advertising;
    private boolean failServiceDiscovery;
    private Link link;
    private int txSeq;
    private int remoteCmdId = 0x1000;
    private final List<String> commands = new ArrayList<>();
    private final List<Integer> acked = new ArrayList<>();
    private final List<Integer> remoteResponses = new ArrayList<>();

    private FakeLock(Context context, String address) {
        this.address = address;
        this.mac = address;
        this.sn = "SN" + address.replace(":", "");
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        device = adapter.getRemoteDevice(address);
    }

    /**
     * Puts a factory-fresh lock (no uuid, not bound) at this address in range of the phone, and
     * switches the phone's Bluetooth on (adapter enabled, BLE feature present).
     */
    public static FakeLock install(Context context, String address) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        FakeLock lock = new FakeLock(context, address);
        shadowOf(lock.adapter).setEnabled(true);
        shadowOf(lock.device).setName(lock.model);
        shadowOf(lock.device).setGattConnectionInterceptor(lock::onNewGatt);
        return lock;
    }

    // ---------------------------------------------------------------- seeding and reading

    /** A lock already bound: its uuid (32 chars) and the trans key the SDK encrypts with. */
    public FakeLock seedBound(String uuid, String transKey) {
        this.uuid = uuid;
        setTransKey(transKey);
        this.bound = true;
        this.factoryState = 0;
        return this;
    }

    /** Pins the trans key; a later send-uuid frame then no longer replaces it with its tag 07 key. */
    public void setTransKey(String transKey) {
        this.transKey = transKey;
        this.transKeyPinned = transKey != null;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /** The silent-bind token (hex) the lock accepts in a check-token frame; null accepts none. */
    public void setCheckToken(String hex) {
        this.checkToken = hex;
    }

    public void setConfig(String sn, String model, int hasSuper, int factoryState) {
        this.sn = sn;
        this.model = model;
        this.hasSuper = hasSuper;
        this.factoryState = factoryState;
    }

    public void setVersions(String hardware, String app, String protocol, String zigbee) {
        this.hardwareVersion = hardware;
        this.appVersion = app;
        this.protocolVersion = protocol;
        this.zigbeeVersion = zigbee;
    }

    public void setBattery(int percent) {
        this.battery = percent;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** Service discovery on the phone's next links reports failure. */
    public void failServiceDiscovery() {
        failServiceDiscovery = true;
    }

    /** Adds or replaces a BLE key: token 32 chars, aesSecret 16 chars, status 1 permanent / 2 begin..end. */
    public void addKey(int id, String token, String aesSecret, int status, long begin, long end) {
        keys.put(id, new Key(id, token, aesSecret, status, 0, begin, end));
    }

    /** Adds or replaces a password of 6 digits; state 1 enabled. */
    public void addPassword(int id, String digits, int isDefault, int status, long begin, long end) {
        passwords.put(id, new Password(id, digits, 1, isDefault, status, begin, end));
    }

    public void addHistory(int event, int source, int sourceId, long timeSeconds) {
        history.add(new Record(event, source, sourceId, timeSeconds));
    }

    /** Wipes uuid, key, BLE keys, passwords and history; the next unlock answers 6 (lock reset). */
    public void factoryReset() {
        uuid = null;
        transKey = null;
        transKeyPinned = false;
        bound = false;
        wasReset = true;
        factoryState = 1;
        keys.clear();
        passwords.clear();
        history.clear();
    }

    public String address() {
        return address;
    }

    public BluetoothDevice device() {
        return device;
    }

    public String uuid() {
        return uuid;
    }

    public String transKey() {
        return transKey;
    }

    /** The key that came in tag 07 of the last send-uuid frame. */
    public String receivedSecretKey() {
        return receivedSecretKey;
    }

    /** True once a bind has finished (register-finish frame) or after seedBound. */
    public boolean isBound() {
        return bound;
    }

    public int battery() {
        return battery;
    }

    /** Lock clock as last set by the phone (UTC time or check-token frame), epoch seconds; 0 if never. */
    public long utcTime() {
        return utcTime;
    }

    public List<Integer> keyIds() {
        return new ArrayList<>(keys.keySet());
    }

    public Key key(int id) {
        return keys.get(id);
    }

    public List<Password> passwords() {
        return new ArrayList<>(passwords.values());
    }

    public Password password(int id) {
        return passwords.get(id);
    }

    public List<Record> history() {
        return new ArrayList<>(history);
    }

    public boolean isOpen() {
        return open;
    }

    /** The bolt goes back; isOpen() is false until the next good unlock. */
    public void relock() {
        open = false;
    }

    public int openCount() {
        return openCount;
    }

    /** Error code of the last unlock frame answered (0 opened), -1 if none. */
    public int lastUnlockResult() {
        return lastUnlockResult;
    }

    /**
     * Commands received, in order, as hex: "05", "04", "81", "03", "9A", "91/01" (config request),
     * "91/21" (check token), "91/14" "91/15" "91/16" "91/03" "91/22" "91/17" "91/02" (encrypted
     * device status), "96/5D" "96/55" "96/56" "96/A2" (remote service).
     */
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** seqIds of this lock's frames that the phone acked. */
    public List<Integer> acked() {
        return new ArrayList<>(acked);
    }

    /** cmdIds the phone confirmed with a 0x9A remote-service response. */
    public List<Integer> remoteResponses() {
        return new ArrayList<>(remoteResponses);
    }

    public boolean isConnected() {
        return link != null && link.alive;
    }

    // ---------------------------------------------------------------- radio

    /** Starts advertising every 100 ms of main-looper time while no phone is connected. */
    public void advertise() {
        advertising = true;
        main.removeCallbacks(advertiser);
        main.post(advertiser);
    }

    public void stopAdvertising() {
        advertising = false;
        main.removeCallbacks(advertiser);
    }

    /** The lock drops the link (as when it walks out of range); the phone sees a disconnection. */
    public void disconnect() {
        final Link l = link;
        if (l != null && l.alive) {
            main.post(() -> shadowOf(l.gatt).notifyDisconnection(address));
        }
    }

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (!advertising || isConnected()) {
                return;
            }
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                cb.onLeScan(device, rssi, scanRecord());
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /**
     * Flags, complete local name and manufacturer data. YDBleManager only logs the manufacturer
     * field (it names "d9d90a" config model and "000000" normal model); it filters on rssi alone.
     */
    private byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] name = model.getBytes();
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        byte[] maker = bound ? new byte[]{0, 0, 0} : new byte[]{(byte) 0xd9, (byte) 0xd9, 0x0a};
        out.write(maker.length + 1);
        out.write(0xff);
        out.write(maker, 0, maker.length);
        return out.toByteArray();
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (link != null) {
            link.alive = false;
        }
        link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        link.tx = tx;
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);

        // the link comes up a moment later, as a real connection does
        main.post(() -> shadow.notifyConnection(address));
    }

    /** One GATT connection: sits between the shadow and the SDK's callback to see the phone's writes. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback sdk;
        BluetoothGattCharacteristic tx;
        boolean alive = true;
        boolean notifying;
        byte[] rxBuffer = new byte[0];

        Link(BluetoothGatt gatt, BluetoothGattCallback sdk) {
            this.gatt = gatt;
            this.sdk = sdk;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                alive = false;
                notifying = false;
                if (advertising) {
                    main.removeCallbacks(advertiser);
                    main.post(advertiser);
                }
            }
            sdk.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdk.onServicesDiscovered(g, failServiceDiscovery ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCC.equals(descriptor.getUuid()) && TX.equals(descriptor.getCharacteristic().getUuid())) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            sdk.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            // take the piece before passing on: the SDK writes its next piece from this callback
            if (alive && RX.equals(ch.getUuid()) && status == BluetoothGatt.GATT_SUCCESS && ch.getValue() != null) {
                received(this, ch.getValue().clone());
            }
            sdk.onCharacteristicWrite(g, ch, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            sdk.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            sdk.onCharacteristicChanged(g, ch);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            sdk.onDescriptorRead(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            sdk.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            sdk.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            sdk.onReliableWriteCompleted(g, status);
        }

        /** Sends one frame as 20-byte notifications, each posted to the main looper. */
        void send(byte[] frame) {
            for (int off = 0; off < frame.length; off += CHUNK) {
                final byte[] piece = Arrays.copyOfRange(frame, off, Math.min(frame.length, off + CHUNK));
                main.post(() -> {
                    if (alive && notifying) {
                        tx.setValue(piece);
                        sdk.onCharacteristicChanged(gatt, tx, piece);
                    }
                });
            }
        }
    }

    // ---------------------------------------------------------------- L1

    /** Collects the phone's pieces into L1 frames. */
    private void received(Link l, byte[] piece) {
        byte[] buf = concat(l.rxBuffer, piece);
        while (true) {
            int start = 0;
            while (start < buf.length && (buf[start] & 0xff) != StackL1.L1_MAGIC_NUMBER) {
                start++;
            }
            buf = Arrays.copyOfRange(buf, start, buf.length);
            if (buf.length < StackL1.L1_HEADER_LENGTH) {
                break;
            }
            boolean ack = ((buf[1] >> 3) & 1) == 1;
            int len = ack ? 0 : BytesUtilsBE.getShort(buf[2], buf[3]);
            if (buf.length < StackL1.L1_HEADER_LENGTH + len) {
                break;
            }
            byte[] frame = Arrays.copyOf(buf, StackL1.L1_HEADER_LENGTH + len);
            buf = Arrays.copyOfRange(buf, frame.length, buf.length);
            BleMessage msg = StackL1.parseMsg(frame);
            if (msg == null) {
                continue;
            }
            if (msg.msgType == 1) {
                acked.add(msg.seqId);
            } else if (msg.errorCode == 0) {
                l.send(StackL1.constructAck(msg.seqId, true));
                onCommand(l, ((BleCommand) msg).data);
            }
            // a frame with a bad CRC is dropped unacked
        }
        l.rxBuffer = buf;
    }

    private byte[] frame(byte[] payload) {
        byte[] ret = new byte[StackL1.L1_HEADER_LENGTH + payload.length];
        ret[0] = (byte) StackL1.L1_MAGIC_NUMBER;
        System.arraycopy(BytesUtilsBE.shortBytes(payload.length), 0, ret, 2, 2);
        System.arraycopy(BytesUtilsBE.shortBytes(CRC16.getCrc(payload)), 0, ret, 4, 2);
        System.arraycopy(BytesUtilsBE.shortBytes(txSeq++ & 0xffff), 0, ret, 6, 2);
        System.arraycopy(payload, 0, ret, 8, payload.length);
        return ret;
    }

    // ---------------------------------------------------------------- L2

    private void onCommand(Link l, byte[] l2) {
        if (l2 == null || l2.length < 2) {
            return;
        }
        int cmd = l2[0] & 0xff;
        Map<Integer, byte[]> tlv = tlvs(l2, 2, l2.length);
        switch (cmd) {
            case BleProtocol.L2_CMD_ID_GET_UUID:
                commands.add("05");
                if (uuid == null) {
                    reply(l, cmd, tlv(BleProtocol.L2_CMD_KEY_ERR_CODE, 1, BleProtocol.ERROR_CODE_UUID_INVALID));
                } else {
                    reply(l, cmd, tlv(BleProtocol.L2_CMD_KEY_ERR_CODE, 1, 0),
                            BleStack.constructData(BleProtocol.L2_CMD_GET_UUID_KEY_UUID, uuid.getBytes()));
                }
                break;

            case BleProtocol.L2_CMD_ID_UNLOCK:
                commands.add("04");
                lastUnlockResult = unlock(tlv);
                reply(l, cmd, tlv(BleProtocol.L2_CMD_KEY_ERR_CODE, 1, lastUnlockResult));
                break;

            case BleProtocol.L2_CMD_LOCK_INFO:
                commands.add("81");
                reply(l, cmd, tlv(BleProtocol.L2_CMD_KEY_ERR_CODE, 1, sendUuid(tlv)));
                break;

            case BleProtocol.L2_CMD_SET_DEVICE_STATUS:
                if (tlv.containsKey(BleProtocol.L2_CMD_KEY_ENCRYPT_DATA)) {
                    Map<Integer, byte[]> in = decrypt(tlv);
                    if (in == null || !in.containsKey(BleProtocol.BLE_CMD)) {
                        commands.add("91/??");
                        signError(l);
                    } else {
                        int inner = in.get(BleProtocol.BLE_CMD)[0] & 0xff;
                        commands.add(String.format("91/%02X", inner));
                        deviceStatus(l, inner, in);
                    }
                } else if (tlv.containsKey(BleProtocol.BLE_CMD)) {
                    int inner = tlv.get(BleProtocol.BLE_CMD)[0] & 0xff;
                    commands.add(String.format("91/%02X", inner));
                    if (inner == 0x01 || inner == 0x21 && checkToken(tlv)) {
                        // config request, or silent bind with a good token
                        reply(l, BleProtocol.L2_CMD_LOCK_INFO, config());
                    } else if (inner == 0x21) {
                        signError(l);
                    } else {
                        reply(l, BleProtocol.L2_CMD_SET_DEVICE_STATUS,
                                tlv(BleProtocol.L2_CMD_KEY_ERR_CODE, 1, BleProtocol.ERROR_CODE_GENERAL_ERROR));
                    }
                }
                break;

            case BleProtocol.L2_CMD_REQUEST_REMOTE_SERVICE: {
                Map<Integer, byte[]> in = decrypt(tlv);
                if (in == null) {
                    commands.add("96/??");
                    signError(l);
                } else {
                    remoteService(l, in);
                }
                break;
            }

            case BleProtocol.L2_CMD_FIN_REMOTE_SERVICE_RSP: {
                commands.add("9A");
                Map<Integer, byte[]> in = decrypt(tlv);
                if (in == null) {
                    signError(l);
                } else if (in.containsKey(BleProtocol.L2_CMD_KEY_CMD_ID)) {
                    remoteResponses.add(BytesUtilsBE.byteInt(in.get(BleProtocol.L2_CMD_KEY_CMD_ID)));
                }
                break;
            }

            case BleProtocol.L2_CMD_DISCONNECT:
                commands.add("03");
                disconnect();
                break;

            default:
                commands.add(String.format("%02X", cmd));
                break;
        }
    }

    /** Unlock: the token must be the key's token XOR AES-ECB(aesSecret, uuid[10:] + ts). */
    private int unlock(Map<Integer, byte[]> in) {
        if (wasReset) {
            return BleProtocol.ERROR_CODE_RESET_LOCK;
        }
        if (uuid == null || uuid.length() != 32) {
            return BleProtocol.ERROR_CODE_UUID_INVALID;
        }
        byte[] ts = in.get(BleProtocol.L2_CMD_KEY_TIMESTAMP);
        byte[] id = in.get(BleProtocol.L2_CMD_KEY_ID);
        byte[] token = in.get(BleProtocol.L2_CMD_KEY_TOKEN);
        if (ts == null || id == null || id.length != 2 || token == null || token.length != 32) {
            return BleProtocol.ERROR_CODE_GENERAL_ERROR;
        }
        Key key = keys.get(BytesUtilsBE.getShort(id[0], id[1]));
        if (key == null) {
            return BleProtocol.ERROR_CODE_GENERAL_ERROR;
        }
        long now = System.currentTimeMillis() / 1000;
        if (key.status == 2 && (now < key.begin || now > key.end)) {
            return BleProtocol.ERROR_CODE_TIMESTAMP_ERROR;
        }
        byte[] pad = pad(key.aesSecret, ts);
        if (pad == null) {
            return BleProtocol.ERROR_CODE_TOKEN_INVALID;
        }
        byte[] expected = key.token.getBytes();
        for (int i = 0; i < 32; i++) {
            if ((byte) (token[i] ^ pad[i]) != expected[i]) {
                return BleProtocol.ERROR_CODE_TOKEN_INVALID;
            }
        }
        open = true;
        openCount++;
        history.add(new Record(EVENT_OPEN, SOURCE_BLE_KEY, key.id, now));
        return BleProtocol.ERROR_CODE_SUCCESS;
    }

    /** Send uuid {02 uuid, 07 key}: a bound lock refuses (1); otherwise takes the uuid and key. */
    private int sendUuid(Map<Integer, byte[]> in) {
        byte[] newUuid = in.get(BleProtocol.L2_CMD_GET_UUID_KEY_UUID);
        byte[] key = in.get(BleProtocol.L2_CMD_KEY_TRANSKEY);
        if (bound || newUuid == null || key == null) {
            return BleProtocol.ERROR_CODE_GENERAL_ERROR;
        }
        uuid = new String(newUuid);
        receivedSecretKey = new String(key);
        if (!transKeyPinned) {
            transKey = receivedSecretKey;
        }
        return BleProtocol.ERROR_CODE_SUCCESS;
    }

    private boolean checkToken(Map<Integer, byte[]> in) {
        byte[] token = in.get(BleProtocol.L2_CMD_KEY_CHECK_BLE_BIND_TOKEN);
        if (checkToken == null || token == null
                || !checkToken.equalsIgnoreCase(BytesUtilsBE.bytes2HexString(token))) {
            return false;
        }
        if (in.containsKey(BleProtocol.L2_CMD_KEY_UTCTIME)) {
            utcTime = seconds(in.get(BleProtocol.L2_CMD_KEY_UTCTIME));
        }
        return true;
    }

    private byte[][] config() {
        return new byte[][]{
                BleStack.constructData(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_DEVICE_SN, sn.getBytes()),
                BleStack.constructData(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_DEVICE_MODEL, model.getBytes()),
                BleStack.constructData(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_DEVICE_MAC, mac.getBytes()),
                BleStack.constructData(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_HARDWARE_VERSION, hardwareVersion.getBytes()),
                BleStack.constructData(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_APP_VERSION, appVersion.getBytes()),
                BleStack.constructData(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_PROTOCOL_VERSION, protocolVersion.getBytes()),
                BleStack.constructData(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_ZIGBEE_VERSION, zigbeeVersion.getBytes()),
                tlv(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_HAS_SUPER, 1, hasSuper),
                tlv(BleProtocol.L2_CMD_REGISTER_DEVICE_KEY_FACTORY_STATE, 1, factoryState),
        };
    }

    /** Encrypted 0x91, inner command in tag 0A. */
    private void deviceStatus(Link l, int inner, Map<Integer, byte[]> in) {
        switch (inner) {
            case 0x14: // UTC time {80 yyMMddHHmmss}
                if (in.containsKey(BleProtocol.L2_CMD_KEY_UTCTIME)) {
                    utcTime = seconds(in.get(BleProtocol.L2_CMD_KEY_UTCTIME));
                }
                reply(l, BleProtocol.L2_CMD_SET_DEVICE_STATUS, tlv(BleProtocol.L2_CMD_KEY_ERR_CODE, 1, 0));
                break;
            case 0x15: // battery
                replyEncrypted(l, BleProtocol.L2_CMD_POST_DEVICE_DATA, tlv(BleProtocol.L2_CMD_KEY_BATTERY, 1, battery));
                break;
            case 0x16: // register finish
                bound = true;
                wasReset = false;
                factoryState = 0;
                replyEncrypted(l, BleProtocol.L2_CMD_POST_DEVICE_DATA, tlv(BleProtocol.L2_CMD_KEY_ERR_CODE, 1, 0));
                break;
            case 0x03: // password list: ids (44), then the passwords (47)
                replyEncrypted(l, BleProtocol.L2_CMD_POST_DEVICE_DATA,
                        set(BleProtocol.L2_KEY_PASSWORD_ID_LIST_RESULT, BleProtocol.L2_KEY_LIST_KEY, ids(passwords.keySet())));
                replyEncrypted(l, BleProtocol.L2_CMD_POST_DEVICE_DATA,
                        set(BleProtocol.L2_KEY_PASSWORD_SYNCHRONIZE_RESULT, BleProtocol.L2_KEY_PASSWORDS_RESULT, passwordRecords()));
                break;
            case 0x22: // history since {80}
                sendHistory(l, in.containsKey(BleProtocol.L2_CMD_KEY_UTCTIME) ? seconds(in.get(BleProtocol.L2_CMD_KEY_UTCTIME)) : 0);
                break;
            case 0x17: // delete history up to {80}
                if (in.containsKey(BleProtocol.L2_CMD_KEY_UTCTIME)) {
                    long upTo = seconds(in.get(BleProtocol.L2_CMD_KEY_UTCTIME));
                    history.removeIf(r -> r.time <= upTo);
                }
                reply(l, BleProtocol.L2_CMD_SET_DEVICE_STATUS, tlv(BleProtocol.L2_CMD_KEY_ERR_CODE, 1, 0));
                break;
            case 0x02: // long link
                reply(l, BleProtocol.L2_CMD_SET_DEVICE_STATUS, tlv(BleProtocol.L2_CMD_KEY_ERR_CODE, 1, 0));
                break;
            default:
                reply(l, BleProtocol.L2_CMD_SET_DEVICE_STATUS,
                        tlv(BleProtocol.L2_CMD_KEY_ERR_CODE, 1, BleProtocol.ERROR_CODE_GENERAL_ERROR));
                break;
        }
    }

    /**
     * Records after {@code since}, oldest first, at most 40 per request; frames of up to 10
     * records: every frame carries F1 = the batch size except the last, which carries 0.
     */
    private void sendHistory(Link l, long since) {
        List<Record> batch = new ArrayList<>();
        for (Record r : history) {
            if (r.time > since) {
                batch.add(r);
            }
        }
        batch.sort(Comparator.comparingLong(r -> r.time));
        if (batch.size() > HISTORY_BATCH) {
            batch = batch.subList(0, HISTORY_BATCH);
        }
        int frames = Math.max(1, (batch.size() + HISTORY_RECORDS_PER_FRAME - 1) / HISTORY_RECORDS_PER_FRAME);
        for (int f = 0; f < frames; f++) {
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            for (Record r : batch.subList(f * HISTORY_RECORDS_PER_FRAME,
                    Math.min(batch.size(), (f + 1) * HISTORY_RECORDS_PER_FRAME))) {
                write(records, tlv(BleProtocol.L2_KEY_EVENTID, 1, r.event));
                write(records, tlv(BleProtocol.L2_KEY_SOURCE, 1, r.source));
                write(records, tlv(BleProtocol.L2_KEY_SOURCEID, 2, r.sourceId));
                write(records, BleStack.constructData(BleProtocol.L2_CMD_KEY_UTCTIME, dateBytes(r.time)));
            }
            int count = f == frames - 1 ? 0 : batch.size();
            replyEncrypted(l, BleProtocol.L2_CMD_POST_DEVICE_DATA,
                    BleStack.constructData(BleProtocol.L2_KEY_HISTORY_SYNCHRONIZE_RESULT,
                            BleStack.constructData(BleProtocol.L2_KEY_HISTROY, records.toByteArray())),
                    tlv(BleProtocol.L2_KEY_HISTORY_LOG_NUM_RESULT, 2, count));
        }
    }

    private byte[] passwordRecords() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Password p : passwords.values()) {
            write(out, tlv(BleProtocol.L2_KEY_PWD_ID, 2, p.id));
            write(out, BleStack.constructData(BleProtocol.L2_KEY_PWD_VALUE, p.digits.getBytes()));
            write(out, tlv(BleProtocol.L2_KEY_PWD_ENABLE_STATE, 1, p.state));
            write(out, tlv(BleProtocol.L2_KEY_PWD_IS_DEFAULT, 1, p.isDefault));
            ByteArrayOutputStream permission = new ByteArrayOutputStream();
            write(permission, tlv(BleProtocol.L2_KEY_PWD_STATUS, 1, p.status));
            if (p.status == 2) {
                write(permission, BleStack.constructData(BleProtocol.L2_KEY_PWD_BEGIN, dateBytes(p.begin)));
                write(permission, BleStack.constructData(BleProtocol.L2_KEY_PWD_END, dateBytes(p.end)));
            }
            write(out, BleStack.constructData(BleProtocol.L2_KEY_PERMISSION_RESULT, permission.toByteArray()));
        }
        return out.toByteArray();
    }

    /** Remote service 0x96: add BLE key (5D), add password (55), delete password (56), sync key ids (A2). */
    private void remoteService(Link l, Map<Integer, byte[]> in) {
        int cmdId = remoteCmdId++;
        byte[] cmdIdTlv = BleStack.constructData(BleProtocol.L2_CMD_KEY_CMD_ID, BytesUtilsBE.intBytes(cmdId));
        if (in.containsKey(BleProtocol.L2_CMD_KEY_BLE_ADD_SERVICE)) {
            commands.add("96/5D");
            byte[] v = in.get(BleProtocol.L2_CMD_KEY_BLE_ADD_SERVICE);
            if (v.length < 64) {
                signError(l);
                return;
            }
            int id = BytesUtilsBE.getShort(v[0], v[1]);
            int status = v[50] & 0xff;
            Key old = keys.put(id, new Key(id, new String(v, 2, 32), new String(v, 34, 16), status, v[51] & 0xff,
                    status == 1 ? 0 : seconds(Arrays.copyOfRange(v, 52, 58)),
                    status == 1 ? 0 : seconds(Arrays.copyOfRange(v, 58, 64))));
            replyEncrypted(l, BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP,
                    result(BleProtocol.L2_KEY_BLE_ADD_SERVICE_RESULT, old == null ? RESULT_OK : RESULT_REPLACED, id), cmdIdTlv);
        } else if (in.containsKey(BleProtocol.L2_CMD_KEY_PASSWORD_ADD_SERVICE)) {
            commands.add("96/55");
            byte[] v = in.get(BleProtocol.L2_CMD_KEY_PASSWORD_ADD_SERVICE);
            if (v.length < 22) {
                signError(l);
                return;
            }
            int id = BytesUtilsBE.getShort(v[0], v[1]);
            int status = v[8] & 0xff;
            Password old = passwords.put(id, new Password(id, new String(v, 2, 6), 1, v[9] & 0xff, status,
                    status == 1 ? 0 : seconds(Arrays.copyOfRange(v, 10, 16)),
                    status == 1 ? 0 : seconds(Arrays.copyOfRange(v, 16, 22))));
            replyEncrypted(l, BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP,
                    result(BleProtocol.L2_KEY_PWD_ADD_SERVICE_RESULT, old == null ? RESULT_OK : RESULT_REPLACED, id), cmdIdTlv);
        } else if (in.containsKey(BleProtocol.L2_CMD_KEY_PASSWORD_DELETE_SERVICE)) {
            commands.add("96/56");
            byte[] v = in.get(BleProtocol.L2_CMD_KEY_PASSWORD_DELETE_SERVICE);
            if (v.length < 2) {
                signError(l);
                return;
            }
            int id = BytesUtilsBE.getShort(v[0], v[1]);
            Password old = passwords.remove(id);
            replyEncrypted(l, BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP,
                    result(BleProtocol.L2_KEY_PWD_DELETE_SERVICE_RESULT, old != null ? RESULT_OK : RESULT_NO_SUCH_ID, id), cmdIdTlv);
        } else if (in.containsKey(BleProtocol.L2_KEY_BLEKEY_ID_LIST_SYNC_SSERVICE)) {
            commands.add("96/A2");
            // {45 {46 id id ...}}: the lock keeps only the keys named
            Map<Integer, byte[]> set = tlvs(in.get(BleProtocol.L2_KEY_BLEKEY_ID_LIST_SYNC_SSERVICE), 0, -1);
            Map<Integer, byte[]> list = set.containsKey(BleProtocol.L2_KEY_SET_RESULT)
                    ? tlvs(set.get(BleProtocol.L2_KEY_SET_RESULT), 0, -1) : Collections.emptyMap();
            byte[] ids = list.getOrDefault(BleProtocol.L2_KEY_LIST_KEY, new byte[0]);
            List<Integer> keep = new ArrayList<>();
            for (int i = 0; i + 1 < ids.length; i += 2) {
                keep.add(BytesUtilsBE.getShort(ids[i], ids[i + 1]));
            }
            keys.keySet().retainAll(keep);
            replyEncrypted(l, BleProtocol.L2_CMD_POST_REMOTE_SERVICE_RSP,
                    tlv(BleProtocol.L2_KEY_BLEKEY_ID_LIST_SYNC_SSERVICE_RESULT, 2, RESULT_OK), cmdIdTlv);
            // then the ids it now holds, which the SDK uploads
            replyEncrypted(l, BleProtocol.L2_CMD_POST_DEVICE_DATA,
                    set(BleProtocol.L2_KEY_BLEKEY_ID_LIST_RESULT, BleProtocol.L2_KEY_LIST_KEY, ids(keys.keySet())));
        } else {
            commands.add("96/??");
            signError(l);
        }
    }

    private void signError(Link l) {
        reply(l, BleProtocol.L2_CMD_POST_SIGN_ERROR_INFO, tlv(BleProtocol.L2_CMD_KEY_ERR_CODE, 1, SIGN_ERROR));
    }

    // ---------------------------------------------------------------- frames out

    private void reply(Link l, int cmd, byte[]... tlvs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cmd);
        out.write(0);
        for (byte[] t : tlvs) {
            write(out, t);
        }
        l.send(frame(out.toByteArray()));
    }

    /** [cmd][00] 03 ts 08 enc(TLVs + 09 signature), each 32-byte block XORed with the pad. */
    private void replyEncrypted(Link l, int cmd, byte[]... tlvs) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (byte[] t : tlvs) {
            write(plain, t);
        }
        long ts = System.currentTimeMillis() / 1000;
        byte[] pad = pad(transKey, BytesUtilsBE.intBytes((int) ts));
        if (pad == null) {
            signError(l);
            return;
        }
        byte[] data = plain.toByteArray();
        write(plain, BleStack.constructData(BleProtocol.L2_CMD_KEY_BLE_SIGN, signature(data)));
        byte[] cipher = plain.toByteArray();
        for (int i = 0; i < cipher.length; i++) {
            cipher[i] ^= pad[i % 32];
        }
        l.send(frame(StackL2.constructL2EncryptData(cmd, cipher, ts)));
    }

    /**
     * Decrypts a phone frame {03 ts, 08 cipher} with the trans key and checks its 09 signature
     * (CRC16(data + key), CRC16(data)); null when it cannot or the signature is wrong.
     */
    private Map<Integer, byte[]> decrypt(Map<Integer, byte[]> tlv) {
        byte[] ts = tlv.get(BleProtocol.L2_CMD_KEY_TIMESTAMP);
        byte[] cipher = tlv.get(BleProtocol.L2_CMD_KEY_ENCRYPT_DATA);
        byte[] pad = ts == null || cipher == null ? null : pad(transKey, ts);
        if (pad == null) {
            return null;
        }
        byte[] plain = new byte[cipher.length];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (cipher[i] ^ pad[i % 32]);
        }
        int pos = 0;
        while (pos + 3 <= plain.length && plain[pos] != BleProtocol.L2_CMD_KEY_BLE_SIGN) {
            pos += 3 + BytesUtilsBE.getShort(plain[pos + 1], plain[pos + 2]);
        }
        if (pos + 7 > plain.length || plain[pos] != BleProtocol.L2_CMD_KEY_BLE_SIGN) {
            return null;
        }
        byte[] data = Arrays.copyOf(plain, pos);
        if (!Arrays.equals(signature(data), Arrays.copyOfRange(plain, pos + 3, pos + 7))) {
            return null;
        }
        return tlvs(data, 0, data.length);
    }

    private byte[] signature(byte[] data) {
        byte[] withKey = concat(data, transKey.getBytes());
        return concat(BytesUtilsBE.shortBytes(CRC16.getCrc(withKey)), BytesUtilsBE.shortBytes(CRC16.getCrc(data)));
    }

    /** AES-ECB(key, uuid[10:] + decimal ts): the 32-byte pad of the SDK's cipher. */
    private byte[] pad(String key, byte[] ts) {
        if (key == null || uuid == null || uuid.length() <= 10) {
            return null;
        }
        try {
            byte[] pad = AESUtil.encryptEbc(key, (uuid.substring(10) + BytesUtilsBE.byteInt(ts)).getBytes());
            return pad.length == 32 ? pad : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    /** TLVs tag(1) len(2) value from b[from..to) (to -1: the end); stops at a short tail. */
    private static Map<Integer, byte[]> tlvs(byte[] b, int from, int to) {
        int end = to < 0 ? b.length : to;
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        int pos = from;
        while (pos + 3 <= end) {
            int len = BytesUtilsBE.getShort(b[pos + 1], b[pos + 2]);
            if (pos + 3 + len > end) {
                break;
            }
            map.put(b[pos] & 0xff, Arrays.copyOfRange(b, pos + 3, pos + 3 + len));
            pos += 3 + len;
        }
        return map;
    }

    private static byte[] tlv(int tag, int size, int value) {
        return BleStack.constructData(tag, size == 1 ? BytesUtilsBE.shortBytes1(value) : BytesUtilsBE.shortBytes(value));
    }

    private static byte[] result(int tag, int code, int id) {
        return BleStack.constructData(tag, concat(BytesUtilsBE.shortBytes(code), BytesUtilsBE.shortBytes(id)));
    }

    /** tag {45 {listTag value}} */
    private static byte[] set(int tag, int listTag, byte[] value) {
        return BleStack.constructData(tag,
                BleStack.constructData(BleProtocol.L2_KEY_SET_RESULT, BleStack.constructData(listTag, value)));
    }

    private static byte[] ids(Iterable<Integer> ids) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int id : ids) {
            write(out, BytesUtilsBE.shortBytes(id));
        }
        return out.toByteArray();
    }

    /** yyMMddHHmmss, one byte each, local time (as DingUtils reads and writes them). */
    private static byte[] dateBytes(long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        return new byte[]{(byte) (c.get(Calendar.YEAR) % 100), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    private static long seconds(byte[] d) {
        if (d == null || d.length < 6) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + (d[0] & 0xff), (d[1] & 0xff) - 1, d[2] & 0xff, d[3] & 0xff, d[4] & 0xff, d[5] & 0xff);
        return c.getTimeInMillis() / 1000;
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] ret = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }
}

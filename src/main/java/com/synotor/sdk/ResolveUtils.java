package com.synotor.sdk;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Builds the gate's commands, frames them for the GATT link and parses the gate's answers.
 *
 * Command (what each make_* returns): cmd(1) | args.
 *   The random request is CMD_GET_RAND | key_from(1) | phone(6), in clear. Every other command is
 *   cmd | seal(plain), seal(plain) = XXTEA(len(plain)(1) | plain | zero pad), padded to a multiple
 *   of 4 and at least 8 bytes, under the 16-byte device key of the ekey. The open command seals
 *   the random the gate answered; variable-length args are sent as len(1) | bytes.
 * Answer (from the gate): cmd | status(1) | data; status 0 is success, the random answer's data
 *   is the gate's random.
 * Frame (both ways): 0xAA | len(1) | command or answer (len bytes) | xor of len and those bytes.
 *   A frame travels in chunks of at most 20 bytes, one GATT write or notification each.
 *
 * One command is in flight at a time: send_ble_data drops chunks still queued from an earlier
 * frame, and l1_data_receive reports each answer through the WifiComCallBack given to init.
 */
class ResolveUtils {
	/**
	 * Bundle key under which onRandomCmdCallBack gets the gate's random, which make_open_cmd then
	 * seals.
	 */
	static final String KEY_RANDOM = "com.synotor.sdk.ResolveUtils.RANDOM";

	private static final byte FRAME_HEAD = (byte) 0xAA;
	/**
	 * The default ATT payload is 20 bytes, so a 256-byte frame goes out as 13 chunks: 12 of 20
	 * bytes and one of 16.
	 */
	private static final int CHUNK_SIZE = 20;

	private static final byte CMD_GET_RAND = 0x01;
	private static final byte CMD_OPEN = 0x02;
	private static final byte CMD_SYNC_TIME = 0x03;
	private static final byte CMD_MODIFY_PWD = 0x04;
	private static final byte CMD_CONFIG_INIT = 0x05;
	private static final byte CMD_UPDATE_CONFIG = 0x06;
	private static final byte CMD_UPDATE_CONFIG_READER = 0x07;
	private static final byte CMD_GET_CONFIG = 0x08;
	private static final byte CMD_DATA_INIT = 0x09;
	private static final byte CMD_SET_TMP_PWD_KEY = 0x0A;
	private static final byte CMD_WIFI_CONFIG = 0x0B;
	private static final byte CMD_ENTER_ADD_CARD = 0x0C;
	private static final byte CMD_EXIT_ADD_CARD = 0x0D;
	private static final byte CMD_ENTER_DELETE_CARD = 0x0E;
	private static final byte CMD_EXIT_DELETE_CARD = 0x0F;
	private static final byte CMD_GET_CARD_DATA = 0x10;
	private static final byte CMD_DELETE_CARD_DATA = 0x11;
	private static final byte CMD_CLEAN_CARD = 0x12;
	private static final byte CMD_SET_CARD_DATA = 0x13;

	private static WifiComCallBack mCallBack = null;
	/**
	 * The chunk queue and the receive buffer are shared by all callers; they are only touched
	 * under the class lock.
	 */
	private static final ArrayDeque<byte[]> txChunks = new ArrayDeque<byte[]>();
	private static final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();

	/**
	 * Starts a session: answers go to callBack, and anything half sent or half received is dropped.
	 */
	static synchronized void init(WifiComCallBack callBack) {
		mCallBack = callBack;
		txChunks.clear();
		rxBuffer.reset();
	}

	/**
	 * Sent in clear and never sealed. A null phone gives null; the phone's length is not checked.
	 */
	static byte[] make_get_rand_cmd(byte key_from, byte[] phone) {
		if (phone == null) {
			return null;
		}
		return concat(new byte[]{CMD_GET_RAND, key_from}, phone);
	}

	static byte[] make_open_cmd(byte[] random, byte[] key) {
		return keyed(CMD_OPEN, key, random);
	}

	static byte[] make_sync_time_cmd(byte[] time, byte[] key) {
		return keyed(CMD_SYNC_TIME, key, time);
	}

	static byte[] make_modify_password_cmd(byte[] old_pwd, byte[] new_pwd, byte[] key, byte[] phone) {
		// The phone comes first, then each password as len(1) | bytes. A null in any argument
		// makes the result null.
		return keyed(CMD_MODIFY_PWD, key, phone, lv(old_pwd), lv(new_pwd));
	}

	static byte[] make_config_init_cmd(byte[] key, byte[] phone) {
		return keyed(CMD_CONFIG_INIT, key, phone);
	}

	static byte[] make_update_config_cmd(byte wg_format, byte open_delay, byte dev_switch, byte[] key, byte[] phone) {
		return keyed(CMD_UPDATE_CONFIG, key, phone, new byte[]{wg_format, open_delay, dev_switch});
	}

	static byte[] make_update_config_cmd_reader(byte wg_format, byte open_delay, byte dev_switch, byte[] key) {
		return keyed(CMD_UPDATE_CONFIG_READER, key, new byte[]{wg_format, open_delay, dev_switch});
	}

	static byte[] make_get_config_cmd(byte[] key, byte[] phone) {
		return keyed(CMD_GET_CONFIG, key, phone);
	}

	static byte[] make_data_init_cmd(byte[] key, byte[] phone) {
		return keyed(CMD_DATA_INIT, key, phone);
	}

	static byte[] make_set_config_tmp_pwd_key(byte[] dev_id, byte[] mifare_addr, byte[] tmp_key, byte[] key, byte[] phone) {
		return keyed(CMD_SET_TMP_PWD_KEY, key, phone, lv(dev_id), lv(mifare_addr), lv(tmp_key));
	}

	static byte[] make_wifi_config_cmd(byte[] ip, byte[] port, byte[] ap_name, byte[] ap_pwd, byte[] key, byte[] phone) {
		return keyed(CMD_WIFI_CONFIG, key, phone, lv(ip), lv(port), lv(ap_name), lv(ap_pwd));
	}

	static byte[] make_enter_add_card_reg_cmd(byte[] key, byte[] phone) {
		return keyed(CMD_ENTER_ADD_CARD, key, phone);
	}

	static byte[] make_exit_add_card_reg_cmd(byte[] key, byte[] phone) {
		return keyed(CMD_EXIT_ADD_CARD, key, phone);
	}

	static byte[] make_enter_delete_card_reg_cmd(byte[] key, byte[] phone) {
		return keyed(CMD_ENTER_DELETE_CARD, key, phone);
	}

	static byte[] make_exit_delete_card_reg_cmd(byte[] key, byte[] phone) {
		return keyed(CMD_EXIT_DELETE_CARD, key, phone);
	}

	static byte[] make_get_card_data_cmd(byte index, byte count, byte[] key) {
		return keyed(CMD_GET_CARD_DATA, key, new byte[]{index, count});
	}

	static byte[] make_delete_card_data_cmd(byte count, byte[] key) {
		return keyed(CMD_DELETE_CARD_DATA, key, new byte[]{count});
	}

	static byte[] make_clean_card_data_cmd(byte[] key, byte[] phone) {
		return keyed(CMD_CLEAN_CARD, key, phone);
	}

	static byte[] make_set_card_data_cmd(byte count, byte[] key) {
		return keyed(CMD_SET_CARD_DATA, key, new byte[]{count});
	}

	/**
	 * Frames a command and returns its first chunk; the rest wait for send_ble_data_async. Null
	 * for a null command or one too long for a frame.
	 */
	static synchronized byte[] send_ble_data(byte[] payload) {
		// Cleared before the checks, so even a refused payload cancels the chunks still queued
		// from the earlier frame.
		txChunks.clear();
		// The frame's length field is one byte, so a command can be at most 255 bytes.
		if (payload == null || payload.length > 0xFF) {
			SDKLog.error("send_ble_data: no frame for " + Communication.byteToHex(payload));
			return null;
		}
		byte[] frame = new byte[payload.length + 3];
		frame[0] = FRAME_HEAD;
		frame[1] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 2, payload.length);
		// The checksum covers the length byte and the payload, not the head. Payload 01 02 gives
		// frame AA 02 01 02 01.
		frame[frame.length - 1] = xor(frame, 1, payload.length + 1);
		for (int pos = 0; pos < frame.length; pos += CHUNK_SIZE) {
			txChunks.add(Arrays.copyOfRange(frame, pos, Math.min(pos + CHUNK_SIZE, frame.length)));
		}
		// The caller writes this chunk and then pulls the others from send_ble_data_async until it
		// gets null.
		return txChunks.poll();
	}

	/**
	 * The next chunk of the frame being sent, or null when it is all out.
	 */
	static synchronized byte[] send_ble_data_async() {
		return txChunks.poll();
	}

	/**
	 * Takes one received chunk; each whole frame with a right checksum is reported. Bytes before
	 * a frame head, and a head whose frame fails the checksum, are skipped.
	 */
	static void l1_data_receive(byte[] rx_data) {
		byte[] buf;
		// The buffer is copied and emptied under the lock. Parsing and the callbacks in dispatch
		// run without the lock held.
		synchronized (ResolveUtils.class) {
			rxBuffer.write(rx_data, 0, rx_data.length);
			buf = rxBuffer.toByteArray();
			rxBuffer.reset();
		}
		int pos = 0;
		while (pos < buf.length) {
			if (buf[pos] != FRAME_HEAD) {
				pos++;
				continue;
			}
			// A head byte that is last in the buffer reads len 0 and falls into the wait below, so
			// it is kept.
			int len = (buf.length - pos > 1) ? buf[pos + 1] & 0xFF : 0;
			if (buf.length - pos < len + 3) {
				// the rest of the frame comes with a later chunk
				break;
			}
			// On a bad checksum only one byte is skipped, so an 0xAA inside the rejected bytes can
			// still start a good frame.
			if (xor(buf, pos + 1, len + 1) != buf[pos + len + 2]) {
				SDKLog.error("l1_data_receive: bad checksum " + Communication.byteToHex(buf));
				pos++;
				continue;
			}
			dispatch(Arrays.copyOfRange(buf, pos + 2, pos + 2 + len));
			pos += len + 3;
		}
		synchronized (ResolveUtils.class) {
			// Only the unparsed tail from pos is kept. Bytes skipped before a head are gone for
			// good.
			rxBuffer.write(buf, pos, buf.length - pos);
		}
	}

	private static void dispatch(byte[] answer) {
		SDKLog.debug("answer :" + Communication.byteToHex(answer));
		// mCallBack is read once, so a concurrent init cannot switch callbacks partway through one
		// answer.
		WifiComCallBack callBack = mCallBack;
		if (answer.length < 2 || callBack == null) {
			return;
		}
		// The status is read unsigned, so 0 to 255; only 0 means success.
		int status = answer[1] & 0xFF;
		byte[] data = Arrays.copyOfRange(answer, 2, answer.length);
		// Only random and open answers reach the callback; every other answer is logged and
		// dropped.
		switch (answer[0]) {
		case CMD_GET_RAND:
			Bundle bundle = new Bundle();
			bundle.putByteArray(KEY_RANDOM, data);
			callBack.onRandomCmdCallBack(status, bundle);
			break;
		case CMD_OPEN:
			callBack.onOpenCmdCallBack(status, data);
			break;
		default:
			break;
		}
	}

	/**
	 * cmd | seal(parts joined) under key; null when the key or any part is missing.
	 */
	private static byte[] keyed(byte cmd, byte[] key, byte[]... parts) {
		if (key == null) {
			return null;
		}
		byte[] plain = concat(parts);
		// The limit of 251 keeps the frame legal: 251 plain bytes seal to 252, and with cmd that
		// is 253, within 255. At 252 plain bytes the command would be 257.
		if (plain == null || plain.length > 251) {
			return null;
		}
		// The block is len(1) plus plain, rounded up to 4, with at least 8 bytes for XXTEA. A
		// 6-byte phone gives 7, which rounds up to 8 with one zero pad byte.
		int sealed = Math.max(8, (plain.length + 1 + 3) / 4 * 4);
		byte[] block = new byte[sealed];
		// This length byte is what separates the real bytes from the zero pad.
		block[0] = (byte) plain.length;
		System.arraycopy(plain, 0, block, 1, plain.length);
		return concat(new byte[]{cmd}, XXtea.encrypt(block, key));
	}

	/**
	 * keyed's 251-byte limit rejects any value long enough to wrap this one-byte length.
	 */
	private static byte[] lv(byte[] value) {
		if (value == null) {
			return null;
		}
		return concat(new byte[]{(byte) value.length}, value);
	}

	/**
	 * A single null part makes the whole result null, and keyed and every make_* pass that null
	 * on.
	 */
	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			if (part == null) {
				return null;
			}
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static byte xor(byte[] data, int from, int count) {
		byte x = 0;
		for (int i = from; i < from + count; i++) {
			x ^= data[i];
		}
		return x;
	}
}

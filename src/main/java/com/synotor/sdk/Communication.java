package com.synotor.sdk;

/**
 * Text-to-byte conversions for command arguments. Digits are packed two to a byte (BCD, first
 * digit in the high nibble); a nibble without a digit is 0xF. Every method returns null when its
 * text is null or holds a character that is not a decimal digit where one is expected.
 */
class Communication {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex with no separators; "" for null.
	 */
	static String byteToHex(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * The 11-digit phone number in 6 BCD bytes, with keyFrom (0-9) in the last nibble.
	 */
	static byte[] phoneTobyteArray(String phone, byte keyFrom) {
		byte[] bcd = toBcd(phone, 12);
		if (bcd != null) {
			// Keeps the high nibble and puts keyFrom in place of the 0xF pad; a keyFrom above 9 is
			// cut to its low 4 bits.
			bcd[5] = (byte) ((bcd[5] & 0xF0) | (keyFrom & 0x0F));
		}
		return bcd;
	}

	/**
	 * The 11-digit phone number in 6 BCD bytes, the last nibble 0xF.
	 */
	static byte[] phoneTobyteArray(String phone) {
		return toBcd(phone, 12);
	}

	/**
	 * Year to second from text holding exactly 14 digits in that order (separators are skipped,
	 * e.g. "2024-05-01 12:30:00"), as 7 BCD bytes.
	 */
	static byte[] handleStringTime(String time) {
		if (time == null) {
			return null;
		}
		String digits = time.replaceAll("[^0-9]", "");
		if (digits.length() != 14) {
			return null;
		}
		return toBcd(digits, 14);
	}

	/**
	 * A numeric password in BCD, an odd digit count padded with 0xF.
	 */
	static byte[] handleStringPwd(String pwd) {
		if (pwd == null || pwd.isEmpty()) {
			return null;
		}
		// Rounds up to an even nibble count: 5 digits give 6 nibbles in 3 bytes, the last nibble
		// 0xF.
		return toBcd(pwd, pwd.length() + pwd.length() % 2);
	}

	/**
	 * The digits of text (at most nibbles of them) in nibbles / 2 bytes; missing digits are 0xF.
	 */
	private static byte[] toBcd(String text, int nibbles) {
		// Text longer than the slots gives null; shorter text leaves trailing 0xF nibbles, so a
		// phone number under 11 digits is accepted.
		if (text == null || text.length() > nibbles) {
			return null;
		}
		byte[] bcd = new byte[nibbles / 2];
		java.util.Arrays.fill(bcd, (byte) 0xFF);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < '0' || c > '9') {
				return null;
			}
			// Even positions fill the high nibble: "123" gives {0x12, 0x3F}.
			int shift = (i % 2 == 0) ? 4 : 0;
			bcd[i / 2] = (byte) ((bcd[i / 2] & ~(0x0F << shift)) | ((c - '0') << shift));
		}
		return bcd;
	}
}

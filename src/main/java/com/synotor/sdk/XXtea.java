package com.synotor.sdk;

/**
 * XXTEA (corrected block TEA) over 32-bit little-endian words with a 128-bit key.
 */
class XXtea {
	private static final int DELTA = 0x9E3779B9;

	/**
	 * Turns the ekey's 32 hex characters of device key into the 16-byte key; null for anything
	 * else.
	 */
	static byte[] getKey(String devKey32) {
		// This needs exactly 32 hex digits of either case, two per byte: "AB" gives 0xAB.
		if (devKey32 == null || devKey32.length() != 32) {
			return null;
		}
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++) {
			int hi = Character.digit(devKey32.charAt(2 * i), 16);
			int lo = Character.digit(devKey32.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			key[i] = (byte) ((hi << 4) | lo);
		}
		return key;
	}

	/**
	 * Encrypts data whose length is a multiple of 4 and at least 8 with a 16-byte key; returns a
	 * new array of the same length.
	 */
	static byte[] encrypt(byte[] data, byte[] key) {
		// The key must be 16 bytes, or k[(p & 3) ^ e] goes out of range. keyed makes sure data has
		// at least 8 bytes.
		int[] v = toInts(data);
		int[] k = toInts(key);
		int n = v.length;
		// 8 bytes give n 2 and 32 rounds; 252 bytes give n 63 and 6 rounds.
		int rounds = 6 + 52 / n;
		int sum = 0;
		int z = v[n - 1];
		int y;
		// Int overflow wraps modulo 2^32, as the cipher needs, and >>> keeps the right shifts
		// unsigned.
		while (rounds-- > 0) {
			sum += DELTA;
			int e = (sum >>> 2) & 3;
			int p;
			for (p = 0; p < n - 1; p++) {
				y = v[p + 1];
				z = v[p] += mx(sum, y, z, p, e, k);
			}
			// After the loop p is n-1, which picks the key word for the last word.
			y = v[0];
			z = v[n - 1] += mx(sum, y, z, p, e, k);
		}
		return toBytes(v);
	}

	private static int mx(int sum, int y, int z, int p, int e, int[] k) {
		return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
	}

	private static int[] toInts(byte[] b) {
		int[] v = new int[b.length / 4];
		for (int i = 0; i < v.length; i++) {
			// Words are little-endian. Bytes past the last whole word are ignored.
			v[i] = (b[4 * i] & 0xFF) | (b[4 * i + 1] & 0xFF) << 8 | (b[4 * i + 2] & 0xFF) << 16 | (b[4 * i + 3] & 0xFF) << 24;
		}
		return v;
	}

	private static byte[] toBytes(int[] v) {
		byte[] b = new byte[v.length * 4];
		for (int i = 0; i < v.length; i++) {
			b[4 * i] = (byte) v[i];
			b[4 * i + 1] = (byte) (v[i] >>> 8);
			b[4 * i + 2] = (byte) (v[i] >>> 16);
			b[4 * i + 3] = (byte) (v[i] >>> 24);
		}
		return b;
	}
}

package com.pririra.dpi;

public class ByteArrays {
	/** compares l bytes of the two arrays starting at the given offsets */
	public static boolean rangeEquals(byte[] a, int o1, byte[] b, int o2, int l) {
		for (int i=0; i<l; i++) if (a[o1+i]!=b[o2+i]) return false;
		return true;
	}

	/** xor l bytes of the two arrays starting at the given offsets; null if either range is too short */
	public static byte[] xorRange(byte[] a, int o1, byte[] b, int o2, int l) {
		if (a.length-o1 < l) return null;
		if (b.length-o2 < l) return null;
		byte[] ret = new byte[l];
		for (int i=0; i<l; i++) ret[i]=(byte)(a[o1+i]^b[o2+i]);
		return ret;
	}

	public static byte[] intToBytes(int u) {
		return new byte[] {(byte)(u>>>24), (byte)(u>>>16), (byte)(u>>>8), (byte)u};
	}
}

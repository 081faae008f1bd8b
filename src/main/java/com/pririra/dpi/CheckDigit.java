package com.pririra.dpi;

public class CheckDigit {
	/** weighted checksum with weights 7 3 1 7 3 1 ... as used in the MRZ */
	public static int weightedChecksum(String s) {
		int[] w = new int[] { 7, 3, 1 };
		int sum=0;
		for (int i=0; i<s.length(); i++) {
			char curC=s.charAt(i);
			int curN = curC>='0' && curC<='9' ? curC-48 : (curC>='A' && curC<='Z' ? curC-65+10 : 0); // digits keep their value, letters map to 10..35, others to 0
			sum+=curN*w[i%3];
		}
		return sum%10;
	}
}

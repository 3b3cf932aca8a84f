/*
 * Byte-array pattern matching and substitution. equals tests a mask at one offset, and find scans
 * forward by calling equals at each candidate offset. The three replace variants repeatedly call
 * find and splice the replacement into a newly allocated array, so the input array is never
 * written to, and with no match or an empty mask the same array instance comes back. They differ
 * only in where each next search starts: always from 0, one byte after the last match, or just past
 * the inserted replacement. Where the first two would find the mask inside the inserted replacement
 * again and again, they too resume past it.
 */
package com.cyretra.mutils;

/**
 * working with byte arrays
 *
 */
public final class ByteArrayUtils {
	/** checks if one array matches a part of with another array 
	 * @param buf  the array to search in
	 * @param offs the offset in the array buf to compare at
	 * @param mask the array to search for
	 * @return     true =  mask array is present in buf array  */
	public static boolean equals(byte[] buf, int offs, byte[] mask) {
		// Rejects a mask that would run past the end, so the loop below never indexes out of
		// range; e.g. buf length 5, mask length 2, offs 4 gives 6 > 5 and returns false.
		if (offs+mask.length>buf.length) return false;
		for (int i = 0; i < mask.length; i++)
			if (buf[offs+i]!=mask[i]) return false;
		return true;
	}


	/** search one byte array in another 
	 * @param buf  the array to search in
	 * @param offs an offset in the array buf to start search from
	 * @param mask the array to search for
	 * @return     the offset in the buf array, where mask array starts, -1 = not present  */
	public static int find(byte[] buf, int offs, byte[] mask) {
		// The last candidate start is buf.length - mask.length, e.g. 3 for a 5-byte buf and a
		// 2-byte mask; a mask longer than buf skips the loop and yields -1.
		for (int i = offs; i <= buf.length-mask.length; i++)
			if (equals(buf, i, mask)) return i;
		return -1;
	}


	/** search one byte array in another with 0-offset 
	 * @param buf  the array to search in
	 * @param mask the array to search for
	 * @return     the offset in the buf array, where mask array starts, -1 = not present  */
	public static int find(byte[] buf, byte[] mask) {
		return find(buf, 0, mask);
	}


	/** replace a byte mask in a buffer with other mask, each search starting at the beginning of the buffer
	 * (or, if repl holds the mask, just past the inserted replacement)
	 * @param buf  the array to search in
	 * @param mask the array to search for
	 * @param repl the array to replace with
	 * @return     the buf array with replaced mask  */
	public static byte[] replace(byte[] buf, byte[] mask, byte[] repl) {
		int offs = 0;
		for (int i = find(buf, offs, mask); i>=0 && mask.length>0; i = find(buf, offs, mask)) {
			// The new length is adjusted by the size difference; e.g. buf "aXb" (3 bytes), mask
			// "X" and repl "YY" give 3 - 1 + 2 = 4 bytes "aYYb", built from the prefix, the
			// replacement and the tail after the mask.
			byte[] tmp = new byte[buf.length-mask.length+repl.length];

			System.arraycopy(buf,  0, tmp,  0,i);

			System.arraycopy(repl, 0, tmp, i, repl.length);
			
			System.arraycopy(buf, i+mask.length, 
			                 tmp, i+repl.length, 
				             buf.length - (i+mask.length));
			// Restarting at 0 would find the mask inside the inserted repl without end.
			if (find(repl, mask) >= 0) offs = i + repl.length;
			buf = tmp;
		}
		return buf;
	}


	/** replace a byte mask in a buffer with other mask, continuing the search one byte after each found position
	 * (or, if repl holds the mask after its first byte, just past the inserted replacement)
	 * @param buf  the array to search in
	 * @param mask the array to search for
	 * @param repl the array to replace with
	 * @return     the buf array with replaced mask  */
	public static byte[] replace2(byte[] buf, byte[] mask, byte[] repl) {
		int offs = 0;
		for (int i = find(buf, offs, mask); i>=0 && mask.length>0; i = find(buf, offs, mask)) {
			byte[] tmp = new byte[buf.length-mask.length+repl.length];

			System.arraycopy(buf,  0, tmp,  0,i);

			System.arraycopy(repl, 0, tmp, i, repl.length);
			
			System.arraycopy(buf, i+mask.length, 
			                 tmp, i+repl.length, 
				             buf.length - (i+mask.length));
			// A mask inside repl after its first byte would be found again without end.
			offs = find(repl, 1, mask) >= 0 ? i + repl.length : i + 1;
			buf = tmp;
		}
		return buf;
	}


	/** replace a byte mask in a buffer with other mask, continuing the search after each inserted replacement
	 * @param buf  the array to search in
	 * @param mask the array to search for
	 * @param repl the array to replace with
	 * @return     the buf array with replaced mask  */
	public static byte[] replace3(byte[] buf, byte[] mask, byte[] repl) {
		int offs = 0;
		for (int i = find(buf, offs, mask); i>=0 && mask.length>0; i = find(buf, offs, mask)) {
			byte[] tmp = new byte[buf.length-mask.length+repl.length];

			System.arraycopy(buf,  0, tmp,  0,i);

			System.arraycopy(repl, 0, tmp, i, repl.length);
			
			System.arraycopy(buf, i+mask.length, 
			                 tmp, i+repl.length, 
				             buf.length - (i+mask.length));
			// Resumes right after the inserted bytes, so bytes introduced by repl are not searched
			// again; e.g. a match at 1 with a 2-byte repl resumes at 3.
			offs = i + repl.length;
			buf = tmp;
		}
		return buf;
	}

	
	// hidden constructor
	private ByteArrayUtils() {    
	}
}

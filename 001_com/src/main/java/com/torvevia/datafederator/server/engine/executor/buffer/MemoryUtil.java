package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This class gives some tools to manage memory values and conversions.
 */
public class MemoryUtil {
	/**
	 * Returns the memory amount in bytes represented by nbPages pages
	 *
	 * @param nbPages the number of pages
	 * @return the memory (bytes) taken by nbPage pages
	 */
	public static long bufferNbToBufferMemorySize(int nbPages)
	throws LeSelectException {
		BufferManagerParameters parameters = BufferManagerParameters.getInstance();
		// Bytes per page = buffer size * default tuple size, computed in long; e.g.
		// 1 page, 512 tuples of 100 bytes gives 51200.
		return (long) nbPages * parameters.getBufferSize()
		* parameters.getDefaultTupleSize();
	}

	/**
	 * Returns the number of pages represented by bufferSize bytes
	 *
	 * @param bufferSize the size (bytes)
	 * @return the number of pages of a bufferSize bytes memory allocation
	 */
	public static int bufferMemorySizeToBufferNb(long bufferSize)
	throws LeSelectException {
		BufferManagerParameters parameters = BufferManagerParameters.getInstance();
		// Truncates, so a size that is not a whole number of pages rounds down.
		return (int) (bufferSize / parameters.getBufferSize()
				/ parameters.getDefaultTupleSize());
	}

	/**
	 * Converts the size (bytes) to a string memory amount description.
	 * The returned string which represents the <CODE>size</CODE> contains either
	 * its value, either the value of <CODE>size</CODE> in K (1024 octets),
	 * either in M (1024 * 1024 octets).
	 *
	 * @param size the memory amount value in bytes
	 * @return the String representation of the <CODE>size</CODE> value in bytes
	 */
	public static String memorySizeToString(long size) {
		// Values are truncated, not rounded: 1536 gives "1K" and 1048575 gives "1023K".
		if (size < 1024) {
			return String.valueOf(size);
		}
		else if (size < 1024 * 1024) {
			return size / 1024 + "K";
		}
		else {
			return size / (1024 * 1024) + "M";
		}
	}

	/**
	 * Always shows the exact byte count first, e.g. 2048 gives "2048(2K) bytes".
	 */
	public static String memorySizeToLongString(long size) {
		StringBuilder sb = new StringBuilder(String.valueOf(size));
		if (size >= 1024) {
			if (size < 1024 * 1024) {
				sb.append("(");
				sb.append(size / 1024 + "K");
				sb.append(")");
			}
			else {
				sb.append("(");
				sb.append(size / (1024 * 1024) + "M");
				sb.append(")");
			}
		}
		sb.append(" bytes");
		return sb.toString();
	}
}

/*
 * Abstract base holding constants for subclasses: two int byte-order values, several groups of
 * two-byte tag arrays, and twelve two-byte type codes. Subclasses supply loadFromFile and
 * saveToFile, and each reports its outcome as a boolean.
 */
package cn.zenvavan.test.drawTest;

// Fundamental structure for managing vector data
public abstract class BaseVectorData {
	// Byte order
	public static final int BIG_ENDIAN = 0x4d4d002a;
	/**
	 * Each int packs the four bytes of the matching TAG_*_ORDER array, with the first array byte
	 * in the most significant position, so the int and array forms stay interchangeable.
	 */
	public static final int LITTLE_ENDIAN = 0x49492a00;
	// Segment Markers
	protected static final byte TAG_SOI[] = { -1, -40 };
	/**
	 * Arrays are written as signed Java bytes: -1 is the byte 0xFF, and each negative entry stands
	 * for an unsigned value of 128 or more.
	 */
	protected static final byte TAG_APP0[] = { -1, -32 };
	protected static final byte TAG_APP1[] = { -1, -31 };
	protected static final byte TAG_APP2[] = { -1, -30 };
	protected static final byte TAG_APP3[] = { -1, -29 };
	protected static final byte TAG_APP4[] = { -1, -28 };
	protected static final byte TAG_APP5[] = { -1, -27 };
	protected static final byte TAG_APP6[] = { -1, -26 };
	protected static final byte TAG_APP7[] = { -1, -25 };
	protected static final byte TAG_APP8[] = { -1, -24 };
	protected static final byte TAG_APP9[] = { -1, -23 };
	protected static final byte TAG_APP10[] = { -1, -22 };
	protected static final byte TAG_APP11[] = { -1, -21 };
	protected static final byte TAG_APP12[] = { -1, -20 };
	protected static final byte TAG_APP13[] = { -1, -19 };
	protected static final byte TAG_APP14[] = { -1, -18 };
	protected static final byte TAG_APP15[] = { -1, -17 };
	protected static final byte TAG_DQT[] = { -1, -37 };
	protected static final byte TAG_SOF0[] = { -1, -64 };
	protected static final byte TAG_DHT[] = { -1, -60 };
	protected static final byte TAG_DRI[] = { -1, -35 };
	protected static final byte TAG_SOS[] = { -1, -38 };
	protected static final byte TAG_EOI[] = { -1, -39 };//End of Image
	/**
	 * These pairs are grouped by their first byte (-80, -79, -78), while the second byte numbers
	 * the entries within a group.
	 */
	protected static final byte TAG_MPFVER[] = { -80, 0 };
	protected static final byte TAG_MPIMGCOUNT[] = { -80, 1 };
	protected static final byte TAG_MPENTRY[] = { -80, 2 };
	protected static final byte TAG_MPUIDLIST[] = { -80, 3 };
	protected static final byte TAG_MPTOTALFRAMES[] = { -80, 4 };
	protected static final byte TAG_MPIMGNUM[] = { -79, 1 };
	protected static final byte TAG_PANORIEN[] = { -78, 1 };
	protected static final byte TAG_PANHOZOLP[] = { -78, 2 };
	protected static final byte TAG_PANVEROLP[] = { -78, 3 };
	protected static final byte TAG_BASEVPNUM[] = { -78, 4 };
	protected static final byte TAG_CONANGLE[] = { -78, 5 };
	protected static final byte TAG_BASELINELEN[] = { -78, 6 };
	protected static final byte TAG_DIVANGLE[] = { -78, 7 };
	protected static final byte TAG_HORAXISDIS[] = { -78, 8 };
	protected static final byte TAG_VERAXISDIS[] = { -78, 9 };
	protected static final byte TAG_COLAXISDIS[] = { -78, 10 };
	protected static final byte TAG_YAWANGLE[] = { -78, 11 };
	protected static final byte TAG_PITCHANGLE[] = { -78, 12 };
	protected static final byte TAG_ROLLANGLE[] = { -78, 13 };
	/**
	 * Four bytes long, unlike the two-byte tags, and identical to the int byte-order constants
	 * above.
	 */
	protected static final byte TAG_BIG_ORDER[] = { 0x4d, 0x4d, 0, 0x2a };
	protected static final byte TAG_LITTLE_ORDER[] = { 0x49, 0x49, 0x2a, 0 };

	/**
	 * These twelve codes hold 0 in the first byte and 1 through 12 in the second, one code per
	 * name.
	 */
	protected static final byte TAG_BYTE[] = {0, 1 };
	protected static final byte TAG_ASCII[] = {0, 2 };
	protected static final byte TAG_SHORT[] = {0, 3 };
	protected static final byte TAG_LONG[] = {0, 4 };
	protected static final byte TAG_RATIONAL[] = {0, 5 };
	protected static final byte TAG_SBYTE[] = {0, 6 };
	protected static final byte TAG_UNDEFINED[] = {0, 7 };
	protected static final byte TAG_SSHORT[] = {0, 8 };
	protected static final byte TAG_SLONG[] = {0, 9 };
	protected static final byte TAG_SRATIONAL[] = {0, 10 };
	protected static final byte TAG_FLOAT[] = {0, 11 };
	protected static final byte TAG_DOUBLE[] = {0, 12 };

	/**
	 * No checked exception is declared, so failures reach callers only as false or as unchecked
	 * exceptions.
	 */
	public abstract boolean loadFromFile(String filePath);

	/**
	 * Same contract as loadFromFile, applied to writing filePath.
	 */
	public abstract boolean saveToFile(String filePath);

}

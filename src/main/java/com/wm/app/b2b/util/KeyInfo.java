package com.wm.app.b2b.util;

/**
 * Base of the licence-key classes. The character map and the two checksums of the key format
 * belong to the licence issuer and are not part of this source tree. This class holds none of
 * them: byteUnMap maps no character and the checksums match no key, so every key decodes to
 * NO_KEY and is refused. No key type is ever decoded, so the process never runs in partner mode.
 */
public class KeyInfo
{
	public static final int NO_KEY = 0;
	public static final int PACKAGE = 0x10;

	public KeyInfo()
	{
	}

	/**
	 * The first two bytes as an unsigned big-endian number, 0 to 65535.
	 */
	public static int byteToInt2(byte[] b)
	{
		return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
	}

	/**
	 * No checksum is known here; -1 is outside the range of byteToInt2, so no key matches it.
	 */
	public static int checksum(byte[] b)
	{
		return -1;
	}

	/**
	 * As checksum: matches no key.
	 */
	public static int checksum2(byte[] b)
	{
		return -1;
	}

	/**
	 * Maps key characters back to their values. The map is not known here, so no character maps
	 * and the result is empty.
	 */
	protected static byte[] byteUnMap(byte[] b)
	{
		return new byte[0];
	}

	public static boolean isPartner()
	{
		return false;
	}
}

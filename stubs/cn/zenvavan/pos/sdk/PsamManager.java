/*
 * Stand-in for the POS terminal's PSAM card reader (a device).
 *
 * Device input: cardInserted. A GET CHALLENGE command (INS 0x84) to an inserted card answers Le
 * random bytes; a reader with no card answers nothing.
 */
package cn.zenvavan.pos.sdk;

import java.security.SecureRandom;

import cn.zenvavan.service.sam.SamResult;

public class PsamManager {

	/** Set by runs and tests: true while a PSAM card sits in the reader. */
	public static boolean cardInserted = false;

	private static final byte INS_GET_CHALLENGE = (byte) 0x84;

	public SamResult doCommand(byte[] apdu) {
		if (!cardInserted || apdu == null || apdu.length < 5) {
			return null;
		}
		if (apdu[1] == INS_GET_CHALLENGE) {
			byte[] challenge = new byte[apdu[4] & 0xff];
			new SecureRandom().nextBytes(challenge);
			return new SamResult(challenge);
		}
		return new SamResult(new byte[0]);
	}
}

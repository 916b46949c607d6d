/*
 * Stand-in for the POS terminal's magnetic stripe reader (a device).
 *
 * Device input: swipedCard. A run or test puts the track bytes of a swiped card there; the next
 * readCard hands them over once.
 */
package cn.zenvavan.pos.sdk;

public class MagneticReader {

	/** Set by runs and tests: the track bytes of the card swiped since the last read. */
	public static byte[] swipedCard = null;

	public byte[] readCard() {
		synchronized (MagneticReader.class) {
			byte[] card = swipedCard;
			swipedCard = null;
			return card;
		}
	}
}

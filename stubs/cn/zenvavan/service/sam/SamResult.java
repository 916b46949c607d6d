/*
 * Stand-in for the POS terminal SDK's PSAM command answer: the data bytes the card sent back.
 */
package cn.zenvavan.service.sam;

public class SamResult {

	private final byte[] data;

	public SamResult(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}

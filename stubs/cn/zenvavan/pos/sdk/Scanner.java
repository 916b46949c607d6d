/*
 * Stand-in for the POS terminal's code scanner (a device). The screens pass type 1 or 2; the
 * stand-in does not look at it and answers with any code in front of it.
 *
 * Device input: codeInFront. scan answers with the code held in front of the scanner; with none
 * there it does not answer.
 */
package cn.zenvavan.pos.sdk;

public class Scanner {

	/** Set by runs and tests: the text of the code held in front of the scanner. */
	public static String codeInFront = null;

	public static final int RESULT_OK = 0;

	public interface OnResultListener {
		void onResult(int what, String in);
	}

	public void scan(int type, OnResultListener listener) {
		String code = codeInFront;
		if (code != null && listener != null) {
			listener.onResult(RESULT_OK, code);
		}
	}
}

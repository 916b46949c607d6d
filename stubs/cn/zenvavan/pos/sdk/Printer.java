/*
 * Stand-in for the POS terminal's thermal printer (a device). Each text is "printed" to standard
 * output as the paper would show it.
 *
 * Device input: paperOut. While it is true the printer cannot print and reports EVENT_PAPER_OUT
 * to its listener instead, from a thread of its own as the device does.
 */
package cn.zenvavan.pos.sdk;

public class Printer implements IPrint {

	/** Set by runs and tests: true when the printer has no paper. */
	public static boolean paperOut = false;

	/** Event code reported when the paper has run out. */
	public static final int EVENT_PAPER_OUT = 2;

	public enum FontFamily {
		SONG
	}

	public enum FontSize {
		LARGE
	}

	public enum FontStyle {
		NORMAL
	}

	private OnEventListener listener;

	public void setOnEventListener(OnEventListener listener) {
		this.listener = listener;
	}

	public void printText(String text, FontFamily family, FontSize size, FontStyle style, Gravity gravity) {
		if (paperOut) {
			final OnEventListener target = listener;
			if (target != null) {
				new Thread(new Runnable() {
					public void run() {
						target.onEvent(EVENT_PAPER_OUT, "打印机缺纸");
					}
				}).start();
			}
			return;
		}
		System.out.println("[printer " + family + " " + size + " " + style + " " + gravity + "]");
		System.out.println(text);
	}
}

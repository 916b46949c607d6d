/*
 * Stand-in for the POS terminal SDK's print interface: the alignment and the event callback the
 * printer reports through.
 */
package cn.zenvavan.pos.sdk;

public interface IPrint {

	enum Gravity {
		CENTER
	}

	interface OnEventListener {
		void onEvent(int what, String info);
	}
}

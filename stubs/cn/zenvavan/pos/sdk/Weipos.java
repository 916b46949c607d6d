/*
 * Stand-in for the POS terminal SDK's entry interface (a device SDK that no registry serves).
 * Only the members this project calls are here.
 */
package cn.zenvavan.pos.sdk;

public interface Weipos {

	interface OnInitListener {
		void onInitOk();

		void onError(String message);

		void onDestroy();
	}
}

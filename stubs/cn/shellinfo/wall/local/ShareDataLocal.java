/*
 * Stand-in for cn.shellinfo.wall's local settings store (a library no registry serves): int values
 * kept in the app's SharedPreferences, so they survive leaving and reopening a screen.
 */
package cn.shellinfo.wall.local;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareDataLocal {

	private static final String PREFS_NAME = "share_data_local";
	private final SharedPreferences prefs;

	private ShareDataLocal(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static ShareDataLocal getInstance(Context context) {
		return new ShareDataLocal(context);
	}

	public int getIntValue(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public void setIntValue(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}
}

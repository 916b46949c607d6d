/*
 * Base activity that keeps the most recently resumed instance in a static field. It opens other
 * activities either by replacing itself or by stacking on top.
 */
package cn.zenvavan.test.util;

import android.content.Intent;

import cn.zenvavan.test.comp.BaseActivity;

public class AAct extends BaseActivity {
	private static AAct cur;
	public static AAct getCurActivity(){
	    return cur;
	}
	
	public void showActivity(Class<?> cls) {
		try {
			Intent intent = new Intent(AAct.this, cls);
			startActivity(intent);
			// Closing this activity removes it from the back stack, so the new one replaces it.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void pushActivity(Class<?> cls) {
		Intent intent = new Intent(AAct.this, cls);
		startActivity(intent);
	}
	
	protected void onResume() {
		cur = this;
		super.onResume();
	}
}

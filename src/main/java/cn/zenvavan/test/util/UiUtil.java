/*
 * UI helpers: ids derived from string hash codes, dip and pixel conversion, recursive
 * click-listener wiring, and activity switches and toasts posted to AAct.getCurActivity() through
 * runOnUiThread.
 */
package cn.zenvavan.test.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

public class UiUtil {
	/**
	 * Only finds views whose id was set by setViewTagName with the same name; two names with equal
	 * hashCode share an id.
	 */
	public static View findViewByTagName(View parent, String name) {
		return parent.findViewById(name.hashCode());
	}
	public static void setViewTagName(View v, String name) {
		v.setId(name.hashCode());
	}

	
	public static int dip2px(Context context, float dipValue)
    {
         final float scale = context.getResources().getDisplayMetrics().density;
         // Adding 0.5 before truncating rounds to nearest: 10 dip at density 1.5 gives 15.5, so 15
         // px.
         return (int) (dipValue * scale + 0.5f);
    }
	public static int px2dip(float pxValue)
    {
         // Density is read from the current activity, so one must be set; 15 px at density 1.5
         // gives 10.5, so 10 dip.
         AAct act=AAct.getCurActivity();
	     final float scale = act.getResources().getDisplayMetrics().density;
	     return (int) (pxValue / scale + 0.5f);
    }

	public static void setListener(ViewGroup group,View.OnClickListener listener) {
		int n = group.getChildCount();
		for(int i = 0 ; i < n ; i++) {
			View v = group.getChildAt(i);
			// Nested groups are walked recursively, so buttons at any depth get the listener;
			// other leaf views are skipped.
			if (v instanceof ViewGroup) {
				setListener((ViewGroup)v,listener);
			} else if (v instanceof Button) {
				Button b = (Button) v;
				b.setOnClickListener(listener);
			}
		}
	}
	
	public void showActivity(final Class<?> c){
		final AAct act = AAct.getCurActivity();
		act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Intent intent = new Intent(act, c);
							act.startActivity(intent);
							// The current activity is finished after starting the next, so it does
							// not stay on the back stack.
							act.finish();
						} catch (Exception ex) {
							ex.printStackTrace();
						} 
					}
		});
	}
	/**
	 * 显示Toast
	 * @param s 显示的内容
	 */
	public static void showShortToast(final String s){
		final	AAct act = AAct.getCurActivity();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The activity is fetched again when the runnable runs, so the toast uses
				// whichever is current then.
				Toast.makeText(AAct.getCurActivity(),s,Toast.LENGTH_SHORT).show();
			}
		});
	}
}

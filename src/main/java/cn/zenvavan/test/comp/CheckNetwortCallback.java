/*
 * Single-method callback that hands a boolean outcome to its implementer.
 */
package cn.zenvavan.test.comp;

public interface CheckNetwortCallback {
	public void checkCallBack(boolean result);
}

/*
 * Launches the app once and checks the splash buttons, the SDK toast, the stored test items and
 * the screen each button starts.
 */
package cn.zenvavan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import telrinix.factory.test.R;

import android.app.Activity;
import android.os.Parcelable;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.zenvavan.test.db.TestItemDao;
import cn.zenvavan.test.function.FunctionHomeActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

/** The app start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsButtonsInitialisesSdkAndWritesTheItems() throws Exception {
		Activity splash = AppStart.launch().get();
		assertTrue(splash instanceof SplashActivity);
		assertEquals(splash.getString(R.string.device_test),
				((Button) splash.findViewById(R.id.btn_normal_test)).getText().toString());
		assertEquals(splash.getString(R.string.property_test),
				((Button) splash.findViewById(R.id.btn_performance_test)).getText().toString());
		// The latest toast must be the SDK-success text, so SDK set-up has already run when launch
		// returns.
		assertEquals(splash.getString(R.string.init_sdk_succeed), ShadowToast.getTextOfLatestToast());

		ArrayList<Parcelable> items = new TestItemDao(splash).findDataList();
		// Nineteen items are written with ids equal to their positions, 2G/3G first and power key
		// last. ServerCheckTest relies on this order to read a status by index.
		assertEquals(19, items.size());
		for (int i = 0; i < 19; i++) {
			assertEquals(i, ((TestItemBean) items.get(i)).id);
		}
		assertEquals(splash.getString(R.string.item_name_2g3g), ((TestItemBean) items.get(0)).itemName);
		assertEquals(splash.getString(R.string.item_name_powerkey), ((TestItemBean) items.get(18)).itemName);

		// Both buttons are clicked on the same splash instance, and each started screen is checked
		// against its expected class through AppStart.next.
		splash.findViewById(R.id.btn_normal_test).performClick();
		AppStart.next(splash, TestResultActivity.class);
		splash.findViewById(R.id.btn_performance_test).performClick();
		AppStart.next(splash, FunctionHomeActivity.class);
	}
}

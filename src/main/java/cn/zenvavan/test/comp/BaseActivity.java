package cn.zenvavan.test.comp;

import android.app.Activity;
import android.os.Bundle;

import cn.zenvavan.test.db.TestItemDao;
import cn.zenvavan.test.db.TestItemFunctionDao;

/**
 * Base of the test screens: gives each screen the DAOs of the basic and the performance test
 * items, ready right after super.onCreate.
 */
public class BaseActivity extends Activity {

	protected TestItemDao testItemDao;
	protected TestItemFunctionDao functionDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		testItemDao = new TestItemDao(this);
		functionDao = new TestItemFunctionDao(this);
	}
}

/*
 * Entry screen of the function test chain. onCreate starts CacheService for this package, builds
 * five test items with ids 0 to 4 and status 0, and hands the list to functionDao, which the test
 * screens read back by position. The begin button opens the magnetic card step at position 0, and
 * the history button opens the result screen with "isScan" set.
 */
package cn.zenvavan.test.function;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.shellinfo.wall.cache.CacheService;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemFunctionBean;

import java.util.ArrayList;

public class FunctionHomeActivity extends BaseActivity implements OnClickListener{
	private Button btnBegin;
	private Button btnHistory;
	private ArrayList<Parcelable> dataList=new ArrayList<Parcelable>();
	/**
	 * Sets both the number of items built and the count shown on screen, and must match the cases
	 * in initTestFunctionItem; an index with no case gets an item with no name or description.
	 */
	private static final int testSize = 5;
	private TextView testCountTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_home);
		CacheService.start(getPackageName());
		
		// The content stays hidden while the items are built and the label is set, and is shown at
		// the end of onCreate.
		findViewById(R.id.home_content_layout).setVisibility(View.GONE);
		btnBegin = (Button) findViewById(R.id.btn_begin);
		btnHistory = (Button) findViewById(R.id.btn_scan_history_test);
		
		btnBegin.setOnClickListener(this);
		btnHistory.setOnClickListener(this);
		initTestFunctionItem();
		testCountTv = (TextView) findViewById(R.id.home_test_item_count);
		testCountTv.setText(testSize+getResources().getString(R.string.test_item_sum));
		
		findViewById(R.id.home_content_layout).setVisibility(View.VISIBLE);
	}
	
	private void initTestFunctionItem() {
		for(int i=0;i<testSize;i++){
			TestItemFunctionBean item = new TestItemFunctionBean();
			item.id=i;
			item.status=0;
			// Each index maps to a fixed test in this order: magnetic card, NFC, camera, print,
			// long print.
			switch (i) {
			case 0:
				item.itemName=getResources().getString(R.string.test_name_magiccard);
				item.desc=getResources().getString(R.string.test_desc_magiccard);
				break;
			case 1:
				item.itemName=getResources().getString(R.string.test_name_nfc);
				item.desc=getResources().getString(R.string.test_desc_nfc);
				break;
			case 2:
				item.itemName=getResources().getString(R.string.test_name_camera);
				item.desc=getResources().getString(R.string.test_desc_camera);
				break;
			case 3:
				item.itemName=getResources().getString(R.string.test_name_print);
				item.desc=getResources().getString(R.string.test_desc_print);
				break;
			case 4:
				item.itemName=getResources().getString(R.string.test_name_print_longtime);
				item.desc=getResources().getString(R.string.test_desc_print_longtime);
				break;
			default:
				break;
			}
			dataList.add(item);
		}
		// The list is stored only after all five items have been added.
		functionDao.initDataInfo(dataList);
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_begin:
			Intent intent = new Intent(this,FunciontMagneticActivity.class);
			intent.putExtra("position", 0);
			startActivity(intent);
			break;
		case R.id.btn_scan_history_test:
			Intent intent1 = new Intent(this,FunctionTestResultActivity.class);
			intent1.putExtra("isScan", true);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}
	
	
	
}

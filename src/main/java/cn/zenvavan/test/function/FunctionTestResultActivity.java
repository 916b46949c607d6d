/*
 * Shows the stored function-test results: a title chosen by the isScan extra, a summary line built
 * from per-status counts in functionDao, and a list that colours each item by its status. The list
 * loaded from the DAO is handed straight to ResultAdapter, which backs the ListView. The button
 * opens FunctionHomeActivity and closes this screen.
 */
package cn.zenvavan.test.function;

import telrinix.factory.test.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemFunctionBean;

import java.util.ArrayList;

public class FunctionTestResultActivity extends BaseActivity implements View.OnClickListener{

	private Button btnBeginAgain;
	private ArrayList<Parcelable> dataList;
	private ResultAdapter adapter;
	private ListView listView;
	/**
	 * False unless the launching intent carries isScan; it only picks the title text.
	 */
	private boolean isScan = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_result);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("isScan")){
			isScan = bundle.getBoolean("isScan");
		}
		TextView title = (TextView) findViewById(R.id.top_title);
		if(isScan){
			title.setText("上次测试结果");
		}else{
			title.setText("测试完成");
		}
		dataList = functionDao.findDataList();//从数据库获取
		// A null DAO result becomes an empty list so the summary and the adapter both see zero
		// items.
		if(dataList == null) dataList = new ArrayList<Parcelable>();
		TextView tigs = (TextView) findViewById(R.id.test_tigs_info);
		// Everything counts as passed only when no item has status 3 and none has status 0;
		// example: 10 items, two at 0 and one at 3, fill the second text with 10, 2 and 1.
		if(functionDao.getCountByStatus(3) == 0
				&& functionDao.getCountByStatus(0) == 0){
			//全部通过
			tigs.setText(new StringBuilder().append(dataList.size())
					.append(getResources().getString(R.string.test_result_pass)).toString());
		}else{
			//有未通过项
			tigs.setText(new StringBuilder().append(dataList.size()).append(getResources().getString(R.string.test_result_nopass_0))
					.append(functionDao.getCountByStatus(0))
					.append(getResources().getString(R.string.test_result_nopass_1))
					.append(functionDao.getCountByStatus(3))
					.append(getResources().getString(R.string.test_result_nopass_2)).toString());
		}
		btnBeginAgain = (Button) findViewById(R.id.btn_begin_again);
		listView = (ListView) findViewById(R.id.test_result_desc_listview);
		adapter = new ResultAdapter(this, dataList);
		listView.setAdapter(adapter);
		findViewById(R.id.btn_begin_again).setOnClickListener(this);
	}
	
	/**
	 * Adapter over the list passed in by the activity; the constructor replaces the empty list
	 * created at declaration with that same list object.
	 */
	public class ResultAdapter extends BaseAdapter {
		private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
		private Context mContext;
		
		public ResultAdapter(Context context,ArrayList<Parcelable> list){
			mContext = context;
			mList = list;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			TestItemFunctionBean item = (TestItemFunctionBean) mList.get(position);
			// A recycled row view is reused; the layout is inflated only when none is given.
			if(view == null){ 
				view = LayoutInflater.from(mContext).inflate(R.layout.result_item, null);
			}
			TextView btnName = (TextView) view.findViewById(R.id.item_name);
			// The number shown is the item's id plus one, so id 0 appears as 1.
			btnName.setText(new StringBuilder().append(item.id + 1).append("、").append(item.itemName).toString());
			// Statuses other than 0, 2 and 3 set no background, so a reused view keeps the colour
			// it already had.
			switch (item.status) {
			case 0:// 未测试
				view.setBackgroundResource(R.color.weipos_test_bg);
				break;
			case 2:// 测试成功
				view.setBackgroundResource(R.color.item_bg_green);
				break;
			case 3:// 测试失败
				view.setBackgroundResource(R.color.item_bg_red);
				break;
			}
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_begin_again:
				Intent intent = new Intent(this, FunctionHomeActivity.class);
				startActivity(intent);
				// Finishing removes the result screen so that going back from the home screen does
				// not return to it.
				finish();
				break;
		}
	}
}

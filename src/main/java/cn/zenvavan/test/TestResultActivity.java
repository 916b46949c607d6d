/*
 * Shows the summary of a whole test run. It loads every test item from testItemDao, asks the DAO
 * for the count of items in each of three statuses, and joins those counts into one summary line.
 * It lists every item in a ListView whose row colour follows the item's status. The "begin again"
 * button sends the user back to AutoTestActivity at position 0 and closes this screen.
 */
package cn.zenvavan.test;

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
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

public class TestResultActivity extends BaseActivity implements
        View.OnClickListener {

    private Button btnBeginAgain;
    private ListView listView;
    private ResultAdapter adapter;
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
    /**
     * Set only when the launching intent carries an "isScan" extra; otherwise it stays false.
     */
    private boolean isScan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_result);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("isScan")) {
            isScan = bundle.getBoolean("isScan");
        }
        // The DAO may return null, so an empty list is put in its place; the size() call and the
        // adapter below then always see a list.
        dataList = testItemDao.findDataList();
        if (dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }
        TextView tigs = (TextView) findViewById(R.id.test_tigs_info);
        // status 0: not tested, 3: not passed, 2: passed
        int noCount = testItemDao.getCountByStatus(0);
        // Each count is a separate DAO query, so the three counts add up to dataList.size() only
        // when every item has status 0, 2 or 3.
        int noPassCount = testItemDao.getCountByStatus(3);
        int passCount = testItemDao.getCountByStatus(2);
        // Builds text such as "10<sum>,2<no test>,1<no pass>,7<pass>,<warn>." for 10 items, of
        // which 2 are untested, 1 failed and 7 passed, with each label read from string resources.
        tigs.setText((new StringBuilder()).append(dataList.size()).append(
                getResources().getString(R.string.test_item_sum))
                .append(",").append(noCount)
                .append(getResources().getString(R.string.test_item_no_test))
                .append(",").append(noPassCount)
                .append(getResources().getString(R.string.test_item_no_pass))
                .append(",").append(passCount)
                .append(getResources().getString(R.string.test_item_pass))
                .append(",")
                .append(getResources().getString(R.string.test_item_warn))
                .append(".").toString());

        btnBeginAgain = (Button) findViewById(R.id.btn_begin_again);
        listView = (ListView) findViewById(R.id.test_result_desc_listview);
        adapter = new ResultAdapter(this, dataList);
        listView.setAdapter(adapter);
        // The listener is attached to a second lookup of the same view id, so it is the same
        // button that btnBeginAgain holds.
        findViewById(R.id.btn_begin_again).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_begin_again:
                Intent intent = new Intent(this, AutoTestActivity.class);
                // Position 0 starts the test sequence again from the first item.
                intent.putExtra("position", 0);
                startActivity(intent);
                // Finishing removes this results screen, so going back from the new run does not
                // return to these old figures.
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Adapts the activity's item list to rows that show a number, the item name and a background
     * colour for its status.
     */
    public class ResultAdapter extends BaseAdapter {

        /**
         * 上下文
         */
        private Context mContext;

        /**
         * 数据集合
         */
        private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();

        public ResultAdapter(Context context, ArrayList<Parcelable> list) {
            this.mContext = context;
            // Keeps the caller's list reference, so the rows show whatever that list holds when
            // the ListView asks for them.
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the list index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every element must be a TestItemBean, or this cast throws.
            TestItemBean item = (TestItemBean) mList.get(position);

            View tempView = convertView;
            // Recycled rows are reused and only new rows are inflated from result_item.
            if (tempView == null) {
                tempView = LayoutInflater.from(mContext).inflate(
                        R.layout.result_item, null);
            }
            TextView btnName = (TextView) tempView.findViewById(R.id.item_name);
            // The shown number is the item's id plus one, so id 0 with name "Camera" appears as
            // "1、Camera".
            String itemNameTmp = (new StringBuilder()).append(item.id + 1)
                    .append("、").append(item.itemName).toString();
            btnName.setText(itemNameTmp);

            // A status other than 3, 2 or 0 sets no background, so the row keeps whatever
            // background it already had, which may come from a recycled row.
            switch (item.status) {
                case 3:
                    tempView.setBackgroundResource(R.color.item_bg_red);
                    break;
                case 2:
                    tempView.setBackgroundResource(R.color.item_bg_green);
                    break;
                case 0:
                    tempView.setBackgroundResource(R.color.weipos_test_bg);
                    break;

                default:
                    break;
            }
            return tempView;
        }


    }

}

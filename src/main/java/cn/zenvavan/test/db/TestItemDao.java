/*
 * Persists the basic test items in test_item_info and reads them back as TestItemBean objects.
 * initDataInfo seeds the table from a caller's list when isNeedInitData judges the stored set
 * unusable. updateDataInfo then records each item's result, and findDataList and getCountByStatus
 * read the table. Most methods open and close their own connection, so seeding first is the only
 * order the calls need.
 */
package cn.zenvavan.test.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import cn.zenvavan.test.util.ToolsUtil;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

/**
 * 基本功能测试项
 */
public class TestItemDao {

    private DBHelper dbhelper;

    public TestItemDao(Context context) {
        dbhelper = new DBHelper(context);
    }

    /**
     * Bean id comes from test_id, not the autoincrement id. Rows named T-FLASH are skipped, so the
     * list can be shorter than the table.
     */
    public ArrayList<Parcelable> findDataList() {
        ArrayList<Parcelable> data_list = new ArrayList<Parcelable>();
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.query("test_item_info", null, null, null, null,
                null, null);
        while (cursor.moveToNext()) {
            TestItemBean testItem = new TestItemBean();
            testItem.id = cursor.getInt(cursor.getColumnIndex("test_id"));
            testItem.itemName = cursor.getString(cursor
                    .getColumnIndex("itemName"));
            testItem.desc = cursor.getString(cursor.getColumnIndex("desc"));
            testItem.resultDesc = cursor.getString(cursor
                    .getColumnIndex("resultDesc"));
            testItem.status = cursor.getInt(cursor.getColumnIndex("status"));
            if (!"T-FLASH".equals(testItem.itemName)) {
                data_list.add(testItem);
            }
        }
        cursor.close();

        db.close();

        return data_list;
    }

    /**
     * 是否需要从新获取数据表
     * @return false 本地不存在正确的测试项数据，从新执行测试以及本地数据更新
     */
    public boolean isNeedInitData() {
        // The result is true only when the table has rows and findDataList, which omits T-FLASH,
        // returns exactly ToolsUtil.testSize entries. Example: with testSize 5, six rows including
        // one T-FLASH give true; four rows give false.
        boolean flag = false;
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.query("test_item_info", null, null, null, null,
                null, null);

        if (cursor != null && cursor.getCount() > 0) {
            flag = true;
        }
        db.close();

        if (flag) {
            //核对本地数据个数是否为19，不相等则重新初始化数据
            ArrayList<Parcelable> dataList = findDataList();
            if (dataList != null) {
                if (dataList.size() != ToolsUtil.testSize) {
                    //不相等，那么改变标识，数据库将重新初始化
                    flag = false;
                } else {
                    //个数相等的情况下，查询加密芯片测试项
                    if (cursor.getCount() == dataList.size()) {
                        for (int i = 0; i < dataList.size(); i++) {
                            TestItemBean item = (TestItemBean) dataList.get(i);
                            if (item.itemName.equals("加密芯片")) {
                                flag = true;
                                break;
                            }
                        }
                    } else {
                        flag = true;
                    }
                }
            }
        }
        cursor.close();

        return flag;
    }

    /**
     * Counts every matching row, T-FLASH included, so totals can exceed the size of findDataList;
     * the status is bound as a text parameter.
     */
    public int getCountByStatus(int status) {
        int count = 0;
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.query("test_item_info", null, "status=?",
                new String[]{String.valueOf(status)}, null, null, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        db.close();

        return count;
    }

    /**
     * Only resultDesc and status change; rows are matched by test_id, so a missing id updates
     * nothing and duplicate ids are all updated.
     */
    public void updateDataInfo(TestItemBean item) {
        ContentValues values = new ContentValues();
        values.put("resultDesc", item.resultDesc);
        values.put("status", item.status);

        SQLiteDatabase db = dbhelper.getWritableDatabase();
        db.update("test_item_info", values, "test_id=?",
                new String[]{String.valueOf(item.id)});
        db.close();

    }

    /**
     * 初始化数据库数据
     */
    public void initDataInfo(ArrayList<Parcelable> dataList) {
        // Seeding happens only when the stored set is judged unusable; otherwise the list is
        // ignored and the stored results survive.
        boolean flag = isNeedInitData();
        if (!flag) {
            // 先清空数据然后再插入数据
            clearFeedTable();

            // The delete above runs outside the transaction, so a null list or a failed insert
            // leaves the table empty.
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            String sql = "insert into test_item_info(test_id,itemName,desc,resultDesc,status) values(?,?,?,?,?)";

            if (dataList != null) {
                try {
                    // A cast failure or a NOT NULL violation on itemName ends the loop; because
                    // setTransactionSuccessful is skipped, endTransaction rolls back every insert
                    // made so far.
                    db.beginTransaction();
                    for (int i = 0; i < dataList.size(); i++) {

                        TestItemBean item = (TestItemBean) dataList.get(i);
                        db.execSQL(
                                sql,
                                new Object[]{item.id, item.itemName,
                                        item.desc, item.resultDesc,
                                        item.status});
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction(); // 处理完成
                }
            }
            db.close();
        }
    }

    /**
     * 清除表纪录
     */
    public void clearFeedTable() {
        String sql = "DELETE FROM test_item_info ;";
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        db.execSQL(sql);
        // Without this reset, new rows would continue the id count from before the delete.
        revertSeq();
    }

    /**
     * 使seq表里的test_item_info字段从零开始
     */
    private void revertSeq() {
        // Affects only the id column, so the next inserted row gets id 1; test_id values still
        // come from the inserted data.
        String sql = "update sqlite_sequence set seq=0 where name='test_item_info'";
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        db.execSQL(sql);
    }
}

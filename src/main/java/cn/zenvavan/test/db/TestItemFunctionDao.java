/*
 * Persists the function test items in test_item_function_info and maps its rows to
 * TestItemFunctionBean. Reading keeps every row, with no name filter. Seeding runs only while the
 * table is empty, so a changed seed list never replaces stored rows. Results are written back
 * through updateDataInfo, matched by test_id.
 */
package cn.zenvavan.test.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import cn.zenvavan.test.vo.TestItemFunctionBean;

import java.util.ArrayList;

/**
 * 基本功能测试项
 */
public class TestItemFunctionDao {

    private DBHelper dbhelper;

    public TestItemFunctionDao(Context context) {
        dbhelper = new DBHelper(context);
    }

    /**
     * Keeps every row, so the list size equals the table's row count; bean id comes from test_id.
     */
    public ArrayList<Parcelable> findDataList() {
        ArrayList<Parcelable> data_list = new ArrayList<Parcelable>();
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.query("test_item_function_info", null, null, null,
                null, null, null);

        while (cursor.moveToNext()) {
            TestItemFunctionBean testItem = new TestItemFunctionBean();
            testItem.id = cursor.getInt(cursor.getColumnIndex("test_id"));
            testItem.itemName = cursor.getString(cursor
                    .getColumnIndex("itemName"));
            testItem.desc = cursor.getString(cursor.getColumnIndex("desc"));
            testItem.resultDesc = cursor.getString(cursor
                    .getColumnIndex("resultDesc"));
            testItem.status = cursor.getInt(cursor.getColumnIndex("status"));
            data_list.add(testItem);

        }
        cursor.close();

        db.close();

        return data_list;
    }

    /**
     * True as soon as one row exists; neither the content nor the number of rows is checked.
     */
    public boolean isHasDataInfo() {
        boolean flag = false;
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.query("test_item_function_info", null, null, null,
                null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            flag = true;
        }
        cursor.close();
        db.close();

        return flag;
    }

    /**
     * Counts rows with the exact status value over the whole table; returns 0 for an empty table
     * or an unknown status.
     */
    public int getCountByStatus(int status) {
        int count = 0;
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.query("test_item_function_info", null, "status=?",
                new String[]{String.valueOf(status)}, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        db.close();

        return count;
    }

    /**
     * Rows are located by test_id; only resultDesc and status are overwritten.
     */
    public void updateDataInfo(TestItemFunctionBean item) {
        ContentValues values = new ContentValues();
        values.put("resultDesc", item.resultDesc);
        values.put("status", item.status);

        SQLiteDatabase db = dbhelper.getWritableDatabase();
        db.update("test_item_function_info", values, "test_id=?",
                new String[]{String.valueOf(item.id)});
        db.close();

    }

    /**
     * 初始化数据库数据
     */
    public void initDataInfo(ArrayList<Parcelable> dataList) {
        // Any existing row blocks seeding, so the clearFeedTable below only ever sees an empty
        // table and mainly resets the id counter.
        boolean flag = isHasDataInfo();
        if (!flag) {
            // 先清空数据然后再插入数据
            clearFeedTable();

            SQLiteDatabase db = dbhelper.getWritableDatabase();
            String sql = "insert into test_item_function_info(test_id,itemName,desc,resultDesc,status) values(?,?,?,?,?)";

            if (dataList != null) {
                try {
                    // A bad element or a null itemName throws, the error is printed, and the whole
                    // batch rolls back, leaving the table empty so the next call seeds again.
                    db.beginTransaction();
                    for (int i = 0; i < dataList.size(); i++) {

                        TestItemFunctionBean item = (TestItemFunctionBean) dataList
                                .get(i);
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
        String sql = "DELETE FROM test_item_function_info ;";
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        db.execSQL(sql);
        revertSeq();
    }

    /**
     * 使seq表里的test_item_function_info字段从零开始
     */
    private void revertSeq() {
        // Makes the next inserted row receive id 1.
        String sql = "update sqlite_sequence set seq=0 where name='test_item_function_info'";
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        db.execSQL(sql);
    }
}

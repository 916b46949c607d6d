/*
 * Opens the app's SQLite database at a path it builds itself: on external storage when it is
 * mounted, and in app-private files otherwise. Every construction also creates the two item
 * tables. Callers therefore get usable tables as soon as the constructor returns.
 */
package cn.zenvavan.test.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

/**
 * 数据库操作
 */
public class DBHelper extends SQLiteOpenHelper {
    private final static String dbname = "data.db";
    /**
     * Passed to SQLiteOpenHelper; onUpgrade only logs, so raising it alters no table layout.
     */
    private static int version = 3;

    /**
     * Both tables share one column layout; id is the autoincrement key while test_id carries the
     * caller's item number.
     */
    private String test_item_info = "create table if not exists test_item_info(id integer primary key autoincrement,test_id integer ,itemName varchar(40) not null,desc varchar(100),resultDesc varchar(100),status integer)";
    private String test_item_function_info = "create table if not exists test_item_function_info(id integer primary key autoincrement,test_id integer ,itemName varchar(40) not null,desc varchar(100),resultDesc varchar(100),status integer)";

    public DBHelper(Context context) {
        super(context, getMyDatabaseName(context), null, version);
        createTables();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        System.out.println("创建数据库");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println("数据库版本更新!");
    }

    /**
     * Deletes by recomputing the path, so it reaches the opened file only if the storage state is
     * unchanged since construction.
     */
    public boolean deleteDatabase(Context context) {
        return context.deleteDatabase(getMyDatabaseName(context));
    }

    /**
     * Static because it is evaluated inside the super call, where instance methods cannot run yet.
     * Example: package a.b with storage mounted gives <external>/database/a.b/data.db.
     */
    private static String getMyDatabaseName(Context context) {
        boolean isSdcardEnable = false;
        String sdStatus = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            isSdcardEnable = true;
        } else {
            isSdcardEnable = false;
        }

        String path;
        // 如果SD卡不存在或无法使用，则无法把数据库放至SD卡中
        if (isSdcardEnable) {
            path = new StringBuilder(Environment.getExternalStorageDirectory()
                    .getPath()).append("/database/").toString();
        } else {
            path = new StringBuilder(context.getFilesDir().getPath()).append(
                    "/database/").toString();
        }
        path = new StringBuilder(path).append(context.getPackageName())
                .append("/").toString();
        File f = new File(path);

        if (!f.exists()) {
            f.mkdirs();
        }
        return new StringBuilder(path).append(dbname).toString();
    }

    /**
     * IF NOT EXISTS lets repeated calls keep existing tables and rows; closing here means each
     * later user reopens the database.
     */
    protected void createTables() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(test_item_info);
        db.execSQL(test_item_function_info);
        db.close();
    }
}

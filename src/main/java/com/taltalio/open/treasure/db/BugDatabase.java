/*
 * Appends error records to a local SQLite table through a private SQLiteOpenHelper. The helper
 * creates the table on the first open. The schema version is 1, and an upgrade changes nothing.
 */
package com.taltalio.open.treasure.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 夺宝 SDK 的错误日志表
 */
public class BugDatabase {

    private static final String DB_NAME = "openjoy_bug.db";
    private static final String TABLE = "bug_log";

    private DbHelper mHelper;

    public BugDatabase(Context context) {
        // The application context is used so that the helper does not keep a screen alive.
        mHelper = new DbHelper(context.getApplicationContext());
    }

    /**
     * @param code  错误码
     * @param error 错误信息
     * @param where 出错的位置或地址
     */
    public void insert(int code, String error, String where) {
        // The first call opens or creates the database file, which runs onCreate and builds the
        // table.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Values are bound as arguments, so quotes in the error text cannot break the SQL. The
        // time is stored in whole seconds, e.g. 1234567 ms is stored as 1234.
        db.execSQL("insert into " + TABLE + " (code, error, place, time) values (?, ?, ?, ?)",
                new Object[]{code, error, where, System.currentTimeMillis() / 1000});
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, code integer, error text, place text, time integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

/*
 * Creates the schema shared by ChatDatabase and ShopDatabase: chat_list keyed by chat_uid, and
 * wxShoppingCart with stageNo and shopNumber and no key.
 */
package com.teldelor.weixiao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teldelor.weixiao.config.Constant;

public class DatabaseHelper extends SQLiteOpenHelper implements Constant{

	private static final int DATABASE_VERSION = 1;


	public DatabaseHelper(Context context) {
		super(context, "huowuweixiao", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate only when the database file does not yet exist; raising
		// DATABASE_VERSION later calls onUpgrade instead.
		String sqldept = "create table "+
					"chat_list" +"("+
					"chat_uid" + " String PRIMARY KEY ," +
					"nickname" + " text ," +
					"chat_pic" + " text)";
			db.execSQL(sqldept);
			// The cart of ShopDatabase.
			String sqlcart = "create table "+
						"wxShoppingCart" +"("+
						"stageNo" + " text ," +
						"shopNumber" + " integer)";
			db.execSQL(sqlcart);
		}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	}

/*
 * Keeps the shopping cart in the wxShoppingCart table as stageNo and quantity pairs, read back as
 * ShopInfoBean objects. Each data method opens a new DatabaseHelper connection into the shared
 * sqlitedatabase field, runs one statement, and closes the connection in a finally block. The
 * table has no key, so the same stageNo can be inserted more than once. Update and delete then act
 * on every matching row, while selecttable returns only the first.
 */
package com.teldelor.weixiao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.domian.ShopInfoBean;
import com.teldelor.weixiao.utils.L;

import java.util.ArrayList;

public class ShopDatabase implements Constant{
	
	Context context;
	
	DatabaseHelper dbhelper;
	/**
	 * Holds only the connection of the current call. Each opendb replaces it, and closedb needs a
	 * prior opendb.
	 */
	private SQLiteDatabase sqlitedatabase;
	
	/**
	 * 数据库构造方法 
	 * @param context
	 */
	public ShopDatabase (Context context) {
		this.context = context;
	}
	
	/**
	 * 打开数据库
	 */
	public void opendb() {
		dbhelper = new DatabaseHelper(context);
		sqlitedatabase = dbhelper.getWritableDatabase();
	}

	/**
	 * 关闭数据库
	 */
	public void closedb() {
		if(sqlitedatabase.isOpen())
			sqlitedatabase.close();
	}
	
	/**
	 * 插入表数据
	 */
	public void insert (ShopInfoBean shopInfoBean) {
		opendb();
		try {
			ContentValues values = new ContentValues();
			values.put("stageNo", shopInfoBean.getStageNo());//商品StageNo
			values.put("shopNumber", shopInfoBean.getShopNumber());//商品数量
			// There is no key or uniqueness check, so calling this twice for one stageNo leaves
			// two rows; updatatable changes the quantity of an existing entry instead.
			sqlitedatabase.insert("wxShoppingCart", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			L.e("插入数据失败");
		}finally{
			closedb();
		}
	}
	
	/**
	 * 更新表数据
	 */
	public int updatatable(ShopInfoBean shopInfoBean) {
		
		opendb();
		String where = "stageNo=?";//条件
		ContentValues values = new ContentValues();
		values.put("stageNo", shopInfoBean.getStageNo());//商品StageNo
		values.put("shopNumber", shopInfoBean.getShopNumber());//商品数量
		String[] wherevalue = { String.valueOf(shopInfoBean.getStageNo())};

		int rows;
		try {
			// There is no catch here: a failure still closes the connection and reaches the
			// caller. rows is 0 when no row has this stageNo.
			rows = sqlitedatabase.update("wxShoppingCart", values, where,wherevalue);//数据,表名,条件字段,条件值
		}finally{
			closedb();
		}
		return rows;
	}
	
	/**
	 * 根据ID删除数据
	 */
	public void delete(String shopId) {
		opendb();
		try {
			String where = "stageNo=?";//条件
			String[] whereValue = { String.valueOf(shopId)};
			
			// Removes every row with this stageNo; a null shopId becomes the text "null" through
			// String.valueOf.
			sqlitedatabase.delete("wxShoppingCart", where, whereValue);//表名,条件字段,条件值
		} catch (Exception e) {
			e.printStackTrace();
			L.e("删除数据失败");
		}finally{
			closedb();
		}

	}

	
	
	/**
	 * 查询表数据
	 */
	public ShopInfoBean selecttable(String shopId) {
		ShopInfoBean tableBean = null;//新建对象数据
		Cursor cursor;

		opendb();//打开数据库
		// 要查询的内容，相当于select后面紧接的字段
		String[] colums = new String[] { "stageNo",
										 "shopNumber",//商品数量
		};
		try {
			String where = "stageNo=?";//条件
			String[] wherevalue = { String.valueOf(shopId)};

			cursor = sqlitedatabase.query("wxShoppingCart", colums, where,
					wherevalue, null, null, null);//表名,要查询的内容,条件,条件的值,SQL条件中去除重复字段,SQL过滤语句,SQL排序语句

			if (cursor != null && cursor.moveToFirst()) {
				tableBean = new ShopInfoBean();	

				tableBean.setStageNo(shopId);
				// Index 1 is shopNumber in colums order, and stageNo comes from the argument,
				// which the where clause makes equal. Only the first matching row is read, and no
				// match returns null.
				tableBean.setShopNumber(cursor.getInt(1));//第二个字段
		
				L.e(tableBean.toString());

				

			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			L.e("查询一条数据失败");
		}finally{
			closedb();
		}
		
		return tableBean;
	}

	//查询所有数据
	public ArrayList<ShopInfoBean> selectAll() {
		ArrayList<ShopInfoBean> listBean = new ArrayList<ShopInfoBean>();
		Cursor cursor;
		opendb();
		String sql = "SELECT * FROM wxShoppingCart";
		try {
			cursor = sqlitedatabase.rawQuery(sql, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ShopInfoBean tableBean = new ShopInfoBean();
					
					// Columns are found by name because SELECT * follows table order; rows come in
					// SQLite's order, as there is no ORDER BY.
					tableBean.setStageNo(cursor.getString(cursor.getColumnIndex("stageNo")));//第1个字段
					tableBean.setShopNumber(cursor.getInt(cursor.getColumnIndex("shopNumber")));//第2个字段
					
					listBean.add(tableBean);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			L.e("查询所以数据失败");
		}finally{
			closedb();
		}

		return listBean;
	}
	
	//倒序查询所有数据
		public ArrayList<ShopInfoBean> selectAllDesc() {
			ArrayList<ShopInfoBean> listBean = new ArrayList<ShopInfoBean>();
			opendb();
			String sql = "SELECT * FROM wxShoppingCart";
			try {
				Cursor cursor = sqlitedatabase.rawQuery(sql, null);
				if (cursor != null) {
					// Parking the cursor past the last row lets each moveToPrevious return rows
					// from last to first, so three rows come out as 3, 2, 1. An empty table yields
					// an empty list.
					cursor.moveToLast();
					cursor.moveToNext();
					while (cursor.moveToPrevious()) {
						ShopInfoBean tableBean = new ShopInfoBean();
						
						tableBean.setStageNo(cursor.getString(cursor.getColumnIndex("stageNo")));//第1个字段
						tableBean.setShopNumber(cursor.getInt(cursor.getColumnIndex("shopNumber")));//第2个字段
						
						listBean.add(tableBean);
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				L.e("查询所以数据失败");
			}finally{
				closedb();
			}

			return listBean;
		}
	
	/**
	 * 删除该表所有数据
	 */
	public void delectAll(){
		opendb();
		
		try {
			// A null where clause empties the whole cart; num is the count of rows removed.
			int num = sqlitedatabase.delete("wxShoppingCart", null, null);//表名,where条件,值
			L.e("删除了" +num+ "数据" );
		} catch (Exception e) {
			e.printStackTrace();
			L.e("查询所以数据失败");
		}finally{
			closedb();
		}
		
	}

}

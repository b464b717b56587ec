/*
 * Stores chat contacts in the chat_list table, one row per chat_uid with a nickname and avatar
 * URL, and reads them back as ChatInfoBean objects. Each data method runs the same cycle: opendb
 * builds a new DatabaseHelper and a writable connection into the shared sqlitedatabase field, one
 * statement runs, and closedb closes that connection. Most methods catch exceptions themselves, so
 * a failure leaves nothing written or returns null or an empty list.
 */
package com.teldelor.weixiao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.domian.ChatInfoBean;
import com.teldelor.weixiao.utils.L;

import java.util.ArrayList;

public class ChatDatabase implements Constant{
	
	Context context;
	
	DatabaseHelper dbhelper;
	/**
	 * Holds only the connection of the call in progress. Each opendb replaces it, so closedb must
	 * follow an opendb.
	 */
	private SQLiteDatabase sqlitedatabase;
	
	/**
	 * 数据库构造方法 
	 * @param context
	 */
	public ChatDatabase (Context context) {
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
	public void insert (ChatInfoBean chatInfoBean) {
		opendb();
		try {
			ContentValues values = new ContentValues();
			// chat_uid is the primary key, so a uid already present is not inserted again;
			// SQLiteDatabase.insert returns -1 for that instead of throwing, so the catch is not
			// reached.
			values.put("chat_uid", chatInfoBean.uid);//用户Id
			values.put("nickname", chatInfoBean.nickName);//用户昵称
			values.put("chat_pic", chatInfoBean.picUrl);//用户头像
			sqlitedatabase.insert("chat_list", null, values);
		} catch (Exception e) {
			e.printStackTrace();
			L.e("插入数据失败");
		}finally{
			closedb();
		}
	}
	
	/**
	 * Creates a row with only the uid; nickname and chat_pic stay NULL until updatatable fills
	 * them.
	 */
	public void insert(String uid) {
		opendb();
		try {
			ContentValues values = new ContentValues();
			values.put("chat_uid", uid);//用户Id
			sqlitedatabase.insert("chat_list", null, values);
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
	public int updatatable(ChatInfoBean chatInfoBean) {
		
		opendb();
		String where = "chat_uid=?";//条件
		ContentValues values = new ContentValues();
		values.put("chat_uid", chatInfoBean.uid);//用户Id
		values.put("nickname", chatInfoBean.nickName);//用户昵称
		values.put("chat_pic", chatInfoBean.picUrl);//用户头像
		String[] wherevalue = { String.valueOf(chatInfoBean.uid)};

		// Returns the number of rows changed, which is 0 when no row has this uid.
		int rows = sqlitedatabase.update("chat_list", values, where,wherevalue);//数据,表名,条件字段,条件值
		closedb();
		return rows;
	}
	
	
	
	/**
	 * 根据ID删除数据
	 */
	public void delete(String uid) {
		opendb();
		try {
			String where = "chat_uid=?";//条件
			// String.valueOf turns a null uid into the text "null", which matches only a row
			// stored under that text.
			String[] whereValue = { String.valueOf(uid)};
			
			sqlitedatabase.delete("chat_list", where, whereValue);//表名,条件字段,条件值
		} catch (Exception e) {
			e.printStackTrace();
			L.e("删除数据失败");
		}finally{
			closedb();
		}

	}

	
	
	/**
	 * 查询表数据  根据Id
	 */
	public ChatInfoBean selecttable(String uid) {
		ChatInfoBean chatInfoBean = null;//新建对象数据
		Cursor cursor;

		opendb();//打开数据库
		// 要查询的内容，相当于select后面紧接的字段
		String[] colums = new String[] { "chat_uid",//用户UID
										 "nickname",//用户NickName
										 "chat_pic",//用户头像
		};
		try {
			String where = "chat_uid=?";//条件
			String[] wherevalue = { String.valueOf(uid)};

			cursor = sqlitedatabase.query("chat_list", colums, where,
					wherevalue, null, null, null);//表名,要查询的内容,条件,条件的值,SQL条件中去除重复字段,SQL过滤语句,SQL排序语句

			// chat_uid is unique, so at most one row matches; no match leaves chatInfoBean null
			// for the caller.
			if (cursor != null && cursor.moveToFirst()) {
				chatInfoBean = new ChatInfoBean();	

				// Indices 1 and 2 follow the order of colums. uid comes from the argument because
				// the where clause makes it equal to column 0.
				chatInfoBean.uid = uid;//第一个字段
				chatInfoBean.nickName = cursor.getString(1);//第二个字段
				chatInfoBean.picUrl = cursor.getString(2);//第三个字段
		
				L.e(chatInfoBean.toString());

				cursor.close();
				

			} else if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			L.e("查询一条数据失败");
		}finally{
			closedb();
		}
		
		return chatInfoBean;
	}

	//查询所有数据
	public ArrayList<ChatInfoBean> selectAll() {
		ArrayList<ChatInfoBean> listBean = new ArrayList<ChatInfoBean>();
		Cursor cursor;
		opendb();
		String sql = "SELECT * FROM chat_list";
		try {
			cursor = sqlitedatabase.rawQuery(sql, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ChatInfoBean tableBean = new ChatInfoBean();
					
					// Columns are found by name because SELECT * gives them in table order; no
					// ORDER BY is given, so row order is whatever SQLite returns.
					tableBean.uid = cursor.getString(cursor.getColumnIndex("chat_uid"));//第1个字段
					tableBean.nickName = cursor.getString(cursor.getColumnIndex("nickname"));//第2个字段
					tableBean.picUrl = cursor.getString(cursor.getColumnIndex("chat_pic"));//第3个字段
					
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
		public ArrayList<ChatInfoBean> selectAllDesc() {
			ArrayList<ChatInfoBean> listBean = new ArrayList<ChatInfoBean>();
			opendb();
			String sql = "SELECT * FROM chat_list";
			
			try {
				Cursor cursor = sqlitedatabase.rawQuery(sql, null);
				if (cursor != null) {
					// moveToLast then moveToNext parks the cursor just past the last row, so each
					// moveToPrevious steps back one: three rows come out as 3, 2, 1. With no rows
					// every move fails and the list stays empty.
					cursor.moveToLast();
					cursor.moveToNext();
					while (cursor.moveToPrevious()) {
						ChatInfoBean tableBean = new ChatInfoBean();
						
						tableBean.uid = cursor.getString(cursor.getColumnIndex("chat_uid"));//第1个字段
						tableBean.nickName = cursor.getString(cursor.getColumnIndex("nickname"));//第2个字段
						tableBean.picUrl = cursor.getString(cursor.getColumnIndex("chat_pic"));//第3个字段
						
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
			// A null where clause deletes every row; num is how many were removed.
			int num = sqlitedatabase.delete("chat_list", null, null);//表名,where条件,值
			L.e("删除了" +num+ "数据" );
		} catch (Exception e) {
			e.printStackTrace();
			L.e("查询所以数据失败");
		}finally{
			closedb();
		}
		
	}

}

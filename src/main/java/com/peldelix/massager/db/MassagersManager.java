/*
 * Stores saved device addresses in one SQLite table, using a single connection opened from the
 * helper passed to the constructor and held for the object's life. Inserts, deletes by row id,
 * existence checks by address, listing and counting all run on that connection. After close()
 * releases it, none of them can be used.
 */
package com.peldelix.massager.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存设备地址信息数据库管理类
 */
public class MassagersManager {
	/**
	 * Table and column names are shared with MySQLiteHelper's create statement, so any rename here
	 * must match the schema there.
	 */
	public static final String TABLE_NAME = "table_massager";
	public static final String FIELD_MASSAGER_ADDRESS = "address";
	public static final String FIELD_ID = "_id";

	private SQLiteDatabase mSQLiteDB = null;

	public MassagersManager(SQLiteOpenHelper sqLiteOpenHelper) {

		mSQLiteDB = sqLiteOpenHelper.getReadableDatabase();
	}
	
	/**
	 * 插入地址信息
	 * @param address
	 */
	public void insertMassager(String address) {

		String insertSQL = "insert into " + TABLE_NAME + "(" + FIELD_ID
				+ "," + FIELD_MASSAGER_ADDRESS + ")" + "values(?,?)";
		// Passing null for the integer primary key lets SQLite assign the next id, and the address
		// is bound as a parameter rather than concatenated into the SQL.
		mSQLiteDB.execSQL(insertSQL, new Object[] {  null, address });

	}

	public void deletedMassager(String id) {
		String deleteSQL = "delete from " + TABLE_NAME + " where " + FIELD_ID + "=?";
		mSQLiteDB.execSQL(deleteSQL, new Object[] { id });
	}

	public void updateMassager(String id) {

	}
	/**
	 * 根据查询数据库是否保存了该设备地址
	 * @param address
	 * @return
	 */
	public boolean queryMassager(String address) {
		
		String sql = "select * from " + TABLE_NAME + " where "
				+ FIELD_MASSAGER_ADDRESS + "=?";
		Cursor mWantedMassager = mSQLiteDB.rawQuery(sql, new String[] { address });
		boolean mIsExist = false;
		// Returns true when at least one row holds this exact address. insertMassager adds a row
		// even when the address already exists, so several rows may match.
		while (mWantedMassager.moveToNext()) {
			mIsExist = true;
		}
		mWantedMassager.close();
		return mIsExist;

	}
	/**
	 * 查询所有的按摩仪地址信息
	 * @return
	 */
	public List<String> queryAllMassager() {
		
		String sql = "select * from " + TABLE_NAME;
		Cursor all_massagers_cusor = mSQLiteDB.rawQuery(sql, null);
		List<String> all_address = new ArrayList<String>();
		while (all_massagers_cusor.moveToNext()) {
			String address = all_massagers_cusor.getString(all_massagers_cusor
					.getColumnIndex(FIELD_MASSAGER_ADDRESS));
			all_address.add(address);
		}
		all_massagers_cusor.close();
		return all_address;

	}
	/**
	 * 获取一共保存的设备数量
	 * @return
	 */
	public int queryCount(){
		String sql = "select count(*) from " + TABLE_NAME;
		Cursor count = mSQLiteDB.rawQuery(sql, null);
		// count(*) always yields exactly one row, so the first move lands on it; an empty table
		// gives 0.
		count.moveToNext();
		int count_num = count.getInt(0);
		count.close();
		return count_num;
	}
	/**
	 * 关闭数据库
	 */
	public  void close(){
		mSQLiteDB.close();
	}

}

/*
 * Opens or creates the local database file, and on first creation only it builds the single table
 * that MassagersManager reads and writes.
 */
package com.peldelix.massager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库的辅助类，按摩仪信息保存于此
 */
public class MySQLiteHelper extends SQLiteOpenHelper{
	
	/**
	 * 数据库名字
	 */
	public static final String DB_NAME = "ble_massager";
	/**
	 * 数据库版本
	 */
	public static final int DB_VERSION = 1;
	
	/**
	 * 构造方法
	 * @param context
	 */
	public MySQLiteHelper(Context context){
		this(context,MySQLiteHelper.DB_NAME,null,MySQLiteHelper.DB_VERSION);
	}

	/**
	 * 构造函数，在这里调用父类的构造函数
	 * @param context
	 * @param name
	 * @param factory
	 * @param version
	 */
	public MySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {

		// SQLiteOpenHelper opens lazily, so onCreate runs on the first getReadableDatabase or
		// getWritableDatabase call, not in this constructor.
		super(context, name, factory, version);
	}


	/**
	 * 只有当数据库被创建时才会执行onCreate方法
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTableBleAddress(db);
	}
	/**
	 * 数据库版本更新的就执行onUpgrade方法
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	/**
	 * 创建表格，在这里只使用一张表，保存蓝牙地址信息
	 * @param db
	 */
	private void createTableBleAddress(SQLiteDatabase db){
		// Because _id is autoincrement, ids freed by deleting rows are not reused; the address
		// column is plain text with no uniqueness rule.
		String sql = "create table "+MassagersManager.TABLE_NAME+"("
				+MassagersManager.FIELD_ID+" integer primary key autoincrement,"
				+MassagersManager.FIELD_MASSAGER_ADDRESS+" text)";
		db.execSQL(sql);
	}

}

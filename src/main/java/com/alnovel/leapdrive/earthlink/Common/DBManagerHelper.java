package com.alnovel.leapdrive.earthlink.Common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBManagerHelper extends SQLiteOpenHelper{

    public static final String DB_PATH = "/data/data/com.alnovel.leapdrive.earthlink/databases/";
    public static final String DB_NAME = "database.sqlite";
    
    private final static String TAG = "DBManagerHelper";

	private static final int DATABASE_VERSION = 1;

	public DBManagerHelper(Context context) {
		// Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on databases created at
		// version 1.
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database){
		Log.w(TAG, "onCreate( " + database.toString() + " )");
		try {
			DBManager.onCreate(database);
			Log.w(TAG, "DataBase create successul.");
		} catch (Exception e) {
			// A failure in DBManager.onCreate fails the open, so no version is stored without tables.
			Log.w(TAG, "DataBase create failed.");
			throw e;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TAG, "onUpgrade( " + database.toString() + ", " + oldVersion + ", " + newVersion + ")");
		try {
			DBManager.onUpgrade(database, oldVersion, newVersion);
		} catch (Exception e) {
			Log.e(TAG, "onUpgrade() caught exception");
			e.printStackTrace();
			// A failed upgrade falls back to onCreate, whose own failures fail the open.
			onCreate(database);
		}
	}
}

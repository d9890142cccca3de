/*
 * Opens getuiext.db through SQLiteOpenHelper, creates its three tables on first use, and passes
 * query, insert and delete straight to the writable database. The two report times are static
 * fields, so GetuiExtReceiver can read lastReportTime without an instance. The constructor loads
 * both times from table config, and flush, saveReportTime or saveAppsReportTime writes them back.
 * Because the fields are static, building a second helper reloads both times from the database and
 * replaces any value not yet saved.
 */
package com.igexin.getuiext.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database: queued BI records (biinfo), saved download infos (downloadinfo) and
 * the report times (config).
 */
public class BasicDataHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "getuiext.db";
	private static final String REPORT_TIME = "lastReportTime";
	private static final String APPS_REPORT_TIME = "lastAppsReportTime";

	public static long lastReportTime = 0; // 上次检查上报已安装应用的时间
	public static long lastAppsReportTime = 0; // 上次上报已安装应用成功的时间

	public BasicDataHelper(Context context) {
		// Schema version 1, and onUpgrade is empty, so raising this number leaves existing tables
		// as they are.
		super(context, DB_NAME, null, 1);
		// loadTime goes through query and getWritableDatabase, so the database file and its tables
		// are created here, during construction.
		lastReportTime = loadTime(REPORT_TIME);
		lastAppsReportTime = loadTime(APPS_REPORT_TIME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE biinfo (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT)");
		db.execSQL("CREATE TABLE downloadinfo (id INTEGER PRIMARY KEY, info BLOB)");
		db.execSQL("CREATE TABLE config (name TEXT PRIMARY KEY, value INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}

	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	public void flush() {
		saveReportTime();
		saveAppsReportTime();
	}

	public void saveReportTime() {
		saveTime(REPORT_TIME, lastReportTime);
	}

	public void saveAppsReportTime() {
		saveTime(APPS_REPORT_TIME, lastAppsReportTime);
	}

	private void saveTime(String name, long time) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("value", time);
		// replace inserts or overwrites the row keyed by name, the primary key of config, so each
		// time name keeps one row.
		getWritableDatabase().replace("config", null, cv);
	}

	private long loadTime(String name) {
		Cursor cs = query("config", new String[] {"value"}, "name = ?", new String[] {name}, null,
				null, null);
		try {
			// 0 when the name has no row yet, so the first USER_PRESENT check in GetuiExtReceiver
			// finds the interval passed.
			return cs.moveToFirst() ? cs.getLong(0) : 0;
		} finally {
			cs.close();
		}
	}
}

/*
 * Holds one SQL string with its parameters and runs it on a database that is opened fresh for each
 * call and closed afterward. Queries copy every column as a string into a DataTable, and updates
 * return the changed row count. Transaction reuses openDatabase and execute to run several
 * builders on one connection.
 */
package com.android.framework;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.android.AppContext;

/**
 * 一条带参数的SQL，在 APP_DB_PATH + "app.db" 上执行；出错时记录日志并返回空结果
 */
public class QueryBuilder {

	private final String sql;
	private final Object[] params;

	public QueryBuilder(String sql, Object... params) {
		this.sql = sql;
		this.params = params;
	}

	/**
	 * No create flag is passed, so a missing file throws a runtime exception, which the callers
	 * catch.
	 */
	static SQLiteDatabase openDatabase() {
		return SQLiteDatabase.openDatabase(AppContext.APP_DB_PATH + "app.db", null,
				SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	public DataTable executeDataTable() {
		DataTable dt = new DataTable();
		try {
			SQLiteDatabase db = openDatabase();
			try {
				// Every parameter is bound as text, e.g. the integer 5 is passed as "5".
				String[] args = new String[params.length];
				for (int i = 0; i < params.length; i++) {
					args[i] = params[i] == null ? null : params[i].toString();
				}
				Cursor cursor = db.rawQuery(sql, args);
				for (String name : cursor.getColumnNames()) {
					dt.insertColumn(name);
				}
				while (cursor.moveToNext()) {
					Object[] row = new Object[cursor.getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						row[i] = cursor.getString(i);
					}
					dt.insertRow(row);
				}
				cursor.close();
			} finally {
				db.close();
			}
		} catch (RuntimeException e) {
			Log.e("QueryBuilder", sql, e);
		}
		return dt;
	}

	/** 返回改动的行数，出错时为-1 */
	public int executeNoQuery() {
		try {
			SQLiteDatabase db = openDatabase();
			try {
				return execute(db);
			} finally {
				db.close();
			}
		} catch (RuntimeException e) {
			Log.e("QueryBuilder", sql, e);
			return -1;
		}
	}

	/** 第一行第一列的整数值，没有结果时为0 */
	public int executeInt() {
		DataTable dt = executeDataTable();
		// Fetches by the first column's name, e.g. SELECT count(*) over 3 rows yields "3" and so
		// returns 3.
		String value = dt.getRowCount() > 0 ? dt.getString(0, dt.columns.get(0)) : null;
		return value == null ? 0 : Integer.parseInt(value);
	}

	int execute(SQLiteDatabase db) {
		SQLiteStatement statement = db.compileStatement(sql);
		try {
			// SQLite binding indexes start at 1, hence i + 1.
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null) {
					statement.bindNull(i + 1);
				} else {
					statement.bindString(i + 1, params[i].toString());
				}
			}
			return statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}
}

/*
 * Collects QueryBuilder statements and runs them in order on one connection inside a single
 * transaction. The first runtime exception ends the loop, endTransaction then rolls back because
 * setTransactionSuccessful was not reached, and commit returns false.
 */
package com.android.framework;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 在一个SQLite事务中执行全部语句：全部成功时提交，否则回滚
 */
public class Transaction {

	private final List<QueryBuilder> list = new ArrayList<QueryBuilder>();

	public void add(QueryBuilder qb) {
		list.add(qb);
	}

	public boolean commit() {
		try {
			SQLiteDatabase db = QueryBuilder.openDatabase();
			try {
				db.beginTransaction();
				try {
					for (QueryBuilder qb : list) {
						qb.execute(db);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} finally {
				db.close();
			}
		} catch (RuntimeException e) {
			Log.e("Transaction", "rolled back", e);
			return false;
		}
	}
}

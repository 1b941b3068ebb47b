/*
 * Stores the column names and rows that QueryBuilder builds; each row keeps a reference to this
 * table so it can find columns by name, which is why columns is package-visible.
 */
package com.android.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询结果表：列名和行
 */
public class DataTable {

	final List<String> columns = new ArrayList<String>();
	private final List<DataRow> rows = new ArrayList<DataRow>();

	public void insertColumn(String name) {
		columns.add(name);
	}

	public void insertRow(Object[] values) {
		rows.add(new DataRow(this, values));
	}

	public int getRowCount() {
		return rows.size();
	}

	public DataRow get(int row) {
		return rows.get(row);
	}

	/** 没有这一行时为null */
	public String getString(int row, String column) {
		return row < rows.size() ? rows.get(row).getString(column) : null;
	}
}

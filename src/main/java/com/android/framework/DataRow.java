/*
 * Looks up a row value by column name in its owning table's column list, ignoring case, and
 * returns the first match's text or null.
 */
package com.android.framework;

/**
 * 表中的一行，列名不区分大小写（与SQL相同）
 */
public class DataRow {

	private final DataTable table;
	private final Object[] values;

	DataRow(DataTable table, Object[] values) {
		this.table = table;
		this.values = values;
	}

	public String getString(String column) {
		// The loop is bounded by both lengths, so a row shorter than the column list answers null
		// for the columns it lacks.
		for (int i = 0; i < table.columns.size() && i < values.length; i++) {
			if (table.columns.get(i).equalsIgnoreCase(column)) {
				return values[i] == null ? null : values[i].toString();
			}
		}
		return null;
	}
}

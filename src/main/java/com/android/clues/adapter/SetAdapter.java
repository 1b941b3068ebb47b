/*
 * Renders each server row with its name, its IP and a delete button, reusing the parent adapter's
 * table; a delete removes the row from storage and reloads the whole list.
 */
package com.android.clues.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.clues.R;
import com.android.clues.bl.IpData;
import com.android.framework.DataRow;
import com.android.framework.DataTable;

/**
 * 服务器设置列表：与选择列表相同的服务器行，每行带删除按钮
 */
public class SetAdapter extends SelectIPAdapter {

	public SetAdapter(DataTable dt) {
		super(dt);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates item_setting only when no recycled view is given; a recycled row just has its
		// texts and click listener rebound.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting, null);
		}
		DataRow dr = dt.get(position);
		final String name = dr.getString("name");
		final String ip = dr.getString("ip");
		((TextView) convertView.findViewById(R.id.name)).setText(name);
		((TextView) convertView.findViewById(R.id.ip)).setText(ip);
		convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Name and ip are captured when the row is bound, so a tap deletes that row; the
				// table is then re-read from storage rather than edited in place.
				IpData.deleteData(name, ip);
				setDataTable(IpData.getData());
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}

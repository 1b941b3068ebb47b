/*
 * Shows each row of a DataTable as a name and an IP in the item_select_ip layout, recycling cells
 * through a ViewHolder kept in the view tag.
 */
package com.android.clues.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.clues.R;
import com.android.framework.DataRow;
import com.android.framework.DataTable;

public class SelectIPAdapter extends BaseAdapter {

	protected DataTable dt;
	
	public SelectIPAdapter(DataTable dt){
		this.dt=dt;
	}
	
	public void setDataTable(DataTable dt){
		this.dt=dt;
	}
	
	@Override
	public int getCount() {
		return dt.getRowCount();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// A new cell is inflated and its views looked up only when the list offers no recycled
		// view; otherwise the holder in the tag is reused, and both TextViews are rewritten below
		// in either case.
		if(convertView==null){
			holder=new ViewHolder();
			convertView=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_ip, null);
			holder.name=(TextView) convertView.findViewById(R.id.select_name);
			holder.ip=(TextView) convertView.findViewById(R.id.select_ip);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		
		
		DataRow dr=dt.get(position);
		String name=dr.getString("name");
		String ip=dr.getString("ip");
		
		holder.name.setText(name);
		holder.ip.setText(ip);
		
		
		return convertView;
	}

	private class ViewHolder{
		TextView name;
		TextView ip;
	}
}

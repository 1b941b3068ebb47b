/*
 * Builds the list cells for alarm rows held in a DataTable, such as the one AlarmData.getAlarmData
 * returns. Each getView call inflates a fresh cell and sizes it from the screen height. It then
 * colours a marker by AlarmType, picks the picture source from AlgoType, FaceImage and CarPicName,
 * and fills in the time and checkpoint text. Remote pictures go through the ImageLoader made in
 * the constructor, which getImageLoader hands to callers.
 */
package com.android.clues.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.AppContext;
import com.android.clues.R;
import com.android.clues.cache.ImageLoader;
import com.android.framework.DataRow;
import com.android.framework.DataTable;
import com.android.framework.StringUtil;

public class ImageAdapter extends BaseAdapter {

	private Context context;// 上下文
	/**
	 * Rows carry the columns AlarmData builds: ID, AlarmTime, CheckPointName, FacePicNameArr,
	 * AlarmType, FaceImage, CarPicName and AlgoType.
	 */
	private DataTable dt;
	private ImageLoader mImageLoader;

	public ImageAdapter(Context context, DataTable dt) {
		this.context = context;
		this.dt = dt;
		mImageLoader = new ImageLoader(context);
	}

	/**
	 * Swaps the rows shown; getCount and getView read this field on every call, so the next layout
	 * pass uses the new table.
	 */
	public void setDataTable(DataTable dt){
		this.dt=dt;
	}
	
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	@Override
	public int getCount() {
		return dt.getRowCount();
	}

	/**
	 * 根据位置获取报警ID
	 * @param position
	 * @return
	 */
	public String getAlarmId(int position) {
		// Reads the ID column of the row at position, the same row getView draws there.
		return dt.get(position).getString("ID");
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// 初始化布局和控件
		ImgTextWrapper wrapper = new ImgTextWrapper();
		// 根据自定义的Item布局加载布局
		View cellView = LayoutInflater.from(context).inflate(
				R.layout.fragement_home_cell, null);

		// 获取屏幕高度
		
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		int height = wm.getDefaultDisplay().getHeight();
		// Row height is 230/800 of the screen height, with integer math that truncates; on a 1280
		// pixel tall screen that is 1280 * 230 / 800 = 368 pixels.
		int h = height * 230 / 800;
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, h);
		
		
		// 绑定wrapper
		cellView.setTag(wrapper);

		cellView.setPadding(15, 15, 15, 15);
		cellView.setLayoutParams(param);
		
		// 当前行数据
		DataRow dr = dt.get(position);

		//设置报警类型
		wrapper.alarmtypeIma = (ImageView) cellView.findViewById(R.id.home_cell_alarmtype);
		String at=dr.getString("AlarmType");
		// AlarmType 0 or 1 gives green, 2 or 3 gives yellow, and any other value, null included,
		// falls to red.
		if("0".equals(at)||"1".equals(at)){
			//绿色
			wrapper.alarmtypeIma.setBackground(context.getResources().getDrawable(R.drawable.home_cell_green_bck));		
		}else if("2".equals(at)||"3".equals(at)){
			//黄色
			wrapper.alarmtypeIma.setBackground(context.getResources().getDrawable(R.drawable.home_cell_yellow_bck));
		}else{
			//红色
			wrapper.alarmtypeIma.setBackground(context.getResources().getDrawable(R.drawable.home_cell_red_bck));
		}
		
		
		
		wrapper.imageView = (ImageView) cellView
				.findViewById(R.id.MainActivityImage);
		String pic = dr.getString("FacePicNameArr");
		String facpic = "";
		if (StringUtil.isNotEmpty(pic)) {
			facpic = pic.split(";")[0];
		}
		// AlgoType 6 rows prefer the Base64 FaceImage and fall back to the CarPicName file; every
		// other AlgoType uses only the CarPicName file.
		String faceImage=dr.getString("FaceImage");
		String algoType=dr.getString("AlgoType");
		String lprPicName=dr.getString("CarPicName");
		
		//要区分人脸交通和车牌
		if("6".equals(algoType)){   //交通类型图片处理
			
			//人脸快照图
			if(StringUtil.isEmpty(faceImage)){
				
				//车牌截图
				if(StringUtil.isNotEmpty(lprPicName.trim())){
					mImageLoader.DisplayImage("http://"+AppContext.HOST+":10001/media/"+lprPicName, wrapper.imageView, null, false,1);
				}else{
					//无图片
					wrapper.imageView.setBackground(context.getResources().getDrawable(R.drawable.home_cell_nopic));
				}
			}else{
				byte[] decode=Base64.decode(faceImage, Base64.DEFAULT);
				// decodeByteArray returns null for bytes it cannot read as an image, which leaves
				// the view with no bitmap.
				Bitmap bitmap=BitmapFactory.decodeByteArray(decode, 0, decode.length);
				wrapper.imageView.setImageBitmap(bitmap);
			}
			
		}else{ //人脸图片的处理
			//车牌截图
			if(StringUtil.isNotEmpty(lprPicName.trim())){
				mImageLoader.DisplayImage("http://"+AppContext.HOST+":10001/media/"+lprPicName, wrapper.imageView, null, false,1);
			}else{
				//无图片
				wrapper.imageView.setBackground(context.getResources().getDrawable(R.drawable.home_cell_nopic));
			}
		}
		
		
		
		// FIT_XY stretches the picture to fill the fixed-height cell, whatever its aspect ratio.
		wrapper.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		wrapper.textView = (TextView) cellView.findViewById(R.id.home_cell_time);
		wrapper.textView.setText(dr.getString("AlarmTime"));
		
		wrapper.positionView = (TextView) cellView.findViewById(R.id.home_cell_position);
		wrapper.positionView.setText(dr.getString("CheckPointName"));
			
		
		return cellView;
	}

}

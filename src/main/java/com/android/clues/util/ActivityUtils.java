/*
 * Builds a dialog from a layout and style for a given activity and shows it at once. Before
 * returning it, sets its window width to the display width minus 60 pixels.
 */
package com.android.clues.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class ActivityUtils {
	
	public static Dialog structDialog(Activity context,int layoutID,int styleId){
		View view = context.getLayoutInflater().inflate(layoutID, null);
		Dialog dialog = new Dialog(context, styleId);
		dialog.setContentView(view);
		dialog.show();
		WindowManager manager = context.getWindowManager(); 
		Display display = manager.getDefaultDisplay(); 
		// The window attributes are changed after show(). For example, on a 1080-pixel-wide
		// display the dialog becomes 1020 pixels wide.
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes(); 
		layoutParams.width = display.getWidth() - 60;  
		// 设置好后必须设置属性，改变生效
		dialog.getWindow().setAttributes(layoutParams);
		return dialog;
	 }
}

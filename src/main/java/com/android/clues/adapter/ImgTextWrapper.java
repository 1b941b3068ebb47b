/*
 * Holds the four views of one alarm cell, which getView sets as the cell's tag.
 */
package com.android.clues.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 
 * wrapper类
 * 
 */
class ImgTextWrapper {

	ImageView imageView;
	TextView textView;
	TextView positionView;
	ImageView alarmtypeIma;
}

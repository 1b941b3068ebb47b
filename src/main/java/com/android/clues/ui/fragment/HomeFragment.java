/*
 * Fragment that inflates the home layout and looks up its grid view. Nothing is bound to the grid
 * here, so the view is returned as inflated.
 */
package com.android.clues.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.clues.R;

public class HomeFragment extends Fragment{

	private View selfView;

	private GridView listGrid;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("info", "onSecondCreateView");
		// Inflating with a null parent means the container's layout parameters are not applied to
		// the root view.
		selfView = inflater.inflate(R.layout.fragment_home, null);
		initView();
		return selfView;
	}

	private void initView() {
		listGrid = (GridView) selfView.findViewById(R.id.MainActivityGrid);
	}



}

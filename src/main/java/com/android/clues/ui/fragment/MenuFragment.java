/*
 * Fragment that inflates the menu layout and returns it after running its view setup and listener
 * setup hooks, in that order.
 */
package com.android.clues.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.clues.R;
import com.android.clues.ui.activity.CluesMainActivity;

public class MenuFragment extends Fragment{

	private View selfView;
	@SuppressWarnings("unused")
	private CluesMainActivity mainActivity;

	private Button btn1;
	
	private Button btn2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("info", "onSecondCreateView");
		// Inflated with a null parent, so the container's layout parameters are not applied to the
		// root view.
		selfView = inflater.inflate(R.layout.fragment_menu, null);
		initView();
		initListener();
		return selfView;
	}

	private void initView() {
	}
	
	private void initListener() {
		
	}
}

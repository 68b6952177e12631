/*
 * Shows a list of TroubleDetailInfo rows. Each row's layout is inflated from the given resource
 * only when no view is recycled, then filled with the entry's name and three valid or invalid
 * icons. The list is held by reference, so changes to it appear once the adapter is notified.
 */
package com.talnoria.expertsystem.mobile.error;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;

import java.util.List;

public class TroubleDetailAdapter extends BaseAdapter {

	private List<TroubleDetailInfo> mInfos;
	private int mResource;
	private LayoutInflater mInflater;
	
	public TroubleDetailAdapter(Context context,List<TroubleDetailInfo> infos, int resource) {
		this.mInfos = infos;
		this.mResource = resource;
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}
	
	@Override
	public int getCount() {
		return mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = this.mInflater.inflate(this.mResource, parent, false);
		}
		bindView(position, convertView);
		return convertView;
	}

	private void bindView(int position, View view) {
		TroubleDetailInfo info = this.mInfos.get(position);
		// A null entry leaves the recycled view as it was, still showing whatever it last bound.
		if(info == null){
			return;
		}
		TextView descView = (TextView) view.findViewById(R.id.detail_trouble_name);
		// Each view is looked up and checked separately, so a layout may leave out any of these
		// ids.
		if(descView != null){
			descView.setText(info.getName());
		}
		ImageView stateOne = (ImageView) view.findViewById(R.id.detail_trouble_state_one);
		if(stateOne != null){
			setImage(stateOne,info.isStateOne());
		}
		ImageView stateTwo = (ImageView) view.findViewById(R.id.detail_trouble_state_two);
		if(stateTwo != null){
			setImage(stateTwo,info.isStateTwo());
		}
		ImageView stateThree = (ImageView) view.findViewById(R.id.detail_trouble_state_three);
		if(stateThree != null){
			setImage(stateThree,info.isStateThree());
		}
	}

	private void setImage(ImageView view, boolean isValid) {
		if(isValid){
			view.setImageResource(R.drawable.valid);
		}else{
			view.setImageResource(R.drawable.invalid);
		}
	}
}

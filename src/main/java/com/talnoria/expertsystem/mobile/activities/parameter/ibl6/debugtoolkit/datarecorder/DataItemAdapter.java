/*
 * Lists recorded data items by name, each row inflated from the given layout, with active items
 * getting a highlight background.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;

import java.util.List;

public class DataItemAdapter extends ArrayAdapter<Object> {

	private Context mContext;
	private int mResource;
	private int mTextViewRid;
	private List<Object> mObjects;

	public DataItemAdapter(Context context, int layoutResource,
	        int textViewResourceId, List<Object> objects) {
		super(context, layoutResource, textViewResourceId, objects);
		this.mContext = context;
		this.mResource = layoutResource;
		this.mTextViewRid = textViewResourceId;
		this.mObjects = objects;
	}

	@Override
	public View getView(int i, View arg1, ViewGroup arg2) {
		// A fresh row is inflated on every call, so a previous highlight never carries over to an
		// inactive item.
		View mView = LayoutInflater.from(mContext).inflate(mResource, null);
		TextView text = (TextView) mView.findViewById(mTextViewRid);
		// Every item in the list must be a DataRecordItem; any other object makes this cast throw
		// ClassCastException.
		DataRecordItem item = (DataRecordItem) mObjects.get(i);
		text.setText(item.getName().toString());
		if(item.isActive()){
			mView.findViewById(R.id.data_rec_item_with_color).setBackgroundColor(mContext.getResources().getColor(R.color.ibl6_datarecorder_item_active_bg));
		}
		return mView;
	}

	/**
	 * Replaces only the list used by getView; ArrayAdapter still counts rows from the list given
	 * to the constructor.
	 */
	public void setObjects(List<Object> currentRecordItems) {
		this.mObjects = currentRecordItems;
	}

}

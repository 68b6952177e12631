package com.talnoria.expertsystem.mobile.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.talnoria.expertsystem.mobile.R;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter for the host parameter list that can mark some rows, e.g. the values that come
 * from the chosen host type, with a highlighted background.
 */
public class HostSettingListItemAdapter extends SimpleAdapter {

	private int[] mSelectedItems;

	public HostSettingListItemAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	/**
	 * Rows at these positions are drawn highlighted.
	 */
	public void setSelectedItem(int[] positions) {
		mSelectedItems = positions;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (isSelected(position)) {
			view.setBackgroundResource(R.color.ibl6_datarecorder_item_active_bg);
		} else {
			view.setBackgroundResource(R.color.transparent);
		}
		return view;
	}

	private boolean isSelected(int position) {
		if (mSelectedItems != null) {
			for (int selected : mSelectedItems) {
				if (selected == position) {
					return true;
				}
			}
		}
		return false;
	}
}

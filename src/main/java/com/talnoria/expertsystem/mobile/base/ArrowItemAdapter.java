package com.talnoria.expertsystem.mobile.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;

/**
 * Menu list: one row per title, with an optional icon in front and an arrow showing that the row
 * opens another screen. The row layout (listview_items_outside) holds iv_icon,
 * listview_item_name_text and iv_indicator.
 */
public class ArrowItemAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private int mResource;
	private String[] mTitles;
	private int[] mIcons;
	private boolean mHasChild = true;
	/**
	 * 0 none, 1 warning, 2 fault. The first row (the lift's own faults) is marked while not 0.
	 */
	private int mShowWarning = 0;

	public ArrowItemAdapter(Context context, int resource, String[] titles) {
		mInflater = LayoutInflater.from(context);
		mResource = resource;
		mTitles = titles;
	}

	/**
	 * Icons by row; rows past the end of icons show none.
	 */
	public void setmIcons(int[] icons) {
		mIcons = icons;
		notifyDataSetChanged();
	}

	/**
	 * With false the arrow is hidden on every row.
	 */
	public void setmHasChild(boolean hasChild) {
		mHasChild = hasChild;
		notifyDataSetChanged();
	}

	public void setmShowWarning(int showWarning) {
		mShowWarning = showWarning;
	}

	@Override
	public int getCount() {
		return mTitles.length;
	}

	@Override
	public Object getItem(int position) {
		return mTitles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.listview_item_name_text);
		ImageView icon = (ImageView) convertView.findViewById(R.id.iv_icon);
		ImageView indicator = (ImageView) convertView.findViewById(R.id.iv_indicator);

		title.setText(mTitles[position]);

		if (mIcons != null && position < mIcons.length) {
			icon.setImageResource(mIcons[position]);
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}

		// A fault shows the title in red; a warning or a fault replaces the arrow with the mark.
		boolean marked = position == 0 && mShowWarning != 0;
		title.setTextColor(convertView.getResources().getColor(
				marked && mShowWarning == 2 ? R.color.red : R.color.black));
		if (marked) {
			indicator.setImageResource(R.drawable.ic_error_mark);
			indicator.setVisibility(View.VISIBLE);
		} else {
			indicator.setImageResource(R.drawable.param_menu_indicate);
			indicator.setVisibility(mHasChild ? View.VISIBLE : View.INVISIBLE);
		}
		return convertView;
	}
}

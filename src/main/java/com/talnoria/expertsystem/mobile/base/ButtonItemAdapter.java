package com.talnoria.expertsystem.mobile.base;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * List whose rows show an item's "floor" text and a button labelled with its "status" text. The
 * button carries its row index as tag and reports taps to the listener given.
 */
public class ButtonItemAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> mItems;
	private View.OnClickListener mOnClickListener;

	public ButtonItemAdapter(Context context, List<Map<String, String>> items,
			View.OnClickListener onClickListener) {
		mContext = context;
		mItems = items;
		mOnClickListener = onClickListener;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(16, 8, 16, 8);

			holder = new ViewHolder();
			holder.text = new TextView(mContext);
			holder.text.setTextColor(Color.BLACK);
			holder.text.setTextSize(16);
			row.addView(holder.text, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			holder.button = new Button(mContext);
			holder.button.setFocusable(false);
			holder.button.setOnClickListener(mOnClickListener);
			row.addView(holder.button, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			row.setTag(holder);
			convertView = row;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, String> item = mItems.get(position);
		holder.text.setText(item.get("floor"));
		holder.button.setText(item.get("status"));
		holder.button.setTag(position);
		return convertView;
	}

	private static class ViewHolder {
		TextView text;
		Button button;
	}
}

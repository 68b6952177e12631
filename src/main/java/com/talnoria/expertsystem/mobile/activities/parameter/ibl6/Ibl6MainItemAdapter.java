/*
 * Feeds icon-and-label cells from two parallel arrays, where images[i] is the background and
 * texts[i] the label of cell i. The count comes from images, so texts must be at least as long;
 * each item is its own position.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;

public class Ibl6MainItemAdapter extends BaseAdapter {
	
	private Context context;

	private int[] images;
	private String[] texts;

	public Ibl6MainItemAdapter(Context context, int[] images, String[] texts) {
		super();
		this.context = context;
		this.images = images;
		this.texts = texts;
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImgTextWrapper wrapper = null;
		// A new cell is inflated, tagged with a holder and padded 15 pixels on every side; a
		// recycled cell reuses its holder, though both views are looked up again on every call.
		if (convertView == null) {

			wrapper = new ImgTextWrapper();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_ibl6_main_item, null);
			convertView.setTag(wrapper);
			convertView.setPadding(15, 15, 15, 15);

		} else {

			wrapper = (ImgTextWrapper) convertView.getTag();
		}
		wrapper.imageView = (ImageView) convertView
				.findViewById(R.id.MainActivityImage);
		wrapper.imageView.setBackgroundResource(images[position]);
		wrapper.textView = (TextView) convertView
				.findViewById(R.id.MainActivityText);
		wrapper.textView.setText(texts[position]);
		return convertView;
	}

	class ImgTextWrapper {
		ImageView imageView;
		TextView textView;
	}
}

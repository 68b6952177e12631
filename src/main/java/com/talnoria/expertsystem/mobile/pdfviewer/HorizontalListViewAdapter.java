/*
 * Supplies the search-hit row's labels as TextViews built in code, with item ids equal to
 * positions. setList only stores the list, so views change only after notifyDataSetChanged.
 */
package com.talnoria.expertsystem.mobile.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Items of the search-hit row: each entry is {page, hits on the page, selected flag} as returned
 * by {@link com.talnoria.expertsystem.mobile.pdfviewer.util.PdfReader#getPageByKeyword(String)}.
 * Each item shows "page (hits)", is highlighted while selected and carries its page as the view
 * tag.
 */
public class HorizontalListViewAdapter extends BaseAdapter {
    private static final int COLOR_SELECTED = 0xFF2E7BCF;

    private final Context mContext;
    /**
     * Null until setList is called. While it is null, getCount reports 0.
     */
    private List<int[]> mList;

    public HorizontalListViewAdapter(Context context) {
        mContext = context;
    }

    public void setList(List<int[]> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView item;
        // A reused TextView only gets its text, tag and colours rebound. Padding, gravity and text
        // size are set once, when the view is created.
        if (convertView instanceof TextView) {
            item = (TextView) convertView;
        } else {
            item = new TextView(mContext);
            // 8 dp in pixels for this display. For example, at density 2 this gives 16 px top and
            // bottom and 32 px left and right.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    mContext.getResources().getDisplayMetrics());
            item.setPadding(padding * 2, padding, padding * 2, padding);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        int[] hit = mList.get(position);
        item.setText(hit[0] + " (" + hit[1] + ")");
        // The page number is stored as an Integer tag, so the page can be read from the tapped
        // view.
        item.setTag(hit[0]);
        // Only the value 1 marks the item as selected.
        boolean selected = hit[2] == 1;
        item.setBackgroundColor(selected ? COLOR_SELECTED : Color.TRANSPARENT);
        item.setTextColor(selected ? Color.WHITE : Color.DKGRAY);
        return item;
    }
}

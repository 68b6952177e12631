/*
 * Shows a bundled PDF manual with page navigation and keyword search. onCreate wires the page
 * field and buttons to PDFView.jumpTo and loads the asset through a PDFView.Configurator. The
 * configurator's callbacks keep the page field, the prev/next enabled state and the zoom level in
 * step with the view. A search asks PdfReader for matching pages and lists them in a horizontal
 * list. Tapping a result jumps to that page, and setPageSearched moves the highlight flag inside
 * the shared mPageList entries.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.pdfviewer.HorizontalListView;
import com.talnoria.expertsystem.mobile.pdfviewer.HorizontalListViewAdapter;
import com.talnoria.expertsystem.mobile.pdfviewer.PDFView;
import com.talnoria.expertsystem.mobile.pdfviewer.listener.OnDrawListener;
import com.talnoria.expertsystem.mobile.pdfviewer.listener.OnLoadCompleteListener;
import com.talnoria.expertsystem.mobile.pdfviewer.listener.OnPageChangeListener;
import com.talnoria.expertsystem.mobile.pdfviewer.util.PdfReader;

import java.util.List;

public class PdfViewerActivity extends BaseActivity {

    private PDFView pdfView;
    /**
     * Index in mPageList of the highlighted result; it is reset to 0 by each new search.
     */
    private int mSelectedPosition;
    private Button pdfBtnPrew, pdfBtnNext;
    private Button pdfBtn;
    private Button mBackBtn;
    private EditText pdfPageCurrent;
    private TextView pdfPageCount;
    private Button mSearchBtn;
    private InputMethodManager imm;
    /**
     * The last zoom level seen by the draw callback, re-applied after each page change so that
     * turning pages keeps the user's zoom.
     */
    private float zoom = 1f;
    private HorizontalListViewAdapter mAdapter;
    private HorizontalListView mHrListView;
    private PdfReader mPdfReader;
    /**
     * Search hits from PdfReader. In each array, element 0 is the page that is jumped to and
     * element 2 is a highlight flag written by setPageSearched.
     */
    List<int[]> mPageList;

    private RelativeLayout mSearchResultContainer;
    private EditText mSearchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pdfviewer);

        pdfView = (PDFView) findViewById(R.id.pdf_view);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        pdfPageCurrent = (EditText) findViewById(R.id.pdf_page_current);
        pdfPageCount = (TextView) findViewById(R.id.pdf_page_count);
        pdfBtn = (Button) findViewById(R.id.pdf_page_jump);
        pdfBtnPrew = (Button) findViewById(R.id.pdf_prev);
        pdfBtnNext = (Button) findViewById(R.id.pdf_next);
        mBackBtn = (Button) findViewById(R.id.btn_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        mSearchBtn = (Button) findViewById(R.id.btn_search);

        mSearchText = (EditText) findViewById(R.id.search_text);

        mHrListView = (HorizontalListView) findViewById(R.id.hrListView);
        mAdapter = new HorizontalListViewAdapter(this);
        mHrListView.setAdapter(mAdapter);

        mPdfReader = new PdfReader();

        mSearchResultContainer = (RelativeLayout) findViewById(R.id.pdf_search_box);

        // The field starts at "1" and selects all of its text on focus, so typing a page number
        // replaces the old one.
        pdfPageCurrent.clearFocus();
        pdfPageCurrent.setSelectAllOnFocus(true);
        pdfPageCurrent.setText("1");

        // Prev and next work from the number in the field rather than from the view: with the
        // field reading 5, prev jumps to 4 and next to 6. A non-numeric field does nothing.
        pdfBtnPrew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    pdfView.jumpTo(Integer.parseInt(pdfPageCurrent.getText().toString()) - 1);
                } catch (NumberFormatException e) {
                    // Nothing to jump to while the page field is not a number.
                }
            }
        });

        pdfBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    pdfView.jumpTo(Integer.parseInt(pdfPageCurrent.getText().toString()) + 1);
                } catch (NumberFormatException e) {
                    // Nothing to jump to while the page field is not a number.
                }
            }
        });

        PDFView.Configurator c = null;
        try {
            // Definition.IS_CHINESE chooses which language version of the asset is opened.
            if (Definition.IS_CHINESE) {
                c = pdfView.fromAsset("BL6.pdf");
            } else {
                c = pdfView.fromAsset("BL6_EN.pdf");
            }
        } catch (Exception e) {
            displayToast(getString(R.string.common_file_not_found));
            // Returning here leaves the jump button, the result list and the search button without
            // listeners.
            return;
        }
        c.defaultPage(1).showMinimap(false).enableSwipe(true).onDraw(new OnDrawListener() {
            @Override
            public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {
                zoom = pdfView.getZoom();
            }
        }).onLoad(new OnLoadCompleteListener() {
            @Override
            public void loadComplete(int nbPages) {
                pdfPageCount.setText("/" + String.valueOf(nbPages));
            }
        }).onPageChange(new OnPageChangeListener() {
            @Override
            public void onPageChanged(int page, int pageCount) {
                pdfPageCurrent.setText(String.valueOf(page));
                pdfBtnPrew.setEnabled(!(page <= 1));
                pdfBtnNext.setEnabled(!(page >= pageCount));
                pdfView.zoomTo(zoom);
            }
        });
        c.load();

        pdfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                imm.hideSoftInputFromWindow(pdfPageCurrent.getWindowToken(), 0); // 隐藏键盘
                try {
                    // Unlike prev and next, the jump button passes the typed value unchanged.
                    pdfView.jumpTo(Integer.parseInt(pdfPageCurrent.getText().toString()));
                } catch (NumberFormatException e) {
                    // Nothing to jump to while the page field is not a number.
                }
            }
        });
        // These set the initial display right after load; the onLoad callback also writes the page
        // count.
        pdfPageCurrent.setText(String.valueOf(pdfView.getCurrentPage()));
        pdfPageCount.setText("/" + pdfView.getPageCount());

        mHrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The target page is read from the clicked view's tag. The highlight is only moved
                // for a different position, because setPageSearched would otherwise clear the flag
                // it had just set.
                pdfView.jumpTo(Integer.parseInt(arg1.getTag().toString()));
                if (arg2 != mSelectedPosition) {
                    setPageSearched(arg2);
                }
            }
        });

        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String keyword = mSearchText.getText().toString();
                // An empty or all-blank keyword hides the result list and returns before
                // searching, so the keyboard stays open.
                if (keyword == null || keyword.trim().length() == 0) {
                    displayToast(getString(R.string.please_input_keyword));
                    mSearchResultContainer.setVisibility(View.GONE);
                    return;
                }
                mPageList = mPdfReader.getPageByKeyword(keyword);
                mSelectedPosition = 0;
                mAdapter.setList(mPageList);
                mAdapter.notifyDataSetChanged();
                // A null or empty result hides the list; otherwise the view jumps to the first hit
                // and the list is shown.
                if (mPageList == null || mPageList.size() == 0) {
                    displayToast(getString(R.string.no_results));
                    mSearchResultContainer.setVisibility(View.GONE);
                } else {
                    pdfView.jumpTo(mPageList.get(0)[0]);
                    mSearchResultContainer.setVisibility(View.VISIBLE);
                }
                imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0); // 隐藏键盘
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Sets the new entry's flag to 1 first, then clears the previous entry's flag, then records
     * the new index. For example, moving from 0 to 2 sets element 2 of entry 2 to 1 and element 2
     * of entry 0 to 0. If index equalled mSelectedPosition, the clear would undo the set. The
     * index must lie within mPageList.
     */
    private void setPageSearched(int index) {
        if (index >= 0) {
            mPageList.get(index)[2] = 1;
        }
        if (mSelectedPosition >= 0) {
            if (mPageList.get(mSelectedPosition) != null) {
                mPageList.get(mSelectedPosition)[2] = 0;
            }
        }
        mAdapter.notifyDataSetChanged();
        mSelectedPosition = index;
    }
}

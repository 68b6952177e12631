/*
 * Shows the bundled user manual page by page and keeps a page field, a page count and the previous
 * and next buttons in step with the viewer. The button handlers read the viewer's current page and
 * ask it to jump either one page away or to a typed number. The viewer reports each page change
 * through onPageChanged, which rewrites the page field and enables or disables the arrows, so the
 * controls follow the viewer and do not track a page of their own. If the asset cannot be opened,
 * a toast is shown and no load or page-change listeners are set.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.pdfviewer.PDFView;
import com.talnoria.expertsystem.mobile.pdfviewer.listener.OnLoadCompleteListener;
import com.talnoria.expertsystem.mobile.pdfviewer.listener.OnPageChangeListener;

import java.io.IOException;

/**
 * User guide viewer used on newer Android versions: the bundled manual is copied out of the
 * assets and shown page by page through the platform PdfRenderer, with previous, next and
 * jump-to-page.
 */
public class PdfJsActivity extends BaseActivity {

    private PDFView mPdfView;
    private EditText mPageCurrent;
    private TextView mPageCount;
    private Button mPrevBtn, mNextBtn;
    private InputMethodManager mImm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pdf_js);

        mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mPdfView = (PDFView) findViewById(R.id.pdf_view);
        mPageCurrent = (EditText) findViewById(R.id.pdf_page_current);
        mPageCount = (TextView) findViewById(R.id.pdf_page_count);
        mPrevBtn = (Button) findViewById(R.id.pdf_prev);
        mNextBtn = (Button) findViewById(R.id.pdf_next);
        Button jumpBtn = (Button) findViewById(R.id.pdf_page_jump);
        Button backBtn = (Button) findViewById(R.id.btn_back);
        // Selecting all on focus lets a new page number be typed over the old one without clearing
        // the field first.
        mPageCurrent.setSelectAllOnFocus(true);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no bound check here; once onPageChanged has run on page 1, this button
                // is disabled, so a click cannot ask for page 0.
                mPdfView.jumpTo(mPdfView.getCurrentPage() - 1);
            }
        });
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPdfView.jumpTo(mPdfView.getCurrentPage() + 1);
            }
        });
        jumpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard opened by the page field before the jump.
                mImm.hideSoftInputFromWindow(mPageCurrent.getWindowToken(), 0);
                try {
                    // Out-of-range numbers go to the first or last page.
                    mPdfView.jumpTo(Integer.parseInt(mPageCurrent.getText().toString().trim()));
                } catch (NumberFormatException e) {
                    // Text that is not a whole number, such as an empty field or "3a", puts the
                    // current page back into the field and does not move.
                    mPageCurrent.setText(String.valueOf(mPdfView.getCurrentPage()));
                }
            }
        });

        PDFView.Configurator configurator;
        try {
            // Same manual as PdfViewerActivity: BL6.pdf for Chinese, BL6_EN.pdf otherwise.
            configurator = mPdfView.fromAsset(Definition.IS_CHINESE ? "BL6.pdf" : "BL6_EN.pdf");
        } catch (IOException e) {
            displayToast(getString(R.string.common_file_not_found));
            return;
        }
        // Pages are numbered from 1: the viewer opens on page 1, and the page-change callback
        // compares against 1 and pageCount.
        configurator.defaultPage(1).enableSwipe(true).onLoad(new OnLoadCompleteListener() {
            @Override
            public void loadComplete(int nbPages) {
                // The total is shown after the page field, e.g. "/42" for a 42-page manual.
                mPageCount.setText("/" + nbPages);
            }
        }).onPageChange(new OnPageChangeListener() {
            @Override
            public void onPageChanged(int page, int pageCount) {
                mPageCurrent.setText(String.valueOf(page));
                // With 10 pages, page 1 disables previous, page 10 disables next, and page 5
                // enables both.
                mPrevBtn.setEnabled(page > 1);
                mNextBtn.setEnabled(page < pageCount);
            }
        }).load();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}

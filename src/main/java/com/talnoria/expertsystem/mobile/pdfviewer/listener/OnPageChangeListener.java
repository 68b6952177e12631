package com.talnoria.expertsystem.mobile.pdfviewer.listener;

/**
 * Called each time the view moves to a page, including the first page after loading.
 */
public interface OnPageChangeListener {

    /**
     * @param page      the page now shown, counted from 1
     * @param pageCount number of pages in the document
     */
    void onPageChanged(int page, int pageCount);
}

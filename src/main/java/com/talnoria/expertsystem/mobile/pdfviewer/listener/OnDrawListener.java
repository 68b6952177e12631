package com.talnoria.expertsystem.mobile.pdfviewer.listener;

import android.graphics.Canvas;

/**
 * Called by {@link com.talnoria.expertsystem.mobile.pdfviewer.PDFView} after it has drawn the
 * current page, so the caller can draw over it or note the view state.
 */
public interface OnDrawListener {

    /**
     * @param canvas        the canvas the page was drawn on
     * @param pageWidth     width of the page as displayed, in pixels
     * @param pageHeight    height of the page as displayed, in pixels
     * @param displayedPage the page shown, counted from 1
     */
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}

package com.talnoria.expertsystem.mobile.pdfviewer.listener;

/**
 * Called once the document has been opened.
 */
public interface OnLoadCompleteListener {

    /**
     * @param nbPages number of pages in the document
     */
    void loadComplete(int nbPages);
}

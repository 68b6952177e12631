package com.talnoria.expertsystem.mobile.views.wheelwidget;

/**
 * Wheel item clicked listener interface.
 * <p>
 * The onItemClicked() method is called whenever a wheel item is clicked <br/>
 * New wheel positions is set: <br/>
 *
 */
public interface OnWheelClickedListener {

    /**
     * Callback method to be invoked when current item clicked
     *
     * @param wheel wheel view whose state has changed
     * @param itemIndex index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}

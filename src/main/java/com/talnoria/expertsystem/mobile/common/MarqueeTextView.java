/*
 * A TextView that eases its scroll offset back to zero from a starting position, 5 pixels every 5
 * ms, while keeping a second view visible. startFor0 stores that second view and the start offset,
 * then posts the view itself as the Runnable that does each step.
 */
package com.talnoria.expertsystem.mobile.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView implements Runnable{
	   private int currentScrollX;
	   private int textWidth;
	   private MarqueeTextView tvLogBigger;
	   private boolean isStop = false;
	   private boolean isMeasure = false;
	   
	   public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
	      super(context, attrs, defStyle);
	   }

	   public MarqueeTextView(Context context, AttributeSet attrs) {
	      super(context, attrs);
	   }

	   public MarqueeTextView(Context context) {
	      super(context);
	   }
	
	@Override
	public void run() {
		if (isStop) {
			return;
		}
		tvLogBigger.setVisibility(VISIBLE);
		// Offsets below 5 snap straight to 0 and end the loop; e.g. from 23 the steps are 18, 13,
		// 8, 3, then 0.
		if (currentScrollX < 5) {
			scrollTo(0, 0);
			return;
		}
		currentScrollX -= 5;
		scrollTo(currentScrollX, 0);
		postDelayed(this, 5);
	}

	public void startScroll(MarqueeTextView tvLogBigger) {
		isStop = false;
		this.removeCallbacks(this);
		post(this);
	}

	public void stopScroll() {
		isStop = true;
	}
	
	/**
	 * 开始滚动
	 */
	public void startFor0(int currentScrollX_ , MarqueeTextView tvLogBigger) {
		this.tvLogBigger = tvLogBigger;
	    currentScrollX = currentScrollX_;
	    startScroll(tvLogBigger);
	}
	 
}

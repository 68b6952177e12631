/*
 * Shows a remote monitoring web page inside a WebView, at the address formed from the web_url
 * string resource plus "mobileMonitor.action", and spins a loading image over it while pages load.
 * onCreate sets up the WebView and an endlessly rotating animation. The inner client shows the
 * spinner when each page starts and hides it when that page finishes.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;

/**
 * @ClassName: ElevatorMonitor
 * @Description: 电梯监控
 */
public class ElevatorMonitor extends BaseActivity {
	/**
	 * 网页显示区域
	 */
	private WebView mWebView;

	private ImageView mIvLoading;
	private RotateAnimation animation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elevator_monitor);
		
		mWebView = (WebView) findViewById(R.id.wei_web_view);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.loadUrl(getString(R.string.web_url) + "mobileMonitor.action");
		//初始化动画
		mIvLoading = (ImageView) findViewById(R.id.wei_loading);
		// Both pivots are 0.5 relative to the image itself, so the image turns about its own
		// centre from 0 to 360 degrees.
		animation = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// One full turn takes 5000 ms; with infinite restarts and a linear interpolator that is a
		// steady 72 degrees per second.
		animation.setDuration(5000);//设置动画持续时间
        animation.setRepeatMode(RotateAnimation.RESTART);
        animation.setRepeatCount(RotateAnimation.INFINITE);
        
        animation.setInterpolator(new LinearInterpolator());///设置插入器，此处为线性变化
        animation.startNow();
        mIvLoading.setAnimation(animation);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The animation is attached again because onPageFinished clears it; without this the
			// image would reappear but stand still on the next load.
			mIvLoading.setAnimation(animation);
			mIvLoading.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mIvLoading.clearAnimation();
			mIvLoading.setVisibility(View.GONE);
		}
		  
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
               // Loading the URL here and returning true keeps followed links inside this WebView
               // instead of passing them to another app.
               view.loadUrl(url);
               return true;
        }
	}
}

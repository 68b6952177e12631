package com.talnoria.expertsystem.mobile.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the Android host (Robolectric), not app code: Robolectric's activity shadow answers
 * getParent() from its own field only, so a child that the tab group embeds with
 * LocalActivityManager (which attaches it to the group as a phone does) would see no parent.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : ReflectionHelpers.getField(activity, "mParent");
	}
}

package com.talnoria.expertsystem.mobile.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the Android host (Robolectric), not app code: Robolectric's activity shadow answers
 * getParent() from a field that only its setParent fills, so a child embedded by an
 * ActivityGroup's LocalActivityManager sees no parent. This one answers with the parent the
 * framework passed to Activity.attach, as a phone does.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = ReflectionHelpers.getField(activity, "mParent");
		return parent != null ? parent : super.getParent();
	}
}

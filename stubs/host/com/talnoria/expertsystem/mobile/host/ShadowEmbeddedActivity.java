package com.talnoria.expertsystem.mobile.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the Android host (Robolectric), not app code: on a phone an activity embedded by an
 * ActivityGroup's LocalActivityManager gets its group from getParent(); Robolectric's own shadow
 * answers only a parent that a test set, so this one falls back to the parent the platform attached.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
	}
}

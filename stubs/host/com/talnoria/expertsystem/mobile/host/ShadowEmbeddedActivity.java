package com.talnoria.expertsystem.mobile.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Part of the Android host (Robolectric), not app code: on a phone an activity embedded by an
 * ActivityGroup's LocalActivityManager gets its group from getParent(); Robolectric's own shadow
 * answers only a parent that a test set, so this one falls back to the parent the platform attached.
 * Its showDialog also creates a managed dialog through onCreateDialog(int) alone; a phone calls
 * onCreateDialog(int, Bundle) (whose default calls the other), so screens that override only that
 * one get their dialogs here too.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		if (!createsDialogsWithArgs()) {
			return super.showDialog(id, args);
		}
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			if (dialog == null) {
				return false;
			}
			ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.setField(this, "lastShownDialogId", id);
		dialog.show();
		return true;
	}

	/** True when the screen overrides onCreateDialog(int, Bundle), which this shadow's parent never calls. */
	private boolean createsDialogsWithArgs() {
		for (Class<?> c = realActivity.getClass(); c != Activity.class; c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
				return true;
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		return false;
	}
}

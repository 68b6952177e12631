package com.talnoria.expertsystem.mobile.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Part of the Android host (Robolectric), not app code: Robolectric's activity shadow answers
 * getParent() from a field that only its setParent fills, so a child embedded by an
 * ActivityGroup's LocalActivityManager sees no parent. This one answers with the parent the
 * framework passed to Activity.attach, as a phone does. Its showDialog also creates a managed
 * dialog through onCreateDialog(int) alone; a phone calls onCreateDialog(int, Bundle) (whose
 * default calls the other), so screens that override only that one get their dialogs here too.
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

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			if (dialog == null) {
				return false;
			}
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.setField(this, "lastShownDialogId", id);
		dialog.show();
		return true;
	}
}

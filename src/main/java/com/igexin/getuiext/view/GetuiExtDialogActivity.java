/*
 * Builds its content from the launching intent through GetuiExtDialogView.ShowDialogView and
 * closes at once when that returns null.
 */
package com.igexin.getuiext.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/** The update dialog that the update notification opens. */
public class GetuiExtDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = GetuiExtDialogView.ShowDialogView(getIntent(), false, this, -1);
		if (view == null) {
			finish();
			// Returning here keeps setContentView from receiving a null view.
			return;
		}
		setContentView(view);
	}
}

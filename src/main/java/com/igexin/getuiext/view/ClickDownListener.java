package com.igexin.getuiext.view;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

/** The "more" bar: shows or hides the panel of other operations. */
class ClickDownListener implements OnClickListener {

	@Override
	public void onClick(View v) {
		LinearLayout panel = GetuiExtDialogView.clickListLinearLayout;
		panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}

/*
 * Binds to the looper of the thread that creates it and puts a fetched Bitmap into one of the
 * dialog's static image views, chosen by msg.what.
 */
package com.igexin.getuiext.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

/** Sets a fetched logo: what 0 is the app's, 1 to 4 the recommended apps'. */
class DialogHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		// Stays null for any what outside 0 to 4.
		ImageView view = null;
		switch (msg.what) {
		case 0:
			view = GetuiExtDialogView.logoImageView;
			break;
		case 1:
			view = GetuiExtDialogView.recommendImageView1;
			break;
		case 2:
			view = GetuiExtDialogView.recommendImageView2;
			break;
		case 3:
			view = GetuiExtDialogView.recommendImageView3;
			break;
		case 4:
			view = GetuiExtDialogView.recommendImageView4;
			break;
		}
		// A null view or an obj that is not a Bitmap leaves every image as it was.
		if (view != null && msg.obj instanceof Bitmap)
			view.setImageBitmap((Bitmap) msg.obj);
	}
}

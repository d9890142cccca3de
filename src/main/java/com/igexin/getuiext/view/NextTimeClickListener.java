/*
 * Adds nothing to CloseClickListener, so its click finishes the dialog activity.
 */
package com.igexin.getuiext.view;

import com.igexin.getuiext.data.NotificationInfo;

/** "下次再说": closes the dialog. */
class NextTimeClickListener extends CloseClickListener {

	NextTimeClickListener(NotificationInfo info) {
		super(info);
	}
}

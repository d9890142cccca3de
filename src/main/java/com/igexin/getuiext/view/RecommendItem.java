package com.igexin.getuiext.view;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.igexin.getuiext.data.NotificationInfo;

/** One recommended app in the dialog; status as GetuiExtDialogView.uploadStatus. */
class RecommendItem {
	NotificationInfo info;
	ImageView logoView;
	TextView statusView;
	TextView installView;
	ProgressBar progressBar;
	int status;
	int downloadId = -1;
	String filePath;
}

package com.igexin.getuiext.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The service's message thread: 11001 shows an update message (an intent with "action" "send"),
 * 11002 sends a BI record. The intent that started the service follows as message 11001.
 */
class MessageLooperThread extends Thread {

	MessageLooperThread(Intent intent) {
		super("GetuiExtMessageLooper");
	}

	@Override
	public void run() {
		Looper.prepare();
		GetuiExtService.msgLooperHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 11001) {
					Intent i = (Intent) msg.obj;
					if (i != null && "send".equals(i.getStringExtra("action")))
						GetuiExtService.getInstance().showMessageWarn(GetuiExtService.context, i);
				} else if (msg.what == 11002) {
					Bundle data = msg.getData();
					GetuiExtService.sendBIData(data.getString("BIData"), data.getString("type"));
				}
			}
		};
		GetuiExtService.serviceState = 1;
		Looper.loop();
	}
}

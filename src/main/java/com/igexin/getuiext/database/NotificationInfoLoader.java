package com.igexin.getuiext.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.igexin.getuiext.data.BasicDataHelper;
import com.igexin.getuiext.data.NotificationInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the NotificationInfo of each download in table downloadinfo, so that the download
 * notifications can be built for it later.
 */
public class NotificationInfoLoader {
	private final BasicDataHelper helper;

	public NotificationInfoLoader(BasicDataHelper helper) {
		this.helper = helper;
	}

	public void saveDownloadInfo(int downloadId, NotificationInfo info) {
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bao);
			out.writeObject(info);
			out.close();
			ContentValues cv = new ContentValues();
			cv.put("id", downloadId);
			cv.put("info", bao.toByteArray());
			helper.delete("downloadinfo", "id = ?", new String[] {String.valueOf(downloadId)});
			helper.insert("downloadinfo", cv);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The info saved for this download, or null when there is none. */
	public NotificationInfo load(int downloadId) {
		Cursor cs = helper.query("downloadinfo", new String[] {"info"}, "id = ?",
				new String[] {String.valueOf(downloadId)}, null, null, null);
		try {
			if (!cs.moveToFirst())
				return null;
			return (NotificationInfo) new ObjectInputStream(new ByteArrayInputStream(cs.getBlob(0)))
					.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			cs.close();
		}
	}
}

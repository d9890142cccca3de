package com.igexin.getuiext.service;

import com.igexin.getuiext.data.AppEntry;

import java.util.Comparator;

/** Orders installed apps by package name. */
class AppComparator implements Comparator<AppEntry> {
	@Override
	public int compare(AppEntry a, AppEntry b) {
		return a.getPackageName().compareTo(b.getPackageName());
	}
}

/*
 * compareTo sorts by time descending: an item with time 200 compares as -1 against one with time
 * 100, so it comes first, and equal times give 0.
 */
package com.dormetro.xiaohua.activity.view;

import java.io.File;

/**
 * 缓存图片文件及其修改时间，排序时新的在前
 */
public class CacheItem implements Comparable<CacheItem> {
	private File file;
	private long time;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public int compareTo(CacheItem another) {
		if (time > another.time)
			return -1;
		else if (time < another.time)
			return 1;
		return 0;
	}
}

/*
 * On the first getMusicList call, builds a list of every MediaStore audio entry flagged as music,
 * sorted by title. The list is kept in a process-wide singleton, so later calls return the same
 * list without querying again. GlobalApplication's context must be set before that first call.
 * MusicInfo holds one row and is Serializable, so it can be written with Java serialization.
 */
package com.solneto.song;

import android.database.Cursor;
import android.provider.MediaStore;

import com.solneto.utils.GlobalApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's music from MediaStore, loaded once and shared.
 */
public class MusicLoader {

	private static MusicLoader instance;
	private List<MusicInfo> musicList;

	public static MusicLoader instance() {
		// Created on first call; AppTestBase clears this field by reflection so that each test
		// loads afresh.
		if (instance == null) instance = new MusicLoader();
		return instance;
	}

	public List<MusicInfo> getMusicList() {
		// The list is loaded once, so songs added to the device afterwards don't appear until the
		// singleton is dropped.
		if (musicList == null) {
			musicList = new ArrayList<MusicInfo>();
			String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA};
			Cursor cursor = GlobalApplication.getContext().getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
			// A null cursor leaves an empty list cached, never null, so callers can iterate
			// without a check.
			if (cursor != null) {
				while (cursor.moveToNext()) {
					MusicInfo info = new MusicInfo();
					// The column indexes follow the projection order: 0 title, 1 artist, 2
					// duration, 3 file path.
					info.title = cursor.getString(0);
					info.artist = cursor.getString(1);
					info.duration = cursor.getInt(2);
					info.url = cursor.getString(3);
					musicList.add(info);
				}
				cursor.close();
			}
		}
		return musicList;
	}

	/**
	 * One song; duration in ms, url the file's path.
	 */
	public static class MusicInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private String title;
		private String artist;
		private int duration;
		private String url;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getArtist() {
			return artist;
		}

		public void setArtist(String artist) {
			this.artist = artist;
		}

		public int getDuration() {
			return duration;
		}

		public String getUrl() {
			return url;
		}
	}
}

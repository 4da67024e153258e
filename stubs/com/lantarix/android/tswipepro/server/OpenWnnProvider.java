package com.lantarix.android.tswipepro.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the OpenWnn add-on, another app whose content provider (authority tswipepro.openwnn) gives Japanese
 * conversion candidates to DatabaseManager; that app can't be had. It answers content://tswipepro.openwnn/candidate/<reading>
 * with a cursor of one column "candidate", the candidates its short list holds for that reading (none for another reading),
 * and null for any other path. Registered by the tests, as Android would find the installed app's provider.
 */
public class OpenWnnProvider extends ContentProvider {
	private static final String[][] CANDIDATES = {
		{ "にほん", "日本", "二本", "ニホン" },
		{ "ねこ", "猫", "ネコ" },
		{ "さくら", "桜", "佐倉" },
		{ "やま", "山" },
	};

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPathSegments().size() != 2 || !uri.getPathSegments().get(0).equals("candidate")) return null;
		MatrixCursor cursor = new MatrixCursor(new String[] { "candidate" });
		for (String[] reading : CANDIDATES) {
			if (!reading[0].equals(uri.getPathSegments().get(1))) continue;
			for (int i = 1; i < reading.length; i++) cursor.addRow(new Object[] { reading[i] });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

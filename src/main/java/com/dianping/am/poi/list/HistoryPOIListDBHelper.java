package com.dianping.am.poi.list;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dianping.archive.DPObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the user has looked at, newest first, one row per shop ID, each kept whole.
 */
public class HistoryPOIListDBHelper extends SQLiteOpenHelper {

	private static final String TABLE = "history";

	public HistoryPOIListDBHelper(Context context) {
		super(context, "history_poi.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, time INTEGER, poi BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stores the place, replacing an earlier visit to the same shop. */
	public long insert(DPObject poi) {
		ContentValues values = new ContentValues();
		values.put("id", poi.getInt("ID"));
		values.put("time", System.currentTimeMillis());
		values.put("poi", poi.toByteArray());
		return getWritableDatabase().replace(TABLE, null, values);
	}

	/** The places, newest first; null when they cannot be read. */
	public List<DPObject> query() {
		Cursor c = null;
		try {
			c = getReadableDatabase().query(TABLE, new String[] { "poi" }, null, null, null, null, "time DESC");
			List<DPObject> list = new ArrayList<DPObject>();
			while (c.moveToNext())
				list.add((DPObject) DPObject.decode(c.getBlob(0)));
			return list;
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	public void clear() {
		getWritableDatabase().delete(TABLE, null, null);
	}
}

/*
 * Reads the id of the notebook marked is_default=1 from the local directory table. It returns null
 * when no row is marked; if several are marked, the first row the query returns wins. The database
 * is closed before returning.
 */
package com.draronix.xuanmiao_cloud_note.note_book;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draronix.xuanmiao_cloud_note.note.CNotesManager;

import percy.utilities.sqlite.CSqliteUtility;

public class CNoteBookUtility
{
	public static String Get_default_note_book_id()
	{
		SQLiteDatabase database=CNotesManager.Get_instance().Get_data_base().getReadableDatabase();
		Cursor cursor=database.rawQuery("select id from directory where is_default=1", null);
		String id=CSqliteUtility.Fetch_one_field(cursor);
		database.close();
		return id;
	}
}

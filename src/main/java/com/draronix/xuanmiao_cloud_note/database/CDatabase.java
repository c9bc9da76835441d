/*
 * Creates and versions the local SQLite schema for notebooks (the directory table) and notes (the
 * file table). On first open it creates both tables and seeds one default notebook. On any version
 * change it discards both tables and rebuilds them empty apart from that seed row.
 */
package com.draronix.xuanmiao_cloud_note.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CDatabase extends SQLiteOpenHelper {

	public CDatabase(Context context,
			String name,
			SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
		// Upgrading drops both tables before recreating them, so every stored note and notebook
		// row is lost on a version change; drop must run first or the CREATE statements would fail
		// on existing tables.
		drop(db);
		create(db);
	}
	
	private void create(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE [directory] ([id] TEXT  NULL,[name] TEXT  NULL,[is_default] BOOLEAN  NULL,[state] INTEGER  NULL)");
		db.execSQL("CREATE TABLE [file] ([id] TEXT  NOT NULL,[name] TEXT  NULL,[version] INTEGER  NULL,[state] INTEGER  NULL,[directory_id] TEXT  NULL,[create_time] INTEGER  NULL,[is_public] BOOLEAN DEFAULT '0' NULL)");
		// Seeds the default notebook with id '1', is_default set to 1 and state 0, so a notebook
		// exists before the user creates any.
		db.execSQL("insert into directory values('1','我的笔记本',1,0)");
	}
	
	private void drop(SQLiteDatabase db) {
		db.execSQL("drop table [directory]");
		db.execSQL("drop table [file]");
	}
}

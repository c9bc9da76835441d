/*
 * Plain model of one row in the note-book list: the id, the display name, and flags that mark the
 * default book and the public entry.
 */
package com.draronix.xuanmiao_cloud_note.note_book;

public class SNoteBook
{
	public String Id;
	
	public String Name;
	
	public Boolean Is_default;
	
	public Boolean Is_public;
}

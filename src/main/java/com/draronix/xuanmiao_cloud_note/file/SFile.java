package com.draronix.xuanmiao_cloud_note.file;

/**
 * Holds one list entry: the note's id, its name and its public flag.
 */
public class SFile {
	public String Id;
	public String Name;
	public Boolean Is_public;
}

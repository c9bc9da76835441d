/*
 * Eagerly created singleton holding the state for the logged-in user: application context, user
 * name and a database named after the user. User_logged_in must run before the getters are used.
 * Until then they return null, and Get_user_folder needs the context it sets.
 */
package com.draronix.xuanmiao_cloud_note.note;

import android.content.Context;

import com.draronix.xuanmiao_cloud_note.database.CDatabase;

import java.io.File;

public class CNotesManager
{
	private static CNotesManager s_instance=new CNotesManager();
	
	private Context m_context;
	
	private static final int DATABASE_VERSION=2;
	
	private CDatabase m_data_base;
	
	private String m_user_name;
	
	public static CNotesManager Get_instance()
	{	
		return s_instance;
	}
	
	public void User_logged_in(Context context,String user_name)
	{	
		// The application context is kept because it outlives the activity that calls this.
		m_context=context.getApplicationContext();
		m_user_name=user_name;
		// The file name is the user name plus ".db", e.g. "abc" gives "abc.db", opened at
		// DATABASE_VERSION 2.
		m_data_base=new CDatabase(context, user_name+".db", null, DATABASE_VERSION);
		
		// create the user's files folder
		String user_folder=CNotesManager.Get_instance().Get_user_folder();
		String file_path=user_folder+"/files/";
		new File(file_path).mkdirs();
	}
	
	public CDatabase Get_data_base()
	{
		return m_data_base;
	}
	
	public String Get_user_folder()
	{
		// E.g. user "abc" gives "<app files dir>/abc/"; mkdirs runs on every call, so the folder
		// exists whenever a path is returned.
		String ret=m_context.getFilesDir().getAbsolutePath()+"/"+m_user_name+"/";
		File f=new File(ret);
		f.mkdirs();
		return ret;
	}

	public String get_user_name()
	{
		return m_user_name;
	}
}

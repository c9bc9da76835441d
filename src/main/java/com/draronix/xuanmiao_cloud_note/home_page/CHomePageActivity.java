/*
 * Hosts the home screen, which holds two panes, the file list and the note-book list, and shows
 * one at a time. The reside menu is built with this activity as its observer, so its
 * Show_home_page and Show_note_book_list callbacks switch the panes. It takes the user name from
 * CNotesManager, which only holds it after User_logged_in has run on the login path. The last step
 * of onCreate hands this activity to CSynchronizer and starts a sync.
 */
package com.draronix.xuanmiao_cloud_note.home_page;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.special.ResideMenu.IResideMenuObserver;
import com.special.ResideMenu.ResideMenu;
import com.draronix.xuanmiao_cloud_note.R;
import com.draronix.xuanmiao_cloud_note.file.CFileListFragment;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;
import com.draronix.xuanmiao_cloud_note.synchronize.CSynchronizer;

public class CHomePageActivity extends Activity implements IResideMenuObserver
{
	/**
	 * Side menu for this activity; exposed through Get_reside_menu so the note-book list fragment
	 * can open it from its menu button.
	 */
	private ResideMenu resideMenu;
	
	private View m_v_file_list;
	private View m_v_note_book_list;
	
	public ResideMenu Get_reside_menu()
	{
		return resideMenu;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.home_page_activity);
		
		// 首页的文件列表显示所有笔记本的文件
		CFileListFragment.Get_creating_instance().Set_directory_id("");
		
		resideMenu=new ResideMenu(this, this);
		resideMenu.Set_user_name(CNotesManager.Get_instance().get_user_name());
		// Swiping from the right is turned off, so the menu only opens from the left, the side the
		// fragment's button also uses.
		resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
		resideMenu.attachToActivity(this);
		
		m_v_file_list = findViewById(R.id.file_list);
		m_v_note_book_list = findViewById(R.id.note_book_list);
		// Only the note-book pane is hidden here, so the file list is the page shown first.
		m_v_note_book_list.setVisibility(View.GONE);
		
		CSynchronizer.Get_instance().Set_context(this);
		CSynchronizer.Get_instance().Synchronize();
	}

	@Override
	public void Show_home_page()
	{
		m_v_file_list.setVisibility(View.VISIBLE);
		m_v_note_book_list.setVisibility(View.GONE);
	}

	@Override
	public void Show_note_book_list()
	{
		m_v_file_list.setVisibility(View.GONE);
		m_v_note_book_list.setVisibility(View.VISIBLE);
	}
}

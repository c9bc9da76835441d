/*
 * Fragment that lists the user's note books from the directory table, plus a fixed public entry at
 * the end. An edit toggle shows the create button and the per-row delete and rename buttons. It
 * must be attached to a CHomePageActivity, and CNotesManager must already hold a database, because
 * onCreateView loads the list at once. The newest instance is kept in a static field set in
 * onCreate and cleared in onDestroy.
 */
package com.draronix.xuanmiao_cloud_note.note_book;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.special.ResideMenu.ResideMenu;
import com.draronix.xuanmiao_cloud_note.R;
import com.draronix.xuanmiao_cloud_note.home_page.CHomePageActivity;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;

import java.util.Vector;

import percy.utilities.id_allocator.CUniqueIdGenerator;

public class CNoteBookListFragment extends Fragment
{
	/**
	 * Cleared and refilled but never replaced, because the adapter holds this same object.
	 */
	private Vector<SNoteBook> m_note_books=new Vector<SNoteBook>();
	private CNoteBookAdapter m_adapter;
	private Button m_create_note_book;
	private Button m_edit;
	private CHomePageActivity m_activity;
	
	private static CNoteBookListFragment s_instance;
	
	private boolean m_is_editing=false;
	
	public boolean Is_editing()
	{
		return m_is_editing;
	}

	public void Refresh()
	{
		Reload_note_books();
	}
	
	public void Reload_note_books()
	{
		// State 2 is the deleted mark written by the adapter's delete button.
		String sql="select * from directory where state<>2";
		SQLiteDatabase database=CNotesManager.Get_instance().Get_data_base().getReadableDatabase();
		Cursor cursor=database.rawQuery(sql, null);
		
		m_note_books.clear();
		while(cursor.moveToNext())
		{
			SNoteBook note_book=new SNoteBook();
			// Columns are read by position, so this depends on the directory table's first three
			// columns being id, name and is_default in that order.
			note_book.Id=cursor.getString(0);
			note_book.Name=cursor.getString(1);
			// Any nonzero is_default counts as true, e.g. 1 gives a default book that cannot be
			// deleted.
			note_book.Is_default=cursor.getShort(2)!=0;
			note_book.Is_public=false;
			m_note_books.add(note_book);
		}
		cursor.close();
		database.close();
		
		// The public entry is added in memory on every reload, after the database rows, and never
		// stored. Is_default hides its delete button and Is_public hides its rename button.
		SNoteBook note_book=new SNoteBook();
		note_book.Id="public";
		note_book.Name="朋友圈";
		note_book.Is_default=true;
		note_book.Is_public=true;
		m_note_books.add(note_book);
		
		// m_adapter is created in onCreateView, so Refresh or a reload before the view exists
		// would hit a null adapter.
		m_adapter.notifyDataSetChanged();
	}
	
	public static CNoteBookListFragment Get_instance()
	{
		return s_instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Lets other code reach the live fragment; stays null until onCreate and again after
		// onDestroy.
		s_instance=this;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException if the host is any other activity; the menu button below needs
		// Get_reside_menu.
		m_activity=(CHomePageActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
        View view = inflater.inflate(R.layout.note_book_list_fragment, container,false);
        
        ImageButton menu=(ImageButton)view.findViewById(R.id.menu);
        menu.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				m_activity.Get_reside_menu().openMenu(ResideMenu.DIRECTION_LEFT);
			}
		});
        
        m_create_note_book=(Button)view.findViewById(R.id.create_note_book);
        // The create button is only shown while in edit mode.
        m_create_note_book.setVisibility(View.GONE);
        m_create_note_book.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				final Dialog dialog=new Dialog(getActivity());
				dialog.setTitle("笔记本名称");
				dialog.setContentView(R.layout.note_book_edit_dialog);
				Button cancel=(Button) dialog.findViewById(R.id.cancel);
				cancel.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				Button ok=(Button) dialog.findViewById(R.id.ok);
				ok.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						EditText name=(EditText) dialog.findViewById(R.id.name);
						String str_name=name.getText().toString();
						if(str_name.equals(""))
						{
							new AlertDialog.Builder(m_activity).setMessage("请输入名称").show();
						}
						else
						{
							SQLiteDatabase database=CNotesManager.Get_instance().Get_data_base().getWritableDatabase();
							// The new book gets a generated id, is_default 0 so it can later be
							// deleted, and state 1.
							String id=CUniqueIdGenerator.Generate_id();
							String sql="insert into directory(id,name,is_default,state) values(?,?,0,1)";
							database.execSQL(sql, new Object[]{id, str_name});
							database.close();
							dialog.dismiss();
							
							// Reloads after the database is closed so the new book appears in the
							// list.
							Reload_note_books();
						}
					}
				});
				dialog.show();
			}
		});
        
        m_edit=(Button)view.findViewById(R.id.edit);
        m_edit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The label and create button are set for the mode about to be entered, before the
				// flag flips.
				if(m_is_editing==false)
				{
					m_create_note_book.setVisibility(View.VISIBLE);
					m_edit.setText("完成");
				}
				else
				{
					m_edit.setText("编辑");
					m_create_note_book.setVisibility(View.GONE);
				}
				// The flag flips and notifyDataSetChanged rebinds every row, so row delete and
				// rename buttons follow the new mode.
				m_is_editing=m_is_editing==false;
				m_adapter.notifyDataSetChanged();
			}
		});
        
        ListView note_book_list=(ListView)view.findViewById(R.id.note_book_list);
        
        m_adapter=new CNoteBookAdapter(m_activity, m_note_books,this);
        
        note_book_list.setAdapter(m_adapter);
        
		// Runs after the adapter is attached, so the first load fills the visible list.
		Reload_note_books();
        
        return view;
    }
	
	@Override
	public void onDestroy()
	{
		s_instance=null;
		super.onDestroy();
	}
}

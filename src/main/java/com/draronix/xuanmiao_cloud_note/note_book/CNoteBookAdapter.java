/*
 * List adapter that binds note books to rows. Its vector is the same object the fragment refills,
 * so a reload shows up after notifyDataSetChanged. In edit mode each row offers delete, which
 * marks the book and its files with state 2 and refreshes. It also offers rename, which writes the
 * new name with state 1 and updates the row in place. Outside edit mode, tapping a row opens
 * CFileListActivity for that book's id and name.
 */
package com.draronix.xuanmiao_cloud_note.note_book;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draronix.xuanmiao_cloud_note.R;
import com.draronix.xuanmiao_cloud_note.file.CFileListActivity;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;

import java.util.Vector;

public class CNoteBookAdapter extends BaseAdapter
{
	/**
	 * Shared with CNoteBookListFragment rather than copied, so the fragment's clear-and-refill
	 * changes what this adapter shows.
	 */
	private Vector<SNoteBook> m_note_books;
	private Activity m_activity;
	private CNoteBookListFragment m_fragment;
	
	public CNoteBookAdapter(Activity activity,Vector<SNoteBook> note_books,CNoteBookListFragment fragment)
	{
		m_note_books = note_books;
		m_activity=activity;
		m_fragment=fragment;
	}

	@Override
	public int getCount()
	{
		return m_note_books.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_note_books.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent)
	{
		// Rows are recycled, so every visibility and listener below is set again on each call; a
		// reused view may have belonged to another book.
		if(view==null)
		{
			view=LayoutInflater.from(m_activity).inflate(R.layout.note_book_item, parent,false);
		}
		
		final SNoteBook note_book=m_note_books.get(index);
		
		ImageButton delete=(ImageButton) view.findViewById(R.id.delete);
		ImageButton rename=(ImageButton) view.findViewById(R.id.rename);
		// Default books cannot be deleted; the public entry is also flagged default, so it never
		// shows a delete button.
		if(m_fragment.Is_editing()&&note_book.Is_default==false)
		{
			delete.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the button's space, so rows keep the same layout in and out of edit
			// mode.
			delete.setVisibility(View.INVISIBLE);
		}
		// Only the public entry hides rename.
		if(m_fragment.Is_editing()&&note_book.Is_public==false)
		{
			rename.setVisibility(View.VISIBLE);
		}
		else
		{
			rename.setVisibility(View.INVISIBLE);
		}
		delete.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Files are marked before their directory, both with state 2, which the fragment's
				// reload query filters out; rows are marked, not removed.
				SQLiteDatabase database=CNotesManager.Get_instance().Get_data_base().getWritableDatabase();
				String sql="update file set state=2 where directory_id='"+note_book.Id+"'";
				database.execSQL(sql);
				sql="update directory set state=2 where id='"+note_book.Id+"'";
				database.execSQL(sql);
				// Closed before Refresh, which opens its own readable database to rebuild the
				// list.
				database.close();
				m_fragment.Refresh();
			}
		});
		final TextView name=(TextView) view.findViewById(R.id.name);
		rename.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Dialog dialog=new Dialog(m_activity);
				dialog.setTitle("笔记本名称");
				dialog.setContentView(R.layout.note_book_edit_dialog);
				final EditText dialog_name=(EditText) dialog.findViewById(R.id.name);
				dialog_name.setText(note_book.Name);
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
						String str_name=dialog_name.getText().toString();
						if(str_name.equals(""))
						{
							new AlertDialog.Builder(m_activity).setMessage("请输入名称").show();
						}
						else
						{
							SQLiteDatabase database=CNotesManager.Get_instance().Get_data_base().getWritableDatabase();
							// Bound parameters keep quotes in the typed name from breaking the
							// statement; state 1 matches the value used when a book is created.
							String sql="update directory set state=1,name=? where id=?";
							database.execSQL(sql, new Object[]{str_name, note_book.Id});
							database.close();
							dialog.dismiss();
							
							// The model and this row's TextView are updated directly instead of
							// reloading the whole list.
							note_book.Name=str_name;
							name.setText(str_name);
						}
					}
				});
				dialog.show();
			}
		});
		name.setText(note_book.Name);
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In edit mode a tap on the row does nothing, so delete and rename are the only
				// actions.
				if(m_fragment.Is_editing()==false)
				{
					Intent intent=new Intent(m_activity, CFileListActivity.class);
					intent.putExtra("directory_id", note_book.Id);
					intent.putExtra("directory_name", note_book.Name);
					m_activity.startActivity(intent);
				}
			}
		});
		
		return view;
	}
}

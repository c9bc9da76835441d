/*
 * Shows one note read-only, with edit, delete and public/private actions for local notes. The
 * directory id "public" means a shared note: the actions are hidden and the body is downloaded
 * into the public_files folder before load_file shows it. Local notes are read straight from the
 * files folder. Every path built from the note id is checked with is_inside_folder before it is
 * read or deleted.
 */
package com.draronix.xuanmiao_cloud_note.file;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draronix.xuanmiao_cloud_note.R;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;
import com.draronix.xuanmiao_cloud_note.synchronize.CFileDownloader;
import com.draronix.xuanmiao_cloud_note.synchronize.IFileDownloaderObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import percy.utilities.memory.CDynamicBuffer;

public class CFilePreviewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		m_directory_id = intent.getStringExtra("directory_id");
		final boolean is_public_note_book = m_directory_id.equals("public");
		m_file_id = intent.getStringExtra("file_id");
		
		// Activity主view
		setContentView(R.layout.file_preview_activity);

		// 回退按钮
		ImageButton back = (ImageButton) findViewById(R.id.back);
		// 文件内容
		m_file_content = (EditText) findViewById(R.id.content);
		
		// 文件名称
		TextView file_name = (TextView) findViewById(R.id.name);
		final String str_file_name = intent.getStringExtra("file_name");
		file_name.setText(str_file_name);
		
		// 返回按钮响应事件
		back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				finish();
			}
		});
		
		// 编辑按钮
		LinearLayout edit = (LinearLayout) findViewById(R.id.edit);
		// 公共文件不能编辑
		if (is_public_note_book) {
			edit.setVisibility(View.GONE);
		} else {
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// No directory_id is passed, so the editor sees null there; that is harmless
					// because it only uses the directory id when inserting a new note.
					Intent intent = new Intent(CFilePreviewActivity.this,CFileEditActivity.class);
					intent.putExtra("file_id", m_file_id);
					intent.putExtra("file_name", str_file_name);
					// The preview closes first, so returning from the editor goes back to the
					// list, which reloads on resume.
					finish();
					startActivity(intent);
				}
			});
		}
		
		// 删除按钮
		LinearLayout delete = (LinearLayout) findViewById(R.id.delete);
		// 公共文件不能删除
		if (is_public_note_book) {
			delete.setVisibility(View.GONE);
		} else {
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SQLiteDatabase database = CNotesManager.Get_instance().Get_data_base().getWritableDatabase();
					// Deletion is soft in the database (state 2, hidden by the list query), while
					// the body file itself is removed.
					String sql = "update file set state=2 where id='" + m_file_id + "'";
					database.execSQL(sql);
					database.close();
					
					String file_path = CNotesManager.Get_instance().Get_user_folder() + "/files/" + m_file_id;
					File file = new File(file_path);
					// The containment check keeps an id such as one holding "../" from deleting a
					// file outside the files folder.
					if (is_inside_folder(new File(CNotesManager.Get_instance().Get_user_folder() + "/files"), file)) {
						file.delete();
					}
					
					finish();
				}
			});
		}
		
		// 公开按钮
		m_is_public = getIntent().getBooleanExtra("is_public", false);
		reload_public_private_button_text();	
		LinearLayout public_private = (LinearLayout) findViewById(R.id.public_private);
		// 公共文件不能制定为是否公共
		if (is_public_note_book) {
			public_private.setVisibility(View.GONE);
		} else {
			public_private.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					m_is_public = !m_is_public;
					SQLiteDatabase database = CNotesManager.Get_instance().Get_data_base().getWritableDatabase();
					// The flag is flipped in memory and in the row, and state 1 marks the note as
					// changed.
					String sql = "update file set state=1,is_public=" + (m_is_public?"1":"0")
							+ " where id='" + m_file_id + "'";
					database.execSQL(sql);
					database.close();
					
					reload_public_private_button_text();
				}
			});
		}
		
		// 读取文件内容
		if (is_public_note_book) {
			// 公共内容，从服务器下载
			String public_folder = CNotesManager.Get_instance().Get_user_folder() + "/public_files";
			if (is_inside_folder(new File(public_folder), new File(public_folder + "/" + m_file_id))) {
				// The download starts only if the target path stays inside public_files; the note
				// is shown only when the downloader reports result 0.
				String uri = "CFileServletDownload?file_id=" + m_file_id;
				m_file_downloader.Start(uri, m_file_id, new IFileDownloaderObserver() {				
					@Override
					public void Downloading_result(int result) {
						if (result == 0) {
							load_file();
						}
					}
				});
			}
		} else {
			// 加载本地文件
			load_file();
		}
	}
	
	/**
	 * Picks public_files or files from the directory id, so it serves both the downloaded and the
	 * local case, and it returns without reading when the path escapes that folder.
	 */
	private void load_file() {
		String folder;
		boolean is_public_note_book = m_directory_id.equals("public");
		if (is_public_note_book) {
			folder = "public_files";
		} else {
			folder = "files";
		}
		String folder_path = CNotesManager.Get_instance().Get_user_folder() + "/" + folder;
		String file_path = folder_path + "/" + m_file_id;
		File file = new File(file_path);
		if (!is_inside_folder(new File(folder_path), file)) {
			return;
		}
		
		try {
			FileInputStream fis = new FileInputStream(file);
			
	        byte [] bytes = new byte[1024];
	        int i;
	        
	        CDynamicBuffer buffer = new CDynamicBuffer();
	        
	        while ((i=fis.read(bytes)) != -1) {
	        	buffer.Append(bytes,0,i);
	        }
	        
	        fis.close();
	        
	        String content = new String(buffer.toByteArray(),"UTF-8");
	        m_file_content.setText(content);
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths with a trailing separator, so for folder /u/files the file
	 * /u/files/a passes but /u/files2/a and /u/files itself do not; any IOException counts as
	 * outside.
	 */
	private static boolean is_inside_folder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void reload_public_private_button_text() {
		TextView label = (TextView) findViewById(R.id.public_private_label);
		// The label names the action to take, so a public note shows "私有" (make private).
		label.setText(m_is_public?"私有":"公开");
		ImageView icon = (ImageView) findViewById(R.id.public_private_icon);
		icon.setImageResource(m_is_public?R.drawable.i_private:R.drawable.i_public);
	}
	
	private EditText m_file_content;
	private String m_file_id;
	private String m_directory_id;
	private Boolean m_is_public;
	
	/**
	 * The downloader is constructed with "public_files", the same folder that load_file reads
	 * shared notes from.
	 */
	private CFileDownloader m_file_downloader = new CFileDownloader("public_files");
}

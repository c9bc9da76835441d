/*
 * Edits the text body and name of one note stored as a UTF-8 file named by its id under the user
 * folder's files directory. onCreate reads the intent extras and loads the existing body. The back
 * button and the system back key both go through on_back. on_back writes the body through
 * save_file and then inserts or updates the note's row in the local database. An empty file_id
 * means a new note: it gets a fresh id and an insert. Any other id gets an update that marks the
 * note as changed.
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
import android.widget.Toast;

import com.draronix.xuanmiao_cloud_note.R;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import percy.utilities.id_allocator.CUniqueIdGenerator;
import percy.utilities.memory.CDynamicBuffer;

public class CFileEditActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		m_directory_id = intent.getStringExtra("directory_id");
		// An empty string here means a new note; on_back relies on it being non-null, since it
		// calls equals on it.
		m_file_id = intent.getStringExtra("file_id");
		String str_file_name = intent.getStringExtra("file_name");
		
		// Activity主view
		setContentView(R.layout.file_edit_activity);

		// 回退按钮
		ImageButton back = (ImageButton) findViewById(R.id.back);
		// 文件内容
		m_file_content = (EditText) findViewById(R.id.content);
		
		// 文件名称
		EditText file_name = (EditText) findViewById(R.id.name);
		file_name.setText(str_file_name);
		
		// 返回按钮响应事件
		// 这里类似于复制了OnBackPressed的响应事件，当点返回键和返回按钮时均响应这里的事件
		back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				on_back();
			}
		});
		
		// 读取文件内容
		String file_path = CNotesManager.Get_instance().Get_user_folder() + "/files/"+ m_file_id;
		File file = new File(file_path);
		
		try {
			FileInputStream fis = new FileInputStream(file);
			
	        byte [] bytes = new byte[1024];
	        int i;
	        
	        CDynamicBuffer buffer = new CDynamicBuffer();
	        
	        // Chunks of up to 1024 bytes are gathered first and decoded once at the end, so a
	        // multi-byte UTF-8 character split across two reads is still decoded whole.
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
	
	@Override
	public void onBackPressed() {
		on_back();
	}
	
	/**
	 * Overwrites the note file with the editor text and returns 0 on success, 1 if the file can't
	 * be opened, 2 for an unsupported encoding, or 3 for another I/O error. On any failure it
	 * shows a toast and finishes the activity, so callers only touch the database when 0 comes
	 * back.
	 */
	private int save_file() {
		String file_path = CNotesManager.Get_instance().Get_user_folder() + "/files/"+ m_file_id;
		
		File file = new File(file_path);
		
		String content = m_file_content.getText().toString();

		int result = 0;
		
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(content.getBytes("UTF-8"));
			
			result = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = 1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = 2;
		} catch (IOException e) {
			e.printStackTrace();
			result = 3;
		}
		
		if (result != 0) {
			// 保存失败时提示并关闭页面，否则返回无法离开编辑页
			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		return result;
	}
	
	private void on_back() {
		EditText file_name = (EditText) findViewById(R.id.name);
		// The id is generated before save_file runs because save_file builds the file path from
		// m_file_id.
		if (m_file_id.equals("")) {
			// 新建文件
			m_file_id = CUniqueIdGenerator.Generate_id();
			int result = save_file();
			if (result == 0) {
				Date now = new Date();
				
				// 保存到本地数据库
				String sql = "insert into file(id,name,version,state,directory_id,create_time)"
						+ " values(?,?,1,1,?,?)";
				SQLiteDatabase database = CNotesManager.Get_instance().Get_data_base().getWritableDatabase();
				database.execSQL(sql, new Object[] { m_file_id, file_name.getText().toString(), m_directory_id,
						now.getTime()/1000 });
				database.close();
				
				// 关闭页面
				finish();				
			}
		} else {
			int result = save_file();
			if (result == 0) {
				// 标记已经改变，待上传
				String sql = "update file set name=?,state=1 where id=?";
				SQLiteDatabase database = CNotesManager.Get_instance().Get_data_base().getWritableDatabase();
				database.execSQL(sql, new Object[] { file_name.getText().toString(), m_file_id });
				database.close();
				
				// 关闭页面
				finish();
			}
		}
	}
	
	private EditText m_file_content;
	private String m_file_id;
	private String m_directory_id;
}

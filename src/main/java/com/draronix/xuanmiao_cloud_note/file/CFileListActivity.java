/*
 * Shows the notes of one notebook. The header takes its text from the intent's directory_name
 * extra, and the file list fragment in the layout is pointed at the directory_id extra.
 */
package com.draronix.xuanmiao_cloud_note.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.draronix.xuanmiao_cloud_note.R;

public class CFileListActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		
		// Must run before the view lookups below, because the name view and the file list fragment
		// exist only once this layout is inflated.
		setContentView(R.layout.file_list_activity);
		
		// 笔记本名称
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(intent.getStringExtra("directory_name"));
		
		// 布局中的文件列表显示该笔记本的文件
		CFileListFragment.Get_creating_instance().Set_directory_id(intent.getStringExtra("directory_id"));
	}
}

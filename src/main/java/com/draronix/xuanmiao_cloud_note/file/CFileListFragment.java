/*
 * Lists the notes of one notebook and offers a button to create a new note. Set_directory_id picks
 * the notebook, builds the adapter and loads the list. An empty id lists all notebooks. The id
 * "public" delegates loading to CPublicFilesManager and hides the create button. Local notes are
 * queried from SQLite on every resume. Show_files turns query rows into SFile objects in the
 * shared Vector. Live fragments are tracked in a static set, added in onCreate and removed in
 * onDestroy.
 */
package com.draronix.xuanmiao_cloud_note.file;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.draronix.xuanmiao_cloud_note.R;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;
import com.draronix.xuanmiao_cloud_note.note_book.CNoteBookUtility;
import com.draronix.xuanmiao_cloud_note.public_file.CPublicFilesManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import percy.utilities.sqlite.CSqliteUtility;

public class CFileListFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 创建完成。
		s_creating_instance = this;
		// Registration here pairs with the removal in onDestroy, so the set holds only fragments
		// that have not been destroyed.
		s_instances.add(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_list_fragment, container);
		
		ImageButton create_file = (ImageButton) view.findViewById(R.id.create_file);
		create_file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), CFileEditActivity.class);
				// 传文件所在的笔记本，为空时使用默认笔记本
				intent.putExtra("directory_id", m_directory_id.equals("")?CNoteBookUtility.Get_default_note_book_id():m_directory_id);
				intent.putExtra("file_id", "");
				startActivity(intent);
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// 公共笔记本的文件在设置目录时加载
		if (!m_directory_id.equals("public")) {
			Reload_files();
		}
	}
	
	/**
	 * Must run after onCreateView, because it looks up views through getView().
	 */
	public void Set_directory_id(String directory_id) {
		m_directory_id = directory_id;
		ImageButton create_file = (ImageButton) getView().findViewById(R.id.create_file);
		ListView files = (ListView) getView().findViewById(R.id.files);
		m_adapter = new CFileListAdapter(getActivity(), m_files, m_directory_id);
		files.setAdapter(m_adapter);
		// 公共笔记本不支持添加笔记，只管查看
		if (m_directory_id.equals("public")) {
			create_file.setVisibility(View.GONE);
		} else {
			create_file.setVisibility(View.VISIBLE);
		}
		Reload_files();
	}
	
	public void Reload_files() {
		if (m_directory_id.equals("public")) {
			// This fragment is handed to the public files manager rather than loaded synchronously
			// here.
			CPublicFilesManager.Get_instance().Get_files(this);
		} else {
			// State 2 marks deleted notes, which the preview's delete sets, so they are left out.
			String sql = "select * from file where state<>2";
			if (!m_directory_id.equals("")) {
				// An empty directory id adds no filter, so notes from every notebook are listed,
				// newest first.
				sql += " and directory_id='" + m_directory_id + "'";
			}
			sql += " order by create_time desc";
			SQLiteDatabase database = CNotesManager.Get_instance().Get_data_base().getReadableDatabase();
			Cursor cursor = database.rawQuery(sql, null);
			LinkedList<HashMap<String,String>> files = CSqliteUtility.Fetch_results(cursor);
			database.close();
			
			Show_files(files);			
		}
	}
	
	public void Show_files(LinkedList<HashMap<String,String>> files) {			
		m_files.clear();
		for (HashMap<String, String> hm_file : files) {
			SFile file = new SFile();
			file.Id = hm_file.get("id");
			file.Name = hm_file.get("name");
			// Only the string "1" counts as public; any other stored value gives false.
			file.Is_public = hm_file.get("is_public").equals("1");
			m_files.add(file);
		}
		
		// The adapter is created only in Set_directory_id, so an earlier reload fills m_files
		// without notifying any list.
		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroy()
	{
		s_instances.remove(this);
		super.onDestroy();
	}
	
	private String m_directory_id = "";
	private Vector<SFile> m_files = new Vector<SFile>();
	/**
	 * Holds the fragment whose onCreate ran most recently.
	 */
	private static CFileListFragment s_creating_instance;
	private CFileListAdapter m_adapter;
	private static HashSet<CFileListFragment> s_instances = new HashSet<CFileListFragment>();
	
	public static CFileListFragment Get_creating_instance() {
		return s_creating_instance;
	}
	public static HashSet<CFileListFragment> Get_instances() {
		return s_instances;
	}
}

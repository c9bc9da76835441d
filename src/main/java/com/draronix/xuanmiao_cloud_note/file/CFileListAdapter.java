/*
 * Binds a list of SFile entries to rows that show each note's name. Tapping a row opens the
 * preview activity with that note's id, name, public flag and the list's directory id. The adapter
 * reads the Vector it was given directly, so the owner refreshes it by changing that Vector and
 * calling notifyDataSetChanged.
 */
package com.draronix.xuanmiao_cloud_note.file;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draronix.xuanmiao_cloud_note.R;

import java.util.Vector;

public class CFileListAdapter extends BaseAdapter {
	public CFileListAdapter(Activity activity,Vector<SFile> files,String directory_id) {
		m_files = files;
		m_activity = activity;
		m_directory_id = directory_id;
	}
	
	@Override
	public int getCount() {
		return m_files.size();
	}
	@Override
	public Object getItem(int position) {
		return m_files.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids are not stable when the list is
		// reloaded.
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled row views are reused, so only null views are inflated.
		if (view == null) {
			view = m_activity.getLayoutInflater().inflate(R.layout.file_list_item, parent, false);
		}
		TextView name = (TextView) view.findViewById(R.id.name);
		
		final SFile file = m_files.get(position);
		
		name.setText(file.Name);
		// The listener is replaced on every bind, so a recycled view always opens the note now at
		// this position rather than the one it showed before.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(m_activity, CFilePreviewActivity.class);
				intent.putExtra("file_id", file.Id);
				intent.putExtra("file_name", file.Name);
				intent.putExtra("is_public", file.Is_public);
				intent.putExtra("directory_id", m_directory_id);
				m_activity.startActivity(intent);
			}
		});
		
		return view;
	}
	
	private String m_directory_id;
	private Vector<SFile> m_files;
	private Activity m_activity;
}

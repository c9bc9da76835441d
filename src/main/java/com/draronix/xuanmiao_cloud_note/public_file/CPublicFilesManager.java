/*
 * Loads the list of public files from the server and hands it to a file list fragment. Get_files
 * shows a blocking progress dialog and sends a GET through the shared HTTP utility. The response
 * callback dismisses that dialog, converts each JSON file entry into a map of strings, and passes
 * the whole list to the fragment's Show_files.
 */
package com.draronix.xuanmiao_cloud_note.public_file;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.draronix.xuanmiao_cloud_note.file.CFileListFragment;
import com.draronix.xuanmiao_cloud_note.http.CHttpUtility;
import com.draronix.xuanmiao_cloud_note.http.IHttpCallback;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CPublicFilesManager
{
	private static CPublicFilesManager s_instance = new CPublicFilesManager();
	
	public static CPublicFilesManager Get_instance() { return s_instance; }
	
	/**
	 * Kept in a field so the asynchronous callback can dismiss the dialog that Get_files opened.
	 */
	private ProgressDialog m_progress_dialog;
	
	public void Get_files(final CFileListFragment fragment)
	{
		m_progress_dialog = ProgressDialog.show(fragment.getActivity(), "加载中", "请稍等");
		CHttpUtility.Get_instance().Get("/CFileServletGetPublicFiles", new IHttpCallback()
		{
			@Override
			public void Response(JSONObject json, Object user_data)
			{
				// The dialog is dismissed before the response is checked, so it closes on network
				// errors as well as on success.
				m_progress_dialog.dismiss();
				if(json == null)
				{
					Toast.makeText(fragment.getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// A missing or mistyped field in any entry aborts the whole list: the
					// exception is only logged, the fragment is not updated and no message is
					// shown.
					try
					{
						JSONArray files = json.getJSONArray("files");
						LinkedList<HashMap<String, String>> ll_files = new LinkedList<HashMap<String, String>>();
						for(int i = 0; i < files.length(); i++)
						{
							JSONObject file = files.getJSONObject(i);
							HashMap<String, String> hm_file = new HashMap<String, String>();
							hm_file.put("id", file.getString("id"));
							hm_file.put("name", file.getString("name"));
							// The boolean flag is stored as "1" or "0" because every map value is
							// a String.
							hm_file.put("is_public", (file.getBoolean("is_public") ? "1" : "0"));
							ll_files.add(hm_file);
						}
						fragment.Show_files(ll_files);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}, null);
	}
}

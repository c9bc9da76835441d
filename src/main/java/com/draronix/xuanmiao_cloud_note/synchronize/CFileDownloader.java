/*
 * Downloads a file from the server on a background thread and stores it under the current user's
 * folder in a fixed subdirectory. Start launches an AsyncTask whose background step streams the
 * response into a TEMP file, checks the HTTP status, and then renames the temp file to the file id
 * inside the subdirectory. The result code, 0 for success and 1 for any failure, reaches the
 * observer on the UI thread.
 */
package com.draronix.xuanmiao_cloud_note.synchronize;

import android.os.AsyncTask;

import com.draronix.xuanmiao_cloud_note.http.CHttpUtility;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class CFileDownloader
{
	/**
	 * Subdirectory name, relative to the user folder, where every download from this instance is
	 * stored.
	 */
	private String m_directory;

	public CFileDownloader(String directory)
	{
		m_directory = directory;
	}
	
	public int Start(final String uri, final String file_id, final IFileDownloaderObserver observer)
	{
		AsyncTask<String, Integer, Integer> task = new AsyncTask<String, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(String... params)
			{
				try
				{
					String user_folder = CNotesManager.Get_instance().Get_user_folder();
					String temp_file_path = user_folder + "/TEMP";
					HttpGet httpGet = new HttpGet(CHttpUtility.Get_server_address() + uri);
					HttpClient httpClient = CHttpUtility.Get_instance().Get_http_client();
					HttpResponse response = httpClient.execute(httpGet, CHttpUtility.Get_instance().Get_client_context());
					File temp_file = new File(temp_file_path);
					// The body is copied in chunks of up to 1024 bytes until read returns -1;
					// try-with-resources closes both streams even if copying throws.
					try(InputStream is = response.getEntity().getContent(); FileOutputStream fos = new FileOutputStream(temp_file))
					{
						byte[] buffer = new byte[1024];
						while(true)
						{
							int i = is.read(buffer);
							if(i == -1)
								break;
							fos.write(buffer, 0, i);
						}
					}
					// 出错的回复不能存为笔记
					if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						return 1;
					File folder = new File(user_folder + "/" + m_directory);
					// mkdir creates only the last directory level and its result is ignored, so a
					// folder that already exists does not stop the download.
					folder.mkdir();
					File new_file = new File(user_folder + "/" + m_directory + "/" + file_id);
					// The rename's boolean result decides the code: true gives 0, false gives 1.
					return temp_file.renameTo(new_file) ? 0 : 1;
				}
				catch(ParseException e)
				{
					e.printStackTrace();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				return 1;
			}
			@Override
			protected void onPostExecute(Integer result)
			{
				super.onPostExecute(result);
				observer.Downloading_result(result);
			}
		};
		task.execute();
		// Returns 0 as soon as the task is queued; the download outcome reaches only the observer.
		return 0;
	}
}

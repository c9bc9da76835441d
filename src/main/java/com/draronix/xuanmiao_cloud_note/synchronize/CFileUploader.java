/*
 * Uploads a local file to the server as multipart form data on a background thread and reports the
 * outcome to the shared synchronizer. The background step posts the file under the form field
 * "file" and parses the response body as JSON. onPostExecute then runs on the UI thread and either
 * passes the returned version number to Uploading_file_over or ends synchronization with an error
 * code.
 */
package com.draronix.xuanmiao_cloud_note.synchronize;

import android.os.AsyncTask;

import com.draronix.xuanmiao_cloud_note.http.CHttpUtility;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CFileUploader
{
	public int Start(final String uri, final String file_path)
	{
		AsyncTask<String, Integer, JSONObject> task = new AsyncTask<String, Integer, JSONObject>()
		{
			@Override
			protected JSONObject doInBackground(String... params)
			{
				try
				{
					MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
					builder.addBinaryBody("file", new File(file_path));
					
					HttpEntity entity = builder.build();
					
					HttpPost httpPost = new HttpPost(CHttpUtility.Get_server_address() + uri);
					httpPost.setEntity(entity);
					HttpClient httpClient = CHttpUtility.Get_instance().Get_http_client();
					// The shared client and context are used so this request goes out with the
					// same session state as the app's other HTTP calls.
					HttpResponse response = httpClient.execute(httpPost, CHttpUtility.Get_instance().Get_client_context());

					String str_response = EntityUtils.toString(response.getEntity());
					// Stays null when the body is not valid JSON, which onPostExecute handles the
					// same way as a failed request.
					JSONObject j_response = null;
					try
					{
						j_response = new JSONObject(str_response);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					return j_response;
				}
				catch(ParseException e)
				{
					e.printStackTrace();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(JSONObject result)
			{
				super.onPostExecute(result);
				// Codes passed to Synchronizing_over: -1 for no response or an unparsable body,
				// the server's own nonzero "result", -3 when "result" is missing, and -4 when
				// "version" is missing.
				if(result == null)
					CSynchronizer.Get_instance().Synchronizing_over(-1);
				else
				{
					try
					{
						int i_result = result.getInt("result");
						if(i_result != 0)
						{
							CSynchronizer.Get_instance().Synchronizing_over(i_result);
							return;
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
						CSynchronizer.Get_instance().Synchronizing_over(-3);
						return;
					}
					try
					{
						// Only a zero result with a version number lets synchronization continue;
						// for example, {"result":0,"version":5} calls Uploading_file_over(5).
						CSynchronizer.Get_instance().Uploading_file_over(result.getInt("version"));
					}
					catch(JSONException e)
					{
						e.printStackTrace();
						CSynchronizer.Get_instance().Synchronizing_over(-4);
					}
				}
			}
		};
		task.execute();
		// Returns 0 once the task is queued; the real outcome is reported only through
		// CSynchronizer.
		return 0;
	}
}

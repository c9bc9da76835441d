/*
 * Sends requests to the note server and passes each parsed reply to an IHttpCallback. Get and Post
 * join the given relative uri to the current base address and hand the request to execute. execute
 * runs it on the shared client with the shared context, so session cookies set by one reply go out
 * with the next request. Get can carry a user_data object through to the callback; Post always
 * passes null there.
 */
package com.draronix.xuanmiao_cloud_note.http;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP client, and one context whose cookie store keeps the server's session for every
 * request. Requests run one after another in AsyncTasks; replies reach the callback on the main
 * thread, parsed as JSON, or null when the server can't be reached or the reply isn't JSON.
 */
public class CHttpUtility
{
	/**
	 * Created eagerly. A second object made through the public constructor would get its own
	 * context and cookie store, so its requests would not carry the singleton's session.
	 */
	private static CHttpUtility s_instance = new CHttpUtility();
	
	private HttpClient m_http_client = new DefaultHttpClient();
	private HttpContext m_client_context = new BasicHttpContext();
	
	public static CHttpUtility Get_instance()
	{
		return s_instance;
	}
	
	/**
	 * The server's base address; the system property cloud_note.server points it elsewhere.
	 */
	public static String Get_server_address()
	{
		// The property is read on every call, so setting it later redirects every request built
		// afterwards. The uri is appended as is: the base ends in a slash, so a uri such as
		// "login" yields ".../Cloud_note/login".
		return System.getProperty("cloud_note.server", "http://203.0.113.10:8080/Cloud_note/");
	}
	
	public CHttpUtility()
	{
		// Gives the context a cookie store: the client saves cookies from responses in it and
		// sends them with later requests made with this context.
		m_client_context.setAttribute(HttpClientContext.COOKIE_STORE, new BasicCookieStore());
	}
	
	public HttpClient Get_http_client()
	{
		return m_http_client;
	}
	
	public HttpContext Get_client_context()
	{
		return m_client_context;
	}
	
	public void Get(String uri, IHttpCallback callback, Object user_data)
	{
		execute(new HttpGet(Get_server_address() + uri), callback, user_data);
	}
	
	public void Post(String uri, HashMap<String, String> parameters, IHttpCallback callback)
	{
		HttpPost post = new HttpPost(Get_server_address() + uri);
		LinkedList<NameValuePair> pairs = new LinkedList<NameValuePair>();
		// HashMap iteration order sets the order of the form fields, so that order is not fixed;
		// keys are unique by construction.
		for(Map.Entry<String, String> parameter : parameters.entrySet())
		{
			pairs.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
		}
		// Encodes the form as UTF-8 so that non-ASCII values, such as Chinese user names, reach
		// the server intact.
		post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
		execute(post, callback, null);
	}
	
	private void execute(final HttpUriRequest request, final IHttpCallback callback, final Object user_data)
	{
		AsyncTask<String, Integer, JSONObject> task = new AsyncTask<String, Integer, JSONObject>()
		{
			@Override
			protected JSONObject doInBackground(String... params)
			{
				try
				{
					HttpResponse response = m_http_client.execute(request, m_client_context);
					// Reads the whole body as UTF-8 and requires it to be a single JSON object; a
					// JSON array or plain text throws JSONException and the callback gets null.
					return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(JSONObject result)
			{
				super.onPostExecute(result);
				// Runs on the main thread, so the callback may touch views, but it must handle a
				// null result.
				callback.Response(result, user_data);
			}
		};
		task.execute();
	}
}

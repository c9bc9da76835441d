/*
 * Receives the parsed JSON reply of an HTTP request with the caller's user_data; callers shown
 * treat a null reply as a network failure.
 */
package com.draronix.xuanmiao_cloud_note.http;

import org.json.JSONObject;

public interface IHttpCallback
{
	public void Response(JSONObject response,Object user_data);
}

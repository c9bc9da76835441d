/*
 * Keeps the login credentials in the private "login" SharedPreferences file and re-sends them to
 * the server. The static helpers read, write and clear the stored values without needing the
 * instance. The instance is a lazily created singleton whose constructor starts a repeating timer
 * that calls Login. So the first Get_instance call also starts periodic re-login for as long as
 * the instance lives.
 */
package com.draronix.xuanmiao_cloud_note.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.draronix.xuanmiao_cloud_note.application.CApplication;
import com.draronix.xuanmiao_cloud_note.http.CHttpUtility;
import com.draronix.xuanmiao_cloud_note.http.IHttpCallback;

import garsazo.function_object.Function;
import garsazo.timer.Timer;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CLoginManager
{
	private static CLoginManager s_instance;
	
	/**
	 * Repeating timer that invokes Login through reflection; created and started in the
	 * constructor.
	 */
	private Timer m_timer_login;
	
	public static void Save_user_name_and_pass_word(String user_name,String pass_word)
	{
		SharedPreferences sp=CApplication.Get_instance().getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("user_name", user_name);
		editor.putString("pass_word", pass_word);
		// commit writes synchronously, so a Get_user_name call right after sees the new value.
		editor.commit();
	}
	
	public static CLoginManager Get_instance()
	{
		if(s_instance==null)
		{
			s_instance=new CLoginManager();
		}
		return s_instance;
	}
	
	public static void Clear_user_name_and_pass_word()
	{
		SharedPreferences sp=CApplication.Get_instance().getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.remove("user_name");
		editor.remove("pass_word");
		editor.commit();
	}
	
	public CLoginManager()
	{
		try
		{
			// Login is looked up by name as a public no-argument method, so renaming it or
			// changing its parameters makes getMethod throw here.
			m_timer_login=new Timer(new Function(this, CLoginManager.class.getMethod("Login")));
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		m_timer_login.Set_continuous(true);
		// 10*60*1000 gives 600000 as the interval between re-login calls.
		m_timer_login.Set_interval(10*60*1000);
		m_timer_login.Start();
	}
	
	public void Login()
	{
		SharedPreferences sp=CApplication.Get_instance().getSharedPreferences("login", Context.MODE_PRIVATE);
		String user_name=sp.getString("user_name", null);
		String pass_word=sp.getString("pass_word", null);
		// Nothing is sent when no user name is stored, for example after
		// Clear_user_name_and_pass_word; the server's reply is discarded by the empty callback.
		if(user_name!=null)
		{
			CHttpUtility.Get_instance().Get("CUserServletLogin?user_name="+url_encode(user_name)+"&pass_word="+url_encode(pass_word), new IHttpCallback()
			{
				@Override
				public void Response(JSONObject json,Object user_data)
				{
				}
			}, null);
		}
	}
	
	/**
	 * Same encoding rule as the login screen: null stays null, otherwise UTF-8 form encoding.
	 */
	public static String url_encode(String s)
	{
		if(s==null)
		{
			return null;
		}
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns null when nobody has logged in or the values were cleared; the login screen uses
	 * that null to decide whether to show the form.
	 */
	public static String Get_user_name()
	{
		SharedPreferences sp=CApplication.Get_instance().getSharedPreferences("login", Context.MODE_PRIVATE);
		String user_name=sp.getString("user_name", null);
		return user_name;
	}
}

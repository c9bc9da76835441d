/*
 * Login screen. It checks that both fields are filled in, then sends them to the server's
 * CUserServletLogin endpoint. On result 0 it stores the credentials and opens the home page in a
 * fresh task. When onCreate finds a stored user name, it skips the form. It fires a background
 * re-login through CLoginManager and goes straight to the home page without waiting for a reply.
 */
package com.draronix.xuanmiao_cloud_note.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draronix.xuanmiao_cloud_note.R;
import com.draronix.xuanmiao_cloud_note.home_page.CHomePageActivity;
import com.draronix.xuanmiao_cloud_note.http.CHttpUtility;
import com.draronix.xuanmiao_cloud_note.http.IHttpCallback;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;
import com.draronix.xuanmiao_cloud_note.register.CRegisterActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import percy.widgets.CRoundedCornerUtility;

public class CLoginActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.login_activity);
		
		Button register=(Button)findViewById(R.id.register);
		CRoundedCornerUtility.Make_rounded_corner(register,0xffA7ABC4, 10);
		register.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent=new Intent(CLoginActivity.this, CRegisterActivity.class);
				startActivity(intent);
			}
		});
		
		Button login=(Button)findViewById(R.id.login);
		CRoundedCornerUtility.Make_rounded_corner(login,0xff72CC55, 10);
		login.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText user_name=(EditText)findViewById(R.id.user_name);
				EditText pass_word=(EditText)findViewById(R.id.pass_word);
				final String str_user_name=user_name.getText().toString();
				final String str_pass_word=pass_word.getText().toString();
				// Checks run before any request and only the first empty field is reported, so an
				// empty user name hides an empty password.
				if(str_user_name.equals(""))
				{
					Toast.makeText(CLoginActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
				}
				else if(str_pass_word.equals(""))
				{
					Toast.makeText(CLoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The dialog is dismissed first thing in the callback, so it closes on every
					// outcome, including a null reply.
					final ProgressDialog dialog=ProgressDialog.show(CLoginActivity.this, "提示","正在登陆中");
					// Both values are URL-encoded so characters such as a space or '&' cannot
					// break the query, e.g. "a b&c" is sent as "a+b%26c".
					CHttpUtility.Get_instance().Get("CUserServletLogin?user_name="+url_encode(str_user_name)+"&pass_word="+url_encode(str_pass_word), new IHttpCallback()
					{
						@Override
						public void Response(JSONObject json,Object user_data)
						{
							dialog.dismiss();
							if(json==null)
							{
								Toast.makeText(CLoginActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
							}
							else
							{
								// Starts at -1 so a missing or non-integer "result" field falls
								// into the failure branch below.
								int res=-1;
								try
								{
									res=json.getInt("result");
								}
								catch(JSONException e)
								{
									e.printStackTrace();
								}
								if(res!=0)
								{
									Toast.makeText(CLoginActivity.this, "账号或密码错误", Toast.LENGTH_SHORT).show();
								}
								else
								{
									Toast.makeText(CLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
									// Saving before leaving lets the next launch take the
									// stored-user path at the end of onCreate.
									CLoginManager.Save_user_name_and_pass_word(str_user_name, str_pass_word);
									logged_in(str_user_name);
								}
							}
						}
					}, null);
				}
			}
		});
		
		// Runs after the listeners are set. Login's reply is handled by an empty callback, so a
		// stored password the server rejects still reaches the home page.
		String user_name=CLoginManager.Get_user_name();
		if(user_name!=null)
		{
			CLoginManager.Get_instance().Login();
			logged_in(user_name);
		}
	}
	
	/**
	 * Null passes through as null; UTF-8 is a charset every Java runtime must support, so the
	 * catch is not expected to run.
	 */
	private static String url_encode(String s)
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
	 * CNotesManager must be set up before the home page starts, because that activity reads the
	 * user name from it; the flags clear the task so Back does not return to this screen.
	 */
	private void logged_in(String str_user_name)
	{
		CNotesManager.Get_instance().User_logged_in(this, str_user_name);
		Intent intent=new Intent(this, CHomePageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}

/*
 * Registration screen that checks the entered account name and password, sends them to the server
 * and, on success, logs the new user in and opens the home page. The register button's listener
 * tests the fields in order (empty name, empty password, mismatched confirmation) and shows a
 * toast for the first failure only. When all checks pass, it shows a progress dialog and sends a
 * GET with URL-encoded credentials. The response callback dismisses the dialog before acting on
 * the result code.
 */
package com.draronix.xuanmiao_cloud_note.register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.draronix.xuanmiao_cloud_note.R;
import com.draronix.xuanmiao_cloud_note.home_page.CHomePageActivity;
import com.draronix.xuanmiao_cloud_note.http.CHttpUtility;
import com.draronix.xuanmiao_cloud_note.http.IHttpCallback;
import com.draronix.xuanmiao_cloud_note.login.CLoginManager;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;

import org.json.JSONException;
import org.json.JSONObject;

import percy.widgets.CRoundedCornerUtility;

public class CRegisterActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_activity);
		
		ImageButton back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		Button register = (Button)findViewById(R.id.register);
		CRoundedCornerUtility.Make_rounded_corner(register, 0xFFA7ABC4, 10);
		register.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText user_name = (EditText)findViewById(R.id.user_name);
				EditText pass_word = (EditText)findViewById(R.id.pass_word);
				EditText pass_word_confirm = (EditText)findViewById(R.id.pass_word_confirm);
				// Declared final so the anonymous response callback can use the name when logging
				// the user in.
				final String str_user_name = user_name.getText().toString();
				final String str_pass_word = pass_word.getText().toString();
				String str_pass_word_confirm = pass_word_confirm.getText().toString();
				if(str_user_name.equals(""))
					Toast.makeText(CRegisterActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
				else if(str_pass_word.equals(""))
					Toast.makeText(CRegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				else if(str_pass_word.equals(str_pass_word_confirm) == false)
					Toast.makeText(CRegisterActivity.this, "密码不一致", Toast.LENGTH_SHORT).show();
				else
				{
					final ProgressDialog dialog = ProgressDialog.show(CRegisterActivity.this, "提示", "正在注册");
					// Both values are URL-encoded so characters such as & or = in a name or
					// password cannot break the query string.
					CHttpUtility.Get_instance().Get("CUserServletRegister?user_name=" + CLoginManager.url_encode(str_user_name) + "&pass_word=" + CLoginManager.url_encode(str_pass_word), new IHttpCallback()
					{
						@Override
						public void Response(JSONObject json, Object user_data)
						{
							dialog.dismiss();
							if(json == null)
							{
								Toast.makeText(CRegisterActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
								return;
							}
							// Starts at -1, so a response without a readable "result" field is
							// treated as a failure and reported as an already registered account;
							// only 0 counts as success.
							int res = -1;
							try
							{
								res = json.getInt("result");
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
							if(res != 0)
								Toast.makeText(CRegisterActivity.this, "账号已被注册", Toast.LENGTH_SHORT).show();
							else
							{
								Toast.makeText(CRegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
								// The new user is logged in through the notes manager before the
								// home page starts, so the home page opens with that user already
								// logged in.
								CNotesManager.Get_instance().User_logged_in(CRegisterActivity.this, str_user_name);
								Intent intent = new Intent(CRegisterActivity.this, CHomePageActivity.class);
								// These flags clear the existing task, so pressing back from the
								// home page does not return to this registration screen.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}
						}
					}, null);
				}
			}
		});
	}
}

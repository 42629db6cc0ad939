/*
 * Registers an ordinary GM account from the name and password fields. Both are checked locally,
 * then posted to the platform on a worker thread while a spinner shows. On success the account and
 * the returned Ckey replace the locally saved account, and the Ckey goes back to the caller with
 * result code REG_ResultCode. On failure the platform's error shows in txtMessage. Screen changes
 * after the request are posted through a Handler created on the thread that ran the click.
 */
package com.quadanor.app.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quadanor.sdk.Class.APIHelper;
import com.quadanor.sdk.Class.Helper;
import com.quadanor.sdk.Class.UserSqliteHelper;

import java.util.Map;

public class GMRegisterActivity extends Activity {
	EditText txtUserName;
	EditText txtPwd;
	TextView txtMessage;

	String AlertMessage="";
	ProgressDialog progressDialog = null;
	String UName = "";
	String Pwd = "";
	String Ckey = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmregister);
		txtUserName=(EditText)findViewById(R.id.txtUserName);
		txtPwd=(EditText)findViewById(R.id.txtPwd);
		txtMessage=(TextView)findViewById(R.id.txtMessage);
	}

	/*
	 * 一般會員註冊
	 */
	public void btnRegister_onClickEvent(View view)
	{
		UName=txtUserName.getText().toString();
		Pwd=txtPwd.getText().toString();
		// matches() must cover the whole string: 6 to 16 of [a-zA-Z0-9_]. So "abc" (too short) or
		// "s-1" (hyphen) is refused before any network call.
		if (!UName.matches("\\w{6,16}"))
		{
			txtMessage.setText("請輸入由6﹣16個大小寫字母或數字組成的用戶名");
		}
		else if (!Pwd.matches("\\w{6,16}"))
		{
			txtMessage.setText("請輸入由6﹣16個大小寫字母或數字組成的登入密碼");
		}
		else if(Helper.checkNetworkState(this))
		{
			progressDialog= ProgressDialog.show(this,null,"正在註冊中...",true);
			final Handler mHandler = new Handler();
			new Thread(new Runnable(){
				@Override
				public void run()
				{
					APIHelper APIhelper = new APIHelper();
					// Blocks this worker thread. APIHelper turns a connection failure into
					// isSuccess=false with an Error message rather than throwing.
					Map<String, String> result = APIhelper.GMRegister(UName,Pwd,APIHelper.RegType.一般注册,"");
					progressDialog.dismiss();
					if(Boolean.parseBoolean(result.get("isSuccess")))
					{
						// Kept in a field so the runnable posted below can read it.
						Ckey=result.get("Ckey");
						// Runs on the worker thread and replaces whatever account was saved
						// before, with LoginType "GM".
						UserSqliteHelper.SaveUser(UName, Pwd, Ckey, "GM", GMRegisterActivity.this);
						mHandler.post(new Runnable(){
							@Override
							public void run()
							{
								Intent intent = new Intent();
								intent.putExtra("Ckey", Ckey);
								setResult(APIHelper.REG_ResultCode,intent);
								finish();
							}
						});
					}
					else
					{
						// Drops the platform's UCS_ prefix, so "UCS_此帳號已被註冊" is shown as
						// "此帳號已被註冊".
						AlertMessage =result.get("Error").replace("UCS_", "");
						mHandler.post(new Runnable(){
							@Override
							public void run()
							{
								txtMessage.setText(AlertMessage);
							}
						});
					}
				}}).start();
		}
		else
		{
			new AlertDialog.Builder(this).setMessage("请鏈接網路").setPositiveButton("确定", null).show();
		}
	}
}

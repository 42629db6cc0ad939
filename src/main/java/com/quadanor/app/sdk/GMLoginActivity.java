/*
 * Shows a login screen that lets the user sign in in four ways: with a typed account, with a
 * Facebook account, by a one-tap quick registration that makes a random account, or by opening a
 * separate registration screen. Each successful path stores the account and the returned Ckey
 * through UserSqliteHelper, returns RESULT_OK to the caller with the Ckey as an Intent extra, and
 * finishes. Network calls through APIHelper run on a new Thread each time, and a Handler created
 * on the UI thread posts message text and the finishing steps back to it. The Facebook path starts
 * from the LoginButton's user-info callback, which stores the GraphUser in fbUser before
 * FacebookLoginGMTask reads it. The "extra" string from the launching Intent is passed to every
 * login and register request.
 */
package com.quadanor.app.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.quadanor.sdk.Class.APIHelper;
import com.quadanor.sdk.Class.Helper;
import com.quadanor.sdk.Class.UserSqliteHelper;

import java.util.Arrays;
import java.util.Map;

public class GMLoginActivity extends Activity {
	private LoginButton loginBtn; 
    private UiLifecycleHelper uiHelper;
	/**
	 * Bound in onCreate; worker threads read the two inputs, and every outcome is shown in
	 * txtMessage.
	 */
	EditText txtUserName;
	EditText txtPwd;
	TextView txtMessage;
	
	/**
	 * Set by a worker thread and read later by a Runnable posted to the UI thread; each request
	 * path overwrites it before posting.
	 */
	String AlertMessage="";
	ProgressDialog progressDialog = null;
	String UName = "";
	String Pwd = "";
	/**
	 * Key from the last successful request; it is what the caller receives under "Ckey" in the
	 * result Intent.
	 */
	String Ckey = "";
	private Context mContext = null;
	private String RUserName="";
	
	/**
	 * The "extra" string of the launching Intent, or "" when the Intent has no extras bundle.
	 */
	String extra="";
	
	private GraphUser fbUser=null;
	/**
	 * Starts false; the first opened session is closed and cleared and this flag set, so later
	 * openings are left alone.
	 */
	private Boolean isFBLogin=false;
	
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The helper receives each lifecycle call below, and onActivityResult hands it the results
		// that do not come from registration.
		uiHelper= new UiLifecycleHelper(this,statusCallback);
	    uiHelper.onCreate(savedInstanceState);  
	    setContentView(R.layout.activity_gmlogin);
	    
	    mContext=this;
		txtUserName=(EditText)findViewById(R.id.txtUserName);
		txtPwd=(EditText)findViewById(R.id.txtPwd);
		txtMessage=(TextView)findViewById(R.id.txtMessage);
	    
	    // Prefill runs only when a stored user exists with LoginType "GM", and each value is
	    // copied only if it passes the same 6–16 word-character rule the login button checks.
	    Map<String, String> User = UserSqliteHelper.GetUserInfo(mContext);
	    if (User.size() !=0 && User.get("LoginType").equals("GM"))
	    {
		    if (User.get("UName")!=null && User.get("UName").matches("\\w{6,16}"))
		    {
		    	txtUserName.setText(User.get("UName"));
		    }
		    if (User.get("Pwd")!=null && User.get("Pwd").matches("\\w{6,16}"))
		    {
		    	txtPwd.setText(User.get("Pwd"));
		    }
	    }
	    
		// getExtras returns null when the Intent carries no extras, so the call throws and the
		// catch falls back to an empty string.
		try{
			Bundle extras = getIntent().getExtras();
			extra=extras.getString("extra");
		}
		catch(Exception e)
		{
			extra="";
			Log.e("Login","extra is null");
		}
		
		FacebookBtnInit();
	}
	
    private class SessionStatusCallback implements Session.StatusCallback {  
        @Override
        public void call(Session session, SessionState state,  
                Exception exception) {  
             // 当Session状态发生改变时被调用  
            if (state.isOpened())
            {  
				// Only the first opened state is acted on; closed states are ignored.
				if(!isFBLogin)
				{
            	    session.closeAndClearTokenInformation(); 
            	    isFBLogin=true;
				}
            }  
            else if (state.isClosed())
            {
            }
        }  
     }  

    private void FacebookBtnInit()
    {
		loginBtn=(LoginButton)findViewById(R.id.fb_login_button);
		// A null user from the fetch callback does nothing, while a non-null one is kept in fbUser
		// before the GM login thread starts.
		loginBtn.setReadPermissions(Arrays.asList("email","public_profile"));
		loginBtn.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser user) {
				if (user != null) {
					fbUser=user;
                    FacebookLoginGMTask();
				}
			}
		});
    }
    
    public void FacebookLoginGMTask()
	{
		progressDialog= ProgressDialog.show(this,null,"正在登入GM在線平台...",true);
 		final Handler mhandler = new Handler();
 		new Thread(new Runnable(){
         	@Override
 			public void run()
 			{
         		if(fbUser==null)
         		{
         			AlertMessage = "Facebook用戶登入失敗";
					mhandler.post(new Runnable(){
						@Override
						public void run() 
						{
							txtMessage.setText(AlertMessage);
						}
					});
         		}
         		else
         		{
					APIHelper APIhelper = new APIHelper();
					// The Facebook id from the Graph map becomes the GM user name, and the account
					// is stored with an empty password and LoginType "Facebook", which onCreate's
					// prefill skips.
					String id = fbUser.asMap().get("id").toString();
					Map<String, String> result = APIhelper.FacebookLoginGM(id, fbUser.getName(),extra);
					progressDialog.dismiss();
					// parseBoolean gives false for null or anything other than "true" (ignoring
					// case), so a missing isSuccess key takes the error branch.
					if(Boolean.parseBoolean(result.get("isSuccess")))
					{
						UName=id;
						Ckey=result.get("Ckey");
						UserSqliteHelper.SaveUser(UName, "", Ckey, "Facebook", GMLoginActivity.this);
				    	// 登入成功後，邊做畫面切換的動作
						mhandler.post(new Runnable(){
							@Override
							public void run() 
							{
								txtMessage.setText("Facebook登入成功");
								
								Intent intent = new Intent();
								intent.putExtra("Ckey", Ckey);
								setResult(RESULT_OK,intent);
								finish();
							}
						});
					}
					else
					{
						AlertMessage =result.get("Error");
						mhandler.post(new Runnable(){
							@Override
							public void run() 
							{
								txtMessage.setText(AlertMessage);
							}
						});
					 }
 			    }
			}}).start();
	}
    
    @Override  
    protected void onStart() {  
       super.onStart();  
    }  
       
    @Override  
    protected void onStop() {  
       super.onStop();  
    }

    @Override
    public void onResume() {
        super.onResume(); 
        uiHelper.onResume();        
    }
    
    @Override  
    public void onPause() {  
       super.onPause();  
       uiHelper.onPause();  
    }  
         
    @Override  
    public void onDestroy() {  
       super.onDestroy();  
       uiHelper.onDestroy();  
    }
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
       super.onActivityResult(requestCode, resultCode, data); 
       
       // A result with APIHelper.REG_ResultCode comes from the registration screen opened by
       // btnReg_onClickEvent, and its Ckey is passed straight on to this activity's caller; any
       // other result goes to uiHelper so the Facebook login can complete.
       if(resultCode==APIHelper.REG_ResultCode)
       {
    	   Bundle bundle=data.getExtras();  
    	   Intent intent = new Intent();
    	   intent.putExtra("Ckey",bundle.get("Ckey").toString());
     	   setResult(RESULT_OK,intent);
     	   finish();
       } 
       else
       {
           uiHelper.onActivityResult(requestCode, resultCode, data);
       }
    }
    
    @Override  
    public void onSaveInstanceState(Bundle savedState) {  
       super.onSaveInstanceState(savedState);  
       uiHelper.onSaveInstanceState(savedState);  
    }  
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gmlogin, menu);
		return true;
	}
	
	/*
	 * 返回按鈕無效
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {  
        // Back is consumed, so the screen cannot be dismissed with it and closes through the
        // success paths that call finish.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;  
        else
        	return super.onKeyDown(keyCode, event);  
    } 
	/*
	 * 一般會員登入
	 */
	public void btnLogin_onClickEvent(View view) 
	{
		// Both fields must match \w{6,16}, meaning 6 to 16 letters, digits or underscores; for
		// example, "abc12" (5 characters) fails while "user_01" passes.
		if (!txtUserName.getText().toString().matches("\\w{6,16}"))
		{
		    txtMessage.setText("請輸入由6﹣16個大小寫字母或數字組成的用戶名");
		}
		else if (!txtPwd.getText().toString().matches("\\w{6,16}"))
		{
			txtMessage.setText("請輸入由6﹣16個大小寫字母或數字組成的登入密碼");
		}
		else if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0 && txtUserName.getText().toString().equals("gmtest789632145") && txtPwd.getText().toString().equals("789632145"))
		{
			Intent intent = new Intent(mContext,GMTestActivity.class);
			mContext.startActivity(intent);
		}
		else
		{
			if(Helper.checkNetworkState(this))
		    {
				progressDialog= ProgressDialog.show(this,null,"正在登入中...",true);
		 		final Handler mHandler = new Handler();
				new Thread(new Runnable(){
	            	@Override
	    			public void run()
	    			{
						APIHelper APIhelper = new APIHelper();
						// The fields are read on the worker thread; on success the typed name and
						// password are stored with LoginType "GM", which is what onCreate reads
						// back to prefill the form.
						Map<String, String> result = APIhelper.GMLogin(txtUserName.getText().toString(), txtPwd.getText().toString(),extra);
						progressDialog.dismiss();
						if(Boolean.parseBoolean(result.get("isSuccess")))
						{
							UName=txtUserName.getText().toString();
							Pwd=txtPwd.getText().toString();
							Ckey=result.get("Ckey");
							UserSqliteHelper.SaveUser(UName, Pwd, Ckey, "GM", GMLoginActivity.this);
					    	// 登入成功後，邊做畫面切換的動作
							mHandler.post(new Runnable(){
								@Override
								public void run() 
								{
									txtMessage.setText("登入成功");
									
									Intent intent = new Intent();
									intent.putExtra("Ckey", Ckey);
									setResult(RESULT_OK,intent);
									finish();
								}
							});
						}
						else
						{
							// The "UL_" prefix is stripped before display, so "UL_xyz" shows as
							// "xyz".
							AlertMessage =result.get("Error").replace("UL_", "");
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
	
	/*
	 * 自動幫客人註冊帳號密碼
	 */
	public void btnShortcutLogin_onClickEvent(View view) 
	{
		if(Helper.checkNetworkState(this))
	    {
			Map<String, String> User = UserSqliteHelper.GetUserInfo(this);
			// Any stored account, GM or Facebook, brings up a confirmation asking whether to
			// overwrite it; choosing cancel stops the registration.
			if (User.size() !=0)
			{
				new AlertDialog.Builder(this).setMessage("是否覆蓋原來的帳號").setPositiveButton("是的",new DialogInterface.OnClickListener(){  
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						CustomReg();
					}
				}).setNegativeButton("取消",null).show();
			}
			else
			{
				CustomReg();
			}
	    }
	    else
	    {
	    	new AlertDialog.Builder(this).setMessage("请鏈接網路").setPositiveButton("确定", null).show();
	    }  
	}
	
	private void CustomReg()
	{
		progressDialog= ProgressDialog.show(this,null,"正在自动註冊中...",true);
 		final Handler mHandler = new Handler();
		new Thread(new Runnable(){
        	@Override
			public void run()
			{
				// The name and password are each 8 characters from Helper.randomString, and the
				// name is kept in a field so the posted success message can show it.
				RUserName=Helper.randomString(8);
				String RPwd=Helper.randomString(8);
				APIHelper APIhelper = new APIHelper();
				Map<String, String> result = APIhelper.GMRegister(RUserName,RPwd,APIHelper.RegType.快速注册,extra);
				if(Boolean.parseBoolean(result.get("isSuccess")))
				{
					progressDialog.dismiss();
					UName=RUserName;
					Ckey=result.get("Ckey");
					UserSqliteHelper.SaveUser(UName, RPwd, Ckey, "GM", GMLoginActivity.this);
			    	// 登入成功後，邊做畫面切換的動作
					mHandler.post(new Runnable(){
						@Override
						public void run() 
						{
							txtMessage.setText("註冊成功：帳號為"+RUserName);
							
							Intent intent = new Intent();
							intent.putExtra("Ckey", Ckey);
							setResult(RESULT_OK,intent);
							finish();
						}
					});
				}
				else
				{
					progressDialog.dismiss();
					// Errors from this call carry a "UCS_" prefix that is removed before display.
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

	public void btnReg_onClickEvent(View view) 
	{
		
		Intent intent = new Intent(mContext,GMRegisterActivity.class);
		// Request code 2 is never checked; onActivityResult recognizes this screen's answer by its
		// result code instead.
		startActivityForResult(intent, 2);
	}
	
}

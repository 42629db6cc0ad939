/*
 * Opens GMGooglePayActivity with the Sid and item code typed into the screen's two fields and an
 * empty extra. It uses startActivity, so no result comes back to this screen.
 */
package com.quadanor.app.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

// 測試畫面：不經遊戲開啟 Google Pay 畫面
public class GMTestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmtest);
	}

	public void btnPay_onClickEvent(View view)
	{
		Intent intent = new Intent(this,GMGooglePayActivity.class);
		intent.putExtra("Sid", ((EditText)findViewById(R.id.txtSid)).getText().toString());
		intent.putExtra("ItemCode", ((EditText)findViewById(R.id.txtItemCode)).getText().toString());
		intent.putExtra("extra", "");
		startActivity(intent);
	}
}

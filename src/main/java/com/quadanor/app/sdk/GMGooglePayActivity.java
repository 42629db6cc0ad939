/*
 * Sells one Google Play in-app item, named by the ItemCode extra, and redeems it through a game
 * server in two steps. onCreate reads the intent extras, then initData sets up IabHelper
 * asynchronously; once setup succeeds, the inventory query fills the title, price and description
 * views and consumes any owned purchase whose payload matches. The buy button asks the server for
 * an order (step 1) on a worker thread, then launches the purchase flow. The result returns
 * through onActivityResult to the helper, and then to the purchase listener, which consumes the
 * item and sends the order and purchase token to the server (step 2). The callbacks and worker
 * threads share Sid, ItemCode, extra, OrderSN, verifydata, AlertMessage and the single
 * progressDialog field.
 */
package com.quadanor.app.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.quadanor.sdk.Class.APIHelper;
import com.quadanor.sdk.Class.Helper;

import java.util.ArrayList;
import java.util.Map;

public class GMGooglePayActivity extends Activity {

	private static final String TAG = "GooglePay";
	private IabHelper mHelper;
	private TextView txtTitle;
	private TextView txtPrice;
	private TextView txtDescription;
	private TextView txtMessage;
	private ArrayList<String> list;
	/**
	 * One dialog field is reused by each stage (loading, buying, claiming); each stage shows a new
	 * dialog here and later dismisses whatever this field holds.
	 */
	private ProgressDialog progressDialog = null;
	// request code for the purchase flow
	public static final int RC_REQUEST = 10001;

	private String base64EncodedPublicKey;

	/**
	 * Sent with launchPurchaseFlow and compared case-insensitively by verifyDeveloperPayload; a
	 * purchase without it is neither consumed nor redeemed.
	 */
	private String payload = "com.quadanor.app.sdk";

	/**
	 * Sid, ItemCode and extra come from the launching intent and are passed unchanged to both
	 * server steps.
	 */
	String Sid = "";
	String ItemCode = "";
	String extra = "";
	/**
	 * Written by a worker thread and then read inside a runnable posted to the UI thread.
	 */
	String AlertMessage = "";
	String GMMoney = "0";

	/**
	 * Set by step 1 and sent in step 2; it stays empty if step 1 has not succeeded in this
	 * activity instance.
	 */
	String OrderSN = "";
	String verifydata ="";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmgoogle_pay);
		// Any exception here, such as a missing extras bundle, is only logged, and initData is
		// then skipped, so mHelper stays null.
		try {
			Bundle bundle = this.getIntent().getExtras();
			Sid = bundle.getString("Sid");
			ItemCode = bundle.getString("ItemCode");
			extra = bundle.getString("extra");

			txtTitle = (TextView) findViewById(R.id.txtTitle);
			txtPrice = (TextView) findViewById(R.id.txtPrice);
			txtDescription = (TextView) findViewById(R.id.txtDescription);
			txtMessage = (TextView) findViewById(R.id.txtMessage);

			// 初始化資料
			initData();

		} catch (Exception ex) {
			Log.e("Pay", ex.getMessage());
		}
	}

	// 初始化資料
	private void initData() {
		base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to verify
		// signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		// 启用调试用的logCat
		mHelper.enableDebugLogging(true);

		// 启动设置完成回调
		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// 设置完成回调
			public void onIabSetupFinished(IabResult result) {
				// 是否设置成功
				if (!result.isSuccess()) {
					// On setup failure no inventory query is made, so the item views keep their
					// layout text.
					complain(getResources().getString(R.string.setup_isSuccess) + result);
					return;
				}
				// 设定RSA key成功
				progressDialog = ProgressDialog.show(GMGooglePayActivity.this, null, "正在讀取數據", true);
				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				list = new ArrayList<String>();
				list.add(ItemCode);
				mHelper.queryInventoryAsync(mGotInventoryListener, list);
			}
		});
	}

	/**
	 * Runs the server's step 1 on a background thread because it is a blocking call; the purchase
	 * flow starts only once the server returns isSuccess true.
	 */
	public void BtnBuy_OnClick_Event(View v) {
		if(Helper.checkNetworkState(this)){
			progressDialog = ProgressDialog.show(GMGooglePayActivity.this, null, "正在購買...", true);
			// Created on the calling UI thread, so runnables posted to it show their dialogs on
			// that thread.
			final Handler mHandler = new Handler();
			new Thread(new Runnable() {
				
				public void run() {
					APIHelper APIhelper = new APIHelper();
					Map<String, String> map=APIhelper.GooglePay_Step1(Sid, ItemCode,extra, GMGooglePayActivity.this);
					progressDialog.dismiss();
					// parseBoolean returns false for a null value, so a missing isSuccess key
					// counts as a failure and the Error value is shown.
					if(Boolean.parseBoolean(map.get("isSuccess"))){
						OrderSN = map.get("OrderSN");
						
						mHelper.launchPurchaseFlow(GMGooglePayActivity.this, ItemCode, RC_REQUEST, mPurchaseFinishedListener, payload);
						
					}else{
						AlertMessage = map.get("Error");
						mHandler.post(new Runnable() {
							public void run() {
								complain(AlertMessage);
							}
						});
					}
				}
			}).start();
		}else{
			new AlertDialog.Builder(this)
			.setMessage("请鏈接網路")
			.setPositiveButton("确定", null)
			.show();
		}
		
	}

	// 工作完成執行事件
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(progressDialog != null)
		{
			progressDialog.dismiss();
		}
		
		// IabHelper returns true only for its own purchase request (RC_REQUEST) and then calls
		// mPurchaseFinishedListener; any other result goes to the default handler.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult结果已被IABUtil处理.");
		}
	}

	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}
			
			// Is it a failure?
			// 查询失败
			if (result.isFailure()) {
				complain(getResources().getString(R.string.query_inventory) + result);
				return;
			} 
			// SKU
			SkuDetails itemDetail = inventory.getSkuDetails(ItemCode);
			if(itemDetail != null)
			{
				String itemtitle = itemDetail.getTitle(); 
				// Cuts the title after the first 寶 and then after the first 宝; for example, "100寶石
				// (App)" has 寶 at index 3, so substring(0, 4) gives "100寶".
				int index = itemtitle.indexOf("寶");
				if(index > -1)
				{
					itemtitle = itemtitle.substring(0, index + 1);
				}
				
				index = itemtitle.indexOf("宝");
				if(index > -1)
				{
					itemtitle = itemtitle.substring(0, index + 1);
				}
				
				txtTitle.setText("物品：" + itemtitle);
				txtPrice.setText("价格：" + itemDetail.getPrice());
				txtDescription.setText("说明：" + itemDetail.getDescription());
				
			}
			else
			{
				txtTitle.setText("物品：" + "(读取失败)");
				txtPrice.setText("价格：" + "(读取失败)");
				txtDescription.setText("说明：" + "(读取失败)");
			}

			// 购买检查
			Purchase premiumPurchase = inventory.getPurchase(ItemCode);
			// 若有购买记录且在Dev payload回传有值
			if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
				mHelper.consumeAsync(inventory.getPurchase(ItemCode), mConsumeFinishedListener);
			}
		}
	};

	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Error
			if (result.isFailure()) {
				complain(getResources().getString(R.string.purchase_failure));
				return;
			}
			//警告：确认dev payload是否有收到回传
			if (!verifyDeveloperPayload(purchase)) {
				complain(getResources().getString(R.string.purchase_failure_verify));
				return;
			} else {
				String sku = purchase.getSku();
				// A purchase for any other SKU gets no reply, and its progress state is left as it
				// is.
				if (sku.equals(ItemCode)) {
					// The token is kept in a field so the worker thread can send it to the server.
					verifydata = purchase.getToken(); 
					// Consumption runs alongside step 2; mConsumeFinishedListener reports only
					// consume failures.
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					progressDialog = ProgressDialog.show(GMGooglePayActivity.this, null, "領取物品中...", true);
					
					final Handler mHandler = new Handler();
					new Thread(new Runnable() {
						
						public void run() {
							APIHelper APIhelper = new APIHelper();
							Map<String, String> map=APIhelper.GooglePay_Step2(Sid, ItemCode,OrderSN, verifydata, extra, GMGooglePayActivity.this);
							progressDialog.dismiss();
							if(Boolean.parseBoolean(map.get("isSuccess"))){
								AlertMessage = "領取物品成功";
								mHandler.post(new Runnable() {
									public void run() {
										complain(AlertMessage);
										new AlertDialog.Builder(GMGooglePayActivity.this)
										.setMessage("領取物品成功")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
							                public void onClick(DialogInterface dialog, int which) {
							                	// Returns the launching intent with RESULT_OK, so
							                	// the caller gets back its own extras and learns
							                	// that the item was granted.
							                	Intent in = getIntent();
							            		setResult(RESULT_OK,in);
							            		finish();
							                }  
							            })
										.show();
									}
								});
							}else{
								AlertMessage = map.get("Error");
								mHandler.post(new Runnable() {
									public void run() {
										complain(AlertMessage);
									}
								});
							}
						}
					}).start();
					
				}
			}
		}
	};

	// 檢查 developer payload 是否相符
	boolean verifyDeveloperPayload(Purchase p) {
		// A null developer payload gives false, because equalsIgnoreCase(null) is false.
		return payload.equalsIgnoreCase(p.getDeveloperPayload());
	}
	
	/**
	 * Shows the message in txtMessage, logs it as an error and opens an OK dialog through alert.
	 */
	void complain(String message) {
		txtMessage.setText(message);
		Log.e(TAG, "**** complain: " + message);
		alert(message);
	}
	
	
	void alert(String message) {
		txtMessage.setText(message);
		
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "**** complain:  " + message);
		bld.create().show();
	}
	
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		public void onConsumeFinished(Purchase purchase, IabResult result) {

			// A failed consume is shown to the user and also sent to the server log with the Play
			// order id for later follow-up.
			if (!result.isSuccess()) {
				complain(getResources().getString(R.string.consume_failure) + result);
				String msg = "消耗失敗. 訂單ID为: " + purchase.getOrderId() + ", 结果: " + result;

				
				APIHelper.LogWeb("Googel消耗產品", msg, GMGooglePayActivity.this);
			}
			
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing service connection; nulling the field prevents a second dispose.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	/**
	 * Ends without calling setResult, so the caller receives the default RESULT_CANCELED.
	 */
	public void btnblack_onClickEvent(View view) {
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.google_pay, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

}

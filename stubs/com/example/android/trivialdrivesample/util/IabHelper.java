/*
 * Stand-in for Google Play in-app billing, whose service can't be had here. It answers unpaid: no item
 * details, no purchases, a purchase flow fails, unless a test's own call fills skuDetails or owned, or sets
 * paid (for one purchase). Results reach the listeners on the main thread, as the real helper's do.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
	public static final Map<String, SkuDetails> skuDetails = new HashMap<>();
	public static final Map<String, Purchase> owned = new HashMap<>();
	public static boolean paid;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context context, String base64PublicKey) { }
	public void enableDebugLogging(boolean enable) { }

	public void startSetup(OnIabSetupFinishedListener listener) {
		mainHandler.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful")));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener, List<String> skuList) {
		mainHandler.post(() -> {
			Inventory inventory = new Inventory();
			for (String sku : skuList) {
				inventory.skuDetails.put(sku, skuDetails.get(sku));
				inventory.purchases.put(sku, owned.get(sku));
			}
			listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful"), inventory);
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		mainHandler.post(() -> {
			if (!paid) {
				listener.onIabPurchaseFinished(new IabResult(1, "Purchase not paid"), null);
				return;
			}
			paid = false;
			Purchase purchase = new Purchase(sku, payload, UUID.randomUUID().toString(), "GPA." + UUID.randomUUID());
			owned.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false; // the stand-in's purchase flow starts no activity
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		mainHandler.post(() -> listener.onConsumeFinished(purchase, owned.remove(purchase.getSku(), purchase)
				? new IabResult(0, "Successful consume of sku " + purchase.getSku())
				: new IabResult(8, "Item not owned: " + purchase.getSku())));
	}

	public void dispose() { }
}

/* Stand-in for Google Play billing's inventory (see IabHelper). */
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only the two lookups; the sample's Inventory also has hasPurchase, hasDetails and
 * erasePurchase.
 */
public class Inventory {
	final Map<String, SkuDetails> skuDetails = new HashMap<>();
	final Map<String, Purchase> purchases = new HashMap<>();

	public SkuDetails getSkuDetails(String sku) { return skuDetails.get(sku); }
	public Purchase getPurchase(String sku) { return purchases.get(sku); }
}

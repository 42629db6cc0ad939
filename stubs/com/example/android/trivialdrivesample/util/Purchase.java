/* Stand-in for a Google Play purchase (see IabHelper). */
package com.example.android.trivialdrivesample.util;

public class Purchase {
	private final String sku, developerPayload, token, orderId;

	/**
	 * The sample's Purchase parses an item type, the purchase JSON and its signature; this takes
	 * four values directly.
	 */
	public Purchase(String sku, String developerPayload, String token, String orderId) {
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.token = token;
		this.orderId = orderId;
	}

	public String getSku() { return sku; }
	public String getDeveloperPayload() { return developerPayload; }
	public String getToken() { return token; }
	public String getOrderId() { return orderId; }
}

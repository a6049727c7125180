// Stand-in for the Play billing service (billing is not rebuilt). It answers unpaid: it sells
// nothing and owns nothing until a test's own call adds a product or a purchase, and answers
// every call from that state.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub
{
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	private static final int OK = 0, UNAVAILABLE = 4, DEVELOPER_ERROR = 5, OWNED = 7, NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> products = new LinkedHashMap<>();
	// purchase token -> purchase data, signature and product id
	private final Map<String, String[]> purchases = new LinkedHashMap<>();

	public StandInBillingService(Context context) { this.context = context; }

	public synchronized void addProduct(String productId, String price, String description, long priceMicros, String currencyCode) throws JSONException
	{
		products.put(productId, new JSONObject().put("productId", productId).put("type", "inapp").put("price", price)
			.put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode)
			.put("title", description).put("description", description));
	}

	public synchronized void addPurchase(String purchaseData, String signature) throws JSONException
	{
		JSONObject purchase = new JSONObject(purchaseData);
		purchases.put(purchase.getString("purchaseToken"), new String[]{purchaseData, signature, purchase.getString("productId")});
	}

	private synchronized boolean owns(String productId)
	{
		for(String[] p : purchases.values()) if(p[2].equals(productId)) return true;
		return false;
	}

	@Override public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? OK : DEVELOPER_ERROR;
	}

	@Override public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
		for(String id : ids != null ? ids : new ArrayList<String>())
			if(products.containsKey(id)) details.add(products.get(id).toString());
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle result = new Bundle();
		int code = !products.containsKey(sku) ? UNAVAILABLE : owns(sku) ? OWNED : OK;
		result.putInt("RESPONSE_CODE", code);
		if(code == OK)
		{
			Intent buy = new Intent(ACTION_PURCHASE).putExtra("productId", sku).putExtra("developerPayload", developerPayload);
			// The buy intent points to this stub's own ACTION_PURCHASE action carrying the product
			// id and payload, whereas the Play service returns an intent for its own purchase
			// screen.
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return result;
	}

	/**
	 * type and continuationToken are ignored, and every purchase comes back in one page; unlike
	 * the Play service, there is no continuation token and no INAPP_PURCHASE_ITEM_LIST.
	 */
	@Override public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
		for(String[] p : purchases.values())
		{
			data.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return purchases.remove(purchaseToken) != null ? OK : NOT_OWNED;
	}
}

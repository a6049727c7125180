/*
 * Wraps the Play Store in-app billing service (API version 3) for the game: it binds to the
 * service, fetches store prices, starts purchase flows and sends each purchase to a backend for
 * verification before granting and consuming it. onCreate must run first so the ServiceConnection
 * can set appBillingService. Until it connects, product refresh returns early, purchase attempts
 * ask the activity to reconnect, and recheckPurchases hits the null service and only logs the
 * error. Store ids are translated through skuMap into the game's own names before they reach the
 * Listener. Purchases flow from recheckPurchases or handlePurchase to VerifyPurchaseTask, then to
 * Listener.onBoughtProduct, then to consumePurchase.
 */
package com.obvovel.cafe;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.seldera.gear.GameLoop;
import com.obvovel.adsystem.AdSystem;
import com.tune.Tune;
import com.tune.TuneEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppCommunicator {
	private final static String TAG = "IAP";
	/**
	 * Keys are the product ids the store knows; values are the names handed to the Listener and
	 * stored in Product. Looking up an id not listed here returns null. Every key is requested by
	 * sendRequestForProducts.
	 */
	private static final Map<String, String> skuMap = new HashMap<String, String>();
	static { 
		skuMap.put("gd_tokens_10", "gd_Tokens_10"); 
		skuMap.put("gd_tokens_50", "gd_Tokens_50"); 
		skuMap.put("gd_tokens_100", "gd_Tokens_100"); 
		skuMap.put("gd_tokens_250", "gd_Tokens_250"); 
		skuMap.put("gd_tokens_750", "gd_Tokens_750"); 
		skuMap.put("gd_coins_5000", "gd_Coins_5000"); 
		skuMap.put("gd_coins_25000", "gd_Coins_25000"); 
		skuMap.put("gd_coins_50000", "gd_Coins_50000"); 
		skuMap.put("gd_coins_125000", "gd_Coins_125000"); 
		skuMap.put("gd_coins_375000", "gd_Coins_375000"); 
		skuMap.put("gd_coinstokens_1000000_2500", "gd_CoinsTokens_1000000_2500"); 
	}
	private final Listener listener;
	private final CafeMainActivity activity;
	private IInAppBillingService appBillingService;
	private ServiceConnection serviceConnection;
	/**
	 * Reused across refreshes and passed to the Listener by reference, so a later refresh clears
	 * and refills the same list the listener holds.
	 */
	private ArrayList<InAppCommunicator.Product> products = new ArrayList<InAppCommunicator.Product>();
	/**
	 * Guard flags, set while a refresh or recheck is running so that repeated calls return at
	 * once; each is reset in a finally block.
	 */
	private boolean refreshingProducts = false;
	private boolean recheckingProducts = false;
	/**
	 * Told about every connect and disconnect of the billing service; if it is set after the
	 * service has connected, it is not informed of the current binding.
	 */
	private AdSystem adSystem;

	public void setAdSystemInstance(AdSystem _adSys){
		adSystem = _adSys;
	}
	
	public static interface Listener {
		void onUpdateStoreProducts(ArrayList<InAppCommunicator.Product> products);
		void onTransactionFailed(String message);
		/**
		 * Returning true lets VerifyPurchaseTask consume the purchase; false leaves it unconsumed,
		 * so Play keeps reporting it as owned and the next recheckPurchases sends it again.
		 */
		boolean onBoughtProduct(String strProductId, String signature);
	}
	
	/**
	 * Runs one server-side verification per execute call: params[0] is the purchase JSON from Play
	 * and params[1] its signature. The Listener is called from the background thread, not the UI
	 * thread.
	 */
	class VerifyPurchaseTask extends AsyncTask<String, Void, Boolean> {
		private Listener listener = null;

		/**
		 * The backend host comes from the shop.backend.host system property, falling back to the
		 * built-in default.
		 */
		private final String SERVER_IP = System.getProperty("shop.backend.host", "shop-backend.example");

		public VerifyPurchaseTask(Listener _listener) {
			listener = _listener;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String response = performPostCall(params[0], params[1]);
			// An empty string stands for any exception or non-200 reply inside performPostCall.
			if (!response.isEmpty()) { //successful request					
				try {
					//parse JSON response
					JSONObject root = new JSONObject(response);
					
					int status = root.getInt("status");
					String msg = root.getString("msg");
					Log.d(TAG, msg);
					
					// productId and purchaseToken come from the original purchase JSON, not from
					// the server reply.
					JSONObject purchaseInfo = new JSONObject(params[0]);
					String productID = purchaseInfo.getString("productId");
					String purchaseToken = purchaseInfo.getString("purchaseToken");
					switch (status) {
			        	case 0: //verified successfully
			        	{
			        		// The purchase token is passed as the listener's signature argument.
			        		// Example: productId gd_tokens_50 reaches the listener as
			        		// gd_Tokens_50.
			        		if (listener.onBoughtProduct(skuMap.get(productID), purchaseToken)) {
			    		        appBillingService.consumePurchase(3, activity.getPackageName(), purchaseToken);
			    		    }
			        	} 
			        	break;
			        	// Status 6 is reported with an empty message and still consumed, so later
			        	// rechecks no longer see it and the item can be bought again.
			        	case 6:
			        	{
			        		Log.d(TAG, "Transaction was NOT confirmed");
				        	listener.onTransactionFailed(""); //empty message for status 6
				        	
				        	//the purchase is consumed anyway
				        	appBillingService.consumePurchase(3, activity.getPackageName(), purchaseToken);
				        } 
			        	break;
			        	default:
			        	{
			        		// Any other status leaves the purchase unconsumed and shows the
			        		// server's msg to the player.
			        		String str = "There was some problems with your purchase ("
		        					+msg+"), we will try to resolve the issue later. Sorry.";
			        		listener.onTransactionFailed(str);
			        	} 
			    	}
		        } catch (JSONException e) {
					Log.e(TAG, "Error "+e.getMessage());
				} catch (RemoteException e) {
					Log.e(TAG, "Error "+e.getMessage());
				}
			} else {
				String str = "There was some problems with your purchase, we will try to resolve the issue later. Sorry.";
				listener.onTransactionFailed(str);
			}
			// The result is unused; onPostExecute does nothing.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean buffer) {}
		
		/**
		 * Posts {"receipt-data":{"data":...,"signature":...}} as JSON to port 3000, path
		 * /verifyReceiptAndroid. It returns the body with its line breaks removed, or an empty
		 * string on any exception or non-200 status.
		 */
		private String performPostCall(String data, String signature) {
			HttpURLConnection urlConnection = null;
			String response = "";			
			try {
				URL uri = new URL("http://"+SERVER_IP+":3000"+"/verifyReceiptAndroid");
				urlConnection = (HttpURLConnection) uri.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type",
						"application/json");				
				//prepare request data
				JSONObject receipt = new JSONObject();
				receipt.put("data", data);
				receipt.put("signature", signature);				   
				JSONObject receiptData = new JSONObject();
				receiptData.put("receipt-data", receipt);			    
				//send request
				byte[] outputBytes = receiptData.toString().getBytes("UTF-8");
				OutputStream os = urlConnection.getOutputStream();
				os.write(outputBytes);				
				if (urlConnection.getResponseCode() == 200) {
					BufferedReader br = new BufferedReader(new InputStreamReader(
							(urlConnection.getInputStream())));
					String output;
					while ((output = br.readLine()) != null) {
						response += output;
					}					
				} else {
					response = "";
				}				
			} catch (Exception e) {
				if (urlConnection != null)
					urlConnection.disconnect();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return response;
		}
	}

	/**
	 * Store entry built from one getSkuDetails record. The amount is the third
	 * underscore-separated part of the mapped name: gd_Coins_5000 gives 5000, and
	 * gd_CoinsTokens_1000000_2500 gives 1000000. A name with no underscore gives 0.
	 */
	class Product {
		public String m_strSku;
		public String m_strPrice;
		public String m_strDescription;
		/**
		 * Price in millionths of the currency unit, e.g. 1390000 for 1.39.
		 */
		public int m_iPriceMicros;
		private int m_iAmount;
		
		public Product(String strSku, String strPrice, String strDescription, int iPriceMicros) {
			m_strSku = strSku;
			m_strPrice = strPrice;
			m_strDescription = strDescription;
			m_iPriceMicros = iPriceMicros;
			String[] astrParts = strSku.split("_");
			if (astrParts.length > 1) {
				m_iAmount = Integer.parseInt(astrParts[2]);
			} else {
				m_iAmount = 0;
			}
			Log.d(TAG, "m_iAmount: " + m_iAmount);
		}
	}
	
	/**
	 * Only builds the ServiceConnection; nothing is bound until onCreate.
	 */
	InAppCommunicator(CafeMainActivity activity, Listener listener) {
		this.listener = listener;
		this.activity = activity;
		
		serviceConnection = new ServiceConnection() {	
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				Log.d(TAG, "appBillingService disconnected");
				appBillingService = null;
				//InformAdSystem 
				if(adSystem != null) adSystem.SetInAppBillingService(null);
			}			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				Log.d(TAG, "appBillingService connected (google play billing)");
				appBillingService = IInAppBillingService.Stub.asInterface(service);
				//InformAdSystem
				if(adSystem != null) adSystem.SetInAppBillingService(appBillingService);
				
				try {
					// The result of this check is discarded; isBillingSupportedNow repeats the
					// call when an answer is needed.
					appBillingService.isBillingSupported(3, activity.getPackageName(), "inapp");
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Returns true only when connected and the service answers 0 (OK) for inapp items; no
	 * connection, a remote error or any other code gives false.
	 */
	public boolean isBillingSupportedNow() {
		boolean booleanIsBillingSupported = false;
	    if (appBillingService != null) {
	        try {
	        	int responseCode = appBillingService.isBillingSupported(3, activity.getPackageName(), "inapp");
	            if (responseCode == 0) {
	                booleanIsBillingSupported = true;
	            }
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	    }
	    return booleanIsBillingSupported;
	}
	
	public void onCreate() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires on newer
		// Android versions, and pins the binding to the Play Store app.
		serviceIntent.setPackage("com.android.vending");
		activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void onDestroy() {
		// Unbinds only while connected; once onServiceDisconnected has cleared the field, no
		// unbind is made.
		if (appBillingService != null) {
			activity.unbindService(serviceConnection);
		}
	}
	
	/**
	 * Fetches details for every skuMap key on a new thread; a call made while a fetch is running
	 * is dropped.
	 */
	public void sendRequestForProducts() {
		if (refreshingProducts) return;
		refreshingProducts = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (appBillingService == null) {
					refreshingProducts = false;
					return;
				}
				try {
					ArrayList<String> alProductIds = new ArrayList<String>();
					alProductIds.addAll(skuMap.keySet());
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("ITEM_ID_LIST", alProductIds);
					
					Bundle result = appBillingService.getSkuDetails(3, activity.getPackageName(), "inapp", bundle);
					
					// RESPONSE_CODE can arrive as Integer or Long; -1000 marks any other type so
					// it never equals the success code 0.
					long errorCode = -1000;
					Object response = result.get("RESPONSE_CODE");
					if(response instanceof Integer)
						errorCode = (Integer)response;
					else if(response instanceof Long)
						errorCode = (Long)response;
					else
						Log.d(TAG, "google api: got unexpected type response. it's string representation: " + response.toString());
					
					if (errorCode == 0) {
						
						ArrayList<String> responseList = result.getStringArrayList("DETAILS_LIST");
						Log.d("IAP", "sku: got " + responseList.size() + " product records");
						
						// An empty details list leaves the old products in place, and the listener
						// is then sent the previous list again.
						if (responseList.size() > 0) {
							if (!products.isEmpty()) {
								products.clear();
							}
						}
						Iterator<String> iterator = responseList.iterator();
						while (iterator.hasNext()) {
							String response1 = iterator.next();
							JSONObject object;
							object = new JSONObject(response1);
							String strSku = skuMap.get(object.getString("productId"));
							String strPrice = object.getString("price");
							String strDescription = object.getString("description");
							int iPriceMicros = object.getInt("price_amount_micros");
							Log.d(TAG, "sku: " + strSku + ", price: " + strPrice + ", description: " + strDescription);
							products.add(new Product(strSku, strPrice, strDescription, iPriceMicros));				
						}
						// The callback is handed to GameLoop.RunOnNextTick instead of being called
						// on this worker thread.
						GameLoop.RunOnNextTick(new Runnable() {
							public void run() {
								listener.onUpdateStoreProducts(products);
							}
						});
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				finally {
					refreshingProducts = false;
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Runs on the caller's thread. Purchase data and signatures are paired by index, and each pair
	 * starts its own VerifyPurchaseTask, so owned but unconsumed purchases are sent for
	 * verification again. A null service surfaces as NullPointerException, which is only logged.
	 */
	void recheckPurchases() {
		if (recheckingProducts) return;
		recheckingProducts = true;
		try {
			Bundle bundle = appBillingService.getPurchases(3, activity.getPackageName(), "inapp", null);
			int iResponse = bundle.getInt("RESPONSE_CODE");
			if (iResponse == 0) {
				ArrayList<String> aPurchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> aSignaturesList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				
				for (int ipuacrchaseData = 0; ipuacrchaseData < aPurchaseDataList.size(); ipuacrchaseData++) {
					String strJsonData = aPurchaseDataList.get(ipuacrchaseData);
					String strSignature = aSignaturesList.get(ipuacrchaseData);
					handlePurchase(strJsonData, strSignature);
				}
			}
			else {
				System.err.println("sku: getPurchases response code: " + iResponse);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch(NullPointerException e){
			e.printStackTrace();
		}
		finally {
			recheckingProducts = false;
		}
	}
	
	void handlePurchase(String jsonData, String signature) {
		new VerifyPurchaseTask(listener).execute(jsonData, signature);
	}
	
	/**
	 * When billing is unavailable, the activity is asked to reconnect and no failure reaches the
	 * listener, so the player has to try again.
	 */
	public void purchaseProduct(String productId) {
		Log.d(TAG, "sku: purchaseProduct");
		if (!isBillingSupportedNow()) {
			Log.d(TAG, "Billing is not supported!");
			activity.reconnectToBilling();
		}
		else try {
			// The developer payload is the empty string.
			Bundle buyIntentBundle = appBillingService.getBuyIntent(3, activity.getPackageName(), productId, "inapp", "");
			Log.d(TAG, "sku: buyIntentBundle: " + buyIntentBundle.toString());
			int iResponse = buyIntentBundle.getInt("RESPONSE_CODE");
			Log.d(TAG, "sku: response code from getBuyIntent: " + iResponse);
			String strSignature = buyIntentBundle.getString("INAPP_DATA_SIGNATURE");
			Log.d(TAG, "sku: getBuyIntent signature: " + strSignature);
			if (iResponse != 0) {
				listener.onTransactionFailed("Error in response code: " + iResponse);
			}
			else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The purchase result returns to the activity's onActivityResult with request code
				// 1002; the three zeros are the flags mask, the flag values and the extra flags.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			}
		} catch (RemoteException e) {
			listener.onTransactionFailed("Error: " + e.getMessage());
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			listener.onTransactionFailed("Error: " + e.getMessage());
			e.printStackTrace();
		} catch(NullPointerException e){
			listener.onTransactionFailed("Error: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports a purchase to Tune, always tagging the revenue as EUR and attaching the Play receipt
	 * and its signature.
	 */
	public void sendTunePurchaseEvent(float revenue, String purchaseData, String dataSignature) {
	    Tune.getInstance().measureEvent(new TuneEvent("purchase")
	    .withRevenue(revenue).withCurrencyCode("EUR").withReceipt(purchaseData, dataSignature));
	}
	
	/**
	 * Matches the lower-case store ids, case-sensitively: gd_coins_25000 gives 4.09, while the
	 * mapped name gd_Coins_25000 or any unknown id gives 0. Token and coin packs of the same tier
	 * share a price.
	 */
	public float getRevenueById(String id) {
		float revenue = 0;
		switch(id) {
		case "gd_tokens_10":
		case "gd_coins_5000":
			revenue = 1.39f;
			break;
		case "gd_tokens_50":
		case "gd_coins_25000":
			revenue = 4.09f;
			break;
		case "gd_tokens_100":
		case "gd_coins_50000":
			revenue = 6.99f;
			break;
		case "gd_tokens_250":
		case "gd_coins_125000":
			revenue = 13.99f;
			break;
		case "gd_tokens_750":
		case "gd_coins_375000":
			revenue = 27.99f;
			break;
		case "gd_coinstokens_1000000_2500":
			revenue = 69.99f;
			break;
		default:
			break;
		}
		return revenue;
	}
	
	public boolean isBillingSupported() {	
		return isBillingSupportedNow();
	}

	/**
	 * Read by callers while the worker thread started by sendRequestForProducts may still reset
	 * it.
	 */
	public boolean isRefreshingProducts() {
		return refreshingProducts;
	}
}

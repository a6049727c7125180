/*
 * Connects the native game engine to Android services: lifecycle events, ads, in-app billing,
 * social login callbacks, dialogs, device queries, preferences, asset export and two background
 * HTTP checks. Most work that must reach native code is queued with GameLoop.RunOnNextTick, so
 * native methods run on the game loop rather than on the UI or worker thread that raised the
 * event. The exceptions are the connectivity receiver, the HTTP tasks and a few listener
 * callbacks, which call native code directly. Lifecycle methods share flags that carry state
 * across calls: refreshProductsOnNextStart from onStop to onStart, pausedWithoutStop from onPause
 * to onStop or the next resumed tick, and mResolvingError across Google API resolution. onCreate
 * must run first, because every other lifecycle method uses the adSystem it creates.
 */
package com.obvovel.cafe;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.seldera.gear.GearView;
import com.obvovel.adsystem.AdSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three listener interfaces so that fb, inAppComm and the Google API client can
 * report back to this activity.
 */
public class CafeMainActivity extends GearActivity implements com.obvovel.cafe.Facebook.Listener, com.obvovel.cafe.InAppCommunicator.Listener, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Called once from onCreate, after adSystem.OnCreate, so native code gets an ad system that is
	 * already set up.
	 */
	native void nativeOnMainActivityCreated(AdSystem adSystem);
	
	native void					nativeOnResume();
	native void					nativeOnPause();
	native void					nativeShouldPause();
	/**
	 * Receives 1 for the positive button and 0 for the negative button of the dialogs below. A
	 * cancel sends 1 from the one-button dialog and 0 from the two-button dialog.
	 */
	native void					nativeDialogClicked(int button);
	native void					nativeHostCheckResponse(boolean success);
	native void					nativeVersionCheckResponse(boolean success, String iOSversion, String androidVersion);
	/**
	 * Receives true only when a connectivity broadcast carries no EXTRA_NO_CONNECTIVITY extra.
	 */
	native void					nativeSetConnectionStatus(boolean connected);
	
	/**
	 * Both constructor arguments are this activity, which also implements Facebook.Listener.
	 */
	private final Facebook fb = new Facebook(this, this);
	
	//notifications
	private final AlarmHelper alarmHelper = new AlarmHelper(this);
	
	/**
	 * Gets its adSystem only later, in onCreate through setAdSystemInstance, so it has none while
	 * field initializers run.
	 */
	private final InAppCommunicator inAppComm = new InAppCommunicator(this, this);
	private static final String TAG = "MAIN";
	/**
	 * Request code for the Google API resolution activity. onActivityResult clears mResolvingError
	 * when a result with this code comes back.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	/**
	 * onActivityResult treats any result with this request code as the end of a purchase flow.
	 */
	public static final int BUNDLE_RESPONSE = 1002;
	
	/**
	 * Null whenever no spinner is held. enableProgressBar sets and clears it, and purchaseProduct
	 * reads it to hold back purchases while a spinner is showing.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set in onStop and read in onStart, so the first onStart after onCreate does no refresh; only
	 * a start that follows a stop re-queries products and purchases.
	 */
	private boolean refreshProductsOnNextStart = false;
	/**
	 * True from onPause until onStop runs or the game loop handles the queued resume, which is how
	 * a pause without a following stop can be detected.
	 */
	private boolean pausedWithoutStop = false;
	private AdSystem adSystem;
	private BroadcastReceiver connectivityBoradcastReceiver;

	/**
	 * Built in onCreate and disconnected in each onStop. The shown code connects it only through
	 * reconnectToBilling or the retry in onConnectionFailed.
	 */
	GoogleApiClient m_cGoogleApiClient;
	/**
	 * Guards against starting a second resolution activity while one is still open.
	 */
	boolean mResolvingError = false;

	public CafeMainActivity()
	{
		super(true, false);

		Log.d(TAG, "Constructor called!");
		setExitTexts("Exit game?", "Yes", "No");
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		fb.onCreate();
		
		// The order matters: adSystem must exist before it goes to inAppComm and native code, and
		// before onStart and later lifecycle methods call it.
		adSystem = AdSystem.CreateAdSystemInstance(this, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE);
		adSystem.SetRootView(this.getRoot());    	
		adSystem.OnCreate();
		this.inAppComm.setAdSystemInstance(adSystem);
		
		nativeOnMainActivityCreated(adSystem);
		
		// The screen stays on while this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		inAppComm.onCreate();
		
		connectivityBoradcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any value present under EXTRA_NO_CONNECTIVITY, even false, is reported as
				// disconnected. This calls native code directly on the thread that delivers the
				// broadcast and does not go through the game loop.
				nativeSetConnectionStatus(intent.getExtras().get(ConnectivityManager.EXTRA_NO_CONNECTIVITY) == null);		        
			}
		};
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		this.registerReceiver(connectivityBoradcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// The client only gets its Drive file scope and default account here. Nothing connects it
		// at this point.
		m_cGoogleApiClient = new GoogleApiClient.Builder(this)
	    	.useDefaultAccount()
	    	.addApi(Drive.API)
	    	.addScope(Drive.SCOPE_FILE)
	    	.build();
			
		m_cGoogleApiClient.registerConnectionFailedListener(this);
	}
	
	/**
	 * Only one resolution runs at a time. A resolvable failure opens the resolution activity, and
	 * its result comes back through onActivityResult with REQUEST_RESOLVE_ERROR, which clears the
	 * flag. If the resolution intent cannot be sent, the client retries connect and
	 * mResolvingError stays true.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	    Log.d(TAG, "Google API connection failed!");
	    if (!mResolvingError) {
	        if (result.hasResolution()) {
	            try {
	                mResolvingError = true;
	                // The flag is set before the activity starts, so failures reported while it is
	                // open are ignored.
	                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
	            } catch (IntentSender.SendIntentException e) {
	                // There was an error with the resolution intent. Try again.
	            	m_cGoogleApiClient.connect();
	            }
	        } else {
	        	// An unresolvable failure is logged and shown through the Play services error
	        	// dialog. Its request code, 1, gets no special handling in onActivityResult.
	        	if (result.getErrorMessage() != null)
	        		Log.d(TAG, result.getErrorMessage());
	        	else
	        		Log.d(TAG, "Connection failed with code " + result.getErrorCode());
	        	
	        	mResolvingError = false;
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 1);
                dialog.show();
	        }
	    }
	}
	
	@Override
	protected void onStart()
	{
		Log.d(TAG, "onStart");
		super.onStart();
		adSystem.OnStart();
		
		// Runs only after a stop. The flag is cleared only after both requests have been sent.
		if(refreshProductsOnNextStart)
		{
			this.inAppComm.sendRequestForProducts();
			this.inAppComm.recheckPurchases();
			refreshProductsOnNextStart = false;
		}
	}
	
	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume");

		// Native resume runs on the next game-loop tick and not here on the UI thread.
		// pausedWithoutStop is cleared in that tick, so it stays true until the game loop has
		// actually resumed.
		GameLoop.RunOnNextTick(new Runnable()
		{
			@Override
			public void run() {
				nativeOnResume();
				pausedWithoutStop = false;
			}
		});

		super.onResume();
		
		adSystem.OnResume();
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop");

		// A stop means the earlier pause was not a pause without stop.
		pausedWithoutStop = false;
		super.onStop();
		adSystem.OnStop();

		// Makes the next onStart refresh products and purchases, which may have changed while the
		// activity was stopped.
		refreshProductsOnNextStart = true;
	
		m_cGoogleApiClient.disconnect();
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause");

		// Queued like resume, so native pause may run after this method has returned.
		GameLoop.RunOnNextTick(new Runnable()
		{
			@Override
			public void run() {
				nativeOnPause();
			}
		});

		super.onPause();
		adSystem.OnPause();
		
		// Set last, after the ad system has been paused. onResume's tick or onStop clears it.
		pausedWithoutStop = true;
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		
		adSystem.OnDestroy();
		inAppComm.onDestroy();
		
		unregisterReceiver(connectivityBoradcastReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "> onActivityResult(" + requestCode + ", " + resultCode + ", data)");

		// Lets onConnectionFailed start a new resolution whatever the outcome was.
		if (requestCode == REQUEST_RESOLVE_ERROR) {
		    mResolvingError = false;
		}

		// Every result goes to super, adSystem and fb, whatever its request code, before any
		// purchase handling.
		super.onActivityResult(requestCode, resultCode, data);
		
		adSystem.OnActivityResult(requestCode, resultCode, data);
		
		fb.onActivityResult(requestCode, resultCode, data);
				
		// Handle the result of a purchase flow
	    if(requestCode == BUNDLE_RESPONSE) {
	    	// A canceled flow or null data ends here without any native callback. Only RESULT_OK
	    	// with data is examined.
	    	if (data != null && resultCode == Activity.RESULT_OK) {
		    	try {
		        	// A missing RESPONSE_CODE extra defaults to 0, which passes the success check
		        	// below.
		        	int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			        // A missing purchaseData leaves jo null and is reported as a failure below; a
			        // JSONException is only logged, and native code gets no failure callback for
			        // it.
			        JSONObject jo = purchaseData != null ? new JSONObject(purchaseData) : null;
			        
					// Success needs response code 0, purchaseState 0 and billing support.
					// inAppComm then handles the purchase first, and the revenue event is sent
					// afterwards with the revenue looked up by productId.
					if(responseCode == 0 && purchaseData != null && jo.getInt("purchaseState") == 0 && inAppComm.isBillingSupported()) {
	                    	inAppComm.handlePurchase(purchaseData, dataSignature);
	                    	inAppComm.sendTunePurchaseEvent(inAppComm.getRevenueById(jo.getString("productId")), purchaseData, dataSignature);
					} else{
						// Every other outcome is reported with an empty product id, because no
						// product is identified here.
						nativeTransactionFailed("");
					}
		        }
			    catch (JSONException e)
			    {
			        System.out.println("JSONException onActivityResult");
			    }
	    	}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    // Runs on every focus gain, for example after a dialog closes, so the game returns to full
	    // screen with the navigation bar hidden.
	    if (hasFocus) {
	    	GearView view = this.getView();
	    	// getView can be null, and then the flags are simply not applied.
	    	if(view != null)
	    		view.setSystemUiVisibility(
	    										View.SYSTEM_UI_FLAG_FULLSCREEN
	    										| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	    										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                        					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
	                        					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                        					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	    }
	}
	
	/**
	 * Must run on the UI thread; enableSystemSpinner takes care of that. Enabling while a dialog
	 * is already showing does nothing. A held dialog that is not showing is replaced with a new
	 * one. Disabling dismisses the dialog and drops the reference, and disabling with none held
	 * does nothing.
	 */
	public void enableProgressBar(boolean enable)
	{
		if(enable)
		{
			if(progressDialog != null)
			{
				if(!progressDialog.isShowing())
				{
					progressDialog = ProgressDialog.show(this, null, null);
					
					// The default dialog content is replaced with a large spinner on a transparent
					// background, so only the spinner shows.
					ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
					progressDialog.setContentView(progressBar);
					progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
			}
			else
			{
				progressDialog = ProgressDialog.show(this, null, null);
				
				ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
				progressDialog.setContentView(progressBar);
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
			}
		}
		else
		{
			if(progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	/**
	 * Callable from any thread, because the change is posted to the UI thread.
	 */
	public void enableSystemSpinner(final boolean enable) 
	{
	    runOnUiThread(new Runnable() 
	    {
	        @Override
	        public void run() 
	        {
	        	enableProgressBar(enable);
	        }
	    });
	}
	
	public boolean isPausedWithoutStop()
	{
		return pausedWithoutStop;
	}
	
	/**
	 * getRealMetrics gives the full display size, including areas used by system bars. The result
	 * is [width, height] in pixels.
	 */
	public int [] getRealDimensions()
	{
		int ret [] = new int[2];
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		    
		ret[0] = metrics.widthPixels;
		ret[1] = metrics.heightPixels;
		
		return ret;
	}
	
	/**
	 * Returns "0.0" if the package lookup fails.
	 */
	public String getBuildVersion()
	{
		PackageInfo pInfo;
		String version = "0.0";
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Returns "Unknown" if the lookup fails. addNotification also uses this label.
	 */
	public String getGameName() {
		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo != null ? getPackageManager().getApplicationLabel(appInfo).toString() : "Unknown";
	}
	
	public String getDeviceModel() {
		return android.os.Build.MODEL;
	}
	
	public String getAPIVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Returns 0 if the lookup fails. ExportBigFile compares this number with the stored "version"
	 * preference.
	 */
	public int getBuildNr()
	{
		PackageInfo pInfo;
		int version = 0;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Posted to the UI thread. Below Honeycomb it uses the older text ClipboardManager; from
	 * Honeycomb on it stores a plain-text ClipData labelled "text".
	 */
	public void copyToClipboard(final String text)
	{
		runOnUiThread(new Runnable() {
		    @SuppressWarnings({ "deprecation", "unused" })
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void run()
		    {
		    	if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
		    	{
		    		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
		    		clipboard.setText(text);
		    	}
		    	else
		    	{
		    		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
		    		android.content.ClipData clip = android.content.ClipData.newPlainText("text", text); 
		    		clipboard.setPrimaryClip(clip);
		    	}
		    }
		});	
	}
	
	/**
	 * Missing keys read as 0 here and as "" in getStringFromDefaults.
	 */
	public int getIntFromDefaults(String strKey)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getInt(strKey, 0);
	}
	
	public String getStringFromDefaults(String strKey)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(strKey, "");
	}
	
	public void saveToDefaultsInt(String strKey, int nValue)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt(strKey, nValue);
	    // commit writes synchronously, so the caller waits until the value is stored.
	    editor.commit();
	}
	
	public void saveToDefaultsString(String strKey, String strString)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor  = prefs.edit();
	    editor.putString(strKey, strString);
	    editor.commit();
	}
	
	/**
	 * Base64.DEFAULT on encoding inserts line breaks into long output, and decoding accepts them.
	 */
	public byte [] decodeFromBase64(byte [] buffer)
	{
		return Base64.decode(buffer, Base64.DEFAULT);
	}

	public String encodeFromBase64(byte [] buffer)
	{
		return Base64.encodeToString(buffer, Base64.DEFAULT);
	}
	
	/**
	 * A network that is still connecting counts as connected. No active network gives false.
	 */
	public boolean isConnectedToInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo(); 
		return ni != null && ni.isConnectedOrConnecting();
	}
	
	/**
	 * Each call starts a new AsyncTask. The answer comes back through nativeHostCheckResponse on
	 * the task's background thread.
	 */
	public void requestHostCheck(String hostUrl)
	{
		new HostCheckTask(hostUrl).execute();
	}
	
	public void checkLatestVersion(String deviceID)
	{
		new VersionCheckTask(deviceID).execute();
	}

	/**
	 * Does nothing while the spinner is showing. Otherwise, after 500 ms, the Timer's own thread
	 * starts the purchase with the id lowercased, for example "Coins_Pack" becomes "coins_pack".
	 * The timer then cancels itself so its thread ends.
	 */
	public void purchaseProduct(final String productID)
	{
		if(progressDialog == null || !progressDialog.isShowing())
		{
			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run() 
				{
					inAppComm.purchaseProduct(productID.toLowerCase());
					timer.cancel();
				}
			},500);
		}
	}
	
	public void sendRequestForProducts()
	{
		this.inAppComm.sendRequestForProducts();
	}
	
	public void recheckPurchases()
	{
		this.inAppComm.recheckPurchases();
	}
	
	public boolean isRefreshingProducts()
	{
		return this.inAppComm.isRefreshingProducts();
	}
	
	public boolean isBillingSupported()
	{
		return this.inAppComm.isBillingSupported();
	}
	
	/**
	 * Connects the Google API client built in onCreate.
	 */
	public void reconnectToBilling()
	{
		m_cGoogleApiClient.connect();
	}
	
	native void nativeTransactionFailed(String productId);
	native boolean nativeTransactionComplete(String productId, String purchaseToken);
	native void nativeAddProduct(String description, String sku, int priceMicros, String price);
	
	/**
	 * Products go to native code one call each, in list order.
	 */
	public void onUpdateStoreProducts(ArrayList<InAppCommunicator.Product> products)
	{
		for(InAppCommunicator.Product p : products)
		{
			nativeAddProduct(p.m_strDescription, p.m_strSku, p.m_iPriceMicros, p.m_strPrice);
		}
	}
	
	/**
	 * The boolean from native code is returned to inAppComm.
	 */
	public boolean onBoughtProduct(String productId, String purchaseToken)
	{
		return nativeTransactionComplete(productId, purchaseToken);
	}
	
	public void onTransactionFailed(String error)
	{
		nativeTransactionFailed(error);
	}
	
	/**
	 * Uses GearActivity.getInstance() as the dialog context. Tapping the single button or
	 * cancelling both queue nativeDialogClicked(1), so native code cannot tell them apart.
	 */
	public void showDialogMsg(final String title, final String body, final String button)
	{
		this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
		    
		    	final AlertDialog dialog = new AlertDialog.Builder(GearActivity.getInstance())
		        .setTitle(title)
		        .setMessage(body)
		        .setPositiveButton(button, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface arg0, int arg1) {
		            	GameLoop.RunOnNextTick(new Runnable()
						{
							@Override
							public void run() 
							{
				            	nativeDialogClicked(1);
							}
						});
		            }
		        }).setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
					@Override
					public void onCancel(DialogInterface arg0) {
						GameLoop.RunOnNextTick(new Runnable()
						{
							@Override
							public void run() 
							{
				            	nativeDialogClicked(1);
							}
						});
					}
		        }).create();
		    	
		    	dialog.show();
		    }
		});
	}
	
	public void showDialogMsg(final String title, final String text, final String option1, final String option2)
	{
		this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
		    
		    	// option1 reports 1. option2 and a cancel both report 0. Each report is queued for
		    	// the game loop.
		    	final AlertDialog dialog = new AlertDialog.Builder(GearActivity.getInstance()).setTitle(title).setMessage(text).setPositiveButton(option1, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface arg0, int arg1) {
		            	GameLoop.RunOnNextTick(new Runnable()
						{
							@Override
							public void run() 
							{
				            	nativeDialogClicked(1);
							}
						});
		            }
		        }).setNegativeButton(option2, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						GameLoop.RunOnNextTick(new Runnable() {
							
							@Override
							public void run() {
				            	nativeDialogClicked(0);
							}
						});
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
					@Override
					public void onCancel(DialogInterface arg0) {
						GameLoop.RunOnNextTick(new Runnable()
						{
							@Override
							public void run() 
							{
				            	nativeDialogClicked(0);
							}
						});
					}
		        }).create();
		    	
		    	// The dismiss listener does nothing. Dismissal itself sends no report beyond the
		    	// button or cancel report.
		    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface arg0) {
					}
				});
		    	
		    	dialog.show();
		    }
		});
	}
	
	public void openExitDialog(final String text, final String option1, final String option2)
	{
		this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

		    	// Only option1 closes the game. option2 has no listener and just dismisses the
		    	// dialog.
		    	new AlertDialog.Builder(GearActivity.getInstance())
		        .setMessage(text)
		        .setPositiveButton(option1, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	GameLoop.RunOnNextTick(new Runnable()
						{
							@Override
							public void run() 
							{
				        		// Finishing runs on the game loop's next tick with
				        		// RESULT_CANCELED, like exitGame.
				        		GearActivity.getInstance().setResult(RESULT_CANCELED);
				        		GearActivity.getInstance().finish();
							}
						});
		            } 
		        })
		        .setNegativeButton(option2, null)
		        .show();
		    }
		});
	}
	
	public void exitGame()
	{
		GameLoop.RunOnNextTick(new Runnable() {
			
			@Override
			public void run() {
		    	GearActivity.getInstance().setResult(RESULT_CANCELED);
		    	GearActivity.getInstance().finish();
			}
		});	
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task. If no app handles the URI,
	 * startActivity throws ActivityNotFoundException to the caller.
	 */
	public void openURL(String url) {
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(android.content.Intent.ACTION_VIEW, uriUrl);
		launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(launchBrowser);
	}
	
	/**
	 * Total RAM in bytes, as reported by ActivityManager.
	 */
	public long getTotalDeviceMemory() {
		ActivityManager actManager = (ActivityManager) getSystemService(CafeMainActivity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		return memInfo.totalMem;
	}
	
	/**
	 * Free bytes on external storage.
	 */
	public long getBytesAvailableInStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long bytesAvailable = 0;
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		}
		else {
			// Both values are cast to long before multiplying so the product cannot overflow int.
			// For example, 4096 × 1,000,000 = 4,096,000,000, which is above 2,147,483,647.
			bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		}
		
		return bytesAvailable;
	}
	
	/**
	 * The app label from getGameName goes to alarmHelper as the last argument.
	 */
	public void addNotification(String body, String summary, int secondsFromNow) {
		alarmHelper.setNotification(secondsFromNow, body, summary, getGameName());
	}
	
	public void removeNotifications() {
		alarmHelper.cancelNotifications();
	}
	
	public boolean isPushNotificationsEnabled() {
		return alarmHelper.isPushNotificationsEnabled();
	}
	
	/**
	 * This method and the ones down to forceRefreshAccessToken pass straight through to fb.
	 * Results come back through the listener callbacks further down.
	 */
	public void facebookLogin() {
		fb.logIn();
	}
	
	public void facebookLogout() {
		fb.logOut(false);
	}
	
	public boolean isFacebookLoggedIn() {
		return fb.isConnected();
	}
	
	public String getFacebookUserID() {
		return fb.GetUserId();
	}
	
	public void getFriendList() {
		fb.getFriendList();
	}
	
	public void downloadProfilePicture(String fbId) {
		// The picture is always requested at 100 by 100.
		fb.downloadProfilePicture(fbId, 100, 100);
	}
	
	public void resetFacebookUserName() {
		fb.getPlayerName();
	}
	
	public void getFacebookUserData(String[] fbIds) {
		fb.getFBUserName(fbIds);
	}
	
	public void sendRequestToFriend(String message, String rejUrl, String sender, String dishName, String dishImgUrl) {
		fb.sendRequestToFriend(message, rejUrl, sender, dishName, dishImgUrl);
	}
	
	public void getAllOrderRequests() {
		fb.getAllOrderRequests();
	}
	
	public void inviteFriend() {
		fb.inviteFriend();
	}
	
	public void makeInviteFriendRequest() {
		fb.makeInviteFriendRequest();
	}
	
	public void forceRefreshAccessToken() {
		fb.forceRefreshAccessToken();
	}
	
	/**
	 * These callbacks queue their native calls on the game loop. onInviteSent,
	 * onGetFriendListFinished and setFbFragmentOn instead call native code directly on the calling
	 * thread.
	 */
	@Override
	public void onLogIn() {
		GameLoop.RunOnNextTick(new Runnable() {
			
			@Override
			public void run() {
				nativeResponseFBLogedIn();
			}
		});
	}
	
	@Override
	public void onLoginError() {
		GameLoop.RunOnNextTick(new Runnable() {
			
			@Override
			public void run() {
				nativeResponseFBLogInError();
			}
		});
	}
	
	@Override
	public void onLogOut(final boolean onError)
	{
		GameLoop.RunOnNextTick(new Runnable() {
			
			@Override
			public void run() {
				nativeLogOutCallback(onError);
			}
		});
	}
	
	@Override
	public void onRequestSent(final String friendId, final boolean cancel)
	{
		GameLoop.RunOnNextTick(new Runnable() {
			
			@Override
			public void run() {
				nativeOrderFriendRequestCallback(friendId, cancel);
			}
		});
	}
	
	@Override
	public void onGetAllOrderRequests(final String[][] requests)
	{
		GameLoop.RunOnNextTick(new Runnable() {
			
			@Override
			public void run() {
				nativeAllRequestsCallback(requests);
			}
		});
	}
	
	@Override
	public void onInviteSent(boolean cancel) {
		nativeOnInviteSent(cancel);
	}
	
	/**
	 * Invite errors are not passed on to native code.
	 */
	@Override
	public void onInviteError() {
		
	}
	
	@Override
	public void onGetFriendListFinished(String [][] friends)
	{
		nativeGetFriendList(friends);
	}
	
	@Override
	public void onDownloadFinished(boolean success, final Facebook.LoadImage loadImage)
	{
		GameLoop.RunOnNextTick(new Runnable() {
			
			@Override
			public void run() {
				// The success flag is not passed on; native code gets the buffer and size of
				// loadImage as they are.
				nativeFriendTextureResponse(loadImage.getBuffer(), loadImage.getWidth(), loadImage.getHeight());
			}
		});
	}
	
	@Override
	public void onGetPlayerNameFinished(final String name, final boolean error)
	{
		GameLoop.RunOnNextTick(new Runnable() {
			
			@Override
			public void run() {
				nativePlayerNameRequestCallback(name, error);
			}
		});
	}
	
	@Override
	public void onGetFBUserNameFinished(final String id, final String name)
	{
		GameLoop.RunOnNextTick(new Runnable() {
			
			@Override
			public void run() {
				nativeFBNameRequestCallback(id, name);
			}
		});
	}
	
	/**
	 * Calls nativeSupressLoadingScreen whatever the value of on.
	 */
	@Override
	public void setFbFragmentOn(boolean on)
	{
		nativeSupressLoadingScreen();
	}
	
	native void nativeGetFriendList(String [][] friendList);
	
	native void nativeFriendTextureResponse(byte [] data, int w, int h);
	
	native void nativePlayerNameRequestCallback(String playerName, boolean error);
	
	native void nativeFBNameRequestCallback(String id, String name);
	
	native void nativeOrderFriendRequestCallback(String friendId, boolean cancel);
	
	native void nativeAllRequestsCallback(String [][] requests);
	
	native void nativeResponseFBLogedIn();
	
	native void nativeResponseFBLogInError();
	
	native void nativeLogOutCallback(boolean onError);
	
	native void nativeOnInviteSent(boolean cancel);
	
	native void nativeSupressLoadingScreen();
	
	/**
	 * Copies an asset to the same relative path under the external files dir, replacing any
	 * existing copy. The parent directory must already exist, and the caller must already have
	 * checked getExternalFilesDir for null; ExportBigFile does both. Any failure is logged and
	 * removes the partial file. The caller gets no result.
	 */
	private void CopyFile(String strFile)
	{
		File f = GearActivity.getInstance().getExternalFilesDir(null);
		File fBigFile = new File(f.getAbsolutePath() + "/" + strFile);
		
		//delete in every case
		if(fBigFile.exists())
		{        		
			// If this delete fails, the file still exists and the copy below is skipped.
			fBigFile.delete();
		}
		
		//if file does not exist, assets file is read chunk by chunk and written into external storage 
		if(!fBigFile.exists())
		{
			try 
			{
				fBigFile.createNewFile();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				Log.e(TAG, String.valueOf(e.getCause()));
				Log.e(TAG, String.valueOf(e.getMessage()));
				return;
			}

			InputStream inputStream;
			try
			{
				inputStream = this.getAssets().open(strFile);
			}
			catch (IOException e)
			{
				fBigFile.delete();
				e.printStackTrace();
				Log.e(TAG, String.valueOf(e.getCause()));
				Log.e(TAG, String.valueOf(e.getMessage()));
				return;
			}

			FileOutputStream destination = null;
			try 
			{			
				destination = new FileOutputStream(fBigFile);
	
				int size = 0;  
				// The asset is copied in chunks of up to 1 MiB, 1,048,576 bytes.
				byte[] bytes = new byte[1024 * 1024];  
				while((size = inputStream.read(bytes)) != -1) 
				{  
					destination.write(bytes, 0, size);  
				} 
			} 
			catch (FileNotFoundException e) 
			{
				fBigFile.delete();
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				fBigFile.delete();
				e.printStackTrace();
			}
			finally
			{
				// A failed close also removes the destination. The input stream is closed whatever
				// happens.
				if(destination != null)
				{
					try {
						destination.close();
					} catch (IOException e) {
						fBigFile.delete();
						e.printStackTrace();
					}
				}
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Copies the two data files when either is missing, when force is set, or when the stored
	 * "version" differs from the build number; for example, stored 41 and build 42 trigger a copy.
	 */
	public void ExportBigFile(boolean force)
	{
		File f = GearActivity.getInstance().getExternalFilesDir(null);
		
		if(f == null) {
			return;
		}
		
		// Only the existence of the files is checked, not their contents.
		boolean isPK2Valid = new File(f.getAbsolutePath() + "/VFS/Data.PK2").exists();
		boolean isP00Valid = new File(f.getAbsolutePath() + "/VFS/Data.P00").exists();
		
		if(isPK2Valid && isP00Valid && getIntFromDefaults("version") == getBuildNr() && !force)
			return;
	     
    	Log.d(TAG, "Exporting bigfile...");
    	
    	File dir = new File(f.getAbsolutePath() + "/VFS");
        if (!dir.exists())
            dir.mkdirs();

    	CopyFile("VFS/Data.PK2");
    	CopyFile("VFS/Data.P00");

    	Log.d(TAG, "Exporting bigfile is done!");
    	
    	// Saved after both copies whether or not they succeeded, because CopyFile reports no
    	// result.
    	saveToDefaultsInt("version", getBuildNr());	         
	}
	
	/**
	 * Fetches hostURL once and reports true only for HTTP 200. Any exception, including a
	 * malformed URL, reports false.
	 */
	class HostCheckTask extends AsyncTask<Void, Void, Void>
	{
		private String hostURL;
		public HostCheckTask(String strUrl)
		{
			hostURL = strUrl;
		}
		
		@Override
	    protected Void doInBackground(Void... params) 
		{
			HttpURLConnection urlConnection = null;
			try
			{			  
			  URL uri = new URL(hostURL);
			  urlConnection = (HttpURLConnection) uri.openConnection();
			  urlConnection.setInstanceFollowRedirects(true);
			  // getResponseCode sends the request. Redirects are followed, so the final response
			  // is the one checked.
			  nativeHostCheckResponse(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK);
			}
			catch (Exception e)
			{
				if(urlConnection != null)
				{
					urlConnection.disconnect();
				}
				nativeHostCheckResponse(false);
			}
			finally
			{
				if(urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}
			return null;
	    }
	}
	
	class VersionCheckTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Read from the "updates.host" system property when the task is created, with the default
		 * shown used if it is unset.
		 */
		private final String SERVER_IP = System.getProperty("updates.host", "updates.example");
		
		private String deviceID;
		
		public VersionCheckTask(String strDeviceID)
		{
			this.deviceID = strDeviceID;
		}
		
		/**
		 * Native code gets true with both platform versions only if the reply parses and has an
		 * integer "status", "ios" and "android".
		 */
		@Override
	    protected Boolean doInBackground(Void... params) 
		{
			String response = this.performPostCall();
			
			// performPostCall returns an empty string on any non-200 reply or error, and that is
			// treated as failure.
			if(!response.isEmpty())
			{
				JSONObject root;				  	
				try {
					root = new JSONObject(response);
					// The value is not used, but reading it throws if "status" is missing or not
					// an integer, which sends the call to the failure branch.
					root.getInt("status");
					String iosVer = root.getString("ios");
					String androidVer = root.getString("android");
					nativeVersionCheckResponse(true, iosVer, androidVer);
				}
				catch (JSONException e) 
				{
					// On failure, this build's own version name is passed for both platforms.
					nativeVersionCheckResponse(false, getBuildVersion(), getBuildVersion());
					Log.e(TAG, "Error " + e.getMessage());
				}
			}
			else
			{
				nativeVersionCheckResponse(false, getBuildVersion(), getBuildVersion());
			}
			return null;
	    }
		
		/**
		 * Does nothing; every result is delivered from doInBackground.
		 */
		@Override
		protected void onPostExecute(Boolean buffer)
		{
			
		}
		
		/**
		 * Sends a JSON POST with the device id, version name and build number, and returns the
		 * reply body only on HTTP 200.
		 */
		private String performPostCall() 
		{
			HttpURLConnection urlConnection = null;
			
			String response = "";
			
			try 
			{
				// Plain HTTP to port 3001, path /version.
				URL uri = new URL("http://" + SERVER_IP + ":3001/version");
				urlConnection = (HttpURLConnection) uri.openConnection();
				urlConnection.setRequestMethod("POST");
			    urlConnection.setDoInput(true);
			    urlConnection.setDoOutput(true);
			    urlConnection.setRequestProperty("Content-Type","application/json");
			    
			    // Body shape: {"id": deviceID, "ver": version name, "bld": build number}.
			    JSONObject own_data = new JSONObject();
			    own_data.put("id", this.deviceID);
			    own_data.put("ver", getBuildVersion());
			    own_data.put("bld", getBuildNr());
			    byte[] outputBytes = own_data.toString().getBytes("UTF-8");

			    OutputStream os = urlConnection.getOutputStream();   
			    os.write(outputBytes);
			    // getResponseCode completes the request after the body has been written.
			    if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			    {
			    	BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));

			    	String line;
					// Lines are joined without separators, so a multi-line JSON reply still parses
					// as one string.
					while ((line = br.readLine()) != null)
			    		response += line;
		    	}
			    else
		    	{
		    		response = "";
		    	}
			} catch (Exception e) 
			{
				// Returns whatever was read so far, which is empty unless reading failed partway
				// through.
				if (urlConnection != null)
			      urlConnection.disconnect();
				return response;
			} finally 
			{
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return response;
		}
	}
}

/*
 * Manages two kinds of interstitial ad: a default one made from a feature id, text, link and
 * downloaded image, and a custom one unpacked from a zip package whose ad.json describes a tree of
 * containers, sprites, buttons and texts. Refresh reads server JSON, builds each kind's next ad on
 * a worker task and stores it in the AD_NEXT slot of oldAds or newAds. Show and ShowCustom build
 * the views, copy AD_NEXT into AD_ON_SCREEN and post the views to the root view. The remove
 * methods take them down and decide whether the next ad counts as spent. Every listener event goes
 * through GetAdSystem().AddCallback, and the preference flag written by SetRefreshFromCache
 * decides whether a closed ad is kept and whether cached data replays Refresh.
 */
package com.obvovel.adsystem;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.FloatRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each slot array doubles as the monitor for its own contents, and each show method refuses while
 * the other kind's AD_ON_SCREEN slot is filled, so at most one interstitial is visible at a time.
 */
@Keep
public class ObvovelInterstitial extends Module
{	
	/**
	 * Error codes passed to the button error callbacks; asInt gives the numeric value, with NONE
	 * mapped to -1.
	 */
	@Keep
	public enum EInterstitialError
	{
		NONE(-1),
		NO_INTERNET_CONNECTION(0);
		
		private final int value;
		
		EInterstitialError(int value)
		{
			this.value = value;
		}
		
		public int asInt()
		{
			return value;
		}
	} 
	
	/**
	 * Reasons given to the two Removed callbacks, numbered 0 to 4 by asInt.
	 */
	@Keep
	public enum ERemoveReason
	{
		UNKNOWN(0),
		USED(1),
		EXPIRED(2),
		LOAD_FAILED(3),
		LANGUAGE_CHANGED(4);

		private final int value;

		ERemoveReason(int value)
		{
			this.value = value;
		}

		public int asInt()
		{
			return value;
		}

	}
	
	/**
	 * Control that ended or tried to use an ad; NONE is what Hide and HideCustom pass, because no
	 * button was pressed.
	 */
	@Keep
	public enum EButton
	{
		NONE(-1),
		INSTALL(0),
		CLOSE(1),
		LINK(2);
		
		private final int value;
		
		EButton(int value)
		{
			this.value = value;
		}
		
		public int asInt()
		{
			return value;
		}
	}
	
	/**
	 * Every method here is called only from runnables handed to GetAdSystem().AddCallback, never
	 * directly from this class.
	 */
	@Keep
	public interface IObvovelInterstitial
	{	
		/**
		 * Events for the default-style ad; the Custom methods below carry the same events for the
		 * package-based ad.
		 */
		void OnObvovelInterstitialShow();
		void OnObvovelInterstitialReloaded();
		void OnObvovelInterstitialClose(@NonNull EButton button);
		void OnObvovelInterstitialRemoved(@NonNull ERemoveReason reason);
		void OnObvovelInterstitialButtonWithError(@NonNull EButton button, @NonNull EInterstitialError error);
		
		void OnObvovelInterstitialCustomShow();
		void OnObvovelInterstitialCustomReloaded();
		void OnObvovelInterstitialCustomClose(@NonNull EButton button);
		void OnObvovelInterstitialCustomButtonWithError(@NonNull EButton button, @NonNull EInterstitialError error);
		void OnObvovelInterstitialCustomRemoved(@NonNull ERemoveReason reason);
	}
	
	private static final String TAG = "AdSystem: NI";
	
	/**
	 * Static, so it is shared by every instance; it serialises package download, unzip and locale
	 * loading, and LoadWithLocale re-enters it through UpdateAdPackage, which works because Java
	 * monitors are reentrant.
	 */
	@NonNull private static final Object lock = new Object();
	
	/**
	 * AD_ON_SCREEN holds the ad currently shown and AD_NEXT the loaded candidate; AD_COUNT, which
	 * is 2, sizes both slot arrays.
	 */
	private static final int AD_ON_SCREEN = 0;
	private static final int AD_NEXT = 1;
	private static final int AD_COUNT = AD_NEXT + 1;
	
	/**
	 * Must hold the languages key, which the constructor asserts; its value is cast to String and
	 * passed to LoadWithLocale as the game's locale list.
	 */
	@NonNull private final Map<Integer, Object> parameters;
	
	@Nullable final IObvovelInterstitial listener;
	/**
	 * Square whose side is the shorter display dimension; custom element coordinates are fractions
	 * of it, so on 1080x1920 it is 1080x1080 and X = 0.25 maps to 270 px.
	 */
	@NonNull protected final Rect baseRect;

	/**
	 * Read only when Show builds a layout, so SetButtonTexts affects ads shown after the call.
	 */
	@NonNull private String buttonInstallText = "Install";
	@NonNull private String buttonNoThanksText = "No Thanks";
	
	@NonNull private final AdContentDefault oldAds[] = new AdContentDefault[AD_COUNT]; //protected by oldAds
	
	/**
	 * Chosen once by API level, so sprites and buttons set alpha without checking the version
	 * again.
	 */
	@NonNull private final AlphaSetter alphaSetter = AlphaSetter.Create();
	
	/**
	 * Set by OnLanguageChanged; while true Show refuses, and the next Refresh rebuilds the default
	 * ad even when its id is unchanged.
	 */
	private volatile boolean languageChanged = false; //protected by mainThread
	@NonNull private volatile String language = "en"; //protected by mainThread
	
	@NonNull private final AdContentCustom newAds[] = new AdContentCustom[AD_COUNT]; //protected by newAds
	
	/**
	 * Reads display metrics from the activity, so GetAdSystem().GetActivity() must already return
	 * one; PostInit runs last, after every field is set.
	 */
	@Keep
	public ObvovelInterstitial(@NonNull Communicator communicator, @Nullable IObvovelInterstitial listener, @NonNull Map<Integer, Object> parameters)
	{
		super(communicator, "ObvovelInterstitial");
		
		//noinspection ConstantConditions
		Assert.assertNotNull("Obvovel Interstitials languages wasn't set!", parameters.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES));
		this.parameters = parameters;
		this.listener = listener;
		for (int i = 0; i != AD_COUNT; ++i)
		{
			oldAds[i] = null;
			newAds[i] = null;
		}
		
		DisplayMetrics metrics = GetAdSystem().GetActivity().getResources().getDisplayMetrics();
		// Picks the smaller of width and height, e.g. 1080 for 1080x1920, whatever the
		// orientation.
		int baseSize = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
		baseRect = new Rect(0, 0, baseSize, baseSize);
		
		PostInit();
	}
	
	/**
	 * Returns true only when the next default ad was built and promoted. It needs a root view, no
	 * custom ad on screen, no default ad on screen, no pending language change, and a next ad not
	 * marked as spent.
	 */
	@Keep
	public boolean Show()
	{
		//mainThread
		
		boolean success = false;
		
		final RelativeLayout rootView = GetAdSystem().GetRootView();
		if (rootView != null)
		{
			// Checks the other kind's on-screen slot first, so the two ad kinds never overlap.
			synchronized (newAds)
			{
				if (newAds[AD_ON_SCREEN] != null)
				 	return success;
			}

			synchronized (oldAds)
			{
				// A true shouldCallbackReload means a removal marked this ad as used; it stays
				// blocked until Refresh clears the flag.
				if (!languageChanged && oldAds[AD_ON_SCREEN] == null && oldAds[AD_NEXT] != null && !oldAds[AD_NEXT].shouldCallbackReload)
				{
					try
					{
						//noinspection ConstantConditions
						oldAds[AD_NEXT].BuildLayout(buttonInstallText, buttonNoThanksText);
					}
					catch (Exception ex)
					{
						if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
							Log.e(TAG, "Unable to build interstitial: " + ex.getMessage());
						return success;
					}

					// BuildLayout leaves layout unset when there is no root view, so nothing is
					// promoted in that case.
					if (oldAds[AD_NEXT].layout != null)
					{
						// The same object stays in AD_NEXT as well, so after closing it can be
						// shown again unless the removal marks it spent.
						oldAds[AD_ON_SCREEN] = oldAds[AD_NEXT];
						
						rootView.post(new Runnable()
						{
							@UiThread
							public void run()
							{
								// A Hide that came first has taken the ad off already.
								RelativeLayout layout = oldAds[AD_ON_SCREEN] != null ? oldAds[AD_ON_SCREEN].layout : null;
								if (layout != null)
								{
									layout.setVisibility(View.VISIBLE);
									rootView.addView(layout);
									rootView.bringChildToFront(layout);
								}
							}
						});
						
						// The Show event is queued only after the view addition is posted, and
						// only on success.
						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if (listener != null)
									listener.OnObvovelInterstitialShow();
							}
						});
						
						success = true;
					}
				}
			}
		}

	 	return success;
	}
	
	/**
	 * Does nothing when no default ad is on screen; otherwise removes it as if closed with
	 * EButton.NONE.
	 */
	@Keep
	public void Hide()
	{
		//mainThread
		
		RemoveOldStyleAdView(EButton.NONE);
	}
	
	/**
	 * Mirrors Show for the custom ad. It also requires localeData, which exists only after a
	 * successful LoadWithLocale.
	 */
	@Keep
	public boolean ShowCustom()
	{
		//mainThread
		
		boolean success = false;
		
		final RelativeLayout rootView = GetAdSystem().GetRootView();
		if (rootView != null)
		{
			synchronized (oldAds)
			{
				if (oldAds[AD_ON_SCREEN] != null)
					return success;
			}

			synchronized (newAds)
			{
				if (newAds[AD_ON_SCREEN] == null && newAds[AD_NEXT] != null && newAds[AD_NEXT].localeData != null && !newAds[AD_NEXT].shouldCallbackReload)
				{
					try
					{
						newAds[AD_NEXT].BuildCustomInterstitialView();
					}
					catch (Exception ex)
					{
						if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
							Log.e(TAG, "Unable to build cutom interstitial: " + ex.getMessage());
						return success;
					}

					// frame is null when ad.json had an empty Elements array, because
					// BuildCustomInterstitialView stores a null layout in that case.
					if (newAds[AD_NEXT].frame != null)
					{
						newAds[AD_ON_SCREEN] = newAds[AD_NEXT];
						
						rootView.post(new Runnable()
						{
							@UiThread
							public void run()
							{
								// Opens with a fade from 0 to 1 and a scale from 0.5 to 1, both
								// over 250 ms and pivoted on the centre of baseRect, e.g. 540,540
								// for a 1080 side.
								Animation fade = new AlphaAnimation(0.0f, 1.f);
								fade.setInterpolator(new AccelerateInterpolator());
								fade.setDuration(250);
								
								Animation scale = new ScaleAnimation(0.5f, 1.f, 0.5f, 1.f, baseRect.width() / 2, baseRect.height() / 2);
								scale.setInterpolator(new AccelerateInterpolator());
								scale.setDuration(250);
								
								AnimationSet anim = new AnimationSet(true);
								anim.addAnimation(fade);
								anim.addAnimation(scale);

								anim.setAnimationListener(new Animation.AnimationListener()
								{
									public void onAnimationStart(Animation animation) {}
									public void onAnimationRepeat(Animation animation) {}
									public void onAnimationEnd(Animation animation) {}
								});
								
								RelativeLayout layout = newAds[AD_ON_SCREEN].frame; 
								if (layout != null)
								{
									layout.startAnimation(anim);
									layout.setVisibility(View.VISIBLE);
									rootView.addView(layout);
									rootView.bringChildToFront(layout);
								}
							}
						});
						
						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if (listener != null)
									listener.OnObvovelInterstitialCustomShow();
							}
						});
						
						success = true;
					}
				}
			}
		}

	 	return success;
	}
	
	@Keep
	public void HideCustom()
	{
		//mainThread
		
		RemoveNewStyleAdView(EButton.NONE);
	}
	
	/**
	 * A null argument restores the built-in English label rather than clearing it.
	 */
	@Keep
	public void SetButtonTexts(@Nullable String install, @Nullable String noThanks)
	{
		//mainThread
		
		buttonInstallText = install == null ? "Install" : install;
		buttonNoThanksText = noThanks == null ? "No Thanks" : noThanks;
	}

	/**
	 * Takes the default ad off screen and decides whether the next ad is spent. When the
	 * preference flag is set, or AD_NEXT holds a different id, the next ad is kept. Otherwise it
	 * is marked with shouldCallbackReload, Show refuses it, and Removed(USED) is reported. For
	 * example, after an Install click clears the flag and the next id 7 equals the shown id 7,
	 * both kinds' next ads are reported USED.
	 */
	private void RemoveOldStyleAdView(@NonNull final EButton button)
	{
		//mainThread

		AdContentDefault ad;
		final RelativeLayout rootView;

		boolean shouldRemoveOld = true;

		synchronized (oldAds)
		{
			// A second Hide, or Hide after a button close, returns here and reports nothing.
			if (oldAds[AD_ON_SCREEN] == null)
				return;

			if (ShouldRefreshFromCache() || (oldAds[AD_NEXT] != null && oldAds[AD_ON_SCREEN].interstitialId != oldAds[AD_NEXT].interstitialId))
				shouldRemoveOld = false;

			// Writes the flag both ways, so a kept ad also loses any earlier spent mark.
			if (oldAds[AD_NEXT] != null)
				oldAds[AD_NEXT].shouldCallbackReload = shouldRemoveOld;

			// The slot is cleared under the lock before the view removal is posted, so Show can
			// promote again at once; the runnable Show posts re-reads the slot.
			ad = oldAds[AD_ON_SCREEN];
			oldAds[AD_ON_SCREEN] = null;
			
			rootView = GetAdSystem().GetRootView();
			if (rootView != null)
			{
				rootView.post(new Runnable()
				{
					@Override
					public void run()
					{
						rootView.removeView(ad.layout);
						// Nulling layout forces the next Show to build fresh views rather than
						// reuse removed ones.
						ad.layout = null;
					}
				});
			}
		}
		
		boolean shouldRemoveNew = false;

		synchronized (newAds)
		{
			// A spent default ad also marks the custom next ad spent, so neither kind can be shown
			// until the next Refresh.
			shouldRemoveNew = shouldRemoveOld && newAds[AD_NEXT] != null;
			if (shouldRemoveNew)
				newAds[AD_NEXT].shouldCallbackReload = true;
		}

		final boolean removeOldFinal = shouldRemoveOld;
		final boolean shouldRemoveNewFinal = shouldRemoveNew;
		
		// Close is reported before the Removed events, and Removed is reported for a kind only
		// when it was marked spent above.
		Runnable callback = new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					listener.OnObvovelInterstitialClose(button);
					if (removeOldFinal)
						listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
					if (shouldRemoveNewFinal)
						listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
				}
			}
		};
		GetAdSystem().AddCallback(callback);
	}

	/**
	 * Takes the custom ad down with the same spent-ad decision as the default path, comparing
	 * package hashes instead of ids. The Removed events are queued before the exit animation
	 * starts. The AD_ON_SCREEN slot is cleared, and CustomClose reported, only from the
	 * animation's end handler, so ShowCustom keeps refusing until the 250 ms fade and shrink
	 * finish.
	 */
	private void RemoveNewStyleAdView(@NonNull final EButton button)
	{
		//mainThread
		
		final RelativeLayout layout;
		
		boolean shouldRemoveNew = true;

		synchronized (newAds)
		{
			if (newAds[AD_ON_SCREEN] == null)
				return;

			layout = newAds[AD_ON_SCREEN].frame;
			// Packages count as different when their hash strings differ; compareTo is
			// case-sensitive.
			if (ShouldRefreshFromCache() || (newAds[AD_NEXT] != null && newAds[AD_ON_SCREEN].interstitialHash.compareTo(newAds[AD_NEXT].interstitialHash) != 0))
				shouldRemoveNew = false;

			if (newAds[AD_NEXT] != null)
				newAds[AD_NEXT].shouldCallbackReload = shouldRemoveNew;
		}
		
		boolean shouldRemoveOld = false;
		
		synchronized (oldAds)
		{
			shouldRemoveOld = shouldRemoveNew && oldAds[AD_NEXT] != null;
			if (shouldRemoveOld)
				oldAds[AD_NEXT].shouldCallbackReload = true;
		}

		final boolean shouldRemoveNewFinal = shouldRemoveNew;
		final boolean shouldRemoveOldFinal = shouldRemoveOld;
		GetAdSystem().AddCallback(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					if (shouldRemoveNewFinal)
						listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
					if (shouldRemoveOldFinal)
						listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
				}
			}
		});
		
		// Skips a second exit animation when one is already running on the frame, e.g. a Close tap
		// followed by HideCustom.
		if (layout != null && layout.getAnimation() == null)
		{
			final RelativeLayout rootView = GetAdSystem().GetRootView();
			if (rootView != null)
			{
				Animation fade = new AlphaAnimation(1.0f, 0.0f);
				fade.setInterpolator(new DecelerateInterpolator());
				fade.setDuration(250); 
				
				Animation scale = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, baseRect.width() / 2, baseRect.height() / 2);
				scale.setInterpolator(new DecelerateInterpolator());
				scale.setDuration(250);
				
				AnimationSet anim = new AnimationSet(true);
				anim.addAnimation(fade);
				anim.addAnimation(scale);

				anim.setAnimationListener(new Animation.AnimationListener()
				{
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation)
					{
						rootView.post(new Runnable()
						{
							@UiThread
							public void run()
							{
								rootView.removeView(layout);
							}
						});

						// Cleared under the lock, after the removal is posted, so ShowCustom can
						// promote the next ad once the view is on its way out.
						synchronized (newAds)
						{
							newAds[AD_ON_SCREEN] = null;
						}

						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if (listener != null)
									listener.OnObvovelInterstitialCustomClose(button);
							}
						});
					}
				});
				
				// startAnimation is posted to the root view's queue so it runs on the UI thread.
				rootView.post(new Runnable()
				{
					@UiThread
					public void run()
					{
						layout.startAnimation(anim);
					}
				});
			}
		}
	}
	
	/**
	 * Downloads and unpacks a zip into outFolder + locale unless the marker file "<hash>.hash"
	 * already exists there. For example, outFolder ".../promo/", locale "base/" and hash "abc"
	 * check ".../promo/base/abc.hash". Both outFolder and locale must end with a separator because
	 * the paths are joined by plain concatenation. Any exception yields false.
	 */
	private boolean UpdateAdPackage(@NonNull URL url, @NonNull String outFolder, @NonNull String locale, @NonNull String hash)
	{
		boolean success = false;
		
		synchronized (lock)
		{
			String lockFile = hash + ".hash";
			if (new File(outFolder + locale + lockFile).exists())
				success = true;
			else
			{
				try
				{
					URLConnection connection = url.openConnection();
					InputStream response = connection.getInputStream();
					if (response == null)
						return success;
					
					File fileDir = new File(outFolder + locale);
					// Clears the folder's top-level files first, so assets from a previous package
					// cannot mix with the new one.
					fileDir.mkdirs();
					for (File file : fileDir.listFiles())
						file.delete();
					
					success = unpackZip(outFolder + locale, response);
					if (!success)
						return success;
					
					// The empty marker is written only after a successful unzip, so a failed
					// attempt downloads again next time.
					OutputStream os = new BufferedOutputStream(new FileOutputStream(outFolder + locale + lockFile));
					os.flush();
					os.close();
					
					success = true;
				}
				catch (Exception ex)
				{
					if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
						Log.w(TAG, "Unable to download custom add: " + ex.getMessage());
					success = false;
				}
			}
		}

		return success;
	}
	
	/**
	 * Looks in the chosen locale folder first, then in "base", and returns null, with a log line,
	 * when neither has the file.
	 */
	@Nullable
	@CheckResult
	private File GetFile(@NonNull String interstitialName, @NonNull String fileName, @NonNull String locale)
	{
		File out = new File(getCacheDir(), interstitialName + '/' + locale + '/' + fileName);
		if (!out.exists())
		{
			out = new File(getCacheDir(), interstitialName + "/base/" + fileName);
			if (!out.exists())
			{
				if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
					Log.w(TAG, "Could not locate file(" + fileName + ")");
				out = null;
			}
		}

		return out;
	}
	
	/**
	 * Compares case-insensitively; entries that are not strings read as "" and so match only an
	 * empty value.
	 */
	@CheckResult
	private static boolean HasJSONArrayValue(@NonNull final JSONArray arr, @NonNull final String value)
	{
		for (int i = 0; i < arr.length(); ++i)
		{
			if (arr.optString(i, "").compareToIgnoreCase(value) == 0)
				return true;
		}

		return false;
	}
	
	/**
	 * Reads the whole file at pathToOurFile + nameOfOurFile as UTF-8 and returns null on any I/O
	 * or JSON error; the two parts are concatenated without a separator.
	 */
	@CheckResult
	@Nullable
	private static JSONObject parseJSONData(@NonNull final String pathToOurFile, @NonNull final String nameOfOurFile)
	{
		JSONObject out = null;
		
		try
		{
			FileInputStream inputStream = new FileInputStream(pathToOurFile + nameOfOurFile);
			
			int sizeOfJSONFile = inputStream.available();
			
			byte[] bytes = new byte[sizeOfJSONFile];
			
			inputStream.read(bytes);
			
			inputStream.close();
			
			out = new JSONObject(new String(bytes, "UTF-8"));
		}
		catch (IOException e) {}
		catch (JSONException e) {}
		
		return out;
	}
	
	/**
	 * Prefers external cache storage and falls back to the internal cache when that is
	 * unavailable; the folder is not created here, UpdateAdPackage does that with mkdirs.
	 */
	File getCacheDir()
	{
		File cacheDir = GetAdSystem().GetActivity().getExternalCacheDir();
		if (cacheDir == null)
			cacheDir = GetAdSystem().GetActivity().getCacheDir();
		cacheDir = new File(cacheDir, "ObvovelInterstitials");
		return cacheDir;
	}

	/**
	 * Flattens the archive: directory entries are skipped and each file keeps only its name after
	 * the last slash, so two entries with the same name in different folders overwrite each other.
	 * path must end with a separator. Returns false on an IOException.
	 */
	private boolean unpackZip(@NonNull String path, @NonNull InputStream stream)
	{
		boolean success = false;

		try
		{
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(stream));
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[1024];
			while ((ze = zis.getNextEntry()) != null)
			{
				if (ze.isDirectory())
					continue;

				String filename = ze.getName();
				filename = filename.substring(filename.lastIndexOf("/") + 1);
				
				FileOutputStream fout = new FileOutputStream(path + filename);

				while ((count = zis.read(buffer)) != -1)
					fout.write(buffer, 0, count);

				fout.close();
				zis.closeEntry();
			}

			zis.close();

			success = true;
		}
		catch (IOException e)
		{
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.w(TAG, "Unable to unzip file: " + e.getMessage());
			success =  false;
		}

		return success;
	}
	
	/**
	 * A scale of -1 on an axis mirrors the bitmap on that axis; passing false for both keeps the
	 * orientation.
	 */
	@CheckResult @NonNull
	private static Bitmap FlipImage(@NonNull final Bitmap src, boolean flipX, boolean flipY)
	{
		Matrix matrix = new Matrix();
		matrix.preScale(flipX ? -1.f : 1.f, flipY ? -1.f : 1.f);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}
	
	/**
	 * Missing channels read as 0, so a Color object without "A" is fully transparent;
	 * {"R":255,"A":128} gives 0x80FF0000.
	 */
	@CheckResult
	private static int GetColor(@NonNull JSONObject data)
	{
		int r = data.optInt("R", 0);
		int g = data.optInt("G", 0);
		int b = data.optInt("B", 0);
		int a = data.optInt("A", 0);
		return Color.argb(a, r, g, b);
	}
	
	private static abstract class AlphaSetter
	{
		@CheckResult
		@NonNull
		public static AlphaSetter Create()
		{
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new HoneycombAlphaSetter() : new BaseAlphaSetter();
		}
		
		public abstract void SetAlpha(@NonNull View view, @FloatRange(from = 0.0, to = 1.0) float alpha);
		
		/**
		 * Emulates alpha with a zero-length AlphaAnimation that keeps its end state through
		 * fillAfter; starting it replaces any animation already on the view.
		 */
		private static class BaseAlphaSetter extends AlphaSetter
		{
			@Override
			public void SetAlpha(@NonNull View view, float alpha)
			{
				AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
				animation.setStartTime(0);
		        animation.setDuration(0);
		        animation.setFillAfter(true);  
		        view.startAnimation(animation);	
			}  
		}
		
		/**
		 * Uses the View alpha property, available from Honeycomb on.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private static class HoneycombAlphaSetter extends AlphaSetter
		{
			@Override
			public void SetAlpha(@NonNull View view, float alpha)
			{
				view.setAlpha(alpha);
			}
		}
	}

	/**
	 * One custom ad package. It is built on a worker task, LoadWithLocale fills localeData from
	 * the cache, and BuildCustomInterstitialView turns that data into frame on the main thread.
	 */
	private static class AdContentCustom
	{
		/**
		 * Holds the locale used for dictionary lookups, the folder name used for file lookups
		 * (which can differ and fall back to "en"), and the ad.json that was finally loaded.
		 */
		static class LocaleData
		{
			@NonNull private final String interstitialLocale;
			@NonNull private final String interstitialLocaleFile;
			@NonNull private final JSONObject adJson;

			private LocaleData(@NonNull String interstitialLocale, @NonNull String interstitialLocaleFile, @NonNull JSONObject adJson)
			{
				this.interstitialLocale = interstitialLocale;
				this.interstitialLocaleFile = interstitialLocaleFile;
				this.adJson = adJson;
			}
		}

		/**
		 * Build returns null unless all four values were set with non-null arguments.
		 */
		static class Factory
		{
			@Nullable private ObvovelInterstitial ni = null;
			@Nullable private URL link = null;
			@Nullable private Uri installLink = null;
			@Nullable private String hash = null;

			Factory ObvovelInterstitial(@Nullable final ObvovelInterstitial ni)
			{
				this.ni = ni;
				return this;
			}

			Factory Link(@Nullable final URL link)
			{
				this.link = link;
				return this;
			}

			Factory InstallLink(@Nullable final Uri installLink)
			{
				this.installLink = installLink;
				return this;
			}

			Factory Hash(@Nullable final String hash)
			{
				this.hash = hash;
				return this;
			}

			@Nullable
			@CheckResult
			AdContentCustom Build()
			{
				if (ni == null || link == null || installLink == null || hash == null)
					return null;
				return new AdContentCustom(ni, link, installLink, hash);
			}
		}

		@NonNull private final ObvovelInterstitial ni;
		@NonNull private final URL interstitialLink; //protected by mainThread
		@NonNull private final Uri interstitialInstallUri; //protected by mainThread
		@NonNull private final String interstitialHash;
		@NonNull private final String interstitialName; //protected by mainThread
		@Nullable private LocaleData localeData; //protected by mainThread
		@Nullable private RelativeLayout frame = null;
		private boolean shouldCallbackReload = false;

		/**
		 * interstitialName is the last path segment up to its first dot, e.g. "/ads/promo.v2.zip"
		 * gives "promo"; it names the cache folder for this package.
		 */
		private AdContentCustom(@NonNull ObvovelInterstitial ni, @NonNull URL link, @NonNull Uri installLink, @NonNull String hash)
		{
			this.ni = ni;
			interstitialLink = link;
			interstitialInstallUri = installLink;
			interstitialHash = hash;

			int start = interstitialLink.getFile().lastIndexOf("/") + 1;
			int end = interstitialLink.getFile().indexOf(".", start);
			end = end == -1 ? interstitialLink.getFile().length() : end;
			interstitialName = interstitialLink.getFile().substring(start, end);
		}

		/**
		 * Loads the base package and, when one exists, a locale patch, then picks the locale.
		 * localeData is cleared first, so any failure leaves it null and ShowCustom and Refresh
		 * treat the ad as not loaded.
		 */
		public boolean LoadWithLocale(@NonNull String locale, @NonNull String gameLocales)
		{
			//!mainThread

			synchronized (lock)
			{
				localeData = null;

				String out = new File(ni.getCacheDir(), interstitialName) + "/";
				if (!ni.UpdateAdPackage(interstitialLink, out, "base/", interstitialHash))
				{
					return false;
				}

				JSONObject adJson = parseJSONData(out, "base/ad.json");
				if (adJson == null)
				{
					if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
						Log.w(TAG, "Unable to get custom ad json file from base");

					return false;
				}

				// locale patch
				JSONArray localizations = adJson.optJSONArray("Localizations");
				JSONArray localizationFiles = adJson.optJSONArray("LocalizationFiles");
				String interstitialLocale;

				// If the game does not support the device language, prefer the device language;
				// otherwise prefer the game's current locale (language).
				// Default: en
				String deviceLanguage = Device.LOCALE_LANG.toLowerCase(Locale.ENGLISH);
				if (!gameLocales.isEmpty() && !gameLocales.contains(deviceLanguage))
				{
					if (localizations != null && HasJSONArrayValue(localizations, Device.LOCALE_LANG))
						interstitialLocale = deviceLanguage;
					else
						interstitialLocale = locale;
				}
				else
				{
					if (localizations != null && HasJSONArrayValue(localizations, locale))
						interstitialLocale = locale;
					else
						interstitialLocale = deviceLanguage;
				}

				// A locale not listed in Localizations ends up as "en", whichever branch chose it.
				if (localizations == null || !HasJSONArrayValue(localizations, interstitialLocale))
					interstitialLocale = "en";

				String interstitialLocaleFile;
				if (localizationFiles == null || !HasJSONArrayValue(localizationFiles, interstitialLocale))
					interstitialLocaleFile = "en";
				else
					interstitialLocaleFile = interstitialLocale;

				// The patch URL inserts "_<folder>" before the last dot of the package URL, e.g.
				// ".../promo.zip" with "de" gives ".../promo_de.zip"; it is unpacked into its own
				// folder under the same hash marker.
				if (localizationFiles != null && HasJSONArrayValue(localizationFiles, interstitialLocaleFile))
				{
					String baseURL =  interstitialLink.toString();
					Integer dotPosition = baseURL.lastIndexOf(".");
					URL localeURL1;
					try
					{
						localeURL1 = new URL(baseURL.substring(0, dotPosition) + "_" + interstitialLocaleFile + baseURL.substring(dotPosition));
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
						return false;
					}

					if (!ni.UpdateAdPackage(localeURL1, out, interstitialLocaleFile + "/", interstitialHash))
					{
						return false;
					}

					// The patch's ad.json replaces the base one entirely; the base copy only
					// settles which patch to fetch.
					adJson = parseJSONData(out, interstitialLocaleFile + "/ad.json");
					if (adJson == null)
					{
						if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
							Log.w(TAG, "Unable to get custom ad json file from locale patch");
						return false;
					}
				}

				localeData = new LocaleData(interstitialLocale, interstitialLocaleFile, adJson);
			}

			return true;
		}

		/**
		 * Builds a transparent, centred layout the size of baseRect and fills it from the Elements
		 * array. Returns false only when localeData is null or Elements is missing; an empty
		 * Elements array returns true with a null frame.
		 */
		public boolean BuildCustomInterstitialView()
		{
			//mainThread

			boolean success = false;

			if (localeData != null)
			{
				RelativeLayout layout = new RelativeLayout(ni.GetAdSystem().GetActivity());

				//noinspection deprecation
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ni.baseRect.width(), ni.baseRect.height());
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				layout.setLayoutParams(layoutParams);
				layout.setBackgroundColor(Color.TRANSPARENT);

				JSONArray elements = localeData.adJson.optJSONArray("Elements");
				if (elements != null)
				{
					if (!ArrayParser(layout, elements, ni.baseRect))
						layout = null;

					frame = layout;
					success = true;
				}
			}

			return success;
		}

		/**
		 * Makes a transparent layout the size of parentCoords and adds it only when Children is a
		 * non-empty array; the children are placed against the same parentCoords, not against an
		 * offset of their own.
		 */
		@CheckResult
		@Nullable
		private View GetContainer(@NonNull RelativeLayout layout, @NonNull JSONObject data, @NonNull Rect parentCoords)
		{
			RelativeLayout out = new RelativeLayout(ni.GetAdSystem().GetActivity());

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(parentCoords.width(), parentCoords.height());
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			out.setLayoutParams(layoutParams);
			out.setBackgroundColor(Color.TRANSPARENT);

			JSONArray children = data.optJSONArray("Children");
			if (children != null && ArrayParser(out, children, parentCoords))
				layout.addView(out);
			else
				out = null;

			return out;
		}

		/**
		 * Elements that are not objects are skipped; the result is true for any non-empty array,
		 * even when no element produced a view.
		 */
		private boolean ArrayParser(@NonNull RelativeLayout layout, @NonNull JSONArray paramsArray, @NonNull Rect parentCoords)
		{
			for (int i = 0; i < paramsArray.length(); i++)
			{
				JSONObject element = paramsArray.optJSONObject(i);
				if (element != null)
					GetElement(layout, element, parentCoords);
			}

			return paramsArray.length() != 0;
		}

		/**
		 * Type names match case-insensitively; an unknown type adds nothing and returns null.
		 */
		@CheckResult
		@Nullable
		private View GetElement(@NonNull RelativeLayout layout, @NonNull JSONObject data, @NonNull Rect parentCoords)
		{
			String type = data.optString("Type");

			if (type.compareToIgnoreCase("Container") == 0)
				return GetContainer(layout, data, parentCoords);
			else if (type.compareToIgnoreCase("Sprite") == 0)
				return GetSprite(layout, data, parentCoords);
			else if (type.compareToIgnoreCase("Button") == 0)
				return GetButton(layout, data, parentCoords);
			else if (type.compareToIgnoreCase("Text") == 0)
				return GetText(layout, data, parentCoords);

			return null;
		}

		@CheckResult
		@Nullable
		private View GetSprite(@NonNull RelativeLayout layout, @NonNull JSONObject data, @NonNull Rect parentCoords)
		{
			ImageView view = null;

			if (localeData != null)
			{
				double xD = data.optDouble("X", 0);
				double yD = data.optDouble("Y", 0);
				double wD = data.optDouble("Width", 0);
				double hD = data.optDouble("Height", 0);

				// Fractions of baseRect become pixels and are then shifted by the parent's left
				// and top. For example, side 1000 with X 0.1, Y 0.2, W 0.5, H 0.25 gives
				// Rect(100,200,600,450), i.e. a 500x250 view with margins 100 and 200.
				Rect coords = new Rect((int) (ni.baseRect.width() * xD), (int) (ni.baseRect.height() * yD), (int) ((xD + wD) * ni.baseRect.width()), (int) ((yD + hD) * ni.baseRect.height()));
				coords = new Rect(coords.left - parentCoords.left, coords.top - parentCoords.top, coords.right - parentCoords.left, coords.bottom - parentCoords.top);

				view = new ImageView(ni.GetAdSystem().GetActivity());
				if (data.has("Image"))
				{
					view.setBackgroundColor(Color.TRANSPARENT);

					File imageFile = ni.GetFile(interstitialName, data.optString("Image"), localeData.interstitialLocaleFile);
					if (imageFile == null)
						return null;
					Bitmap map = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

					// When the platform decoder returns null for a .webp file, the decodeFile
					// method of the named class is tried through reflection; every reflection
					// failure leaves map null.
					String extension = imageFile.getName().substring(imageFile.getName().lastIndexOf('.') + 1);
					if (extension.equals("webp") && map == null)
					{
						// Fall back to the optional WebP decoder, if it is present
						try
						{
							Class<?> c = Class.forName("com.obvovel.webp.WebPBitmapFactory");
							Method method = c.getMethod("decodeFile", String.class);
							map = (Bitmap) method.invoke(null, imageFile.getAbsolutePath());
						}
						catch (ClassNotFoundException e) {}
						catch (NoSuchMethodException e) {}
						catch (InvocationTargetException e) {}
						catch (IllegalAccessException e) {}
					}

					// A missing or undecodable image returns before addView, so the sprite is not
					// shown at all.
					if (map == null)
						return null;
					map = FlipImage(map, data.optBoolean("FlipX"), data.optBoolean("FlipY"));
					// Only the alpha channel of Color applies to images, e.g. A = 128 gives 128 /
					// 255 ≈ 0.50; the RGB values are ignored.
					float alpha = data.has("Color") ? Color.alpha(GetColor(data.optJSONObject("Color"))) / 255.f : 1.f;
					ni.alphaSetter.SetAlpha(view, alpha);

					view.setImageBitmap(map);
					view.setScaleType(ScaleType.FIT_XY);
				}
				else if (data.has("Color"))
				{
					//noinspection deprecation
					view.setBackgroundColor(GetColor(data.optJSONObject("Color")));
				}

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(coords.width(), coords.height());
				params.leftMargin = coords.left;
				params.topMargin = coords.top;

				layout.addView(view, params);
			}

			return view;
		}

		/**
		 * The Idle and Click elements are added to the layout before the button, so the button,
		 * added last, sits above them. The button is drawn at alpha 0 but stays clickable. Its
		 * touch listener swaps Idle and Click visibility and returns false, so the click listener
		 * still fires.
		 */
		@CheckResult
		@Nullable
		private View GetButton(@NonNull RelativeLayout layout, @NonNull JSONObject data, @NonNull Rect parentCoords)
		{
			Activity activity = ni.GetAdSystem().GetActivity();

			JSONObject hitBox = data.optJSONObject("HitBox");

			double xD = hitBox.optDouble("X", 0);
			double yD = hitBox.optDouble("Y", 0);
			double wD = hitBox.optDouble("Width", 0);
			double hD = hitBox.optDouble("Height", 0);

			Rect coords = new Rect((int) (ni.baseRect.width() * xD), (int) (ni.baseRect.height() * yD), (int) ((xD + wD) * ni.baseRect.width()), (int) ((yD + hD) * ni.baseRect.height()));
			coords = new Rect(coords.left - parentCoords.left, coords.top - parentCoords.top, coords.right - parentCoords.left, coords.bottom - parentCoords.top);

			RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams(coords.width(), coords.height());
			btnParam.leftMargin = coords.left;
			btnParam.topMargin = coords.top;

			final View idle = GetElement(layout, data.optJSONObject("Idle"), parentCoords);
			final View click = GetElement(layout, data.optJSONObject("Click"), parentCoords);
			if (click != null)
				click.setVisibility(View.GONE);

			Button button = new Button(activity);

			button.setWidth(coords.width());
			button.setHeight(coords.height());

			button.setClickable(true);
			ni.alphaSetter.SetAlpha(button, 0.f);

			button.setOnTouchListener(new OnTouchListener()
			{
				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						// Idle is hidden only when there is a Click view to replace it, so the
						// button never shows nothing while pressed.
						if (idle != null && click != null)
							idle.setVisibility(View.GONE);

						if (click != null)
							click.setVisibility(View.VISIBLE);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						if (idle != null)
							idle.setVisibility(View.VISIBLE);

						if (click != null)
							click.setVisibility(View.GONE);
					}

					return false;
				}
			});

			// Commands match case-insensitively; any other value leaves the button with no click
			// action.
			String command = data.optString("Command");

			if (command.compareToIgnoreCase("Close") == 0)
			{
				button.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						ni.RemoveNewStyleAdView(EButton.CLOSE);
					}
				});
			}
			else if (command.compareToIgnoreCase("Install") == 0)
			{
				button.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						// Without a connection only the error callback is queued and the ad stays
						// up. With one, the preference flag is cleared first, so the removal below
						// reports the ad as USED.
						if (Utils.IsInternetAvailable(activity))
						{
							ni.SetRefreshFromCache(false);
							ni.RemoveNewStyleAdView(EButton.INSTALL);

							try
							{
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, interstitialInstallUri);
								activity.startActivity(browserIntent);
							}
							catch (ActivityNotFoundException e)
							{
								if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
									Log.w(TAG, "Unable to open instal link: " + e.getMessage());
							}
						} else
						{
							ni.GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (ni.listener != null)
										ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
								}
							});
						}
					}
				});
			}
			else if (command.compareToIgnoreCase("Link") == 0)
			{
				button.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (Utils.IsInternetAvailable(activity))
						{
							// Unlike Install, this leaves the preference flag alone, so the next
							// ad can survive the close.
							ni.RemoveNewStyleAdView(EButton.LINK);

							try
							{
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("Url")));
								activity.startActivity(browserIntent);
							}
							catch (ActivityNotFoundException e)
							{
								if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
									Log.w(TAG, "Unable to open custom link: " + e.getMessage());
							}
						} else
						{
							ni.GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (ni.listener != null)
										ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.LINK, EInterstitialError.NO_INTERNET_CONNECTION);
								}
							});
						}
					}
				});
			}

			layout.addView(button, btnParam);

			return button;
		}

		/**
		 * The text is looked up as Dictionary[locale][Value]. Any missing JSON object along the
		 * way throws a NullPointerException before addView, and the method then returns null with
		 * nothing added.
		 */
		@CheckResult
		@Nullable
		private View GetText(@NonNull RelativeLayout layout, @NonNull JSONObject data, @NonNull Rect parentCoords)
		{
			TextView textView = null;

			if (localeData == null)
				return textView;

			try
			{
				double xD = data.optDouble("X", 0);
				double yD = data.optDouble("Y", 0);
				double wD = data.optDouble("Width", 0);
				double hD = data.optDouble("Height", 0);

				double fontSize = data.optDouble("Size", 0);
				double lineSpacing = data.optDouble("LineSpacingExtra", 0);
				int textColor = GetColor(data.optJSONObject("Color"));

				File fontFile = ni.GetFile(interstitialName, data.optJSONObject("Font").optString("File"), localeData.interstitialLocaleFile);

				String key = data.optString("Value");
				String alignX = data.optString("AlignX");
				String alignY = data.optString("AlignY");

				String textValue = localeData.adJson.optJSONObject("Dictionary").optJSONObject(localeData.interstitialLocale).optString(key);

				Rect coords = new Rect((int) (ni.baseRect.width() * xD), (int) (ni.baseRect.height() * yD), (int) ((xD + wD) * ni.baseRect.width()), (int) ((yD + hD) * ni.baseRect.height()));
				coords = new Rect(coords.left - parentCoords.left, coords.top - parentCoords.top, coords.right - parentCoords.left, coords.bottom - parentCoords.top);

				Typeface font = null;
				if (fontFile != null)
				{
					font = Typeface.createFromFile(fontFile);
				}

				textView = new TextView(ni.GetAdSystem().GetActivity());

				textView.setWidth(coords.width());
				textView.setHeight(coords.height());

				textView.setBackgroundColor(Color.TRANSPARENT);
				textView.setText(textValue);
				//noinspection deprecation
				textView.setTextColor(textColor);

				// Line height changes caused by the typeface are compensated below.
				textView.setLineSpacing(0.f, (float) ((fontSize + lineSpacing) / fontSize));

				// AlignX and AlignY are ORed together; an unrecognised value contributes nothing
				// for its axis.
				int gravity = 0;
				if (alignX.compareToIgnoreCase("Left") == 0)
					gravity = Gravity.LEFT;
				else if (alignX.compareToIgnoreCase("Center") == 0)
					gravity = Gravity.CENTER_HORIZONTAL;
				else if (alignX.compareToIgnoreCase("Right") == 0)
					gravity = Gravity.RIGHT;

				if (alignY.compareToIgnoreCase("Top") == 0)
					gravity |= Gravity.TOP;
				else if (alignY.compareToIgnoreCase("Center") == 0)
					gravity |= Gravity.CENTER_VERTICAL;
				else if (alignY.compareToIgnoreCase("Bottom") == 0)
					gravity |= Gravity.BOTTOM;

				textView.setGravity(gravity);

				DisplayMetrics metrics = ni.GetAdSystem().GetActivity().getResources().getDisplayMetrics();
				// Size is a fraction of the base height, divided by density before the
				// scaled-pixel setter, e.g. 1000 × 0.05 / 2.0 = 25.
				textView.setTextSize((float) ((ni.baseRect.height() * fontSize) / metrics.density));

				// Line heights are measured before and after the typeface is applied, and the
				// difference is added as extra spacing, e.g. 60 before and 70 after adds -10,
				// keeping the spacing the default font gave.
				int oldLineHeight = textView.getLineHeight();
				if (font != null)
					textView.setTypeface(font);
				int newLineHeight = textView.getLineHeight();
				if (newLineHeight != oldLineHeight)
					textView.setLineSpacing(oldLineHeight - newLineHeight, (float) ((fontSize + lineSpacing) / fontSize));

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(coords.width(), coords.height());
				params.leftMargin = coords.left;
				params.topMargin = coords.top;

				layout.addView(textView, params);
			}
			catch (NullPointerException e)
			{
				textView = null;
			}

			return textView;
		}
	}

	/**
	 * One default-style ad, whose fields are fixed at Build; only layout and shouldCallbackReload
	 * change afterwards.
	 */
	private static class AdContentDefault
	{
		/**
		 * id starts at 0 rather than null, so an ad built without Id gets id 0.
		 */
		static class Factory
		{
			@Nullable private ObvovelInterstitial ni = null;
			@Nullable private Integer id = 0;
			@Nullable private String text = null;
			@Nullable private Uri link = null;
			@Nullable private Bitmap bitmap = null;

			Factory ObvovelInterstitial(@NonNull final ObvovelInterstitial ni)
			{
				this.ni = ni;
				return this;
			}

			Factory Id(final int id)
			{
				this.id = id;
				return this;
			}

			Factory Text(@Nullable final String text)
			{
				this.text = text;
				return this;
			}

			Factory Link(@Nullable final Uri link)
			{
				this.link = link;
				return this;
			}

			/**
			 * Downloads and decodes the image on the calling thread, so it is used only from
			 * worker tasks. A failure is logged and leaves bitmap null, which makes Build return
			 * null.
			 */
			Factory Image(@Nullable final String link)
			{
				if (link != null)
				{
					try
					{
						URL url = new URL(link);
						URLConnection connection = url.openConnection();
						connection.setUseCaches(true);
						connection.addRequestProperty("Cache-Control",	"max-stale=0");

						InputStream response = connection.getInputStream();
						bitmap = BitmapFactory.decodeStream(response);
					}
					catch (Exception ex)
					{
						Log.w(TAG, "Unable to load image: " + ex.getMessage());
					}
				}
				return this;
			}

			@Nullable
			@CheckResult
			AdContentDefault Build()
			{
				if (id == null || text == null || link == null || bitmap == null || ni == null)
					return null;
				return new AdContentDefault(id, text, link, bitmap, ni);
			}
		}

		/**
		 * Set by BuildLayout and nulled by the runnable that removes the view.
		 */
		@Nullable private RelativeLayout layout = null;
		/**
		 * Set when a removal treats this ad as used; Show refuses it, and Refresh reads and clears
		 * it, sending Reloaded again when the same ad comes back.
		 */
		private boolean shouldCallbackReload = false;
		private final int interstitialId;
		@NonNull private final String interstitialText;
		@NonNull private final Uri interstitialLink; //protected by mainThread
		@NonNull
		private final Bitmap bitmap; //protected by mainThread
		@NonNull private final ObvovelInterstitial ni;

		private AdContentDefault(int id, @NonNull String text, @NonNull Uri link, @NonNull Bitmap bitmap, @NonNull ObvovelInterstitial ni)
		{
			interstitialId = id;
			interstitialText = text;
			interstitialLink = link;
			this.bitmap = bitmap;
			this.ni = ni;
		}

		/**
		 * Builds a full-screen black layout sized to the root view's measured size. Portrait,
		 * decided by measured width < height, stacks image, text and buttons; landscape puts the
		 * image beside a column of text and buttons. Returns false only when there is no root
		 * view.
		 */
		public boolean BuildLayout(@NonNull String install, @NonNull String noThanks)
		{
			//mainThread;

			boolean success = false;

			final Activity activity = ni.GetAdSystem().GetActivity();

			final RelativeLayout rootView = ni.GetAdSystem().GetRootView();

			if (rootView == null)
				return success;

			boolean vertical = rootView.getMeasuredWidth() < rootView.getMeasuredHeight();

			layout = new RelativeLayout(activity);
			layout.setLayoutParams(new RelativeLayout.LayoutParams(rootView.getMeasuredWidth(), rootView.getMeasuredHeight()));
			layout.setBackgroundColor(Color.argb(255, 0, 0, 0));

			TextView hack = new TextView(activity);
			hack.setText(" ");
			hack.setGravity(Gravity.CENTER);
			layout.addView(hack, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			LinearLayout inner = new LinearLayout(activity);
			inner.setGravity(Gravity.CENTER);
			inner.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			inner.setLayoutParams(innerParams);

			Button btnCancel = new Button(activity);
			btnCancel.setText(noThanks);
			// A third of the shorter side, e.g. 360 on 1080x1920.
			btnCancel.setWidth((vertical ? rootView.getWidth() : rootView.getHeight()) / 3);
			btnCancel.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					ni.RemoveOldStyleAdView(EButton.CLOSE);
				}
			});

			Button btnInstall = new Button(activity);
			btnInstall.setText(install);
			btnInstall.setWidth((vertical ? rootView.getWidth() : rootView.getHeight()) / 3);
			btnInstall.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Mirrors the custom Install button: it clears the preference flag before
					// removing, so the ad is reported USED, and without a connection it only
					// queues the error callback.
					if (Utils.IsInternetAvailable(activity))
					{
						ni.SetRefreshFromCache(false);
						ni.RemoveOldStyleAdView(EButton.INSTALL);

						try
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, interstitialLink);
							activity.startActivity(browserIntent);
						}
						catch (ActivityNotFoundException e)
						{
							if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
								Log.w(TAG, "Unable to open instal link: " + e.getMessage());
						}
					} else
					{
						ni.GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if (ni.listener != null)
									ni.listener.OnObvovelInterstitialButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
							}
						});
					}
				}
			});

			LinearLayout btnLayout = new LinearLayout(activity);
			btnLayout.addView(btnInstall);
			btnLayout.addView(btnCancel);
			btnLayout.setGravity(Gravity.CENTER);
			btnLayout.setPadding(0, rootView.getHeight() / 13, 0, 0);

			TextView text = new TextView(activity);
			text.setText(interstitialText);
			text.setGravity(Gravity.CENTER);
			text.setPadding(rootView.getWidth() / 10, rootView.getHeight() / 13, rootView.getWidth() / 10, 0);

			// One thirteenth of the longer side, e.g. 1920 / 13 = 147; it also pads the text and
			// buttons, and four times it, 588 here, is passed for the rounded-corner image.
			int padding = (vertical ? rootView.getHeight() : rootView.getWidth()) / 13;
			ImageView image = new ImageView(activity);
			image.setPadding(vertical ? 0 : padding, vertical ? padding : 0, 0, 0);
			image.setScaleType(ScaleType.CENTER_INSIDE);
			image.setImageBitmap(Utils.GetRoundedCornerBitmap(bitmap, padding * 4, padding  * 4));

			if (vertical)
			{
				inner.addView(image);

				inner.addView(text);
				inner.addView(btnLayout);
			}
			else
			{
				LinearLayout extra = new LinearLayout(activity);
				extra.setGravity(Gravity.CENTER);
				extra.setOrientation(LinearLayout.VERTICAL);

				extra.addView(text);
				extra.addView(btnLayout);

				inner.addView(image);
				inner.addView(extra);
			}

			layout.addView(inner);

			success = true;

			return success;
		}
	}

	/**
	 * Stored in the activity's private preferences; apply writes asynchronously, and the monitor
	 * on this keeps concurrent writers in order.
	 */
	private void SetRefreshFromCache(boolean should)
	{
		synchronized (this)
		{
			SharedPreferences sharedPref = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("ObvovelInterstitialsShouldLoad", should);
			editor.apply();
		}
	}

	/**
	 * Reads false until the flag has first been written.
	 */
	@CheckResult
	private boolean ShouldRefreshFromCache()
	{
		SharedPreferences sharedPref = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
		return sharedPref.getBoolean("ObvovelInterstitialsShouldLoad", false);
	}

	/**
	 * Ignored when the app lacks focus, unless refreshId is 0 as in the cached replay; it then
	 * sets the preference flag. The default ad is rebuilt when the language changed, when none is
	 * loaded, or when FeatureID differs; FeatureID 0 drops a loaded one as EXPIRED. When the same
	 * ad is kept and was marked spent, only Reloaded is re-sent.
	 */
	@Override
	protected void Refresh(int refreshId, @NonNull final JSONObject json)
	{
		//!mainThread
		
		if (!Communicator().HasFocus() && refreshId > 0)
			return; //ignore update request
		
		SetRefreshFromCache(true);

		{ //old interstitial
			final int tempID = json.optInt("FeatureID", 0);

			boolean oldAdloaded = false;
			boolean oldAdSameAsNew = false;
			boolean oldAdShouldCallReload = false;

			synchronized (oldAds)
			{
				if (oldAds[AD_NEXT] != null)
				{
					oldAdloaded = true;

					oldAdSameAsNew = oldAds[AD_NEXT].interstitialId == tempID;

					oldAdShouldCallReload = oldAds[AD_NEXT].shouldCallbackReload;
					// Clearing the spent mark here makes a kept ad showable again after any
					// removal.
					oldAds[AD_NEXT].shouldCallbackReload = false;
				}
			}

			if (languageChanged || !oldAdloaded || !oldAdSameAsNew)
			{
				languageChanged = false;

				if (tempID == 0)
				{
					if (oldAdloaded)
					{
						synchronized (oldAds)
						{
							oldAds[AD_NEXT] = null;
						}

						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if (listener != null)
									listener.OnObvovelInterstitialRemoved(ERemoveReason.EXPIRED);
							}
						});
					}
				}
				else
				{
					Communicator().PushTask(new Runnable()
					{
						@Override
						@WorkerThread
						public void run()
						{
							// A missing FeatureLink parses "" into a non-null Uri, so only a
							// failed image download or missing text stops Build.
							AdContentDefault ad = new AdContentDefault.Factory().ObvovelInterstitial(ObvovelInterstitial.this).Id(tempID).Text(json.optString("FeatureText"))
									.Link(Uri.parse(json.optString("FeatureLink", ""))).Image(json.optString("FeatureImage")).Build();
							if (ad == null)
								return;

							synchronized (oldAds)
							{
								// Only AD_NEXT is replaced, so an ad currently on screen is
								// unaffected.
								oldAds[AD_NEXT] = ad;

								GetAdSystem().AddCallback(new Runnable()
								{
									@Override
									public void run()
									{
										if (listener != null)
											listener.OnObvovelInterstitialReloaded();
									}
								});
							}
						}
					}, 0);
				}
			} else if (oldAdShouldCallReload)
			{
				GetAdSystem().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						if (listener != null)
							listener.OnObvovelInterstitialReloaded();
					}
				});
			}
		}

		//new interstitial
		final String adUri = json.optString("AdPkg", null);

		boolean newAdloaded = false;
		boolean newAdSameAsNew = false;
		boolean newAdShouldCallReload = false;

		synchronized (newAds)
		{
			if (newAds[AD_NEXT] != null)
			{
				// An ad whose LoadWithLocale failed counts as not loaded, so each Refresh retries
				// it.
				newAdloaded = newAds[AD_NEXT].localeData != null;
				// The package counts as the same when its URL string matches AdPkg ignoring case.
				newAdSameAsNew = adUri != null && adUri.equalsIgnoreCase(newAds[AD_NEXT].interstitialLink.toString());

				newAdShouldCallReload = newAds[AD_NEXT].shouldCallbackReload;
				newAds[AD_NEXT].shouldCallbackReload = false;
			}
		}

		if (!newAdloaded || !newAdSameAsNew)
		{
			if (adUri == null)
			{
				if (newAdloaded)
				{
					synchronized (newAds)
					{
						newAds[AD_NEXT] = null;
					}

					GetAdSystem().AddCallback(new Runnable()
					{
						@Override
						public void run()
						{
							if (listener != null)
								listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.EXPIRED);
						}
					});
				}
			}
			else
			{
				Communicator().PushTask(new Runnable()
				{
					@Override
					@WorkerThread
					public void run()
					{
						URL link;
						try
						{
							link = new URL(adUri);
						} catch (MalformedURLException e)
						{
							return;
						}

						// A missing AdPkgMD5 becomes "NO_HASH", so Build is not rejected and the
						// marker file is named NO_HASH.hash.
						AdContentCustom ad = new AdContentCustom.Factory().ObvovelInterstitial(ObvovelInterstitial.this).Link(link).InstallLink(Uri.parse(json.optString("FeatureLink")))
								.Hash(json.optString("AdPkgMD5", "NO_HASH")).Build();
						if (ad == null)
							return;

						// The ad is stored even on failure; its null localeData makes ShowCustom
						// refuse it and makes the next Refresh try again.
						boolean success = ad.LoadWithLocale(language, (String) parameters.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES));

						synchronized (newAds)
						{
							newAds[AD_NEXT] = ad;
						}

						if (success)
						{
							GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (listener != null)
										listener.OnObvovelInterstitialCustomReloaded();
								}
							});
						} else
						{
							GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (listener != null)
										listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LOAD_FAILED);
								}
							});
						}
					}
				}, 0);
			}
		} else if (newAdShouldCallReload)
		{
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
						listener.OnObvovelInterstitialCustomReloaded();
				}
			});
		}
	}

	/**
	 * Replays cached data with refreshId 0, and only while the preference flag is set; after an
	 * Install click clears it, cached data is skipped until a new Refresh.
	 */
	@Override
	protected void RefreshFromCache(@NonNull JSONObject data, long timeSaved, long timeDiff)
	{
		//!mainThread

		if (ShouldRefreshFromCache())
		{
			Refresh(0, data);
		}
	}

	/**
	 * Does nothing when the language is unchanged or the preference flag is clear. Otherwise it
	 * flags the default ad for rebuild, reports it removed, and reloads the custom next ad in the
	 * new language on a worker task.
	 */
	@Override
	protected void OnLanguageChanged(@NonNull final String lang)
	{
		//mainThread

		if (lang.compareTo(language) == 0)
			return;

		language = lang;
		if (ShouldRefreshFromCache())
		{
			languageChanged = true;

			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null)
						listener.OnObvovelInterstitialRemoved(ERemoveReason.LANGUAGE_CHANGED);
				}
			});

			Communicator().PushTask(new Runnable()
			{
				@Override
				@WorkerThread
				public void run()
				{
					// The download runs outside the newAds lock, so the main thread's ShowCustom
					// and RemoveNewStyleAdView do not wait for it; the ad guards its own loading.
					final AdContentCustom ad;
					synchronized (newAds)
					{
						ad = newAds[AD_NEXT];
					}
					if (ad == null)
						return;

					GetAdSystem().AddCallback(new Runnable()
					{
						@Override
						public void run()
						{
							if (listener != null)
								listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LANGUAGE_CHANGED);
						}
					});

					// On failure localeData stays null, cleared at the start of LoadWithLocale, so
					// ShowCustom refuses the ad until a later load succeeds.
					if (ad.LoadWithLocale(lang, (String) parameters.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES)))
					{
						ad.shouldCallbackReload = false;

						GetAdSystem().AddCallback(new Runnable()
						{
							@Override
							public void run()
							{
								if (listener != null)
									listener.OnObvovelInterstitialCustomReloaded();
							}
						});
					}
				}
			}, 0);
		}
	}
}

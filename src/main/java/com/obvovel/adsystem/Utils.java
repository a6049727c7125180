/*
 * Static helpers for hex encoding, pruning weakly referenced collections, running work on the
 * Android main thread, rounding bitmap corners, a connectivity check, lenient reading, writing,
 * copying and merging of org.json objects, and reading a stream into a string. The JSON helpers
 * report failure with null or false results rather than exceptions.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
@Keep public class Utils
{
	// Masking with 0xff treats each byte as 0..255, and values under 0x10 get a leading zero, so
	// every byte gives exactly two lowercase digits. For example, 0x0A gives "0a" and -1 gives
	// "ff".
	@CheckResult protected static String AsHex(byte[] buf)
	{
		StringBuilder strbuf = new StringBuilder(buf.length * 2);
		for(byte aBuf : buf)
		{
			if(((int) aBuf & 0xff) < 0x10) strbuf.append("0");
			strbuf.append(Long.toString((int) aBuf & 0xff, 16));
		}
		return strbuf.toString();
	}

	// Return true to have ForEach remove the element.
	public interface Action<T>
	{
		boolean perform(T element);
	}

	// Always returns false, so ForEach never removes on the action's account.
	public abstract static class SimpleAction<T> implements Action<T>
	{
		@Override public final boolean perform(T element)
		{
			simplePerform(element);
			return false;
		}

		protected abstract void simplePerform(T element);
	}

	// Removes, through the iterator, each entry whose referent has been collected or for which the
	// action returns true, and returns the removed references. The collection's iterator must
	// support remove.
	public static <T> Set<WeakReference<T>> ForEach(Collection<WeakReference<T>> collection, Action<T> action)
	{
		Set<WeakReference<T>> removed = new HashSet<>();

		T element;

		Iterator<WeakReference<T>> it = collection.iterator();
		while(it.hasNext())
		{
			WeakReference<T> ref = it.next();
			element = ref.get();

			if(element == null || action.perform(element))
			{
				it.remove();
				removed.add(ref);
			}
		}

		return removed;
	}

	// Runs the action directly on the main thread. Otherwise the action is posted and the caller
	// blocks until it has finished.
	public static void RunOnUiThreadSync(final Activity activity, final Runnable action)
	{
		if(Looper.getMainLooper().getThread() == Thread.currentThread()) action.run();
		else
		{
			final AtomicBoolean completed = new AtomicBoolean(false);

			Runnable r = new Runnable()
			{
				@Override public void run()
				{
					action.run();

					completed.set(true);

					// noinspection SynchronizeOnNonFinalField
					synchronized(this)
					{
						//noinspection NotifyCalledOnCondition
						notify();
					}
				}
			};

			// noinspection SynchronizeOnNonFinalField
			synchronized(r)
			{
				// The monitor of r is held while posting, and wait releases it, so the UI thread's
				// notify cannot happen before the wait. The completed flag guards against spurious
				// wakeups. If interrupted, the method returns without waiting further.
				activity.runOnUiThread(r);
				try { while(!completed.get()) r.wait(); } catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	// Runs immediately on the main thread, otherwise only queues the runnable and returns.
	public static void RunOnUiThreadAsync(Activity activity, @NonNull Runnable runnable)
	{
		if(Looper.getMainLooper().getThread() == Thread.currentThread()) runnable.run();
		else activity.runOnUiThread(runnable);
	}

	// Scales to width by height, draws an opaque rounded rectangle with radius 12, then draws the
	// bitmap with SRC_IN, which keeps bitmap pixels only where the rectangle was drawn.
	@CheckResult @NonNull
	public static Bitmap GetRoundedCornerBitmap(@NonNull Bitmap src, int width, int height)
	{
		Bitmap bitmap = Bitmap.createScaledBitmap(src, width, height, true);

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 12;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	// Checks only that an active network exists, not that it is connected.
	@CheckResult public static boolean IsInternetAvailable(Activity activity)
	{
		return ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
	}

	// When getInt throws, the value's string form is parsed with Integer.valueOf. A missing key or
	// unparseable text yields fallback.
	@CheckResult public static int OptIntFormJson(@NonNull JSONObject obj, @NonNull String name, int fallback)
	{
		try { return obj.getInt(name); }
		catch(JSONException ignored)
		{
			String s = obj.optString(name, null);
			if(s != null)
			{
				try { return Integer.valueOf(s); }
				catch(NumberFormatException ignoredFormat) {}
			}

			return fallback;
		}
	}

	@CheckResult public static long OptLongFormJson(@NonNull JSONObject obj, @NonNull String name, long fallback)
	{
		try { return obj.getLong(name); }
		catch(JSONException ignored)
		{
			String s = obj.optString(name, null);
			if(s != null)
			{
				try { return Long.valueOf(s); }
				catch(NumberFormatException ignoredFormat) {}
			}

			return fallback;
		}
	}

	@CheckResult @Nullable public static JSONObject JSONParse(@NonNull String json)
	{
		try { return new JSONObject(json); } catch(JSONException ignored) {}
		return null;
	}

	@CheckResult @Nullable public static JSONArray JSONParseArray(@NonNull String json)
	{
		try { return new JSONArray(json); } catch(JSONException ignored) {}
		return null;
	}

	// Returns false instead of propagating the JSONException from put.
	public static boolean JSONPut(@NonNull JSONObject object, @NonNull String key, @Nullable Object value)
	{
		try
		{
			object.put(key, value);
			return true;
		}
		catch(JSONException ignored) {}
		return false;
	}

	@CheckResult @NonNull public static JSONObject JSONEmptyIfNull(@Nullable JSONObject object)
	{
		return object == null ? new JSONObject() : object;
	}

	// Each element is cast to Provider. If the object already holds a "providers" object, it is
	// modified in place, so a failure midway still leaves the earlier providers' changes.
	public static <Type> boolean JSONExtendParams(@NonNull JSONObject object, @NonNull Type[] providers)
	{
		JSONObject params = object.optJSONObject("providers");
		if(params == null) params = new JSONObject();

		for(Type type : providers)
		{
			Provider provider = (Provider) type;
			if(!JSONExtendProviderParams(params, provider)) return false;
		}

		return JSONPut(object, "providers", params);
	}

	// The provider receives its existing entry, or null, and its result replaces that entry.
	public static boolean JSONExtendProviderParams(@NonNull JSONObject object, @NonNull Provider provider)
	{
		try
		{
			object.put(provider.GetName(), provider.GetParameters(object.optJSONObject(provider.GetName())));
		}
		catch(JSONException ignored) { return false; }
		return true;
	}

	// names() returns null for an object with no keys, hence the empty array.
	@CheckResult @NonNull public static String[] GetJSONNames(@NonNull JSONObject object)
	{
		JSONArray names = object.names();
		if(names == null) return new String[0];
		int len = names.length();
		String[] array = new String[len];
		for(int i = 0; i < len; ++i) array[i] = names.opt(i).toString();
		return array;
	}

	// A top-level copy: nested objects and arrays are shared with the source.
	@CheckResult @Nullable public static JSONObject JSONCopy(@NonNull JSONObject object)
	{
		try { return new JSONObject(object, GetJSONNames(object)); } catch(JSONException ignored) {}
		return null;
	}

	// Keys of extension win, and keys of original are added only where absent. For example,
	// original {"x":1,"y":2} with extension {"y":5} gives {"y":5,"x":1}. With allowMutation the
	// extension itself is modified and returned.
	@CheckResult @NonNull public static JSONObject JSONExtend(@NonNull JSONObject original, @NonNull JSONObject extension, boolean allowMutation)
	{
		JSONObject all;

		if(allowMutation) all = extension;
		else all = JSONCopy(extension);

		Assert.assertNotNull(all);

		Iterator<String> it = original.keys();
		while(it.hasNext())
		{
			String key = it.next();
			if(!all.has(key)) JSONPut(all, key, original.opt(key));
		}
		return all;
	}

	@CheckResult @NonNull public static JSONObject JSONExtend(@NonNull JSONObject original, @NonNull JSONObject extension)
	{
		return JSONExtend(original, extension, false);
	}

	// Decodes UTF-8 in 512-char chunks until end of stream and leaves closing the stream to the
	// caller.
	@CheckResult @NonNull public static String InputStreamToString(@NonNull InputStream is) throws IOException
	{
		Reader in = new InputStreamReader(is, "UTF8");
		StringWriter out = new StringWriter();
		char[] buffer = new char[512];
		for(; ; )
		{
			int rsz = in.read(buffer);
			if(rsz < 0) break;
			out.write(buffer, 0, rsz);
		}
		return out.toString();
	}
}

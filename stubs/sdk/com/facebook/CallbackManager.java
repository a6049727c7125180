// Stand-in for the Facebook SDK's CallbackManager (sign-in is not rebuilt): the login and the
// dialogs start an activity for a result, and the result that comes back is turned into the
// registered callback here.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager
{
	public interface ResultHandler
	{
		void onActivityResult(int resultCode, Intent data);
	}

	public static class Factory
	{
		public static CallbackManager create() { return new CallbackManager(); }
	}

	private final Map<Integer, ResultHandler> handlers = new HashMap<>();

	public void register(int requestCode, ResultHandler handler) { handlers.put(requestCode, handler); }

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ResultHandler handler = handlers.get(requestCode);
		if(handler == null) return false;
		handler.onActivityResult(resultCode, data);
		return true;
	}

	/** RESULT_OK with an "error" extra is an error, RESULT_OK otherwise a success, any other code a cancel. */
	public static <T> void deliver(int resultCode, Intent data, FacebookCallback<T> callback, T result)
	{
		if(resultCode != android.app.Activity.RESULT_OK || data == null) callback.onCancel();
		else if(data.hasExtra("error")) callback.onError(new FacebookException(data.getStringExtra("error")));
		else callback.onSuccess(result);
	}
}

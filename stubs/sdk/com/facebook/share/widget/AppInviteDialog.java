// Stand-in for the Facebook SDK's app invite dialog (sign-in is not rebuilt): show starts the
// invite screen for a result, and the result reaches the registered callback (see
// CallbackManager.deliver).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog
{
	public static final int REQUEST_CODE = 64213;
	public static final String ACTION_INVITE = "com.facebook.APP_INVITE";

	public static class Result
	{
		private final Bundle data;

		Result(Bundle data) { this.data = data; }

		public Bundle getData() { return data; }
		@Override public String toString() { return "AppInviteDialog.Result" + data; }
	}

	private final Activity activity;

	public AppInviteDialog(Activity activity) { this.activity = activity; }

	/**
	 * Always true here; the real SDK checks whether the dialog can be shown on the device.
	 */
	public static boolean canShow() { return true; }

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback)
	{
		callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler()
		{
			@Override public void onActivityResult(int resultCode, Intent data)
			{
				CallbackManager.deliver(resultCode, data, callback, new Result(data == null ? null : data.getExtras()));
			}
		});
	}

	public void show(AppInviteContent content)
	{
		Intent intent = new Intent(ACTION_INVITE);
		intent.putExtra("applink_url", content.getApplinkUrl());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}

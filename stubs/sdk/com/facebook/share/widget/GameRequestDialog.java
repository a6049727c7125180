// Stand-in for the Facebook SDK's game request dialog (sign-in is not rebuilt): show starts the
// request screen for a result; a result with the extras "request" and "to" (the recipients)
// reaches the registered callback (see CallbackManager.deliver).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog
{
	public static final int REQUEST_CODE = 64214;
	public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";

	public static class Result
	{
		private final String requestId;
		private final List<String> recipients;

		Result(String requestId, List<String> recipients)
		{
			this.requestId = requestId;
			this.recipients = recipients;
		}

		public String getRequestId() { return requestId; }
		public List<String> getRequestRecipients() { return recipients; }
		@Override public String toString() { return "GameRequestDialog.Result " + requestId + " to " + recipients; }
	}

	private final Activity activity;

	public GameRequestDialog(Activity activity) { this.activity = activity; }

	public static boolean canShow() { return true; }

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback)
	{
		callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler()
		{
			@Override public void onActivityResult(int resultCode, Intent data)
			{
				List<String> to = data == null ? null : data.getStringArrayListExtra("to");
				CallbackManager.deliver(resultCode, data, callback,
					new Result(data == null ? null : data.getStringExtra("request"), to != null ? to : new ArrayList<String>()));
			}
		});
	}

	/**
	 * Unlike the SDK, which opens Facebook's own request dialog, this starts whatever activity
	 * answers to ACTION_GAME_REQUEST and passes the content as extras.
	 */
	public void show(GameRequestContent content)
	{
		Intent intent = new Intent(ACTION_GAME_REQUEST);
		intent.putExtra("title", content.getTitle());
		intent.putExtra("message", content.getMessage());
		intent.putExtra("data", content.getData());
		if(content.getRecipients() != null) intent.putStringArrayListExtra("to", new ArrayList<>(content.getRecipients()));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}

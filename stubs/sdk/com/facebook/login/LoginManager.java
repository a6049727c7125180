// Stand-in for the Facebook SDK's LoginManager (sign-in is not rebuilt): the login starts the
// login screen for a result, as on a phone. The result that comes back (RESULT_OK with the extras
// "access_token", "user_id", "permissions" and optionally "declined_permissions", or "error")
// sets the current token and reaches the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class LoginManager
{
	public static final int REQUEST_CODE = 64206;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";

	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() { return instance; }

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler()
		{
			@Override public void onActivityResult(int resultCode, Intent data)
			{
				LoginResult result = null;
				if(resultCode == Activity.RESULT_OK && data != null && !data.hasExtra("error"))
				{
					ArrayList<String> granted = data.getStringArrayListExtra("permissions");
					ArrayList<String> declined = data.getStringArrayListExtra("declined_permissions");
					AccessToken token = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"),
						new HashSet<>(granted != null ? granted : new ArrayList<String>()),
						new HashSet<>(declined != null ? declined : new ArrayList<String>()),
						new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
					AccessToken.setCurrentAccessToken(token);
					result = new LoginResult(token);
				}
				CallbackManager.deliver(resultCode, data, callback, result);
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
	}
}

// Stand-in for Google Play services' GooglePlayServicesUtil (the services are not rebuilt): the
// error dialog is a plain alert naming the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil
{
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity)
			.setTitle("Google Play services")
			.setMessage("Google Play services are not available (error " + errorCode + ").")
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}

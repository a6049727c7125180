package com.seldera.gear;

import android.content.Intent;
import android.os.Bundle;

// The engine's optional billing hook; GearActivity forwards its lifecycle to the instance when
// there is one. This game bills through its own InAppCommunicator, so none is made.
public class Billing
{
	/**
	 * Nothing here sets this field, so Instance() returns null and callers must check before
	 * forwarding.
	 */
	static Billing s_instance = null;
	
	public static Billing Instance()
	{
		return s_instance;
	}
	
	/**
	 * These hooks are empty, so lifecycle calls forwarded here do nothing.
	 */
	public void onCreate( Bundle savedInstanceState ) {}
	public void onResume() {}
	public void onPause() {}
	public void onDestroy() {}
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {}
}

package com.seldera.gear;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

// Input connection of the game view: text comes in as raw key events, handled in
// GearActivity.dispatchKeyEvent.
class MyInputConnection extends BaseInputConnection
{
	MyInputConnection( View targetView, boolean fullEditor )
	{
		// Both arguments pass straight to BaseInputConnection, and nothing is overridden.
		super( targetView, fullEditor );
	}
}

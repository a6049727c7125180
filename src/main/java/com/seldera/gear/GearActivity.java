/*
 * Hosts the game in one full-screen Android activity: onCreate stores the instance in a static
 * field, measures the screen, reads the debuggable flag, checks for OpenGL ES 2.0 and then builds
 * a RelativeLayout holding one GearView. Lifecycle callbacks call the optional Billing singleton
 * first and then the static GameLoop, which is paused on pause, resumed on resume and exited on
 * destroy. Key events go through the game loop: Back asks native code first and may open an exit
 * dialog, and other keys edit the shared on-screen-keyboard text. Static getters give other
 * classes the instance, view, root, debug flag and screen diagonal.
 */
package com.seldera.gear;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Activity class to manage the views and application lifecycle.
public class GearActivity extends Activity
{
	/**
	 * Set at the start of onCreate and never cleared here; getInstance, getView and getRoot return
	 * null until then.
	 */
	static GearActivity s_me = null;
	static boolean      s_debuggable = false;
	/**
	 * Screen diagonal in inches, computed in onCreate; it stays 10 until the first onCreate runs.
	 */
	static float        s_diagonal = 10.f;
	
	// right now we need just one view that covers the entire screen
	// TODO: multiple views?
	GearView		  m_view = null;
	RelativeLayout    m_root = null;
	
	boolean			  m_killAppOnClose = true;
	
	/**
	 * The exit dialog reads these fields when it is built, so setExitTexts takes effect at the
	 * next Back press.
	 */
	String			  m_strExitText       = "Exit game?";
	String            m_strExitButton     = "Exit";
	String            m_strContinueButton = "Continue";
	
	public static GearActivity getInstance()
	{
		return s_me;
	}
	
	boolean m_bPortrait = false; // initial value
	
	// this ctor sets the initial orientation and whether the on-screen keyboard is needed
	public GearActivity( boolean startPortrait, boolean needsOSK )
	{
		// setNeedsOSK is static, so the keyboard choice applies to every GearView, not just this
		// activity's.
		m_bPortrait = startPortrait;
		GearView.setNeedsOSK( needsOSK );
	}
	
	// default constructor doesn't rotate
	public GearActivity()
	{
	}	
	
	public static GearView getView()
	{
		return GearActivity.s_me == null ? null : GearActivity.s_me.m_view;
	}
	
	public static RelativeLayout getRoot()
	{
		return GearActivity.s_me == null ? null : GearActivity.s_me.m_root;
	}
	
	public void setExitTexts( String text, String btYes, String btNo )
	{
		m_strExitText = text;
		m_strExitButton = btYes;
		m_strContinueButton = btNo;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		GameLoop.Sleep( 1 );
		
		// Stored first so the getInstance calls later in this method and in the dialog callbacks
		// see this activity.
		s_me = this;
		
		System.out.println( "Activity create" );
		
		// Window features must be requested before setContentView adds content, which happens
		// further down.
		getWindow().requestFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN );		
	
		DisplayMetrics dm = new DisplayMetrics();	
		getWindowManager().getDefaultDisplay().getMetrics( dm );
		System.out.println( "Density: "+dm.densityDpi+"DPI" );
	
		// Worked example: 1080x1920 pixels at 400 dpi on both axes gives 2.7 and 4.8 inches, so
		// the diagonal is sqrt(7.29 + 23.04), about 5.51 inches.
		float wi = (float)dm.widthPixels  / dm.xdpi;
		float hi = (float)dm.heightPixels / dm.ydpi;
		s_diagonal = (float)Math.sqrt(wi*wi+hi*hi);
		
		// Applies the orientation chosen by the constructor; the default constructor leaves it
		// false, which means landscape.
		SetPortrait( m_bPortrait );
		
		s_debuggable = false;
		PackageManager pm = GearActivity.getInstance().getPackageManager();
		try 
		{
			ApplicationInfo ai = pm.getApplicationInfo( GearActivity.getInstance().getPackageName(), 0 );
			// Reads the debuggable bit of this package's own ApplicationInfo; if the lookup
			// throws, the flag stays false.
			s_debuggable =  0!=(ai.flags&ApplicationInfo.FLAG_DEBUGGABLE);
			System.out.println( s_debuggable ? "debug":"release" );
		} 
		catch ( Exception e ) 
		{
			System.out.println( "Failed to read debuggable: "+e );
		}
	
		
		// check for OpenGL features
		ActivityManager am = (ActivityManager)getSystemService( Context.ACTIVITY_SERVICE );
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		System.out.println( String.format("OpenGL 0x%08X", info.reqGlEsVersion) );
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x00020000 is ES 2.0;
		// below that only a fatal dialog is shown and no view or layout is created.
		if( info.reqGlEsVersion < 0x00020000 )
		{
			// device doesn't support OpenGL ES 2.0
			runOnUiThread( new Runnable() 
			{
				public void run() 
				{
					new AlertDialog.Builder( GearActivity.getInstance() ).setTitle( "Fatal error" )
						.setMessage( "This device has no support for OpenGL ES 2.0" )
						.setNeutralButton( "Exit", new DialogInterface.OnClickListener()
						{	public void onClick( DialogInterface dialog, int id )
							{	GearActivity.getInstance().setResult(RESULT_CANCELED);
								GearActivity.getInstance().finish();		    	  				    	  			    	  
							}
						}).show();
				}
			});									
		}
		else
		{
			// Views are built once per activity instance, so a second onCreate on the same object
			// reuses them.
			if( m_view == null )
			{
				m_root = new RelativeLayout( this );
				m_view = new GearView( this );
				m_root.addView( m_view );		
			}
			setContentView( m_root );
			
			{
				// Billing.Instance may return null, and then billing is skipped; every lifecycle
				// callback below uses the same guard.
				Billing b = Billing.Instance();
				if(null != b) 
				{
					b.onCreate(savedInstanceState);
				}	
			}
		}
	}
	
	public void SetPortrait( boolean bPortrait )
	{
		synchronized (this)
		{
			m_bPortrait = bPortrait;
			// The sensor variants let the screen follow the device between the two portrait or the
			// two landscape directions.
			setRequestedOrientation( 
				bPortrait?
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
		}
	}
	
	public boolean IsPortrait()
	{
		return m_bPortrait;
	}

	@Override
	protected void onResume() 
	{
		System.out.println( "onResume" );
		super.onResume();
		// While the game loop reports itself locked, this blocks the calling thread, polling once
		// per second, before anything else resumes; afterwards the loop may ask for the task to be
		// sent to the background.
		if( GameLoop.IsLocked() )
		{
			System.out.println( "locked" );
			while( GameLoop.IsLocked() )
			{
				GameLoop.Sleep( 1000 );
			}
			if( GameLoop.ShouldForceMinimizeOnResume() ) //gameloop lock
			{
				GearActivity.getInstance().moveTaskToBack( true );
			}
		}
		
		{
			Billing b = Billing.Instance();
			if(null != b) 
			{
				b.onResume();
			}	
		}
		
		// Billing is resumed before the game loop, and onPause likewise pauses Billing before the
		// loop.
		GameLoop.Resume();
	}

	@Override
	protected void onPause() 
	{
		System.out.println( "onPause" );
		super.onPause();
		
		{
			Billing b = Billing.Instance();
			if(null != b) 
			{
				b.onPause();
			}	
		}
		
		GameLoop.Pause();
	}

	@Override
	protected void onDestroy() 
	{
		System.out.println( "onDestroy" );
		
		{
			Billing b = Billing.Instance();
			if(null != b) 
			{
				b.onDestroy();
			}
		}
		
		// The game loop is told to exit after Billing is shut down and before the framework's own
		// onDestroy runs.
		GameLoop.Exit();
		super.onDestroy();
	}
	
	@Override
	protected void onStop() 
	{
		System.out.println( "onStop" );		
		super.onStop();
	}
	
	@Override
	protected void onRestart() 
	{
		System.out.println( "onRestart" );		
		super.onRestart();
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		try 
		{
			// Billing is found by reflection here, so if the class or either method is absent the
			// result is dropped without any error.
			Class clazz = Class.forName( "com.seldera.gear.Billing" );
			Method mInstance = clazz.getMethod( "Instance" );
			Method mOAR = clazz.getMethod( "onActivityResult", int.class, int.class, Intent.class );
			
			Object instance = mInstance.invoke( null );
			if( null != instance )
			{
				// The result is forwarded only when Billing.Instance returned an object.
				mOAR.invoke( instance, requestCode, resultCode, data );
			}
		} 
		catch ( ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e ) 
		{
		}
	}

	public static native void setKillAppOnExit( boolean kill );
	
	@Override
    public boolean dispatchKeyEvent( final KeyEvent event ) 
	{
		boolean dispatch = true;
		// Without a running game loop, Back is swallowed (true is returned without dispatching)
		// and every other key goes to the framework.
		if( null == GameLoop.s_theLoop )
		{
			if( KeyEvent.KEYCODE_BACK != event.getKeyCode() )
			{
			    dispatch = super.dispatchKeyEvent( event );
			}
		}
		else
		{
			System.out.println( event.getKeyCode()  );
			int iCode = event.getKeyCode();
		    // Only key-down events are inspected; key-up events, including those for Back, go
		    // straight to super below.
		    if( event.getAction() == KeyEvent.ACTION_DOWN )
		    {
		    	switch( iCode )
		    	{
		    		case KeyEvent.KEYCODE_BACK: 
		    		{
		    			// Auto-repeated Back presses are consumed without any effect.
		    			if( event.getRepeatCount() > 0 )
		    			{
		    				//ignore long-presses
		    				return dispatch;
		    			}
		    			else if(!GameLoop.s_theLoop.nativeProcessBack()) //ask application to handle it?
		    			{
		    				// Pausing first keeps the game still while the dialog is open;
		    				// Continue only dismisses the dialog and does not resume anything
		    				// here.
		    				GameLoop.s_theLoop.nativeShouldPause(); //pause the game
		    				runOnUiThread( new Runnable() 
		    				{
		    					public void run() 
		    					{
		    						new AlertDialog.Builder( GearActivity.getInstance() ).setMessage( m_strExitText )
	    						    .setPositiveButton( m_strExitButton, new DialogInterface.OnClickListener()
	    						    { 
		    					    	public void onClick( DialogInterface dialog, int id )
		    					    	{	    
		    					    		// finish runs on the game loop's next tick instead of
		    					    		// directly inside the click handler.
		    					    		GameLoop.RunOnNextTick(  new Runnable() 
		    								{
		    									public void run()
		    									{
		    										GearActivity.getInstance().setResult(RESULT_CANCELED);
		    										GearActivity.getInstance().finish();		    	  				    	  
		    									}
		    								});					    	  
		    					    	}
		    					    } ).setNegativeButton( m_strContinueButton, null ).show();
		    					}
		    				} );
		    				// the dialog asks; the framework's own Back handling would finish anyway
		    				return dispatch;
		    			}
		    			else
		    			{
		    				// handled by the application
		    				return dispatch;
		    			}
		    		}
		    		case KeyEvent.KEYCODE_ENTER:
		    			if( GameLoop.s_theLoop.IsOSKVisible() ) 				    		
		    			{
		    				// Enter appends a newline to the shared keyboard text, but only while
		    				// the keyboard is visible.
		    				GameLoop.s_strTextOSK+="\n";
		    			}
		    			break;
		    		case KeyEvent.KEYCODE_DEL:
		    			if(GameLoop.s_theLoop.IsOSKVisible()) //delete
		    			{
		    				int len=GameLoop.s_strTextOSK.length(); 
		    				// Removes the last character: "abc" becomes "ab", and an empty string
		    				// stays empty.
		    				if(len>0) GameLoop.s_strTextOSK=GameLoop.s_strTextOSK.substring(0,len-1); 
		    			}
		    			break;
		    		case KeyEvent.KEYCODE_POWER: //power pressed
		    			GameLoop.s_theLoop.nativeShouldPause(); //pause the game
		    			break;
		    		default:
		    		    if(GameLoop.s_theLoop.IsOSKVisible()) //unicode char was entered
		    		    {
		    				int unicodeChar = event.getUnicodeChar();			    				
		    			    // A character is appended only if it is nonzero and differs from
		    			    // s_strLastUnicode; with s_strLastUnicode "a", typing 'a' adds nothing
		    			    // while 'b' is appended.
		    			    if( 0 != unicodeChar && GameLoop.s_strLastUnicode.compareTo( ""+(char)unicodeChar ) != 0 )
		    			    {
		    			    	GameLoop.s_strTextOSK+=(char)unicodeChar;
		    			    }
		    		    }		    	
		    			break;
		    	}				    	
		    }
			// Key-downs handled above still reach the framework after the text edits.
			dispatch = super.dispatchKeyEvent( event );
		}
		
		return dispatch;
	}	
	
	// hook for derived classes; does nothing by default
	protected void onBindNatives()
	{
		
	}
	
	protected void processError( final String txt )
	{
		// Posting to the UI thread lets this be called from any thread; the dialog's single button
		// only dismisses it.
		runOnUiThread( new Runnable() 
		{
			public void run() 
			{
				new AlertDialog.Builder( GearActivity.getInstance() ).setTitle( "Fatal error" )
				.setMessage( txt )
				.setNeutralButton( ":(", null ).show();
			}
		});
	}
	
	public static boolean isDebuggable()
	{
		return s_debuggable;
	}

	public static float diagonalInInches() 
	{
		return s_diagonal;
	}
}

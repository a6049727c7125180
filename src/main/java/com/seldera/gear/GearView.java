/*
 * A full-screen SurfaceView that owns the static GameLoop: the first surface creation builds and
 * starts it, and later surface events turn its rendering on and off and pass size changes to it.
 * Touch points and soft keyboard input also go from this view to the loop.
 */
package com.seldera.gear;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class GearView extends SurfaceView implements SurfaceHolder.Callback 
{	
	public static GameLoop s_loop = null;
	
	private static boolean s_needsOSK = true;
	
	public GearView( Context cont )
	{
		super( cont );
		getHolder().addCallback( this );
		getHolder().setFormat( PixelFormat.RGBA_8888 );
		setId( 1337 );
		setFocusable( true );
		setFocusableInTouchMode( true );	
	}

	public static void setNeedsOSK( boolean needsOSK )
	{
		s_needsOSK = needsOSK;
	}
	
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) 
	{
		if( s_loop != null )
		{
			s_loop.SetSize( width, height );
		}
	}
	public void surfaceCreated( SurfaceHolder holder ) 
	{		
		System.out.println( "surfaceCreated" );
		if( s_loop == null )
		{
			// The loop is created only once and survives surface recreation; each new surface just
			// re-enables rendering.
			s_loop = new GameLoop( holder );
			s_loop.start();
		}
		s_loop.CanRender( true );
	}

	public void surfaceDestroyed( SurfaceHolder holder ) 
	{
		System.out.println( "surfaceDestroyed" );
		s_loop.CanRender( false );
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent e )
	{
		boolean handled;
		
		if( null == s_loop ) return super.onTouchEvent( e );
		
		switch( e.getActionMasked() )
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			{
				// Coordinates are packed as x0, y0, x1, y1 and so on, so two fingers give an array
				// of length 4.
				float[] xy = new float[ 2*e.getPointerCount() ];
				for(int i=0;i<e.getPointerCount();i++)
				{
					xy[2*i]  =e.getX(i);
					xy[2*i+1]=e.getY(i);
				}
				s_loop.nativeUpdateTouchData( xy );
			}
			handled = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			{
				// An empty array tells the loop that no pointer is down.
				float[] xy = new float[ 0 ];
				s_loop.nativeUpdateTouchData( xy );
			}
			handled=true;
			break;
		default:
			// Other masked actions, such as a secondary pointer going down or up, are consumed
			// without a touch update.
			handled = true;
		} 
		
		return handled;
	}
	
	@Override
	public boolean onCheckIsTextEditor()
	{
		// The view reports itself as a text editor only when s_needsOSK is set.
		return s_needsOSK;
	}

	@Override
	public InputConnection onCreateInputConnection( EditorInfo outAttrs )
	{
		System.out.println( "onCreateInputConnection" );
		outAttrs.actionLabel="";
		// TYPE_NULL asks the keyboard to send plain key events rather than edit text.
		outAttrs.inputType=EditorInfo.TYPE_NULL;
		outAttrs.imeOptions=EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
		return new MyInputConnection( this, false );
	}
	
	@Override
	public boolean onKeyPreIme( int keyCode, KeyEvent event )
	{
		boolean handled;
		// if using IME, you might want to dismiss the OSK on back button press
			if( null != GameLoop.s_theLoop && !GameLoop.s_theLoop.m_abPaused.get() && GameLoop.s_theLoop.IsOSKVisible() )
			{
				if( event.getAction() == KeyEvent.ACTION_DOWN )
				{
					if( keyCode == KeyEvent.KEYCODE_BACK )
					{
						GameLoop.s_theLoop.HideOSK(); //don't exit out
						handled = true;
					}
					else
					{
						handled = super.onKeyPreIme( keyCode, event );
					}
				}
				else
				{
					handled = super.onKeyPreIme( keyCode, event );
				}
			}
			else
			{
				handled =  super.onKeyPreIme( keyCode, event );        	
			}
		return handled;
	}	
}

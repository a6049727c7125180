package com.seldera.gear;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

// The game's loop thread, made on the view's surface: it runs the work queued for the next tick
// and owns the background audio while it lives.
public class GameLoop extends Thread
{
	public static GameLoop s_theLoop = null;
	
	// text typed on the on-screen keyboard, and the last character the native side recorded
	public static String s_strTextOSK = "";
	public static String s_strLastUnicode = "";
	
	// set by the native side while the game must not be interrupted, and when the task should go
	// to the background once it is released
	public static volatile boolean s_bLocked = false;
	public static volatile boolean s_bForceMinimizeOnResume = false;
	
	// work queued before the loop exists waits here and runs on its first tick
	private static final ConcurrentLinkedQueue<Runnable> s_tasks = new ConcurrentLinkedQueue<Runnable>();
	
	public final AtomicBoolean m_abPaused = new AtomicBoolean( false );
	// set by the native side while the on-screen keyboard shows
	public volatile boolean m_bOSKVisible = false;
	
	private final SurfaceHolder m_holder;
	private final AtomicBoolean m_abExit = new AtomicBoolean( false );
	volatile boolean m_bCanRender = false;
	int m_width = 0;
	int m_height = 0;
	
	public native boolean nativeProcessBack();
	public native void nativeShouldPause();
	public native void nativeUpdateTouchData( float[] xy );
	
	public GameLoop( SurfaceHolder holder )
	{
		super( "GameLoop" );
		m_holder = holder;
	}
	
	@Override
	public void run()
	{
		// Published first so that Pause and Resume reach this loop while it runs. It is cleared
		// again on the way out.
		s_theLoop = this;
		GearAudio.init();
		while( !m_abExit.get() )
		{
			Runnable task;
			// Drains every queued task each tick, but stops as soon as exit is asked. Tasks left
			// over stay queued.
			while( !m_abExit.get() && ( task = s_tasks.poll() ) != null )
			{
				task.run();
			}
			// Sleeps 16 ms, roughly 60 ticks a second, while running. It sleeps 50 ms while paused
			// or while there is no surface to render to.
			Sleep( m_abPaused.get() || !m_bCanRender ? 50 : 16 );
		}
		GearAudio.exit();
		// Clears the view's reference only if it still points at this loop, so a newer loop is not
		// lost.
		if( GearView.s_loop == this )
		{
			GearView.s_loop = null;
		}
		s_theLoop = null;
	}
	
	/**
	 * Can be called from any thread because the queue is concurrent. The task runs on the loop
	 * thread at its next tick.
	 */
	public static void RunOnNextTick( Runnable task )
	{
		s_tasks.add( task );
	}
	
	public static void Sleep( int milliseconds )
	{
		try
		{
			Thread.sleep( milliseconds );
		}
		catch( InterruptedException e )
		{
		}
	}
	
	public static boolean IsLocked()
	{
		return s_bLocked;
	}
	
	public static boolean ShouldForceMinimizeOnResume()
	{
		return s_bForceMinimizeOnResume;
	}
	
	public static void Pause()
	{
		// A pause asked before the loop has started reaches nothing and is dropped.
		if( s_theLoop != null )
		{
			s_theLoop.m_abPaused.set( true );
		}
	}
	
	public static void Resume()
	{
		if( s_theLoop != null )
		{
			s_theLoop.m_abPaused.set( false );
		}
	}
	
	// ends the loop thread and waits for it, so no loop outlives the activity
	public static void Exit()
	{
		// Prefers the view's loop and falls back to the running one.
		GameLoop loop = GearView.s_loop != null ? GearView.s_loop : s_theLoop;
		if( loop != null )
		{
			loop.m_abExit.set( true );
			try
			{
				// Waits at most 2 s. A loop still busy in a task after that keeps running.
				loop.join( 2000 );
			}
			catch( InterruptedException e )
			{
			}
		}
	}
	
	public void SetSize( int width, int height )
	{
		m_width = width;
		m_height = height;
	}
	
	public void CanRender( boolean canRender )
	{
		m_bCanRender = canRender;
	}
	
	public boolean IsOSKVisible()
	{
		return m_bOSKVisible;
	}
	
	public void HideOSK()
	{
		// The flag is cleared even when there is no view to hide the keyboard from.
		m_bOSKVisible = false;
		GearView view = GearActivity.getView();
		if( view != null )
		{
			InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
		}
	}
}

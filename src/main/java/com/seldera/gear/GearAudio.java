/*
 * Plays one background music track through a single MediaPlayer shared by the instance's methods
 * and guarded by the m_mediaPlayerSync lock. playBg stores the file name and loop flag and starts
 * from zero; pauseBg saves the position, mutes, and releases the player 100 ms later on a helper
 * thread; resumeBg builds a fresh player and seeks back to the saved position. init creates the
 * static instance and runs native setup, and exit stops playback. Construction and reset need
 * GearActivity's view to exist, because they fetch the AudioManager through it.
 */
package com.seldera.gear;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class GearAudio implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnSeekCompleteListener
{
	private static GearAudio	s_GearAudio = null;
	
	// Handling of background sound
	// TODO: to be fixed! every instance should handle its own player!!!
	private MediaPlayer m_mediaPlayer;
	/**
	 * Lock object for every access to m_mediaPlayer; a fresh String instance, so it is not shared
	 * with other code.
	 */
	private String      m_mediaPlayerSync;
	private float       m_bgVolume;
	/**
	 * Playback position in milliseconds, saved by pauseBg and set by playBgFromPosition.
	 */
	private int			m_bgPos;
	private String		m_bgFn;
	private boolean		m_bgPaused = false;
	private boolean		m_bgLoop;

	native void nativeSetupJNI();
	
	public GearAudio()
	{
		s_GearAudio = this;

		m_mediaPlayer = null;
		m_mediaPlayerSync = new String();
		m_bgVolume = 1.f;
		m_bgPos = 0;
		m_bgFn = null;
		m_bgLoop = false;

		reset();
	}
	
	public static void init()
	{
		s_GearAudio = new GearAudio();	
		// Native setup runs only after s_GearAudio holds the new instance.
		s_GearAudio.nativeSetupJNI(); 
	}
		
	public static void exit()
	{
		if( s_GearAudio != null )
		{
			s_GearAudio.stopBg();
			s_GearAudio.reset();
		}
		s_GearAudio = null;
	}
	
	private static float lerp( float a, float b, float t )
	{
		return t*(b-a) + a;		
	}
	
	public void reset()
	{
		AudioManager am = (AudioManager)GearActivity.getView().getContext().getSystemService( Context.AUDIO_SERVICE );
		am.unloadSoundEffects();
	}
	
	void releasePlayer()
	{
		if( m_mediaPlayer != null )
		{
			m_mediaPlayer.stop();
			m_mediaPlayer.reset();
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}			
	}
	
	void immediateStopBg( MediaPlayer mp )
	{
		synchronized( m_mediaPlayerSync )
		{	
			// Releases only if mp is still the current player, so a delayed stop meant for an old
			// player can't tear down one started afterwards.
			if( m_mediaPlayer == mp )
			{
				releasePlayer();
			}
		}
	}
	
	void delayedStopBg()
	{
		synchronized( m_mediaPlayerSync )
		{
			class DelayedStop implements Runnable  
			{
				MediaPlayer m_mp;
	
				public DelayedStop( MediaPlayer mp )
				{   
					m_mp = mp;
				}
			    
			    public void run() 
			    {
			        try
			        {
			        	// The 100 ms wait lets the mute set by the caller take hold before the
			        	// player is stopped and released.
			        	Thread.sleep( 100 );
			        }
			        catch( InterruptedException e )
			        {
			        }
			        
			        immediateStopBg( m_mp );
			    }
			}
			DelayedStop ds = new DelayedStop( m_mediaPlayer );
			
			if( m_mediaPlayer != null )
			{
				m_mediaPlayer.setVolume( 0.f, 0.f );
				new Thread( ds ).start();		
			}
		}
	}
	
	@Override 
	public void onCompletion( MediaPlayer mp )
	{
		System.out.printf( "MediaPlayer onCompletion\n" );		
	}
	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{		
		System.out.printf( "MediaPlayer error what:%d extra:%d\n", what, extra );
		// Returning true marks the error as handled, so MediaPlayer won't call onCompletion;
		// unless paused or stopped, playback is rebuilt from the last saved position.
		if( !isPausedBg() && m_bgFn != null )
		{
			resumeBg();
		}
		return true;
	}
	@Override
	public boolean onInfo( MediaPlayer mp, int what, int extra )
	{
		System.out.printf( "MediaPlayer info what:%d extra:%d\n", what, extra );
		return true;
	}
	@Override
	public void onPrepared( MediaPlayer mp )
	{
		System.out.printf( "MediaPlayer onPrepared\n" );		
	}
	@Override 
	public void onSeekComplete( MediaPlayer mp )
	{
		System.out.printf( "MediaPlayer onSeekComplete\n" );		
	}	
	
	boolean playBgFromPosition( int pos )
	{
		System.out.printf( "playBg %d\n", pos );

		try
		{
			synchronized( m_mediaPlayerSync )
			{
				releasePlayer();
				m_mediaPlayer = new MediaPlayer();
				m_mediaPlayer.setOnCompletionListener( this );
				m_mediaPlayer.setOnErrorListener( this );
				m_mediaPlayer.setOnInfoListener( this );
				m_mediaPlayer.setOnPreparedListener( this );
				m_mediaPlayer.setOnSeekCompleteListener( this );	
				
				// Names starting with "/" are read as file paths; anything else is opened as an
				// asset of the app.
				if( m_bgFn.startsWith( "/" ) )
				{
					m_mediaPlayer.reset();
					m_mediaPlayer.setDataSource( m_bgFn );
				}
				else
				{
					// get assets
					AssetFileDescriptor	afd = GearActivity.getInstance().getAssets().openFd( m_bgFn );   		
					
					try
					{
						m_mediaPlayer.reset();
						m_mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
					}
					finally
					{
						// The asset descriptor is closed in every case once setDataSource has
						// returned or thrown.
						afd.close();
					}
				}
				
				m_mediaPlayer.setDisplay( null );
				
				m_mediaPlayer.prepare();
				m_mediaPlayer.setLooping( m_bgLoop );
				// The player stays muted while starting and seeking and is then set to m_bgVolume,
				// so the jump to pos is not heard.
				m_mediaPlayer.setVolume( 0.f, 0.f );
				m_mediaPlayer.start();
				m_bgPos = pos;
				m_mediaPlayer.seekTo( pos );
				m_mediaPlayer.setVolume( m_bgVolume, m_bgVolume );		
			}
		}
		catch( Exception e )
		{
			System.out.println( "Failed to set bgsound "+m_bgFn+"\n"+e.toString()+" "+e.getMessage() );
			synchronized( m_mediaPlayerSync )
			{
				// a player that never got ready can't be stopped later: release it now
				if( m_mediaPlayer != null )
				{
					m_mediaPlayer.release();
					m_mediaPlayer = null;
				}
			}
			return false;
		}
		// m_bgPaused is cleared only when the player started without an exception.
		m_bgPaused=false;
		return true;
	}

	public boolean playBg( String filename, boolean looped )
	{
		System.out.println( "playBg" );
		
		m_bgFn = filename;
		m_bgLoop = looped;
		return playBgFromPosition( 0 );
	}

	public float getPositionBg()
	{
		float f = 0.f;
		if( m_bgPaused )
		{
			// Milliseconds to seconds: a saved 12500 becomes 12.5; while not paused and not
			// playing, the result is 0.
			f = (float)m_bgPos / 1000.f;
		}
		else
		{
			synchronized( m_mediaPlayerSync )
		    {
		    	if( m_mediaPlayer != null && m_mediaPlayer.isPlaying() )
		    	{
		    		f = (float)m_mediaPlayer.getCurrentPosition() / 1000.f;
		    	}
		    }
		}
		return f;
	}
	
	public boolean isPlayingBg()
	{
		boolean playing = false;
		
		synchronized( m_mediaPlayerSync )
	    {
	    	playing = 
	    		m_mediaPlayer != null &&
	    		m_mediaPlayer.isPlaying();
	    }
		
		return playing;
	}
	
	public boolean isPausedBg()
	{
		return m_bgPaused;
	}
	
	public void setVolumeBg( float volume )
	{
		synchronized( m_mediaPlayerSync )
		{
			// With no player the call returns early and the new volume is not stored.
			if( m_mediaPlayer == null )
			{
				return;
			}
		}
		
		// Clamped to 0..1: 1.4 becomes 1 and -0.2 becomes 0.
		if (volume < 0.f )
		{
			volume = 0.f;
		}
		if (volume > 1.f )
		{
			volume = 1.f;
		}
		
		m_bgVolume = volume;
		
		// While paused only m_bgVolume changes; the next player started by playBgFromPosition uses
		// it.
		if( !m_bgPaused )
		{
			synchronized( m_mediaPlayerSync )
		    {
				if( m_mediaPlayer != null )
				{
					m_mediaPlayer.setVolume( volume, volume );
				}
		    }
		}
	}
	
	public void pauseBg()
	{
		System.out.println( "pauseBg" );
		
		if( isPlayingBg() )
		{
			synchronized( m_mediaPlayerSync )
		    {
				if( m_mediaPlayer != null )
				{
					m_bgPos = m_mediaPlayer.getCurrentPosition();
					m_mediaPlayer.setVolume( 0.f, 0.f );
				}
			}
			delayedStopBg();
		}
		// Set even when nothing was playing, so a later resumeBg restarts from m_bgPos.
		m_bgPaused=true;
	}
	
	public void resumeBg()
	{
		System.out.println( "resumeBg" );
		
		m_bgPaused=false;
		if( m_bgFn == null )
		{
			System.out.println( "nothing to resume" );
		}
		else
		{			
			playBgFromPosition( m_bgPos );
		}
	}
	
	public void stopBg()
	{
		delayedStopBg();
		// Clearing the name stops onError and resumeBg from restarting the track.
		m_bgFn = null;
	}
}

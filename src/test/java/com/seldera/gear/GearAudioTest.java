/*
 * Tests GearAudio's background music through reflection on its private fields, with
 * ShadowMediaPlayer given a 60-second track. The first test covers looping playback, volume
 * clamped to the range 0 to 1, pausing at a position, resuming at that position with the same
 * volume, and a resume after stop doing nothing. The second test makes a call in the wrong state
 * fail. It also checks that a volume set before any playback isn't stored, that a missing file
 * returns false, that an error swaps in a new player which keeps playing, and that exit drops the
 * static instance.
 */
package com.seldera.gear;

import android.media.MediaPlayer;

import com.obvovel.cafe.ShadowCafeMainActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCafeMainActivity.class, ShadowGameLoop.class})
public class GearAudioTest extends AppTest
{
	private static final String TRACK = "/sdcard/music/theme.ogg";

	// Reads a declared field of GearAudio, including a private one; pass null as owner for a
	// static field.
	private static Object field(Object owner, String name) throws Exception
	{
		Field f = GearAudio.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static MediaPlayer player(GearAudio audio) throws Exception { return (MediaPlayer)field(audio, "m_mediaPlayer"); }

	@Test public void musicPlaysPausesAtItsPositionResumesAndStops() throws Exception
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(60000, 0));
		launch();
		startLoop();
		GearAudio audio = (GearAudio)field(null, "s_GearAudio");
		assertNotNull(audio);

		assertTrue(audio.playBg(TRACK, true));
		assertTrue(audio.isPlayingBg());
		assertTrue(player(audio).isLooping());
		// 2 is clamped to 1 and -1 to 0, and the 0.5 set next must come back after resume.
		audio.setVolumeBg(2.f);
		assertEquals(1.f, shadowOf(player(audio)).getLeftVolume(), 0);
		audio.setVolumeBg(-1.f);
		assertEquals(0.f, shadowOf(player(audio)).getLeftVolume(), 0);
		audio.setVolumeBg(0.5f);

		// Advancing main-looper time by 1.5 s moves the shadow player to 1500 ms, which
		// getPositionBg reports in seconds as 1.5.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		audio.pauseBg();
		assertTrue(audio.isPausedBg());
		assertEquals(1.5f, audio.getPositionBg(), 0.01);
		GameLoop.Sleep(300);
		assertFalse(audio.isPlayingBg());

		audio.resumeBg();
		assertTrue(audio.isPlayingBg());
		idle();
		assertEquals(1500, player(audio).getCurrentPosition());
		assertEquals(0.5f, shadowOf(player(audio)).getLeftVolume(), 0);

		audio.stopBg();
		GameLoop.Sleep(300);
		// After stop there is nothing to resume, so playback stays off.
		audio.resumeBg();
		assertFalse(audio.isPlayingBg());
	}

	@Test public void anErrorRestartsTheTrackAndExitDropsThePlayer() throws Exception
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// a call in the wrong state fails, as it throws on a device
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		launch();
		startLoop();
		GearAudio audio = (GearAudio)field(null, "s_GearAudio");
		audio.setVolumeBg(0.3f);
		// With no player yet, the 0.3 isn't kept, and m_bgVolume still holds 1.
		assertEquals(1.f, (Float)field(audio, "m_bgVolume"), 0);
		assertFalse(audio.playBg("/sdcard/music/missing.ogg", false));
		assertTrue(audio.playBg(TRACK, false));
		MediaPlayer first = player(audio);
		// A direct error callback must replace the player with a new one that goes on playing.
		audio.onError(first, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertNotSame(first, player(audio));
		assertTrue(audio.isPlayingBg());
		// exit clears s_GearAudio, and after a short wait the old instance no longer reports
		// playing.
		GearAudio.exit();
		assertNull(field(null, "s_GearAudio"));
		GameLoop.Sleep(300);
		assertFalse(audio.isPlayingBg());
	}
}

/*
 * Drives MusicPlayer through the statics it shares with Game: currentTrack, the sound flag
 * options[1], the clock currentTime and the players. setUp gives each test the same start: players
 * loaded, nothing playing, sound on, and the clock a second past any earlier start.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MusicPlayerTest {
	MusicPlayer music = Game.music;

	@Before
	public void setUp() {
		// After these two calls, the first test expects sixteen players: the menu bank's three
		// entries, then the game bank's thirteen.
		MusicPlayer.loadPlayers(3);
		MusicPlayer.loadPlayers(0);
		music.stopCurrent();
		Game.options[1] = 1;
		Game.currentTime += 1000;
	}

	@Test
	public void loadsBothBanksByTypeAndReturnsAtOnceWhenFull() throws Exception {
		byte[] menu = Game.loadFile("/s_m.bin");
		byte[] game = Game.loadFile("/s_g.bin");
		// An entry's first byte picks the expected content type: MIDI for 'M', WAV otherwise.
		for (int i = 0; i < 16; i++) {
			byte[] data = i < 3 ? Game.getEntry(menu, i) : Game.getEntry(game, i - 3);
			assertEquals(data[0] == 'M' ? "audio/midi" : "audio/x-wav", MusicPlayer.players[i].getContentType());
		}
		// With every player already loaded, the marker 5 surviving in currentTrack shows that
		// loadPlayers returned at once.
		Game.currentTrack = 5;
		MusicPlayer.loadPlayers(3);
		assertEquals(5, Game.currentTrack);
		Game.currentTrack = -1;
	}

	@Test
	public void playLoopsMenuTracksAndDropsEarlyMutedOrRepeatedStarts() throws Exception {
		music.play(0);
		assertEquals(0, Game.currentTrack);
		assertTrue(MusicPlayer.looping);
		assertEquals(Player.STARTED, MusicPlayer.players[0].getState());
		long started = MusicPlayer.startTime;
		// 199 ms after a start, play(4) is dropped; a second later, asking again for the track
		// already playing leaves startTime unchanged.
		Game.currentTime += 199;
		music.play(4);
		assertEquals(0, Game.currentTrack);
		Game.currentTime += 1000;
		music.play(0);
		assertEquals(started, MusicPlayer.startTime);
		music.stop();
		Game.currentTime += 1000;
		// With sound off, play leaves currentTrack at -1; track 4, unlike track 0, does not loop.
		Game.options[1] = 0;
		music.play(4);
		assertEquals(-1, Game.currentTrack);
		Game.options[1] = 1;
		music.play(4);
		assertEquals(4, Game.currentTrack);
		assertFalse(MusicPlayer.looping);
	}

	@Test
	public void stopRewindsAndClearsTheTrack() throws Exception {
		music.play(1);
		Thread.sleep(300);
		assertTrue(MusicPlayer.players[1].getMediaTime() > 0);
		music.stop();
		assertEquals(-1, Game.currentTrack);
		assertEquals(0, MusicPlayer.players[1].getMediaTime());
		assertNotEquals(Player.STARTED, MusicPlayer.players[1].getState());
	}

	@Test
	public void endOfMediaStopsOnlyTracksThatDoNotLoop() throws Exception {
		music.play(2);
		// Track 2 loops, so its end of media keeps it current; track 6 does not, so once it plays
		// out, within five seconds, currentTrack falls back to -1.
		music.playerUpdate(MusicPlayer.players[2], javax.microedition.media.PlayerListener.END_OF_MEDIA, null);
		assertEquals(2, Game.currentTrack);
		music.stop();
		Game.currentTime += 1000;
		music.play(6);
		for (int i = 0; i < 50 && Game.currentTrack == 6; i++) {
			Thread.sleep(100);
		}
		assertEquals(-1, Game.currentTrack);
	}

	// A fresh copy of the classes reads the tests' bank, whose entry 1 is no sound.
	@Test
	public void anEntryOfNoKnownTypeEndsTheLoad() throws Exception {
		// With a null parent the application class path is left out, so the fresh statics start
		// empty and /bad/, listed first, supplies the bank.
		URL[] urls = {getClass().getResource("/bad/"), location(MusicPlayer.class), location(Manager.class)};
		Class c = new URLClassLoader(urls, null).loadClass("MusicPlayer");
		c.getMethod("loadPlayers", int.class).invoke(null, 3);
		Field f = c.getDeclaredField("players");
		f.setAccessible(true);
		Object[] players = (Object[]) f.get(null);
		assertNotNull(players[0]);
		assertNull(players[1]);
		assertNull(players[2]);
	}

	/**
	 * The class path root, a jar or a directory, that the class was loaded from.
	 */
	static URL location(Class c) {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}
}

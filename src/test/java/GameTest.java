/*
 * Launches the game as a device would, then checks from outside that menu track 0 starts and that
 * the seventh character keeps animating. Game's statics are read reflectively through the MIDlet's
 * loader, because the classes this test names directly are not the copies the game runs.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest {
	// Starts the game in MicroEmulator's headless runner, which loads it through its own class loader
	@Test
	public void startShowsSevenCharactersAnimatingWhileMenuTrackZeroPlays() throws Exception {
		Headless.main(new String[] {"GameMIDlet"});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		ClassLoader loader = midlet.getClass().getClassLoader();
		Class game = loader.loadClass("Game");
		// run loads the sheet and the players before play(0), so this waits up to about ten
		// seconds for currentTrack to reach 0.
		for (int i = 0; i < 100 && !get(game, "currentTrack").equals(0); i++) {
			Thread.sleep(100);
		}
		assertSame(game, Display.getDisplay(midlet).getCurrent().getClass());
		assertEquals(0, get(game, "currentTrack"));
		Player[] players = (Player[]) get(loader.loadClass("MusicPlayer"), "players");
		assertEquals(Player.STARTED, players[0].getState());
		Object[] characters = (Object[]) get(game, "characters");
		Field ticks = characters[6].getClass().getField("tickCount");
		int before = ticks.getInt(characters[6]);
		Thread.sleep(500);
		assertTrue(ticks.getInt(characters[6]) > before);
	}

	/**
	 * Reads a static field, private ones included; get(null) works only because the field is
	 * static.
	 */
	static Object get(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and loop, and the state that the sprites and the music share.
 */
public class Game extends Canvas implements Runnable {
	/**
	 * Stays -1 while no track plays; stopping, or the end of a track that does not loop, sets it
	 * back to -1.
	 */
	static int currentTrack = -1;
	// options[1] non-zero means sound on.
	static int[] options = {0, 1};
	static long currentTime;
	static SpriteSheet[] spriteSheets = new SpriteSheet[1];
	static int cameraX;
	static int cameraY;
	static int screenOffsetX;
	static int screenOffsetY;
	static Random random = new Random();
	static Actor[] characters = new Actor[7];
	// Sprite parameter values, keyed by the handle in the high 32 bits and the index in the low
	static Hashtable params = new Hashtable();
	static MusicPlayer music = new MusicPlayer();

	public void run() {
		try {
			spriteSheets[0] = new SpriteSheet("/sheet0.bin");
		} catch (IOException ex) {
		}
		// Seven characters inside the playfield and in view, in the three anims in turn
		for (int i = 0; i < 7; i++) {
			Actor a = new Actor(0, i % 3);
			// Shift binds looser than +, so this is (60 + 16 * i) << 8: i = 6 gives 156 pixels,
			// 39936.
			a.posX = 60 + 16 * i << 8;
			a.posY = 100 + 10 * i << 8;
			characters[i] = a;
		}
		MusicPlayer.loadPlayers(3);
		// play compares against currentTime to drop early starts, so it must hold the clock before
		// the first track.
		currentTime = System.currentTimeMillis();
		music.play(0);
		while (true) {
			currentTime = System.currentTimeMillis();
			repaint();
			try {
				// Each repaint draws with advance set, so about 20 animation ticks pass a second.
				Thread.sleep(50);
			} catch (InterruptedException ex) {
			}
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0; i < 7; i++) {
			if (characters[i] != null) {
				characters[i].draw(g, true);
			}
		}
	}

	static byte[] loadFile(String name) throws IOException {
		InputStream in = Game.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// read returns -1 at the end, which ends the copy.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	// Packed files hold entries one after another, each a 4-byte big-endian length and its bytes.
	static byte[] getEntry(byte[] data, int index) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		for (int i = 0; i < index; i++) {
			// Each skip reads one length and passes over that many bytes, so index 2 walks past
			// two entries first; an index past the last entry ends in an EOFException.
			in.skipBytes(in.readInt());
		}
		byte[] entry = new byte[in.readInt()];
		in.readFully(entry);
		return entry;
	}

	static void afterSoundLoad() {
		System.gc();
	}

	static void applyValue(int handle, int value) {
		applyIndexedValue(handle, value, 0);
	}

	static void applyIndexedValue(int handle, int value, int paramIdx) {
		// paramIdx must not be negative, or widening fills the high half and overwrites the
		// handle; handle 9, index 2 gives key 38654705666.
		params.put(new Long((long) handle << 32 | paramIdx), new Integer(value));
	}
}

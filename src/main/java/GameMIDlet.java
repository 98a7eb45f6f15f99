import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the game canvas and starts its loop.
 */
public class GameMIDlet extends MIDlet {
	protected void startApp() {
		Game game = new Game();
		Display.getDisplay(this).setCurrent(game);
		// The loop runs on its own thread so startApp can return at once.
		new Thread(game).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}

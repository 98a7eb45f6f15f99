/**
 * A character of the game.
 */
public class Actor extends Sprite {
	// The hit box that intersects applies to every sprite: left, top, right, bottom in 8.8 units
	static int[] hitBox = {-2048, -5120, 2048, 0};
	/**
	 * Sprite's nearest-character search skips some values of this; the tests use 2 and 131072.
	 */
	public int state;

	public Actor(int typeIndex, int initAnim) {
		super(typeIndex, initAnim);
	}
}

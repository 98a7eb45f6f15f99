/*
 * Checks Sprite's shared behaviour through plain Actors built on the real sheet0.bin: searches and
 * overlaps between characters, stepping and clamping in 8.8 fixed point, frame timing and anim
 * queues, and drawing onto a small image whose pixels are read back. Positions are given in pixels
 * and shifted left by 8, so 100 becomes 25600. Several tests write Game's shared statics.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class SpriteTest {
	/**
	 * Opaque ARGB; palette 0 draws frame 0 red and palette 1 draws it blue.
	 */
	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

	// Sets up MicroEmulator's device as its headless runner does, then loads the sheet as Game.run does
	@BeforeClass
	public static void setUpDevice() throws Exception {
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		((Common) f.get(new Headless())).initParams(new ArrayList(),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		Game.spriteSheets[0] = new SpriteSheet("/sheet0.bin");
	}

	static Actor actor(int x, int y) {
		Actor a = new Actor(0, 0);
		a.posX = x << 8;
		a.posY = y << 8;
		return a;
	}

	@Test
	public void findNearestSearchesItsSlotsAndSkipsDownedCharacters() {
		// Actors stand 10 pixels apart at x 100 to 160, so from x 133 slots 2, 3 and 4 are 13, 3
		// and 7 pixels away.
		for (int i = 0; i < 7; i++) {
			Game.characters[i] = actor(100 + 10 * i, 100);
		}
		Actor me = actor(133, 100);
		assertEquals(2, me.findNearest(true, false, true));
		assertEquals(4, me.findNearest(false, false, true));
		assertEquals(49, me.findNearest(false, false, false));
		// Marking slots 4 and 5 moves the answer to 6, unless the second flag is set.
		Game.characters[4].state = 2;
		Game.characters[5].state = 131072;
		assertEquals(6, me.findNearest(false, false, true));
		assertEquals(4, me.findNearest(false, true, true));
	}

	@Test
	public void intersectsUsesTheSharedHitBoxAndCountsTouchingEdges() {
		Actor a = actor(100, 100);
		// hitBox reaches 8 pixels to each side and 20 up: at x 116 the edges meet at 108 and
		// count, while 117 misses by one; at y 120 the top edge 100 meets the bottom edge 100, and
		// 121 misses.
		assertTrue(a.intersects(actor(116, 120)));
		assertFalse(a.intersects(actor(117, 100)));
		assertFalse(a.intersects(actor(100, 121)));
	}

	@Test
	public void moveTowardStepsThenSnapsOntoTheTarget() {
		Actor a = actor(0, 0);
		// The estimate to (3000, 4000) is 4966, so a step of 1000 moves x by 3000 * 1000 / 4966 =
		// 604 and y by 805; from (2900, 3900) the gap is under one step, so the sprite lands on
		// the target.
		assertFalse(a.moveToward(3000, 4000, 1000));
		assertEquals(604, a.posX);
		assertEquals(805, a.posY);
		a.posX = 2900;
		a.posY = 3900;
		assertTrue(a.moveToward(3000, 4000, 1000));
		assertEquals(3000, a.posX);
		assertEquals(4000, a.posY);
		// larger + 110/256 of smaller squared over larger, for small and for large values
		assertEquals(4966, Sprite.approxDistance(-3000, 4000), 5);
		assertEquals(49668, Sprite.approxDistance(40000, 30000), 20);
	}

	@Test
	public void clampKeepsPointsInsideTheSlantedPlayfield() {
		Actor a = actor(100, 0);
		// The top limit is y 90 pixels (23040) and the bottom 252 (64512); the left wall stands at
		// x 58 (14848) on the top row and 5548 further left at y 40000.
		a.clampPosition();
		assertEquals(25600, a.posX);
		assertEquals(23040, a.posY);
		a.nextX = 1000000;
		a.nextY = 64512;
		a.clampNext();
		assertEquals(141568 + 13568, a.nextX);
		assertEquals(64512, a.clampPoint(25600, 70000)[1]);
		assertEquals(14848, a.clampPoint(0, 23040)[0]);
		// Inside the band the walls stand 20 pixels further out, unless bypassZone is set for one call
		assertEquals(14848 - 5120 - 5548, a.clampPoint(0, 40000)[0]);
		a.bypassZone = true;
		assertEquals(14848 - 5548, a.clampPoint(0, 40000)[0]);
		assertEquals(14848 - 5120 - 5548, a.clampPoint(0, 40000)[0]);
		assertEquals(20000, a.clampPoint(20000, 40000)[0]);
	}

	@Test
	public void randomBetweenStaysInRange() {
		// With the upper bound below the lower, the lower comes back; draws from 5 and 8 give 5 to
		// 7, and an 8 would overflow seen.
		assertEquals(7, Sprite.randomBetween(7, 3));
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 300; i++) {
			seen[Sprite.randomBetween(5, 8) - 5] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
	}

	@Test
	public void setParamStoresTheValueForTheHandle() {
		Actor a = actor(0, 0);
		a.handle = 9;
		a.setParam(42, 0);
		a.setParam(7, 2);
		assertEquals(new Integer(42), Game.params.get(new Long(9L << 32)));
		assertEquals(new Integer(7), Game.params.get(new Long(9L << 32 | 2)));
	}

	@Test
	public void advanceFrameTimesWrapsHoldsAndFreezes() {
		Actor a = actor(0, 0);
		// Four calls bring anim 0 back to frame 0 and set animDone, which the next call clears.
		a.advanceFrame();
		assertEquals(0, a.frameIndex);
		a.advanceFrame();
		assertEquals(1, a.frameIndex);
		a.advanceFrame();
		a.advanceFrame();
		assertEquals(0, a.frameIndex);
		assertTrue(a.animDone);
		a.advanceFrame();
		assertFalse(a.animDone);
		a.setAnimation(0, 0);
		assertEquals(1, a.frameTimer);
		// Anim 2 holds frame 3 and never reports done; with frameTimer -1 nothing is counted, so
		// tickCount stays at the ten calls since setAnimation.
		a.setAnimation(2, 0);
		for (int i = 0; i < 10; i++) {
			a.advanceFrame();
		}
		assertEquals(3, a.frameIndex);
		assertFalse(a.animDone);
		a.frameTimer = -1;
		a.advanceFrame();
		assertEquals(10, a.tickCount);
	}

	@Test
	public void queueMovesOnWhenAnAnimEndsAndSpritesOutOfViewDrawNothing() {
		Actor a = actor(1000, 100);
		// At x 1000 nothing lands on the image, yet each draw still advances: the fifth starts
		// anim 1, and five more stop queuePos at the -1.
		a.setAnimationQueue(0, 1, -1);
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(new int[3600], pixels(a, true));
		}
		assertEquals(0, a.animId);
		pixels(a, true);
		assertEquals(1, a.animId);
		for (int i = 0; i < 5; i++) {
			pixels(a, true);
		}
		assertEquals(2, a.queuePos);
		assertEquals(1, a.animId);
	}

	@Test
	public void drawPlacesTheFrameThroughTheCameraMirroredAndInItsPalette() {
		Game.cameraX = 100;
		Game.cameraY = 50;
		Game.screenOffsetX = 5;
		Game.screenOffsetY = 2;
		// Frame 0 is 8 by 16 pixels, offset 2 and 16: at screen x 35 and y 42 it covers 33-40, 26-41.
		Actor a = actor(130, 90);
		int[] px = pixels(a, false);
		assertEquals(RED, px[26 * 60 + 33]);
		assertEquals(RED, px[41 * 60 + 40]);
		assertNotEquals(RED, px[26 * 60 + 32]);
		assertNotEquals(RED, px[41 * 60 + 41]);
		assertNotEquals(RED, px[25 * 60 + 33]);
		// Mirrored, the edges 33 and 41 reflect about x 35 to 37 and 29, so the frame covers 29 to
		// 36.
		a.orientation = 1;
		a.paletteA = 1;
		px = pixels(a, false);
		assertEquals(BLUE, px[26 * 60 + 29]);
		assertEquals(BLUE, px[41 * 60 + 36]);
		assertNotEquals(BLUE, px[26 * 60 + 28]);
		assertNotEquals(BLUE, px[26 * 60 + 37]);
		a.paletteB = 0;
		assertEquals(RED, pixels(a, false)[26 * 60 + 29]);
		Game.cameraX = Game.cameraY = Game.screenOffsetX = Game.screenOffsetY = 0;
	}

	// Draws the sprite on a 60 by 60 image and reads the pixels back
	static int[] pixels(Sprite s, boolean advance) {
		Image img = Image.createImage(60, 60);
		s.draw(img.getGraphics(), advance);
		int[] px = new int[3600];
		img.getRGB(px, 0, 60, 0, 0, 60, 60);
		// A new mutable image is opaque white, read as -1; mapping it to 0 lets a blank image
		// equal new int[3600].
		for (int i = 0; i < px.length; i++) {
			px[i] = px[i] == -1 ? 0 : px[i];
		}
		return px;
	}

	@Test
	public void frameBoundsComeFromTheFrameRecordMirroredAndIntersect() {
		// The last frame of anim 2 uses box 256, 24 pixels wide with its origin 6 from the left.
		Actor a = actor(100, 100);
		// Three calls reach the anim's last frame; mirroring then swaps and negates its left and
		// right edges.
		a.setAnimation(2, 0);
		for (int i = 0; i < 3; i++) {
			a.advanceFrame();
		}
		a.updateBounds();
		assertArrayEquals(new int[] {-6 << 8, -32 << 8, 18 << 8, 0}, a.bounds);
		assertTrue(a.intersectsBounds(null, actor(120, 100)));
		a.orientation = 1;
		a.updateBounds();
		assertArrayEquals(new int[] {-18 << 8, -32 << 8, 6 << 8, 0}, a.bounds);
		// Frame 0's box reaches 2 pixels left of its origin.
		assertTrue(a.intersectsBounds(null, actor(108, 100)));
		// At 108 that reach puts the other edge at 106, touching this box's right edge at 6; at
		// 109 it misses.
		assertFalse(a.intersectsBounds(null, actor(109, 100)));
		assertTrue(a.intersectsBounds(new int[4], actor(102, 100)));
		assertFalse(a.intersectsBounds(new int[4], actor(103, 100)));
	}
}

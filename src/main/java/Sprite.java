/*
 * Holds one game object's fixed-point position, animation state and collision bounds, plus the
 * geometry helpers the game applies to them. World coordinates carry eight fraction bits and are
 * shifted right by 8 to get pixels. Animation data comes from Game.spriteSheets[typeIndex]: draw
 * advances an optional three-entry animation queue, renders only when the sprite is in camera view
 * and can step the frame clock through advanceFrame. Collision tests compare rectangles from the
 * sheet or the shared Actor.hitBox. clampPoint keeps points inside a playfield with slanted sides,
 * and moveToward steps toward a target using approxDistance.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	public int typeIndex;
	public int orientation;
	public int animId = -1;
	public int reserved0;
	public int frameIndex;
	public int frameTimer;
	public int tickCount;
	public boolean animDone;
	public int paletteA = 0;
	public int paletteB = -1;
	public int posX;
	public int posY;
	public int nextX;
	public int nextY;
	public int[] bounds = new int[4];
	public int handle;
	public int reserved1;
	public int reserved2;
	public boolean boundsReady;
	public int[] extent = new int[2];
	public boolean bypassZone;
	/**
	 * Shared by all sprites; records whether the most recent clampPoint call moved its point.
	 */
	static boolean clamped;
	public int[] animQueue;
	public int queuePos;
	public int stepX;
	public int stepY;

	public Sprite(int typeIndex, int initAnim) {
		this.typeIndex = typeIndex;
		setAnimation(initAnim, 0);
	}

	public final void setParam(int value, int paramIdx) {
		if (paramIdx == 0) {
			Game.applyValue(handle, value);
		} else {
			Game.applyIndexedValue(handle, value, paramIdx);
		}
	}

	public final void updateBounds() {
		// Frame records are five bytes long and are indexed from the animation's start plus
		// frameIndex.
		int frameEntry = (Game.spriteSheets[typeIndex].animStart[animId] + frameIndex) * 5;
		// Joins byte 0 with the top two bits of byte 4 as bits 8 and 9: byte 0 = 0x12 and byte 4 =
		// 0xC0 give 0x312.
		int boundsData = Game.spriteSheets[typeIndex].frameData[frameEntry] & 0xFF
				| (Game.spriteSheets[typeIndex].frameData[frameEntry + 4] & 192) << 2;
		Game.spriteSheets[typeIndex].getBounds(bounds, boundsData, orientation);
	}

	public static int screenX(int worldX) {
		// worldX 5120 is pixel 20, then moved by the camera and the screen offset.
		return (worldX >> 8) - Game.cameraX + Game.screenOffsetX;
	}

	public static int screenY(int worldY) {
		return (worldY >> 8) - Game.cameraY + Game.screenOffsetY;
	}

	public static int distSq(int x1, int y1, int x2, int y2) {
		// Differences become pixels before squaring, so a dx of 768 contributes 9.
		return (x1 - x2 >> 8) * (x1 - x2 >> 8) + (y1 - y2 >> 8) * (y1 - y2 >> 8);
	}

	/**
	 * A null rectA uses this sprite's own bounds, computed first when not ready. Rectangles are
	 * left, top, right and bottom offsets from the position, and touching edges count as
	 * overlapping.
	 */
	public final boolean intersectsBounds(int[] rectA, Sprite other) {
		int[] useRect = rectA;
		if (rectA == null) {
			if (!boundsReady) {
				updateBounds();
			}
			useRect = bounds;
		}
		if (!other.boundsReady) {
			other.updateBounds();
		}
		if (posX + useRect[0] > other.posX + other.bounds[2]) return false;
		if (posX + useRect[2] < other.posX + other.bounds[0]) return false;
		if (posY + useRect[1] > other.posY + other.bounds[3]) return false;
		if (posY + useRect[3] < other.posY + other.bounds[1]) return false;
		return true;
	}

	public final boolean intersects(Sprite other) {
		// Both sprites use the same Actor.hitBox offsets, so only their positions differ.
		if (posX + Actor.hitBox[0] > other.posX + Actor.hitBox[2]) return false;
		if (posX + Actor.hitBox[2] < other.posX + Actor.hitBox[0]) return false;
		if (posY + Actor.hitBox[1] > other.posY + Actor.hitBox[3]) return false;
		if (posY + Actor.hitBox[3] < other.posY + Actor.hitBox[1]) return false;
		return true;
	}

	public final boolean isVisible() {
		// Tests x only, against a window 176 pixels wide that starts at cameraX.
		if ((posX >> 8) + extent[1] >= Game.cameraX
				&& (posX >> 8) + extent[0] <= Game.cameraX + 176) {
			return true;
		}
		return false;
	}

	public final void clampPosition() {
		int[] p = clampPoint(posX, posY);
		posX = p[0];
		posY = p[1];
	}

	public final void clampNext() {
		int[] p = clampPoint(nextX, nextY);
		nextX = p[0];
		nextY = p[1];
	}

	// Keeps a point inside the playfield, whose side edges slant outward with y
	public final int[] clampPoint(int x, int y) {
		clamped = false;
		int[] out = new int[]{x, y};
		// y is limited to 23040 through 64512.
		if (y < 23040) {
			out[1] = 23040;
			clamped = true;
		} else if (y > 64512) {
			out[1] = 64512;
			clamped = true;
		}
		// For an input y between 37120 and 48640, each side edge sits 5120 further out unless
		// bypassZone is set.
		int bypass = bypassZone ? 0 : 5120;
		if (x < 14848) {
			int boundary = (y >= 37120 && y <= 48640)
					? 14848 - bypass
					: 14848;
			// The edge moves out in proportion to the clamped y: at 23040 it is 14848, and at
			// 64512 it is 14848 - 13568 = 1280.
			boundary -= 13568 * (out[1] - 23040) / 41472;
			if (boundary > x) {
				out[0] = boundary;
				clamped = true;
			}
		} else if (x > 141568) {
			int boundary = (y >= 37120 && y <= 48640)
					? 141568 + bypass
					: 141568;
			boundary += 13568 * (out[1] - 23040) / 41472;
			if (boundary < x) {
				out[0] = boundary;
				clamped = true;
			}
		}
		// Cleared here, so bypassZone affects only one clamp.
		bypassZone = false;
		return out;
	}

	/**
	 * The same animation or -1 keeps the current frame running. Orientation is always set and any
	 * queue is dropped.
	 */
	public final void setAnimation(int anim, int orientation) {
		if (Game.spriteSheets[typeIndex] == null) {
			animId = anim;
			return;
		}
		this.orientation = orientation;
		animQueue = null;
		if (anim != animId && anim != -1) {
			animId = anim;
			frameIndex = 0;
			frameTimer = 0;
			tickCount = 0;
			animDone = false;
		}
	}

	public final void setAnimationQueue(int anim1, int anim2, int anim3) {
		if (Game.spriteSheets[typeIndex] == null) {
			animId = anim1;
			return;
		}
		queuePos = 0;
		animQueue = new int[3];
		animQueue[0] = anim1;
		animQueue[1] = anim2;
		animQueue[2] = anim3;
		animId = anim1;
		frameIndex = 0;
		frameTimer = 0;
		tickCount = 0;
		animDone = false;
	}

	public static int randomBetween(int lo, int hi) {
		if (lo >= hi) {
			return lo;
		}
		// Masking to 24 bits makes the value non-negative, so the result lies in lo to hi - 1.
		return lo + (Game.random.nextInt() & 16777215) % (hi - lo);
	}

	public void draw(Graphics g, boolean advance) {
		if (Game.spriteSheets[typeIndex] == null) {
			return;
		}
		// The queue moves on only after advanceFrame marks the animation complete. A -1 entry
		// still consumes its position but keeps the current animation for one more cycle.
		if (animQueue != null && animDone && queuePos < 2) {
			queuePos++;
			if (animQueue[queuePos] != -1) {
				animId = animQueue[queuePos];
				frameIndex = 0;
				frameTimer = 0;
				tickCount = 0;
				animDone = false;
			}
		}
		if (isVisible()) {
			// Orientation 1 mirrors the frame, so the horizontal offset is applied the other way.
			int flip = orientation == 1 ? -1 : 1;
			int drawX = screenX(posX) - (flip * Game.spriteSheets[typeIndex].getOffsetX(animId, frameIndex));
			int drawY = screenY(posY) - Game.spriteSheets[typeIndex].getOffsetY(animId, frameIndex);
			Game.spriteSheets[typeIndex].drawFrame(g, animId, frameIndex, drawX, drawY, orientation, 0, 0, paletteA, paletteB);
		}
		if (advance) {
			advanceFrame();
		}
	}

	public final void advanceFrame() {
		// A negative frameTimer freezes the animation.
		if (frameTimer < 0) {
			return;
		}
		tickCount++;
		animDone = false;
		int dur = Game.spriteSheets[typeIndex].getFrameDuration(animId, frameIndex);
		// A duration of 0 holds the frame, though tickCount still counts.
		if (dur == 0) {
			return;
		}
		frameTimer++;
		// With dur 3, calls one and two return here and the third moves to the next frame.
		if (dur > frameTimer) {
			return;
		}
		frameTimer = 0;
		frameIndex++;
		// animDone stays true only until the next call clears it.
		if (frameIndex >= Game.spriteSheets[typeIndex].getFrameCount(animId)) {
			frameIndex = 0;
			animDone = true;
		}
	}

	// Approximates the length of the vector (v1, v2) without a square root
	public static int approxDistance(int v1, int v2) {
		int a = v1;
		int b = v2;
		if (a < 0) a = -a;
		if (b < 0) b = -b;
		if (b >= a) {
			int tmp = a;
			a = b;
			b = tmp;
		}
		if (a == 0) return 0;
		// Adds about 110/256 of b squared over a. Below 4400, b*b*110 fits in an int; larger
		// values are shifted to pixels first. a = b = 1000 gives 1000 + 429.
		if (b < 4400) {
			b = (b * b * 110 / a) >> 8;
		} else {
			b = (b >> 8) * (b >> 8) * 110 / (a >> 8);
		}
		return a + b;
	}

	public final boolean moveToward(int targetX, int targetY, int speed) {
		if (speed < 0) return false;
		int dx = targetX - posX;
		int dy = targetY - posY;
		int dist = approxDistance(dx, dy);
		if (dist == 0) return true;
		// Within one step the sprite lands exactly on the target. Otherwise it moves speed units
		// split across the axes, truncated toward zero, and stepX and stepY keep the move.
		if (dist <= speed) {
			stepX = dx;
			stepY = dy;
			posX += stepX;
			posY += stepY;
			return true;
		}
		stepX = dx * speed / dist;
		stepY = dy * speed / dist;
		posX += stepX;
		posY += stepY;
		return false;
	}

	public final int findNearest(boolean checkForward, boolean includeAll, boolean returnIndex) {
		int bestDist = Integer.MAX_VALUE;
		int bestIdx = 0;
		int from = checkForward ? 0 : 4;
		int to = checkForward ? 3 : 7;
		// When every slot is skipped, the result is index 0 or Integer.MAX_VALUE.
		for (int i = from; i < to; i++) {
			// Characters in states 2 or 131072 are skipped unless includeAll is set. Forward
			// checks slots 0 to 2 and the other mode slots 4 to 6.
			if (!includeAll && (Game.characters[i].state == 2 || Game.characters[i].state == 131072)) continue;
			int d = distSq(posX, posY, Game.characters[i].posX, Game.characters[i].posY);
			if (bestDist > d) {
				bestDist = d;
				bestIdx = i;
			}
		}
		return returnIndex ? bestIdx : bestDist;
	}
}

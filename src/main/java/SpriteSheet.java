import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite type's frames, boxes and images, read from a packed file. Entry 0 holds the tables:
 * a byte A, the anim count; A + 1 bytes, each anim's first frame record and then the record count;
 * a short B, the box count; a byte R, the region count; a byte P, the palette count; the frame
 * records, 5 bytes each; B boxes of 4 signed bytes, left, top, right and bottom in pixels; R image
 * regions of 4 bytes, x, y, width and height. Entries 1 to P hold one PNG a palette.
 * A frame record: byte 0 the low 8 bits of its box index, byte 1 its region, bytes 2 and 3 its
 * x and y offset in pixels (signed), byte 4 the box index's bits 8-9 in its top two bits and the
 * duration in ticks in its low six (0 holds the frame).
 */
public class SpriteSheet {
	public int[] animStart;
	public byte[] frameData;
	byte[] boxes;
	byte[] regions;
	Image[] images;

	public SpriteSheet(String name) throws IOException {
		byte[] data = Game.loadFile(name);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.getEntry(data, 0)));
		// Counts and anim starts are signed bytes, so each must stay at 127 or below; the extra
		// entry closes the last anim.
		animStart = new int[in.readByte() + 1];
		for (int i = 0; i < animStart.length; i++) {
			animStart[i] = in.readByte();
		}
		// Four bytes per box and four per region.
		boxes = new byte[in.readShort() * 4];
		regions = new byte[in.readByte() * 4];
		images = new Image[in.readByte()];
		// The closing anim start is the total record count, five bytes a record.
		frameData = new byte[animStart[animStart.length - 1] * 5];
		// Frame records, boxes and regions are read in the file's order; swapping these reads
		// would mix the tables.
		in.readFully(frameData);
		in.readFully(boxes);
		in.readFully(regions);
		for (int i = 0; i < images.length; i++) {
			// Entry 0 holds the tables, so palette i is entry i + 1.
			byte[] png = Game.getEntry(data, i + 1);
			images[i] = Image.createImage(png, 0, png.length);
		}
	}

	// Where frame f of an anim starts in frameData
	private int record(int anim, int frame) {
		// An anim starting at record 4, frame 2: (4 + 2) * 5 = byte 30.
		return (animStart[anim] + frame) * 5;
	}

	public final int getFrameCount(int anim) {
		// Valid for the last anim only because animStart holds one entry past it.
		return animStart[anim + 1] - animStart[anim];
	}

	public final int getFrameDuration(int anim, int frame) {
		// Top two bits belong to the box index.
		return frameData[record(anim, frame) + 4] & 63;
	}

	public final int getOffsetX(int anim, int frame) {
		// Signed byte, so offsets run from -128 to 127 pixels.
		return frameData[record(anim, frame) + 2];
	}

	public final int getOffsetY(int anim, int frame) {
		return frameData[record(anim, frame) + 3];
	}

	// Writes the box in 8.8 units, mirrored across x for orientation 1
	public final void getBounds(int[] out, int index, int orientation) {
		for (int i = 0; i < 4; i++) {
			// A signed byte shifted keeps its sign: -6 becomes -1536.
			out[i] = boxes[index * 4 + i] << 8;
		}
		// Only x flips; left -6 and right 18 become -18 and 6, top and bottom unchanged.
		if (orientation == 1) {
			int left = out[0];
			out[0] = -out[2];
			out[2] = -left;
		}
	}

	// A mirrored frame reaches left from x; paletteB, unless -1, picks the image instead of paletteA.
	public final void drawFrame(Graphics g, int anim, int frame, int x, int y, int orientation,
			int dx, int dy, int paletteA, int paletteB) {
		// Masked so region indices reach 255.
		int r = (frameData[record(anim, frame) + 1] & 255) * 4;
		int w = regions[r + 2] & 255;
		g.drawRegion(images[paletteB != -1 ? paletteB : paletteA], regions[r] & 255, regions[r + 1] & 255,
				w, regions[r + 3] & 255, orientation == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
						: javax.microedition.lcdui.game.Sprite.TRANS_NONE,
				orientation == 1 ? x + dx - w : x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
	}
}

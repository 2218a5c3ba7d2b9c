package engine.graphics;

import android.graphics.Bitmap;
import javax.microedition.lcdui.Graphics;

/** A whole image loaded by Drawing, drawn plain, turned, in part or stretched. */
public class Drawable {
	final Bitmap bitmap;

	Drawable(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/** Draws with the top-left corner at (x, y). */
	public void draw(Graphics g, int x, int y) {
		draw(g, x, y, 0);
	}

	/** Draws at (x, y) turned by a MIDP Sprite transform. */
	public void draw(Graphics g, int x, int y, int transform) {
		g.drawRegion(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, x, y, null);
	}

	/** Draws the region (srcX, srcY, w, h) turned by transform at (dstX, dstY). */
	public void draw(Graphics g, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY) {
		g.drawRegion(bitmap, srcX, srcY, w, h, transform, dstX, dstY, null);
	}

	/** Draws the left part, w pixels wide, at (x, y) turned by transform. */
	public void drawPart(Graphics g, int x, int y, int w, int transform) {
		g.drawRegion(bitmap, 0, 0, Math.min(w, bitmap.getWidth()), bitmap.getHeight(), transform, x, y, null);
	}

	/** Draws the whole image scaled to cover w by h pixels at (x, y). */
	public void drawStretched(Graphics g, int x, int y, int w, int h) {
		g.drawRegion(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, x, y, w, h, null);
	}
}

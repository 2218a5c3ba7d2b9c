package pmsj.work.data;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image loaded by id and cut into frames; a missing image draws nothing. */
public class Sprite {
	private final Bitmap bitmap;
	private final int frameWidth;
	private final int frameHeight;
	private final int columns;
	private final int frameCount;
	private int frame;
	private Paint paint;

	/** An empty sprite: no image, size 0, draws nothing. */
	public Sprite() {
		bitmap = null;
		frameWidth = 0;
		frameHeight = 0;
		columns = 1;
		frameCount = 0;
	}

	/** The whole image resourcePaths[0] + id + ".png" as one frame. */
	public Sprite(int id) {
		this(id, 0, false);
	}

	/**
	 * The image resourcePaths[0] + id + ".png" cut into frames, showing frame. With R = id % 10000,
	 * a frame is (R / 100) px wide and (R % 100) px tall, numbered row by row; when either part is
	 * 0 the whole image is the one frame.
	 */
	public Sprite(int id, int frame) {
		this(id, frame, true);
	}

	private Sprite(int id, int frame, boolean framed) {
		Image image = ImageCache.load(Colors.resourcePaths[0] + id + ".png");
		bitmap = image == null ? null : image.bitmap;
		int r = id % 10000;
		if (framed && r / 100 > 0 && r % 100 > 0) {
			frameWidth = r / 100;
			frameHeight = r % 100;
		} else {
			frameWidth = bitmap == null ? 0 : bitmap.getWidth();
			frameHeight = bitmap == null ? 0 : bitmap.getHeight();
		}
		if (bitmap == null || frameWidth == 0 || frameHeight == 0) {
			columns = 1;
			frameCount = 0;
		} else {
			columns = Math.max(1, bitmap.getWidth() / frameWidth);
			frameCount = columns * Math.max(1, bitmap.getHeight() / frameHeight);
		}
		this.frame = frame;
	}

	/** Width of one frame. */
	public int getWidth() {
		return frameWidth;
	}

	/** Height of one frame. */
	public int getHeight() {
		return frameHeight;
	}

	/** Number of frames in the image (0 when it is missing). */
	public int getFrameCount() {
		return frameCount;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	/** Draws greyed and faded from now on (a disabled entry). */
	public void dim() {
		ColorMatrix grey = new ColorMatrix();
		grey.setSaturation(0);
		paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(grey));
		paint.setAlpha(160);
	}

	/** Draws the current frame with its top-left corner at (x, y). */
	public void draw(Graphics g, int x, int y) {
		draw(g, x, y, frame, 0);
	}

	/** Draws the current frame at (x, y) turned by a MIDP Sprite transform. */
	public void draw(Graphics g, int x, int y, int transform) {
		draw(g, x, y, frame, transform);
	}

	/** Draws the given frame at (x, y) turned by a MIDP Sprite transform. */
	public void draw(Graphics g, int x, int y, int frame, int transform) {
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		g.drawRegion(bitmap, frame % columns * frameWidth, frame / columns * frameHeight,
				frameWidth, frameHeight, transform, x, y, paint);
	}

	/** Repeats the current frame to the right from (x, y) across w pixels, clipped at w. */
	public void drawStretched(int x, int y, int w, Graphics g) {
		drawStretched(x, y, w, frame, g);
	}

	/** Repeats the given frame to the right from (x, y) across w pixels, clipped at w. */
	public void drawStretched(int x, int y, int w, int frame, Graphics g) {
		if (frame < 0 || frame >= frameCount || w <= 0) {
			return;
		}
		int sx = frame % columns * frameWidth;
		int sy = frame / columns * frameHeight;
		for (int dx = 0; dx < w; dx += frameWidth) {
			int part = Math.min(frameWidth, w - dx);
			g.drawRegion(bitmap, sx, sy, part, frameHeight, 0, x + dx, y, paint);
		}
	}
}

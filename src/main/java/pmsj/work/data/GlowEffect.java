package pmsj.work.data;

import javax.microedition.lcdui.Graphics;

/** An animated sprite effect: the frames of a Sprite id played in turn, as a mark or as a ring round a rectangle. */
public class GlowEffect {
	private static final int FRAME_MS = 150;

	private final Sprite sprite;
	private final int frameCount;

	public GlowEffect(int spriteId) {
		sprite = new Sprite(spriteId, 0);
		frameCount = sprite.getFrameCount();
	}

	private int currentFrame() {
		if (frameCount <= 1) {
			return 0;
		}
		return (int)(System.currentTimeMillis() / FRAME_MS % frameCount);
	}

	public int getHeight() {
		return sprite.getHeight();
	}

	/** Draws the current frame with its top-left corner at (x, y). */
	public void draw(Graphics g, int x, int y) {
		sprite.draw(g, x, y, currentFrame(), 0);
	}

	/** Draws the current frame at each corner of (x, y, w, h), mirrored to point outward. */
	public void draw(Graphics g, int x, int y, int w, int h) {
		int frame = currentFrame();
		int fw = sprite.getWidth();
		int fh = sprite.getHeight();
		sprite.draw(g, x, y, frame, 0);
		sprite.draw(g, x + w - fw, y, frame, 2);
		sprite.draw(g, x, y + h - fh, frame, 1);
		sprite.draw(g, x + w - fw, y + h - fh, frame, 3);
	}
}

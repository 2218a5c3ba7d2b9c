package engine.graphics;

import javax.microedition.lcdui.Graphics;

/** An animated actor drawn centred on a point, with part images set in slots. */
public class Icon {
	/** The image (Drawing id) is a row of square frames, each shown this long. */
	private static final int FRAME_MS = 120;

	private final int id;
	private final int[] slots = new int[64];
	private long startTime;
	private int startFrame;

	private Icon(int id) {
		this.id = id;
		startTime = System.currentTimeMillis();
	}

	/** The actor for id; the flag marks the player's own look. */
	public static Icon load(int id, boolean player) {
		return new Icon(id);
	}

	/** Sets part slot (0..31 parts, 32+ layers) to a Drawing id; 0 clears it. */
	public void set(int slot, int value) {
		slots[slot] = value;
	}

	/** Restarts the animation at this frame. */
	public void setFrame(int frame) {
		startFrame = frame;
		startTime = System.currentTimeMillis();
	}

	private int frameCount(Drawable d) {
		return Math.max(1, d.getWidth() / Math.max(1, d.getHeight()));
	}

	private int playedFrames() {
		return startFrame + (int)((System.currentTimeMillis() - startTime) / FRAME_MS);
	}

	/** True once a one-shot play has shown every frame. */
	public boolean isFinished() {
		Drawable d = Drawing.getDrawable(id);
		return d == null || playedFrames() >= frameCount(d);
	}

	/** Draws the current frame and the parts centred on (x, y). */
	public void draw(int x, int y, Graphics g) {
		Drawable d = Drawing.getDrawable(id);
		if (d != null) {
			int size = d.getHeight();
			int frame = playedFrames() % frameCount(d);
			d.draw(g, frame * size, 0, Math.min(size, d.getWidth()), size, 0, x - Math.min(size, d.getWidth()) / 2, y - size / 2);
		}
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != 0) {
				Drawable part = Drawing.getDrawable(slots[i]);
				if (part != null) {
					part.draw(g, x - part.getWidth() / 2, y - part.getHeight() / 2);
				}
			}
		}
	}
}

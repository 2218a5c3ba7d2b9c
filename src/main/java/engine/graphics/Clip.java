package engine.graphics;

import javax.microedition.lcdui.Graphics;

/** A static save/restore stack of clip rectangles, so a child's clip nests inside its screen's. */
public final class Clip {
	private static int[] stack = new int[4 * 8];
	private static int depth;

	/** Saves the current clip and sets (x, y, w, h). */
	public static void push(Graphics g, int x, int y, int w, int h) {
		if (depth + 4 > stack.length) {
			int[] grown = new int[stack.length * 2];
			System.arraycopy(stack, 0, grown, 0, depth);
			stack = grown;
		}
		stack[depth++] = g.getClipX();
		stack[depth++] = g.getClipY();
		stack[depth++] = g.getClipWidth();
		stack[depth++] = g.getClipHeight();
		g.setClip(x, y, w, h);
	}

	/** Restores the clip saved by the matching push. */
	public static void pop(Graphics g) {
		if (depth < 4) {
			return;
		}
		depth -= 4;
		g.setClip(stack[depth], stack[depth + 1], stack[depth + 2], stack[depth + 3]);
	}
}

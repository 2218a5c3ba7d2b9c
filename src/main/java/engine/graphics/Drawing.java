package engine.graphics;

import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import pmsj.work.data.ImageCache;
import pmsj.work.data.Colors;

/** Loads whole images by id (file resourcePaths[0] + id + ".png") and draws frames and boxes from them. */
public final class Drawing {
	/** Loaded drawables by Integer id; cleared on map entry. */
	public static Hashtable cache = new Hashtable();

	/** Called once at start-up: starts with an empty cache. */
	public static void init() {
		cache = new Hashtable();
	}

	/** The image with this id, or null when it is missing. */
	public static Drawable getDrawable(int id) {
		Integer key = new Integer(id);
		Drawable d = (Drawable)cache.get(key);
		if (d != null) {
			return d;
		}
		Image image = ImageCache.decode(Colors.resourcePaths[0] + id + ".png");
		if (image == null) {
			return null;
		}
		d = new Drawable(image.bitmap);
		cache.put(key, d);
		return d;
	}

	/**
	 * A box: the fill image stretched over the inside, then the frame of corner and edge images.
	 * Parts whose image is missing are left out.
	 */
	public static void drawNinePatch(Graphics g, int cornerId, int edgeId, int fillId, int x, int y, int w, int h) {
		Drawable corner = getDrawable(cornerId);
		Drawable edge = getDrawable(edgeId);
		Drawable fill = getDrawable(fillId);
		if (fill != null) {
			int inset = edge == null ? 0 : edge.getHeight();
			fill.drawStretched(g, x + inset, y + inset, w - 2 * inset, h - 2 * inset);
		}
		if (corner != null && edge != null) {
			drawBorder(g, corner, edge, x, y, w, h);
		}
	}

	/**
	 * A frame: the corner image at each corner (mirrored to fit) and the edge image, whose height is
	 * the frame's thickness, stretched along each side (turned for the left and right sides).
	 */
	public static void drawBorder(Graphics g, Drawable corner, Drawable edge, int x, int y, int w, int h) {
		int cw = corner.getWidth();
		int ch = corner.getHeight();
		int t = edge.getHeight();
		g.drawRegion(edge.bitmap, 0, 0, edge.getWidth(), t, 0, x + cw, y, w - 2 * cw, t, null);
		g.drawRegion(edge.bitmap, 0, 0, edge.getWidth(), t, 1, x + cw, y + h - t, w - 2 * cw, t, null);
		g.drawRegion(edge.bitmap, 0, 0, edge.getWidth(), t, 6, x, y + ch, t, h - 2 * ch, null);
		g.drawRegion(edge.bitmap, 0, 0, edge.getWidth(), t, 5, x + w - t, y + ch, t, h - 2 * ch, null);
		corner.draw(g, x, y, 0);
		corner.draw(g, x + w - cw, y, 2);
		corner.draw(g, x, y + h - ch, 1);
		corner.draw(g, x + w - cw, y + h - ch, 3);
	}

	/** A vertical bar: the cap image at the top and, flipped, at the bottom, the body stretched between. */
	public static void drawColumn(Graphics g, Drawable cap, Drawable body, int x, int y, int h) {
		int ch = cap.getHeight();
		body.drawStretched(g, x, y + ch, body.getWidth(), h - 2 * ch);
		cap.draw(g, x, y, 0);
		cap.draw(g, x, y + h - ch, 1);
	}

	/** A dialog or popup background. */
	public static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(Colors.BG_COLOR);
		g.fillRect(x, y, w, h);
	}

	/** A bounds box; state bits: 1 background, 2 outline, 4 inner outline. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int state) {
		if ((state & 1) != 0) {
			drawBox(g, x, y, w, h);
		}
		g.setColor(Colors.BORDER_COLOR);
		if ((state & 2) != 0) {
			g.drawRect(x, y, w - 1, h - 1);
		}
		if ((state & 4) != 0) {
			g.drawRect(x + 2, y + 2, w - 5, h - 5);
		}
	}

	/** A 2 px highlight frame just inside (x, y, w, h). */
	public static void drawHighlight(Graphics g, int x, int y, int w, int h) {
		g.setColor(Colors.SELECTED_BORDER_COLOR);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}
}

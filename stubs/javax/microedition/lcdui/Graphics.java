// Stands in for the J2ME javax.microedition.lcdui.Graphics: draws on an android.graphics.Canvas.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class Graphics {
	private final Canvas canvas;
	private final Paint paint = new Paint();
	private int saveCount;
	private int clipX, clipY, clipWidth, clipHeight;
	private final Rect src = new Rect();
	private final RectF dst = new RectF();

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		paint.setAntiAlias(false);
		paint.setColor(0xFF000000);
		setFont(Font.getDefaultFont());
		saveCount = canvas.save();
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();
	}

	/** Sets the colour, 0xRRGGBB. */
	public void setColor(int rgb) {
		paint.setColor(0xFF000000 | rgb);
	}

	/** Sets the font for drawString. */
	public void setFont(Font font) {
		paint.setTypeface(font.paint.getTypeface());
		paint.setTextSize(font.paint.getTextSize());
	}

	/** Draws a line; both end points are drawn. */
	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.FILL);
		if (x1 == x2 || y1 == y2) {
			canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, paint);
		} else {
			canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
		}
	}

	/** Draws an image with its top-left corner at (x, y). */
	public void drawImage(Image image, int x, int y) {
		if (image != null && image.bitmap != null) {
			canvas.drawBitmap(image.bitmap, x, y, null);
		}
	}

	/** Outlines a rectangle, covering width+1 by height+1 pixels as in MIDP. */
	public void drawRect(int x, int y, int width, int height) {
		if (width < 0 || height < 0) {
			return;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	/** Fills a rectangle. */
	public void fillRect(int x, int y, int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/** Clip height. */
	public int getClipHeight() {
		return clipHeight;
	}

	/** Clip width. */
	public int getClipWidth() {
		return clipWidth;
	}

	/** Clip x. */
	public int getClipX() {
		return clipX;
	}

	/** Clip y. */
	public int getClipY() {
		return clipY;
	}

	/** Replaces the clip rectangle (it is not intersected with the old one). */
	public void setClip(int x, int y, int width, int height) {
		canvas.restoreToCount(saveCount);
		setFont(Font.getDefaultFont());
		saveCount = canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	/** Draws text with its top-left corner at (x, y); the code passes only the TOP|LEFT anchor (0 or 20). */
	public void drawString(String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		canvas.drawText(text, x, y - paint.ascent(), paint);
		paint.setAntiAlias(false);
	}

	/**
	 * Draws the region (sx, sy, w, h) of a bitmap at (x, y), turned by a MIDP Sprite transform:
	 * 0 none, 1 mirror and rotate 180, 2 mirror, 3 rotate 180, 4 mirror and rotate 270,
	 * 5 rotate 90, 6 rotate 270, 7 mirror and rotate 90. Paint may be null.
	 */
	public void drawRegion(Bitmap bitmap, int sx, int sy, int w, int h, int transform, int x, int y, Paint p) {
		if (transform >= 4) {
			drawRegion(bitmap, sx, sy, w, h, transform, x, y, h, w, p);
		} else {
			drawRegion(bitmap, sx, sy, w, h, transform, x, y, w, h, p);
		}
	}

	/** As drawRegion above, but scaled to cover dw by dh pixels on screen (after the transform). */
	public void drawRegion(Bitmap bitmap, int sx, int sy, int w, int h, int transform, int x, int y, int dw, int dh, Paint p) {
		if (bitmap == null || w <= 0 || h <= 0 || dw <= 0 || dh <= 0) {
			return;
		}
		boolean swap = transform >= 4;
		float rw = swap ? dh : dw;
		float rh = swap ? dw : dh;
		src.set(sx, sy, sx + w, sy + h);
		canvas.save();
		canvas.translate(x + dw / 2f, y + dh / 2f);
		switch (transform) {
		case 1: canvas.scale(1, -1); break;
		case 2: canvas.scale(-1, 1); break;
		case 3: canvas.rotate(180); break;
		case 4: canvas.rotate(270); canvas.scale(-1, 1); break;
		case 5: canvas.rotate(90); break;
		case 6: canvas.rotate(270); break;
		case 7: canvas.rotate(90); canvas.scale(-1, 1); break;
		default: break;
		}
		dst.set(-rw / 2f, -rh / 2f, rw / 2f, rh / 2f);
		canvas.drawBitmap(bitmap, src, dst, p);
		canvas.restore();
	}
}

// Stands in for the J2ME javax.microedition.lcdui.Font: a typeface and size measured with an android Paint.
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	private static Font defaultFont;

	final Paint paint = new Paint();
	private final int height;

	/** Needs no Context, so static initializers may build fonts. */
	public Font(Typeface typeface, int size) {
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		Paint.FontMetrics m = paint.getFontMetrics();
		height = Math.max(size, (int)Math.ceil(m.descent - m.ascent));
	}

	/** The normal font: Typeface.DEFAULT at 16 px. */
	public static Font getDefaultFont() {
		if (defaultFont == null) {
			defaultFont = new Font(Typeface.DEFAULT, 16);
		}
		return defaultFont;
	}

	public int stringWidth(String text) {
		return (int)Math.ceil(paint.measureText(text));
	}

	public int charWidth(char c) {
		return (int)Math.ceil(paint.measureText(String.valueOf(c)));
	}

	/** Width of one full-width (CJK) character. */
	public int getCharWidth() {
		return charWidth('\u4E00');
	}

	/** Middle of one full-width character cell, as a cursor x inside it. */
	public int getCursorX() {
		return getCharWidth() / 2;
	}

	/** Line height: ascent plus descent. */
	public int getHeight() {
		return height;
	}
}

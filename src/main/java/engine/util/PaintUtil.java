package engine.util;

import core.util.IntValue;
import core.util.Pair;
import core.util.StringValue;
import game.work.main.PacketBuilder;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;

/** Static helpers: text and number formatting, input checks, packet rows and common painting. */
public final class PaintUtil {
	/** The font team names are measured with. */
	public static Font glyphs = Colors.font;
	/** Extra vertical offset in (h - fontHeight + padding) >> 1 text centring. */
	public static int padding = 0;

	private static Sprite capSprite;
	private static Sprite bodySprite;

	// Text and numbers

	/** Splits s at every sep; empty parts are kept. */
	public static String[] split(String s, String sep) {
		Vector parts = new Vector();
		int start = 0;
		int at;
		while ((at = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, at));
			start = at + sep.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Appends s to sb, creating sb when it is null; returns sb. */
	public static StringBuffer appendString(StringBuffer sb, String s) {
		if (sb == null) {
			sb = new StringBuffer();
		}
		return sb.append(s);
	}

	/** Appends n to sb, creating sb when it is null; returns sb. */
	public static StringBuffer appendNumber(StringBuffer sb, int n) {
		if (sb == null) {
			sb = new StringBuffer();
		}
		return sb.append(n);
	}

	/** A value such as 2.5 with at most two decimals and no trailing zeros ("2.5", "3", "0.25"). */
	public static String formatFloat(float value) {
		int hundredths = Math.round(value * 100);
		StringBuffer sb = new StringBuffer();
		if (hundredths < 0) {
			sb.append('-');
			hundredths = -hundredths;
		}
		sb.append(hundredths / 100);
		int frac = hundredths % 100;
		if (frac != 0) {
			sb.append('.');
			sb.append(frac / 10);
			if (frac % 10 != 0) {
				sb.append(frac % 10);
			}
		}
		return sb.toString();
	}

	/** A countdown such as "05:09", or "1:02:03" from an hour up. */
	public static String formatDuration(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		StringBuffer sb = new StringBuffer();
		int h = seconds / 3600;
		int m = seconds / 60 % 60;
		int s = seconds % 60;
		if (h > 0) {
			sb.append(h).append(':');
		}
		if (m < 10) {
			sb.append('0');
		}
		sb.append(m).append(':');
		if (s < 10) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	/** A name cut to its first three characters, the room left of the team bars. */
	public static String fitName(String name) {
		return name.length() > 3 ? name.substring(0, 3) : name;
	}

	/**
	 * The server text ready for a text panel. A route link {text,map,x,y,target} becomes the run
	 * #(text.0). When linksOut is given, the run is a blank as wide as the text (a full-width space
	 * a character), for the caller's link slot to draw the text on, and linksOut gets its Pair[7]
	 * {map, x, y, text, line, target, blank}, line being the number of '_' line breaks before it.
	 */
	public static StringBuffer formatText(StringValue text, Vector linksOut) {
		String s = text.toString();
		StringBuffer sb = new StringBuffer();
		int at = 0;
		int open;
		while ((open = s.indexOf('{', at)) >= 0 && s.indexOf('}', open) > 0) {
			int close = s.indexOf('}', open);
			String[] f = split(s.substring(open + 1, close), ",");
			String run = linksOut != null && f.length == 5 ? f[0].replaceAll(".", "\u3000") : f[0];
			sb.append(s.substring(at, open)).append("#(").append(run).append(".0)");
			if (linksOut != null && f.length == 5) {
				int line = split(sb.toString(), "_").length - 1;
				linksOut.addElement(new Pair[] {new IntValue(Integer.parseInt(f[1])), new IntValue(Integer.parseInt(f[2])),
						new IntValue(Integer.parseInt(f[3])), new StringValue(f[0]), new IntValue(line), new IntValue(Integer.parseInt(f[4])),
						new StringValue(run)});
			}
			at = close + 1;
		}
		return sb.append(s.substring(at));
	}

	/** A name (input type 1): not empty, no white space and none of the markup characters * _ | #. */
	public static boolean isValidName(String s) {
		if (s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c <= ' ' || c == '*' || c == '_' || c == '|' || c == '#') {
				return false;
			}
		}
		return true;
	}

	/** A number (input type 2): one or more digits. */
	public static boolean isValidNumber(String s) {
		if (s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * An account or password (input types 4 and 65536): ASCII letters and digits only. An empty
	 * text has no illegal character; LoginScreen refuses it with its own message.
	 */
	public static boolean isValidText(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
				return false;
			}
		}
		return true;
	}

	/** An unsigned byte. */
	public static int byteToInt(byte b) {
		return b & 0xFF;
	}

	/** total * value / max, the part of total that value is of max; 0 when max is not positive. */
	public static int interpolate(int total, int max, int value) {
		if (max <= 0) {
			return 0;
		}
		return (int)((long)total * value / max);
	}

	/** True when left <= px < right and top <= py < bottom. */
	public static boolean contains(int px, int py, int left, int right, int top, int bottom) {
		return px >= left && px < right && py >= top && py < bottom;
	}

	/** Fields offset .. offset+count-1 of a packet. */
	public static Pair[] readPairs(int count, int offset, PacketBuilder p) {
		Pair[] pairs = new Pair[count];
		for (int i = 0; i < count; i++) {
			pairs[i] = p.getRef(offset + i);
		}
		return pairs;
	}

	/** The sprite for an icon id, cut into frames by the id (callers may set a frame). */
	public static Sprite loadSprite(int iconId) {
		return new Sprite(iconId, 0);
	}

	// Painting

	/** Text in the normal font and colour rgb, top-left at (x, y). */
	public static void drawText(Graphics g, String s, int x, int y, int rgb) {
		g.setFont(Colors.font);
		g.setColor(rgb);
		g.drawString(s, x, y, 20);
	}

	/** Text in the current font and colour, top-left at (x, y). */
	public static void drawText(Graphics g, String s, int x, int y) {
		g.drawString(s, x, y, 20);
	}

	/** Text in font and colour rgb; the font stays set. */
	public static void drawText(Graphics g, String s, int x, int y, Font font, int rgb, int anchor) {
		g.setFont(font);
		g.setColor(rgb);
		g.drawString(s, x, y, anchor);
	}

	/** Text in fillRgb with a 1 px outline in outlineRgb. */
	public static void drawOutlinedText(Graphics g, String s, int x, int y, Font font, int outlineRgb, int fillRgb) {
		g.setFont(font);
		g.setColor(outlineRgb);
		g.drawString(s, x - 1, y, 20);
		g.drawString(s, x + 1, y, 20);
		g.drawString(s, x, y - 1, 20);
		g.drawString(s, x, y + 1, 20);
		g.setColor(fillRgb);
		g.drawString(s, x, y, 20);
	}

	/**
	 * A button or soft-key background w wide: cap frames of sprite 202035 at both ends (the right
	 * one mirrored) and sprite 211835 repeated between; the frame is the style (0 normal, 1, 2 pressed).
	 */
	public static void drawItemBackground(Graphics g, int x, int y, int w, byte style) {
		if (capSprite == null) {
			capSprite = new Sprite(202035, 0);
			bodySprite = new Sprite(211835, 0);
		}
		int cw = capSprite.getWidth();
		capSprite.draw(g, x, y, style, 0);
		bodySprite.drawStretched(x + cw, y, w - cw * 2, style, g);
		capSprite.draw(g, x + w - cw, y, style, 2);
	}

	/** A bar: a frame in rgbB and, inside it, the part value/max filled in rgbA. */
	public static void drawProgressFill(Graphics g, int x, int y, int w, int h, int value, int max, int rgbA, int rgbB) {
		g.setColor(rgbB);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(rgbA);
		g.fillRect(x + 1, y + 1, interpolate(w - 2, max, Math.min(value, max)), h - 2);
	}

	/** A box filled with c1, framed by an outer line in c2 and a line inside it in c3. */
	public static void drawBorder(Graphics g, int x, int y, int w, int h, int c1, int c2, int c3) {
		g.setColor(c1);
		g.fillRect(x, y, w, h);
		g.setColor(c2);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(c3);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** Style 0 fills (x, y, w, h) with rgb; other styles outline it. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int style, int rgb) {
		g.setColor(rgb);
		if (style == 0) {
			g.fillRect(x, y, w, h);
		} else {
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	/** The track of a sprite bar: body repeated across width, the end sprite at its right end. */
	public static void drawSegment(Graphics g, Sprite body, Sprite end, int x, int y, int width) {
		body.drawStretched(x, y, width, g);
		end.draw(g, x + width - end.getWidth(), y);
	}

	/** The filled part of a sprite bar, fill of width pixels: body repeated, the end sprite at its right end. */
	public static void drawSegmentFill(Graphics g, Sprite body, Sprite end, int x, int y, int fill, int width) {
		fill = Math.min(fill, width);
		if (fill <= 0) {
			return;
		}
		body.drawStretched(x, y, fill, g);
		if (fill >= end.getWidth()) {
			end.draw(g, x + fill - end.getWidth(), y);
		}
	}

	/** A small count in the label font starting 6 px left of x, its bottom at y (a cell's bottom-right). */
	public static void drawValue(Graphics g, int x, int y, int n) {
		drawText(g, String.valueOf(n), x - 6, y - Colors.LABEL_FONT.getHeight(), Colors.LABEL_FONT, Colors.TEXT_COLOR, 20);
		g.setFont(Colors.font);
	}
}

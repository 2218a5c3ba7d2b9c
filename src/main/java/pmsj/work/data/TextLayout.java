/*
 * Turns a marked-up string into positioned items (text runs, "#nn" icons, "#(...)" boxes and
 * selectable text), wrapping at a given width, and keeps an inclusive selection over items whose
 * group is nonzero. layout appends to items without clearing them, sets the origin and size, and
 * selects the first selectable item. selectNext, selectPrevious and selectAt then move the
 * selection, and the cursor and selected-text getters read it. paint draws the highlight, the
 * items and the cursor, and its x, y become the origin that selectAt and the cursor positions
 * later use. The static format methods build the markers that layout parses.
 */
package pmsj.work.data;

import engine.geom.Bounds;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextLayout {
	/**
	 * Returned by selectAt when the point hits a selectable item.
	 */
	public static int noIndex = -1;

	/**
	 * Every element is read back as a TextItem; layout, addGap and alignLast append, and only
	 * removeLast removes.
	 */
	private Vector items = new Vector(1);
	/**
	 * Both ends are inclusive; each select method sets them to one item with a nonzero group,
	 * widened over grouped neighbors with that same group.
	 */
	private short startIndex, endIndex;	// range of the selected items
	/**
	 * layout and paint both overwrite the origin, so cursor positions and selectAt follow
	 * whichever of them ran last.
	 */
	private short width, height, originX, originY;

	/**
	 * Not reset between layout calls, so each "#~" that opens without a color number counts up
	 * from the previous value.
	 */
	private int colorIndex;

	/**
	 * Lays out end with boxHeight as its wrapping width, then shifts only the items that call
	 * added so that their right edge lands at x; layout also resets the origin, size and
	 * selection.
	 */
	public final void alignLast(String end, int boxHeight, int x, int anchor, int cornerAngle) {
		int size = items.size();
		// Example: x = 120 and end measuring 30 on one line gives start = 90, which is added to
		// each new item's x.
		int start = x - layout(end, boxHeight, 0, anchor, cornerAngle).x;
		for (; size < items.size(); ++size) {
			TextItem item = (TextItem)items.elementAt(size);
			item.x += start;
		}
	}

	/**
	 * Places a BoxItem at x = gapHeight on the first row and raises height to at least
	 * Colors.lineHeight; a later layout uses that height in place of lineHeight for its last row.
	 */
	public final void addGap(int value, int gapHeight) {
		BoxItem item = new BoxItem(value, 0);
		item.setPosition(gapHeight, 0);
		items.addElement(item);
		height = (short)Math.max(Colors.lineHeight, item.item.getWidth());
	}

	/**
	 * Emits pending text at p and advances p.x. On overflow, all but the last character stays on
	 * the current line and the last character opens the next line, matching the main loop, which
	 * breaks before the character that overflowed.
	 */
	private void addWrapped(String e, Bounds p, int maxWidth, byte style, boolean startStyle, int endStyle) {
		if (Colors.font.stringWidth(e) + p.x > maxWidth) {
			if (e.length() > 1) {
				TextRun run = new TextRun(p.x, p.y, e.substring(0, e.length() - 1), Colors.getColor(style), startStyle, endStyle);
				items.addElement(run);
			}
			p.x = 0;
			p.y += Colors.lineHeight;
			width = (short)maxWidth;
			e = e.substring(e.length() - 1, e.length());
			TextRun run = (new TextRun(p.x, p.y, e, Colors.getColor(style), startStyle, endStyle));
			items.addElement(run);
			p.x = (short)(p.x + run.getWidth());
		}
		else {
			TextRun run = (new TextRun(p.x, p.y, e, Colors.getColor(style), startStyle, endStyle));
			items.addElement(run);
			p.x = (short)(p.x + run.getWidth());
		}
	}

	private boolean selectFirst() {
		return selectFrom(0);
	}

	/**
	 * These three getters return 0 or false while startIndex lies past the items, as it does
	 * before any layout.
	 */
	public final int getCursorType() {
		return startIndex >= items.size() ? 0 : ((TextItem)items.elementAt(startIndex)).group;
	}

	public final int getCursorValue() {
		return startIndex >= items.size() ? 0 : ((TextItem) items.elementAt(startIndex)).value;
	}

	public final boolean isOnText() {
		return startIndex >= items.size() ? false : (TextItem)items.elementAt(startIndex) instanceof TextRun;
	}

	/**
	 * Takes the first item at or after index with a nonzero group, then extends endIndex over the
	 * following grouped items with the same group; when none is found it returns false and keeps
	 * the old selection.
	 */
	private boolean selectFrom(int index) {
		for (; index < items.size(); ++index) {
			TextItem item = (TextItem)items.elementAt(index);
			if (item.group == 0)
				continue;
			startIndex = (short)index;
			endIndex = startIndex;
			if (item.isGrouped()) {
				for (int i = startIndex + 1; i < items.size(); ++i) {
					TextItem iter = (TextItem)items.elementAt(i);
					if (iter.isGrouped() == false || iter.group != item.group)
						break;
					++endIndex;
				}
			}
			return true;
		}
		return false;
	}

	public final boolean selectNext() {
		// Starting after endIndex skips the rest of the current group as a whole.
		return selectFrom(endIndex + 1);
	}

	/**
	 * Scanning backward reaches a group's last item first, so startIndex is then walked back to
	 * the group's first item. Example: with groups [0, 5g, 5g, 0, 7], g meaning grouped, and item
	 * 4 selected, item 3 is skipped, item 2 becomes endIndex and startIndex moves to 1.
	 */
	public final boolean selectPrevious() {
		for (int i = startIndex - 1; i >= 0; --i) {
			TextItem item = (TextItem)items.elementAt(i);
			if (item.group == 0)
				continue;
			startIndex = (short)i;
			endIndex = startIndex;
			if (item.isGrouped()) {
				for (int j = endIndex - 1; j >= 0; --j) {
					TextItem iter = (TextItem)items.elementAt(j);
					if (iter.isGrouped() == false || iter.group != item.group)
						break;
					--startIndex;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Horizontal center of the first selected item on screen: item.x 20, width 16 and originX 4
	 * give 32.
	 */
	public final int getCursorX() {
		if (startIndex >= items.size())
			return 0;
		TextItem item = (TextItem)items.elementAt(startIndex);
		return item.getWidth() / 2 + originX + item.x;
	}

	public final int getCursorY() {
		if (startIndex >= items.size())
			return 0;
		TextItem item = (TextItem)items.elementAt(startIndex);
		return item.y + originY + Colors.lineHeight / 2;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getOriginX() {
		return originX;
	}

	public final int getOriginY() {
		return originY;
	}

	/**
	 * Returns 0 when no item's text matches, which looks the same as a match at x = 0.
	 */
	public final int getItemOffset(String text) {
		int size = items.size();
		for (int i = 0; i < size; i++) {
			TextItem item = (TextItem)items.elementAt(i);
			if (item.getText().equals(text)) {
				return item.x;
			}
		}
		return 0;
	}

	/**
	 * Plain text gathers from start and is flushed as runs at markup, at a wrap or at the end.
	 * "#(...)", "#nn", "#~" and "*n" are markup, and any '#' or '*' that doesn't form one stays as
	 * text. The pen p starts at (leading, 0), moves right past each item and drops by
	 * Colors.lineHeight on each wrap.
	 */
	public final Bounds layout(String e, int maxWidth, int leading, int anchor, int cornerAngle) {
		originX = (short)anchor;
		originY = (short)cornerAngle;
		Bounds p = new Bounds(leading, 0);
		byte styleIndex = 0;	// style chosen by "*n"
		boolean startStyle = false;
		int j, start = 0, length = e.length();
		// Each step ends with j on the last character it consumed, so markup moves j to its final
		// character and the next step starts after it.
		for (int i = 0; i < length; i = j + 1) {
			char c = e.charAt(i);
			j = i;
			if ('#' == c) {
				if (i + 1 < length) {
					c = e.charAt(i + 1);
					if ('(' == c) {
						// "#(a,b[,c])" box item, "#(text.group)" selectable text
						if (i + 2 < length) {
							// Up to three comma-separated integers go into groupingIndex; a '.'
							// makes the preceding text the label, and the number after it lands in
							// groupingIndex[0], so "#(Sword.52)" gives label "Sword" and group 52.
							int comma = 0, endPart = i + 2;
							String part = "";
							int[] groupingIndex = new int[3];
							for (j = i + 2; j < length; ++j) {
								c = e.charAt(j);
								if (')' == c) {
									String newText = e.substring(endPart, j);
									try {
										groupingIndex[comma] = Integer.parseInt(newText);
									}
									catch (NumberFormatException numberformatexception1) {
										j = i; // if fail retain '#'
									}
									break;
								}
								if (',' == c) {
									String newText = e.substring(endPart, j);
									try {
										groupingIndex[comma] = Integer.parseInt(newText);
									}
									catch (NumberFormatException numberformatexception1) {
										j = i;
										break;
									}
									endPart = j + 1;
									if (++comma == groupingIndex.length) {
										j = i; // a fourth part: retain '#'
										break;
									}
									continue;
								}
								// With several dots, only the segment before the last one becomes
								// the label.
								if ('.' == c) {
									part = e.substring(endPart, j);
									endPart = j + 1;
								}
							}
							// j == length means no ')' was found and j == i means a number failed
							// to parse or a fourth part came; either way the '#' is kept as text.
							if (j > i && j < length) {
								if (start < i) {
									String text = e.substring(start, i);
									addWrapped(text, p, maxWidth, styleIndex, startStyle, colorIndex);
								}
								if (part.length() > 0) {
									TextRun run = new TextRun(p.x, p.y, part, Colors.getColor(styleIndex), startStyle, colorIndex);
									p.x += run.getWidth();
									run.group = groupingIndex[0];
									items.addElement(run);
								}
								else {
									// A box: formatPosition(2, 4, 5, 0) gives "#(2,45)", hence
									// BoxItem(45, 2). Both its wrap test and its advance use
									// item.getHeight().
									BoxItem icon = new BoxItem(groupingIndex[1], groupingIndex[0]);
									if (p.x + icon.item.getHeight() > maxWidth) {
										p.x = 0;
										p.y += Colors.lineHeight;
										width = (short)maxWidth;
									}
									icon.setPosition(p.x, p.y);
									// A third number, such as the 9 in "#(2,45,9)", replaces the
									// box's value; 0 keeps the value set at construction.
									if (groupingIndex[2] != 0)
										icon.value = groupingIndex[2];
									p.x += icon.item.getHeight();
									items.addElement(icon);
								}
								start = j + 1;
								continue;
							}
							// No ')' before the end, or a failed number: rewind so the '#' reaches
							// the wrap check as plain text.
							j = i;
						}
					}
					else if ('0' <= c && c <= '9') {
						// "#nn" icon
						if (i + 2 < length) {
							c = e.charAt(i + 2);
							if ('0' <= c && c <= '9') {
								if (start < i) {
									String part = e.substring(start, i);
									addWrapped(part, p, maxWidth, styleIndex, startStyle, colorIndex);
								}
								// Exactly two digits are read: "#07" gives icon 7, and "#123"
								// gives icon 12 followed by the text "3".
								String newText = e.substring(i + 1, i + 3);
								int grouping = Integer.parseInt(newText);
								IconItem icon = new IconItem(grouping);
								if (p.x + icon.getWidth() > maxWidth) {
									p.x = 0;
									p.y += Colors.lineHeight;
									width = (short)maxWidth;
								}
								icon.setPosition(p.x, p.y);
								items.addElement(icon);
								p.x += icon.getWidth();
								j = i + 2;
								start = j + 1;
								continue;
							}
						}
					}
					else if ('~' == c) {
						// "#~" toggles colored text, optionally "#~{{n}}" picks the color
						if (start < i) {
							String s = e.substring(start, i);
							addWrapped(s, p, maxWidth, styleIndex, startStyle, colorIndex);
						}
						// Each "#~" flushes the text before it and then flips startStyle, so the
						// markers pair up as open and close.
						if (!startStyle) {
							startStyle = true;
						}
						else {
							startStyle = false;
						}

						if (startStyle) {
							int size = i + 4;
							String rightPart;
							// The opening form "#~{{3}}" sets colorIndex to 3 and moves j to the
							// second '}'. A lone '}', or no closing pair before the end, clears
							// rightPart; then only "#~" is consumed and the braces remain as text.
							if ((i + 2 < length) && ('{' == (e.charAt(i + 2))) && (i + 3 < length) && ('{' == (e.charAt(i + 3)))) {
								rightPart = "";
								while (size < length - 1) {
									c = e.charAt(size);
									if ('}' == c) {
										c = e.charAt(size + 1);
										if ('}' != c)
											rightPart = "";
										break;
									}
									rightPart = rightPart + e.charAt(size);
									size++;
								}
								if (size >= length - 1) {
									rightPart = "";
								}
							}
							else {
								rightPart = "";
							}
							if (rightPart.length() > 0) {
								try {
									colorIndex = Integer.parseInt(rightPart);
								}
								catch (NumberFormatException numberformatexception) {
									// A non-numeric color such as "{{x}}" still consumes the
									// braces but only advances colorIndex by one.
									colorIndex = colorIndex + 1;
								}
								j = size + 1;
							}
							else {
								colorIndex = colorIndex + 1;
								j = i + 1;
							}

						}
						else {
							j = i + 1;
						}
						start = j + 1;
						continue;
					}
				}
			}
			else if ('*' == c) {
				// "*n" selects style n
				if (i + 1 < length) {
					c = e.charAt(i + 1);
					if (Character.isDigit(c)) {
						if (start < i) {
							String s = e.substring(start, i);
							addWrapped(s, p, maxWidth, styleIndex, startStyle, colorIndex);
						}
						// Text before the marker is flushed under the old style. Only one digit is
						// read, so "*12" sets style 1 and leaves "2" as text.
						start = i + 2;
						String digit = String.valueOf(c);
						styleIndex = Byte.parseByte(digit);
						j = i + 1;
						continue;
					}
				}
			}
			// wrap once the pending text no longer fits the line
			if (Colors.font.stringWidth(e.substring(start, i + 1)) + p.x > maxWidth) {
				// The flushed text stays on the current line, and character i, which overflowed,
				// starts the next. After any wrap the reported width is maxWidth.
				if (start < i) {
					String s = e.substring(start, i);
					TextRun run = new TextRun(p.x, p.y, s, Colors.getColor(styleIndex), startStyle, colorIndex);
					items.addElement(run);
					start = i;
				}
				p.x = 0;
				p.y += Colors.lineHeight;
				width = (short)maxWidth;
			}
		}
		if (start < length) {
			String s = e.substring(start, length);
			TextRun run = new TextRun(p.x, p.y, s, Colors.getColor(styleIndex), startStyle, colorIndex);
			p.x = (short)(p.x + run.getWidth());
			items.addElement(run);
		}
		width = (short)Math.max(width, p.x);
		// Covers the wrapped rows plus the last row: with lineHeight 12 and one wrap, p.y 12 gives
		// 24 when height started at 0.
		height = (short)(p.y + (height > 0 ? height : Colors.lineHeight));
		selectFirst();
		// Returns maxWidth as the width after any wrap, otherwise the single line's width, for
		// example (60, 12) for a 60-wide line.
		return new Bounds(p.y > 0 ? maxWidth : p.x, height);
	}

	/**
	 * With value true, the selected range's group background is drawn first so the items paint
	 * over it, and the cursor comes last, on startIndex only if that item is selectable.
	 */
	public int paint(Graphics graphics, int x, int y, boolean value) {
		originX = (short)x;
		originY = (short)y;
		int size = items.size();
		if (value) {
			for (int i = startIndex; i <= endIndex; ++i) {
				if (i < size) {
					TextItem item = (TextItem)items.elementAt(i);
					if (item.isGrouped()) {
						item.paintGroup(graphics, originX, originY);
					}
				}
			}
		}
		for (int i = 0; i < size; ++i)
			((TextItem)items.elementAt(i)).paint(graphics, originX, originY);
		if (value && startIndex < size) {
			TextItem item = (TextItem)items.elementAt(startIndex);
			if (item.group != 0)
				item.paintCursor(graphics, originX, originY);
		}
		return height;
	}

	/**
	 * Converts the point to layout coordinates, selects the first selectable item that contains it
	 * and widens the range both ways over its grouped neighbors. Returns noIndex on a hit, or
	 * height on a miss with the selection unchanged.
	 */
	public final int selectAt(int x, int y) {
		x -= originX;
		y -= originY;
		int size = items.size();
		for (int i = 0; i < size; ++i) {
			TextItem item = (TextItem)items.elementAt(i);
			if (item.group == 0)
				continue;
			if (item.contains(x, y)) {
				startIndex = (short)i;
				endIndex = startIndex;
				if (item.isGrouped()) {
					for (int j = i - 1; j >= 0; --j) {
						TextItem iter = (TextItem)items.elementAt(j);
						if (iter.isGrouped() == false || iter.group != item.group)
							break;
						--startIndex;
					}
					for (int j = i + 1; j < size; ++j) {
						TextItem iter = (TextItem)items.elementAt(j);
						if (iter.isGrouped() == false || iter.group != item.group)
							break;
						++endIndex;
					}
				}
				return noIndex;
			}
		}
		return height;
	}

	/**
	 * Every item in the range is cast to TextRun, so a range that starts on text must hold only
	 * TextRun items.
	 */
	public final String getSelectedText() {
		if (isOnText() == false)
			return null;
		String s = "";
		for (int i = startIndex; i <= endIndex; ++i) {
			TextRun item = (TextRun) items.elementAt(i);
			s += item.text;
		}
		return s;
	}

	/**
	 * Builds the "#nn" icon marker with zero-padding below 10, so 7 gives "#07"; for 100 or more
	 * the result has three digits, of which layout reads two.
	 */
	public static String formatIndex(int i) {
		StringBuffer buffer = new StringBuffer("#");
		if (i < 10) {
			buffer.append("0");
			buffer.append(i);
		}
		else {
			buffer.append(i);
		}
		return buffer.toString();
	}

	/**
	 * Box marker with 0 as its first number: (3, 7) gives "#(0,307)". itemId must stay below 100
	 * to keep the ids distinct.
	 */
	public static String formatId(int catalogId, int itemId) {
		StringBuffer buffer = new StringBuffer("#(0,");
		catalogId = catalogId * 100 + itemId;
		buffer.append(catalogId);
		buffer.append(")");
		return buffer.toString();
	}
	
	/**
	 * Box marker "#(index,x*10+y[,tag])": (2, 4, 5, 9) gives "#(2,45,9)". y must stay within 0 to
	 * 9, since (1, 23) and (3, 3) both give 33.
	 */
	public static String formatPosition(int index, int x, int y, int tag) {
		StringBuffer buffer = new StringBuffer("#(");
		buffer.append(index);
		buffer.append(",");
		index = x * 10 + y;
		buffer.append(index);
		if (tag != 0)
			return buffer.append(",").append(tag).append(")").toString();
		else
			return buffer.append(")").toString();
	}

	/**
	 * Gives "#(text.x*10+y[,tag])", selectable text in group x*10+y, e.g. a named item link.
	 */
	public static String formatPosition(String text, int x, int y, int tag) {
		// A ',' or ')' in text ends a number early, so the marker is usually kept as literal text;
		// with a '.' in text, only the part after it becomes the label.
		StringBuffer buffer = new StringBuffer("#(").append(text).append(".").append(x * 10 + y);
		if (tag != 0)
			buffer.append(",").append(tag);
		return buffer.append(")").toString();
	}

	/**
	 * Only the item is dropped; selection, width and height keep their values.
	 */
	public final void removeLast() {
		if (items.size() > 0)
			items.removeElementAt(items.size() - 1);
	}
}

/*
 * Shows a vertical list of wrapped text rows (TextLayout objects kept in items) inside a panel
 * that can be framed, carry an icon, page through its rows with a Pager and draw a ScrollBar. New
 * rows go through trackAdded, which trims to maxItems and recomputes contentHeight and visibleEnd
 * via updateVisibleRange, while appendWrapped and similar calls extend the last row instead.
 * Selection lives in selectedIndex; key, touch and drag handlers move it together with the pager
 * window and report changes with notifyParent codes. paint reads the same state, clips to the
 * panel and draws rows from the pager position, optionally auto-scrolling overflowing text with
 * the scrollTimer and scrollOffset pair.
 */
package pmsj.work.widget;

import engine.geom.Bounds;
import engine.graphics.Clip;
import engine.graphics.Drawable;
import engine.graphics.Drawing;
import engine.graphics.Icon;
import engine.util.DataReader;
import core.util.IntValue;
import engine.util.PaintUtil;
import core.util.Timer;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Equipment;
import game.work.main.GameCanvas;

public final class TextPanel extends Widget
{
	/**
	 * Arrow drawn beside a visible peer list or inside the panel; frame 1 while the matching flash
	 * runs, 2 at a list end, otherwise 0, with last draw argument 0 for the left copy and 2 for
	 * the right.
	 */
	private static final Sprite arrowSprite = new Sprite(740509, 0);
	private Icon icon;
	/**
	 * Byte counter touched only by advanceCounter, getCounter and setCounter.
	 */
	private byte counter;
	/**
	 * Pause before and between auto-scroll passes in paint; startScroll creates it with 2000 ms,
	 * and its presence turns auto-scroll on.
	 */
	private Timer scrollTimer;
	/**
	 * Drives scroll motion: overflow * 70 ms long for auto-scroll, or the duration from
	 * setScrollExtent for flag 16.
	 */
	private Timer scrollOffset;
	/**
	 * Reused so paint does not build a new buffer for the page label every frame.
	 */
	private StringBuffer pageLabelBuf;
	/**
	 * x where addColumn puts its next text; 0 means the next call starts a new row, width / 2
	 * means it continues the last row.
	 */
	short halfPos;
	/**
	 * Sum of row heights, padded by updateVisibleRange for rows the pager expects but that are not
	 * loaded yet.
	 */
	private int contentHeight;
	/**
	 * Next entry of segments that addSegmentText uses as a prefix; reset sets it back to 0.
	 */
	private byte labelIndex;
	/**
	 * Pager position seen by the last paging call; comparing it with the new position tells how
	 * many rows' heights to scroll the bar by.
	 */
	private int pageStart;
	/**
	 * First row from which every later row fits into height, as updateVisibleRange computes it;
	 * passed to the pager's single-row steps.
	 */
	private int visibleEnd;
	/**
	 * Selected row; a value at or past items.size() means no row, and the getters then fall back
	 * to the Widget's values.
	 */
	private short selectedIndex;
	/**
	 * Built only while flag 262144 is set; the paging methods, setSelectedIndex and
	 * validateSelection require it.
	 */
	private Pager pager;
	/**
	 * Optional list whose side arrows paint draws and to which onSecondary forwards side keys
	 * while it is visible.
	 */
	private ItemList peer;
	private Vector items = new Vector(1);
	/**
	 * One entry per addLine call holding the length of its text.
	 */
	private Vector itemLengths = new Vector(1);
	/**
	 * Upper bound on rows; trimItems drops the oldest rows beyond it.
	 */
	private short maxItems = 9999;
	/**
	 * x at which paint drew the last row, centred when flag 8388608 is set.
	 */
	int itemX = 0;
	/**
	 * When false, onSecondary does no paging unless flag 4 or a visible peer takes the key;
	 * cleared by disableAnimation.
	 */
	private boolean animated = true;
	/**
	 * Subtracted from key codes 10 to 18 in handleKey to get a row index.
	 */
	private byte keyBase = 10;
	/**
	 * Prefixes read by the reader constructor, each already starting with *9; addSegmentText also
	 * uses them one by one as row prefixes.
	 */
	private String[] segments;
	private ScrollBar cursor;
	/**
	 * Arrow flash timer: started with 200 for the backward side and 201 for the forward side, and
	 * paint checks hasDuration with the same number so only that arrow flashes.
	 */
	private Timer flashState;

	public TextPanel(int id, int y)
	{
		super(id, y);
		this.initPager();
	}

	/**
	 * Loads the widget from reader, then reads one string: unless it is empty or "null", it is
	 * split on '_' and each part, prefixed with *9, becomes a row. Example: "a_b" gives rows "*9a"
	 * and "*9b". The bar and flash timer are created only if hasScrollbar holds after loading.
	 */
	public TextPanel(int id, DataReader reader)
	{
		super(0, 0);
		this.load(id, reader);
		this.initPager();
		String script = reader.readString();
		if(script != null && script.length() > 0 && !script.equalsIgnoreCase("null"))
		{
			this.segments = PaintUtil.split(script, "_");
			for(int i = 0; i < this.segments.length; i++)
			{
				this.segments[i] = "*9" + this.segments[i];
				this.addLine(this.segments[i]);
			}
		}
		if(this.hasScrollbar())
		{
			this.cursor = new ScrollBar(this);
			this.flashState = new Timer();
		}

	}


	/**
	 * Builds a new Pager for as many rows as fit the visible height plus one; visible height 100
	 * and lineHeight 16 give 100 / 16 + 1 = 7. Without flag 262144 the existing pager stays.
	 */
	private void initPager()
	{
		if(this.hasFlag(262144))
		{
			int visibleCount = this.visibleHeight() / Colors.lineHeight + 1;
			this.pager = new Pager(visibleCount);
		}
	}

	/**
	 * Snaps selection to the window: past end - 2 it is pulled back to end - 2, in every other
	 * case it goes to the window start. With position 3 and end 10, 9 becomes 8, while 5 and 1
	 * both become 3.
	 */
	private void clampSelected()
	{
		int visibleHeight = this.pager.getPosition();
		if(this.selectedIndex >= visibleHeight && this.selectedIndex > this.pager.getEnd() - 2)
			this.selectedIndex = (short)(this.pager.getEnd() - 2);
		else
			this.selectedIndex = (short)visibleHeight;
	}

	/**
	 * Left edge of row text: 8 px frame inset and 45 px of icon room, the same amounts paint uses.
	 */
	private int textX()
	{
		int x = this.posX;
		if((this.flags & 2) != 0)
			x += 8;
		if(this.icon != null)
			x += 45;
		return x;
	}

	/**
	 * Room for row text after removing scrollbar and arrow width, 16 px framed or 6 px unframed,
	 * and 45 px for an icon. Example: width 200, framed, icon, no scrollbar gives 200 - 16 - 45 =
	 * 139.
	 */
	private int textWidth()
	{
		int w = this.width;
		if(this.hasScrollbar())
			w = w - ScrollBar.barWidth - arrowSprite.getWidth();
		if((this.flags & 2) != 0)
			w -= 16;
		else
			w -= 6;
		if(this.icon != null)
			w -= 45;
		return w;
	}

	private int visibleHeight()
	{
		int h = this.height;
		if((this.flags & 2) != 0)
			h -= 6;
		return h;
	}

	/**
	 * y for the next appended row: directly below all current content, plus the 3 px frame inset.
	 */
	private int contentTop()
	{
		int y = this.contentHeight;
		if((this.flags & 2) != 0)
			y += 3;
		return this.posY + y;
	}

	private void recomputeHeight()
	{
		this.contentHeight = 0;

		for(int i = 0; i < this.items.size(); ++i)
		{
			TextLayout item = (TextLayout)this.items.elementAt(i);
			this.contentHeight += item.getHeight();
		}

	}

	private boolean hasScrollbar()
	{
		return this.hasFlag(262144) && !this.hasFlag(8);
	}

	/**
	 * Recomputes contentHeight and visibleEnd. It reads the last row first, so it needs at least
	 * one row. If the pager expects more rows than are loaded, each missing row counts with the
	 * last row's height; otherwise the pager total is set to the loaded count.
	 */
	private void updateVisibleRange()
	{
		TextLayout item = (TextLayout)this.items.elementAt(this.items.size() - 1);
		int height = 0;

		int i;
		for(i = 0; i < this.items.size(); ++i)
			height += ((TextLayout)this.items.elementAt(i)).getHeight();

		if(this.pager != null)
			if(this.items.size() < this.pager.getTotal())
				height += item.getHeight() * (this.pager.getTotal() - this.items.size());
			else
				this.pager.setTotal(this.items.size());

		this.contentHeight = height;
		// Example: five rows of 20 px and height 50 sum to 20, 40, then 60 > 50 at index 2, so
		// visibleEnd is 3; when every row fits, end reaches -1 and visibleEnd is 0.
		i = 0;
		int end = this.items.size() - 1;
		int first;

		// index of the first item from which all following items fit into the panel
		while(true)
		{
			if(end < 0)
			{
				first = 0;
				break;
			}

			i += ((TextLayout)this.items.elementAt(end)).getHeight();
			if(this.height < i)
			{
				first = end + 1;
				break;
			}

			--end;
		}

		this.visibleEnd = first;
	}

	/**
	 * Removes rows from the front until at most maxItems remain, and reports whether any went so
	 * the caller can sum the height again.
	 */
	private boolean trimItems()
	{
		boolean trimmed;
		if(this.items.size() > this.maxItems)
		{
			trimmed = true;

			while(this.items.size() - this.maxItems > 0)
				this.items.removeElementAt(0);
		}
		else
		{
			trimmed = false;
		}

		return trimmed;
	}

	/**
	 * With a segment left, the row becomes segments[labelIndex] + "*" + tag + text and labelIndex
	 * advances; segment "*9x", tag 3 and text "7" give "*9x*37". Once segments run out, text is
	 * added unchanged.
	 */
	private void addSegmentText(String text, byte tag)
	{
		String output;
		if(this.segments != null && this.labelIndex < this.segments.length)
		{
			StringBuffer buf = new StringBuffer(this.segments[this.labelIndex]);
			buf.append("*");
			buf.append(Integer.toString(tag));
			buf.append(text);
			output = buf.toString();
			++this.labelIndex;
		}
		else
		{
			output = text;
		}

		this.addLine(output);
	}

	/**
	 * Trimmed rows force a full height sum, otherwise the new row's height is added;
	 * updateVisibleRange then recomputes contentHeight and visibleEnd anyway.
	 */
	private void trackAdded(TextLayout item)
	{
		if(this.trimItems())
			this.recomputeHeight();
		else
			this.contentHeight += item.getHeight();

		this.updateVisibleRange();
	}

	@Override
	public final int getBottom()
	{
		int bottom;
		if(this.selectedIndex >= this.items.size())
		{
			bottom = super.getBottom();
		}
		else
		{
			TextLayout item = (TextLayout)this.items.elementAt(this.selectedIndex);
			bottom = item.getOriginY() + item.getHeight();
		}

		return bottom;
	}

	/**
	 * With flags 4 and 512 both set, a selected row is focusable only when its cursor type is
	 * positive; every other case is focusable.
	 */
	@Override
	public final boolean isFocusable()
	{
		boolean result;
		if(this.hasFlag(4) && this.hasFlag(512))
		{
			if(this.selectedIndex < this.items.size())
				result = ((TextLayout)this.items.elementAt(this.selectedIndex)).getCursorType() > 0;
			else
				result = true;
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Pages back one window. On success the heights of rows between the new position and the old
	 * pageStart give the bar distance, then selection is snapped into the window. Example:
	 * pageStart 10 moving to 4 with 16 px rows scrolls by -96. Needs pager and cursor.
	 */
	@Override
	public final boolean isDraggable()
	{
		boolean result;
		if(this.pager.pageUp())
		{
			int currentPos = this.pager.getPosition();
			int oldStart = this.pageStart;
			this.pageStart = this.pager.getPosition();
			int height = 0;

			for(int i = currentPos; i < oldStart; ++i)
				height += ((TextLayout)this.items.elementAt(i)).getHeight();

			this.cursor.scrollBy(-height);
			this.clampSelected();
			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * Mirrors isDraggable forward and also sends notification 7 to the parent.
	 */
	@Override
	public final boolean isScrollable()
	{
		boolean result;
		if(this.pager.pageDown())
		{
			int currentPos = this.pager.getPosition();
			int oldStart = this.pageStart;
			this.pageStart = this.pager.getPosition();
			int height = 0;

			for(int i = oldStart; i < currentPos; ++i)
				height += ((TextLayout)this.items.elementAt(i)).getHeight();

			this.cursor.scrollBy(height);
			this.clampSelected();
			this.notifyParent((byte)7);
			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * Steps back one row relative to visibleEnd and scrolls the bar up by the height of the new
	 * top row.
	 */
	@Override
	public final boolean isTouchable()
	{
		boolean result;
		if(this.pager.stepBack(this.visibleEnd))
		{
			this.pageStart = this.pager.getPosition();
			TextLayout item = (TextLayout)this.items.elementAt(this.pageStart);
			this.cursor.scrollBy(-item.getHeight());
			this.clampSelected();
			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * Steps forward one row. If the pager total still covers a full window from the new position,
	 * notification 7 goes out between setWaiting(true) and setWaiting(false). The bar scrolls by
	 * the height of the row just left above the window, only while that index is at most
	 * visibleEnd.
	 */
	@Override
	public final boolean isPressable()
	{
		boolean result;
		if(this.pager.stepForward(this.visibleEnd))
		{
			if(this.pager.getTotal() >= this.pager.getPosition() + this.pager.getPageCount())
			{
				GameCanvas.setWaiting(true, false);
				this.notifyParent((byte)7);
				GameCanvas.setWaiting(false, false);
			}

			this.pageStart = this.pager.getPosition();
			TextLayout item = (TextLayout)this.items.elementAt(this.pageStart - 1);
			if(this.visibleEnd >= this.pageStart - 1)
			{
				this.cursor.scrollBy(item.getHeight());
				this.clampSelected();
			}

			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}

	public final int getSelectedLength()
	{
		TextLayout item = this.getSelectedItem();
		return item == null ? 0 : item.getCursorValue();
	}

	public final boolean isSelectedSelectable()
	{
		TextLayout item = this.getSelectedItem();
		return item == null ? false : item.isOnText();
	}

	/**
	 * Calls removeLast on the selected row; nothing happens with no selection.
	 */
	public final void activateSelected()
	{
		TextLayout item = this.getSelectedItem();
		if(item != null)
			item.removeLast();

	}

	/**
	 * Offset of text in row index as getItemOffset reports it; 0 for an index past the end.
	 */
	public final int measureItem(int index, String text)
	{
		return index >= this.items.size() ? 0 : ((TextLayout)this.items.elementAt(index)).getItemOffset(text);
	}

	/**
	 * Goes through addSegmentText, so the number takes the next segment prefix and the tag.
	 */
	public final void appendNumber(int value, byte tag)
	{
		this.addSegmentText(Integer.toString(value), tag);
	}

	public final void setIcon(Icon icon)
	{
		this.icon = icon;
	}

	/**
	 * Lays text into the last row at two pixels past its width, or at minX when the row is
	 * narrower. Example: minX 40 and width 30 give 40, width 50 gives 52. contentHeight is not
	 * recomputed here; with no rows a new row is added.
	 */
	public final void appendWrapped(String text, int minX)
	{
		if(this.items.size() == 0)
		{
			this.addLine(text);
		}
		else
		{
			TextLayout lastItem = (TextLayout)this.items.lastElement();
			int x = lastItem.getWidth() >= minX ? lastItem.getWidth() + 2 : minX;
			lastItem.layout(text, this.textWidth(), x, lastItem.getOriginX(), lastItem.getOriginY());
		}
	}

	public final void setListener(ItemList peer)
	{
		this.peer = peer;
	}

	/**
	 * Keys 10 to 18 select row key - keyBase, sending notification 1 when it changes, then 8 and
	 * notifyChanged; keyBase 10 and key 12 pick row 2. A key in that range naming no row is not
	 * handled; any other key only calls notifyChanged and counts as handled.
	 */
	@Override
	public final boolean handleKey(int key)
	{
		boolean handled;
		if(key >= 10 && key <= 18)
		{
			int index = key - this.keyBase;
			if(index < this.items.size())
			{
				if(index != this.selectedIndex)
				{
					this.selectedIndex = (short)index;
					this.notifyParent((byte)1);
				}

				this.notifyParent((byte)8);
				this.notifyChanged();
				handled = true;
			}
			else
			{
				handled = false;
			}
		}
		else
		{
			this.notifyChanged();
			handled = true;
		}

		return handled;
	}

	/**
	 * Selects the touched row, or sends notification 8 for a second touch on the already selected
	 * row of a selected panel. top and bottom are the inner edges, 3 px in when framed; flag
	 * 524288 swallows the touch.
	 */
	@Override
	public final boolean handleTouch(int x, int y)
	{
		int top;
		if(this.hasFlag(2))
			top = this.posY + 3;
		else
			top = this.posY;

		int bottom;
		if(this.hasFlag(2))
			bottom = this.posY + this.height - 3;
		else
			bottom = this.posY + this.height;

		boolean handled;
		if(!this.hasFlag(524288))
		{
			int i;
			TextLayout item;
			// Flag 4 rows are asked through selectAt: a return equal to TextLayout.noIndex counts
			// as the hit, any other value is added to top, and the scan ends once top passes
			// bottom. Notification 8 needs the touch to leave the row's cursor type unchanged.
			if(this.hasFlag(4))
			{
				i = 0;

				while(true)
				{
					if(i >= this.items.size())
					{
						handled = false;
						break;
					}

					item = (TextLayout)this.items.elementAt(i);
					int type = item.getCursorType();
					int offset = item.selectAt(x, y);
					if(TextLayout.noIndex == offset)
					{
						if(this.selectedIndex != i)
						{
							this.selectedIndex = (short)i;
							this.notifyParent((byte)1);
						}
						else if(this.isSelected() && item.getCursorType() == type)
						{
							this.notifyParent((byte)8);
						}

						return true;
					}

					top += offset;
					if(top > bottom)
					{
						handled = false;
						break;
					}

					++i;
				}
			}
			else
			{
				// Otherwise rows stack from the pager position and y must lie strictly inside a
				// row's span.
				i = this.pager.getPosition();

				while(true)
				{
					if(i >= this.items.size())
					{
						handled = false;
						break;
					}

					item = (TextLayout)this.items.elementAt(i);
					if(y > top && y < top + item.getHeight())
					{
						if(i != this.selectedIndex)
						{
							this.selectedIndex = (short)i;
							this.notifyParent((byte)1);
						}
						else if(this.isSelected())
						{
							this.notifyParent((byte)8);
						}

						// A hit row reaching past the bottom is brought into view by one forward
						// step.
						if(item.getHeight() + top > bottom)
							this.isPressable();

						return true;
					}

					top += item.getHeight();
					if(top > bottom)
					{
						handled = false;
						break;
					}

					++i;
				}
			}
		}
		else
		{
			handled = true;
		}

		return handled;
	}

	/**
	 * Turns a vertical drag into whole-line pager steps; integer division ignores drags shorter
	 * than one lineHeight. Example: lineHeight 16 and toY - fromY of 40 give 2 steps, and the bar
	 * moves 16 px per row the pager actually moved. Only a visible bar enables this, and forward
	 * moves also send notification 7.
	 */
	@Override
	public final boolean handleDrag(int fromX, int fromY, int toX, int toY, int deltaY)
	{
		boolean result;
		if(this.hasFlag(524288))
		{
			result = false;
		}
		else if(this.pager == null)
		{
			result = false;
		}
		else
		{
			if(this.cursor != null && this.cursor.visible)
			{
				int steps = (toY - fromY) / Colors.lineHeight;
				int scrolled;
				if(steps > 0)
				{
					scrolled = this.pager.scrollBy(steps);
					if(scrolled > 0)
					{
						this.cursor.scrollBy(scrolled * Colors.lineHeight);
						this.clampSelected();
						this.notifyParent((byte)7);
						return true;
					}
				}
				else if(steps < 0)
				{
					scrolled = this.pager.scrollUp(-steps);
					if(scrolled > 0)
					{
						this.cursor.scrollBy(scrolled * -Colors.lineHeight);
						this.clampSelected();
						return true;
					}
				}
			}

			result = false;
		}

		return result;
	}

	@Override
	public final void setCaption(String caption)
	{
		this.reset();
		this.addLine(caption);
	}

	public final void appendText(String text)
	{
		this.appendWrapped(text, Colors.defaultIndent);
	}

	/**
	 * Draws frame or box, optional arrows, page label and rows from the pager position, with rows
	 * clipped to the inner area; pointerX of -1 means no hover highlight.
	 */
	@Override
	public final void paint(Graphics g, int pointerX, int pointerY)
	{
		if(!Widget.isHidden(this.posY, this.height))
		{
			short left = this.posX;
			short top = this.posY;
			int textWidth = this.textWidth();
			int innerHeight = this.height;
			// Arrows flank a visible peer: frame 1 while the matching flash runs, 2 when the peer
			// cursor is on its first or last item, else 0.
			if(this.peer != null && this.peer.isVisible() && this.isSelected())
			{
				int arrowY = this.peer.getMidY() - arrowSprite.getHeight() / 2;
				int frame = this.flashState.hasDuration(200)?1:this.peer.getCursor() == 0?2:0;
				arrowSprite.draw(g, this.peer.posX - arrowSprite.getWidth(), arrowY, frame, 0);
				frame = this.flashState.hasDuration(201)?1:this.peer.getCursor() == this.peer.getItemCount() - 1?2:0;
				arrowSprite.draw(g, this.peer.width + this.peer.posX, arrowY, frame, 2);
			}

			int x;
			int y;
			// Framed layout uses the same 8 px left and 3 px top insets and 45 px icon room as
			// textX and textWidth; the icon is centred 22 px into that room.
			if(this.hasFlag(2))
			{
				Drawing.drawNinePatch(g, 700000, 710000, 720000, this.posX, this.posY, this.width, this.height);
				x = left + 8;
				y = top + 3;
				innerHeight -= 6;
				if(this.icon != null)
				{
					this.icon.draw(x + 22, this.height / 2 + y, g);
					x += 45;
				}
			}
			else
			{
				// Flag 256 draws a box reaching 2 px beyond top and bottom, only once there is
				// content.
				if(this.hasFlag(256) && this.contentHeight > 0)
				{
					Drawing.drawBox(g, this.posX, this.posY - 2, this.width, this.height + 4);
					Drawing.drawHighlight(g, this.posX, this.posY - 2, this.width, this.height + 4);
				}

				x = left + 3;
				y = top;
			}

			int first;
			if(this.pager != null)
				first = this.pager.getPosition();
			else
				first = 0;

			int visibleHeight = this.visibleHeight();
			int size = this.items.size();
			int itemY;
			// With a bar and no flag 4, the bar's offset moves the rows, and a positive delta
			// moves the first drawn row back by delta / lineHeight rows, never below 0.
			if(this.cursor != null && !this.hasFlag(4))
			{
				// One line less than the page size; page size 7 and lineHeight 16 give 96 px.
				int scrollRange = (this.pager.getPageSize() - 1) * Colors.lineHeight;
				if(this.cursor.paint(g, this.posY + 3, innerHeight, scrollRange, this.contentHeight))
				{
					itemY = this.cursor.getScrollOffset() + y;
					int delta = this.cursor.getDelta();
					if(delta > 0)
						first -= delta / Colors.lineHeight;

					if(first < 0)
						first = 0;

					// Without a visible peer the arrows go inside the panel, at frame 2 when the
					// pager cannot move further that way.
					if((this.peer == null || !this.peer.isVisible()) && this.isSelected())
					{
						int frame = this.flashState.hasDuration(200)?1:!this.pager.canScrollUp()?2:0;
						int arrowY = this.getMidY();
						arrowSprite.draw(g, this.posX + 3, arrowY, frame, 0);
						frame = this.flashState.hasDuration(201)?1:!this.pager.canScrollDown()?2:0;
						arrowSprite.draw(g, this.posX + this.width - ScrollBar.barWidth - 3 - arrowSprite.getWidth(), arrowY, frame, 2);
					}
				}
				else
				{
					itemY = y;
				}
			}
			else
			{
				itemY = y;
			}

			// Label such as 3/7 for selected index 2 of a total of 7, right-aligned one line above
			// the panel.
			if(this.pager != null && this.isSelected() && this.hasFlag(2) && !this.hasFlag(1) && size > 0)
			{
				int pageNumber = this.selectedIndex + 1;
				if(this.pageLabelBuf == null)
					this.pageLabelBuf = new StringBuffer();

				this.pageLabelBuf.setLength(0);
				this.pageLabelBuf.append(pageNumber);
				this.pageLabelBuf.append("/");
				this.pageLabelBuf.append(this.pager.getTotal());
				PaintUtil.drawText(g, this.pageLabelBuf.toString(), this.posX + this.width - Colors.font.stringWidth(this.pageLabelBuf.toString()), this.posY - Colors.lineHeight);
			}

			// Clip is the current clip intersected with the inner area, from 3 px left of posX to
			// the right edge; sizes are clamped at 0 so a panel outside the clip draws nothing.
			int clipTop = this.posY;
			if((this.flags & 2) != 0)
				clipTop += 3;

			int clipLeft = Math.max(g.getClipX(), this.posX - 3);
			int clipY = Math.max(g.getClipY(), clipTop);
			int clipRight = Math.min(g.getClipX() + g.getClipWidth(), this.getRightEdge());
			int clipBottom = Math.min(g.getClipY() + g.getClipHeight(), clipTop + visibleHeight);
			Clip.push(g, clipLeft, clipY, Math.max(clipRight - clipLeft, 0), Math.max(clipBottom - clipY, 0));
			if(size == 0)
			{
				// Only a panel that is pressed when empty (flag 524288, see onSelect) shows the bar.
				if(this.isSelected() && this.hasFlag(524288))
				{
					int barY = this.getMidY() - Colors.lineHeight / 2;
					Drawing.getDrawable(730000).drawStretched(g, x, barY, this.textWidth(), Colors.lineHeight);
				}
			}
			else if(!this.hasFlag(16))
			{
				// When the pause ends, scrollOffset runs for overflow * 70 ms (40 px gives 2800
				// ms) while rows move up by PaintUtil.interpolate of the overflow. Elapsed is
				// capped at the duration, so the shift holds until it exceeds the duration by the
				// pause length; then the pause restarts and rows jump back. scrollOffset exists
				// whenever scrollTimer does, as startScroll creates both.
				if(!this.hasFlag(64) && this.scrollTimer != null)
				{
					int overflow = this.contentHeight - this.visibleHeight();
					if(this.scrollTimer.isExpired())
					{
						this.scrollTimer.stop();
						if(overflow > 0)
							if(this.scrollOffset == null)
								this.scrollOffset = new Timer(overflow * 70);
							else
								this.scrollOffset.start(overflow * 70);
					}

					if(this.scrollOffset != null && this.scrollOffset.isRunning())
					{
						int elapsed = Math.min(this.scrollOffset.elapsed(), this.scrollOffset.getDuration());
						itemY -= PaintUtil.interpolate(overflow, this.scrollOffset.getDuration(), elapsed);
						if(this.scrollOffset.elapsed() - this.scrollOffset.getDuration() > this.scrollTimer.getDuration())
						{
							this.scrollTimer.start(this.scrollTimer.getDuration());
							this.scrollOffset.stop();
						}
					}
				}

				// Rows are drawn downward from first; the loop stops once they pass the inner
				// height or the screen bottom.
				for(int i = first; i < size; ++i)
				{
					TextLayout text = (TextLayout)this.items.elementAt(i);
					this.itemX = this.hasFlag(8388608)?(this.width - text.getWidth()) / 2 + x:x;
					int itemHeight;
					if(this.isSelected())
					{
						boolean selected;
						if(this.selectedIndex == i)
							selected = true;
						else
							selected = false;

						// Unless flag 512, the selected row gets a bar: with flag 32 sized to the
						// row, otherwise full text width from 3 px left, with the row text moved 3
						// px left too.
						int offset = 0;
						if(selected && !this.hasFlag(512))
						{
							Drawable img = Drawing.getDrawable(730000);
							if(this.hasFlag(32))
							{
								img.drawStretched(g, x, itemY, text.getWidth(), text.getHeight());
								offset = 0;
							}
							else
							{
								offset = -3;
								img.drawStretched(g, x - 3, itemY, textWidth, text.getHeight());
							}
						}

						itemHeight = text.paint(g, offset + this.itemX, itemY, selected);
					}
					else
					{
						itemHeight = text.paint(g, this.itemX, itemY, false);
					}

					// Hover highlight for paged panels without flags 4 and 524288, when the
					// pointer lies in this row's band inside the panel.
					if(pointerX != -1 && this.hasFlag(262144) && !this.hasFlag(4) && !this.hasFlag(524288) && pointerX >= this.posX && pointerX < this.getRightEdge() && pointerY >= itemY && pointerY < itemY + itemHeight)
						Drawing.drawHighlight(g, this.itemX, itemY, textWidth, itemHeight);

					itemY += itemHeight;
					if(itemY - y > innerHeight || itemY >= GameCanvas.screenHeight)
						break;
				}
			}
			else
			{
				// Flag 16 moves all rows from below the panel up through it: they start at height
				// + itemY and rise by interpolate of contentHeight + height over scrollOffset's
				// duration, so setScrollExtent or startScroll must have made scrollOffset.
				int scroll = PaintUtil.interpolate(this.contentHeight + this.height, this.scrollOffset.getDuration(), this.scrollOffset.elapsed());

				for(int i = 0; i < this.items.size(); ++i)
				{
					TextLayout text = (TextLayout)this.items.elementAt(i);
					itemY += text.paint(g, this.hasFlag(8388608)?(this.width - text.getWidth()) / 2 + x:x, this.height + itemY - scroll, false);
				}

				this.scrollOffset.tick();
			}

			Clip.pop(g);
		}
	}

	/**
	 * Handles the keys at Colors.KEY_CODES indices 4, 2, 5 and 3 and sends notification 1 if the
	 * selected row changed.
	 */
	@Override
	public final boolean onSecondary(int keyCode)
	{
		short oldIndex = this.selectedIndex;

		boolean handled;
		// Index 4 moves back one row, stepping the window back once the selection is within one
		// row of its top; at row 0, flag 4 passes the key to the row's selectPrevious.
		if(Colors.KEY_CODES[4] == keyCode)
		{
			if(this.selectedIndex <= 0)
			{
				if(this.hasFlag(4) && this.selectedIndex < this.items.size())
					handled = ((TextLayout)this.items.elementAt(this.selectedIndex)).selectPrevious();
				else
					handled = false;
			}
			else
			{
				--this.selectedIndex;
				if(this.selectedIndex - this.pager.getPosition() <= 1)
				{
					this.isTouchable();
					handled = true;
				}
				else
				{
					handled = true;
				}
			}
		}
		else if(Colors.KEY_CODES[2] == keyCode)
		{
			// Index 2: flag 4 moves within the row, a visible peer takes the key and flashes the
			// backward arrow, otherwise an animated panel pages back or, when it cannot, jumps to
			// row 0.
			if(this.hasFlag(4))
			{
				if(this.selectedIndex < this.items.size())
					handled = ((TextLayout)this.items.elementAt(this.selectedIndex)).selectPrevious();
				else
					handled = false;
			}
			else if(this.peer != null && this.peer.isVisible())
			{
				handled = this.peer.handleKey(2);
				if(handled)
					this.flashState.start(200);
			}
			else if(this.animated)
			{
				handled = this.isDraggable();
				if(handled)
				{
					this.flashState.start(200);
				}
				else if(this.selectedIndex > 0)
				{
					this.selectedIndex = 0;
					handled = true;
				}
			}
			else
			{
				handled = false;
			}
		}
		else if(Colors.KEY_CODES[5] == keyCode)
		{
			// Index 5 mirrors index 4 forward, stepping the window forward on every move when flag
			// 4 is not set.
			if(this.selectedIndex >= this.items.size() - 1)
			{
				if(this.hasFlag(4) && this.selectedIndex < this.items.size())
					handled = ((TextLayout)this.items.elementAt(this.selectedIndex)).selectNext();
				else
					handled = false;
			}
			else
			{
				++this.selectedIndex;
				if(!this.hasFlag(4))
				{
					this.isPressable();
					handled = true;
				}
				else
				{
					handled = true;
				}
			}
		}
		else if(Colors.KEY_CODES[3] == keyCode)
		{
			// Index 3 mirrors index 2: page forward with flash 201, or jump to the last row.
			if(this.hasFlag(4))
			{
				if(this.selectedIndex < this.items.size())
					handled = ((TextLayout)this.items.elementAt(this.selectedIndex)).selectNext();
				else
					handled = false;
			}
			else if(this.peer != null && this.peer.isVisible())
			{
				handled = this.peer.handleKey(3);
				if(handled)
					this.flashState.start(201);
			}
			else if(this.animated)
			{
				handled = this.isScrollable();
				if(handled)
				{
					this.flashState.start(201);
				}
				else if(this.selectedIndex < this.items.size() - 1)
				{
					this.selectedIndex = (short)(this.items.size() - 1);
					handled = true;
				}
			}
			else
			{
				handled = false;
			}
		}
		else
		{
			handled = false;
		}

		if(oldIndex != this.selectedIndex)
			this.notifyParent((byte)1);

		return handled;
	}

	/**
	 * Passes a press to the bar; false when there is none.
	 */
	public final boolean handleCursorPress(int x, int y)
	{
		return this.cursor != null && this.cursor.handlePress(x, y);
	}

	/**
	 * The counter wraps at Equipment.SLOT_COUNT.
	 */
	public final void advanceCounter()
	{
		++this.counter;
		this.counter = (byte)(this.counter % Equipment.SLOT_COUNT);
	}

	/**
	 * After reset there are no rows, so appendWrapped starts a fresh row.
	 */
	public final void replaceLine(String text)
	{
		this.reset();
		this.appendWrapped(text, Colors.defaultIndent);
	}

	@Override
	public final byte getType()
	{
		return 11;
	}

	/**
	 * Keys at KEY_CODES 6 and 1 send a change notice and notification 8, only with a valid
	 * selection or flag 524288, which lets an empty panel be pressed.
	 */
	@Override
	public final void onSelect(int key)
	{
		if((key == Colors.KEY_CODES[6] || key == Colors.KEY_CODES[1]) && (this.selectedIndex < this.items.size() || this.hasFlag(524288)))
		{
			super.notifyChanged();
			this.notifyParent((byte)8);
		}

	}

	/**
	 * Pairs texts into two columns: with width 200 the first call starts a row, the second lays
	 * its text into that row at x 100, and the third starts a new row.
	 */
	public final void addColumn(String text)
	{
		int columnWidth = this.width / 2;
		TextLayout line;
		if(this.halfPos != 0 && this.items.size() != 0)
		{
			line = (TextLayout)this.items.lastElement();
			line.layout(text, this.textWidth(), this.halfPos, line.getOriginX(), line.getOriginY());
		}
		else
		{
			this.addLine(text);
		}

		// alternates between the left and the right half of the panel
		this.halfPos = (short)(this.halfPos != 0?0:columnWidth);
	}

	/**
	 * Puts the picture iconId (frame 0) on the last row at x, as appendWrapped does for text. With
	 * no rows it starts one.
	 */
	public final void addIconLine(int iconId, int x)
	{
		String icon = TextLayout.formatId(iconId, 0);
		if(this.items.size() == 0)
		{
			this.addLine(icon);
		}
		else
		{
			TextLayout line = (TextLayout)this.items.lastElement();
			line.layout(icon, this.textWidth(), x, line.getOriginX(), line.getOriginY());
		}
	}

	public final int getCounter()
	{
		return this.counter;
	}

	public final void setCounter(int value)
	{
		this.counter = (byte)value;
	}

	/**
	 * Continues the last row at half the panel width or further right.
	 */
	public final void addCentered(String text)
	{
		this.appendWrapped(text, this.width / 2);
	}

	public final Pager getPager()
	{
		return this.pager;
	}

	/**
	 * Re-lays text with alignLast into the last row, passing textWidth as both widths; nothing
	 * happens with no rows.
	 */
	public final void replaceLastItem(String text)
	{
		if(this.items.size() != 0)
		{
			TextLayout lastItem = (TextLayout)this.items.lastElement();
			int w = this.textWidth();
			lastItem.alignLast(text, w, w, lastItem.getOriginX(), lastItem.getOriginY());
		}
	}

	/**
	 * Moves the window a line at a time: back while the selection is at or above its first row,
	 * then forward while it is pageSize - 2 or more rows below the start, each step scrolling the
	 * bar by lineHeight. Example: page size 6, position 0, index 7 steps forward to position 4,
	 * where 7 - 4 = 3. Needs pager and cursor.
	 */
	public final void setSelectedIndex(int index)
	{
		this.selectedIndex = (short)index;

		while(this.selectedIndex - this.pager.getPosition() <= 0 && this.pager.stepUp())
			this.cursor.scrollBy(-Colors.lineHeight);

		int pageSize = this.pager.getPageSize();
		while(this.selectedIndex - this.pager.getPosition() >= pageSize - 2 && this.pager.stepDown())
			this.cursor.scrollBy(Colors.lineHeight);

	}

	/**
	 * A new size changes how many rows fit, so the pager is rebuilt, as setHeight does.
	 */
	@Override
	public final void resize(int newWidth, int newHeight)
	{
		super.resize(newWidth, newHeight);
		this.initPager();
	}

	public final int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	public final void addNumberLine(int value)
	{
		this.appendWrapped(Integer.toString(value), Colors.defaultIndent);
	}

	public final void appendToSelected(String text)
	{
		TextLayout selectedItem = this.getSelectedItem();
		if(selectedItem != null)
		{
			int width = this.textWidth();
			selectedItem.layout(text, width, width - 16, selectedItem.getOriginX(), selectedItem.getOriginY());
		}
	}

	/**
	 * Clamps selection into the rows, 0 when empty, and steps back one row when the pager cannot
	 * scroll further forward.
	 */
	public final void validateSelection()
	{
		if(this.items.size() == 0)
			this.selectedIndex = 0;
		else if(this.selectedIndex >= this.items.size())
			this.selectedIndex = (short)(this.items.size() - 1);

		if(!this.pager.canScrollDown())
			this.isTouchable();

	}

	@Override
	public final void setHeight(int height)
	{
		super.setHeight(height);
		this.initPager();
	}

	/**
	 * Like addLine but lays text out with alignLast and records nothing in itemLengths.
	 */
	public final void addItem(String text)
	{
		int w = this.textWidth();
		TextLayout item = new TextLayout();
		item.alignLast(text, w, w, this.textX(), this.contentTop());
		this.items.addElement(item);
		this.trackAdded(item);
	}

	/**
	 * A pager total that the rows set (one a window set stays) is counted again as rows come back.
	 */
	public final void clearItems()
	{
		if(this.pager != null && this.pager.getTotal() == this.items.size())
			this.pager.setTotal(0);
		this.items.removeAllElements();
		this.contentHeight = 0;
		// Cleared so the next addColumn starts a new row.
		this.halfPos = 0;
	}

	/**
	 * Lays text below current content, records its length and updates heights; returns true when
	 * the y of the laid-out bounds exceeds one lineHeight.
	 */
	public final boolean addLine(String text)
	{
		int w = this.textWidth();
		TextLayout line = new TextLayout();
		Bounds bounds = line.layout(text, w, 0, this.textX(), this.contentTop());
		this.items.addElement(line);
		this.itemLengths.addElement(new IntValue(text.length()));
		this.trackAdded(line);
		return bounds.y > Colors.lineHeight;
	}

	/**
	 * Rows, label index, selection, pager and bar are reset only when rows exist; the icon is
	 * dropped and the auto-scroll pause restarted in any case.
	 */
	public final void reset()
	{
		if(this.items.size() > 0)
		{
			this.clearItems();
			this.labelIndex = 0;
			this.selectedIndex = 0;
			if(this.pager != null)
				this.pager.reset();

			if(this.cursor != null)
				this.cursor.reset();
		}

		this.icon = null;
		if(this.scrollTimer != null)
		{
			this.scrollTimer.start(this.scrollTimer.getDuration());
			this.scrollOffset.stop();
			this.itemX = 0;
		}

	}

	/**
	 * Flag 2 or 262144 changes page capacity, so the pager is rebuilt; flag 8 removes bar and
	 * flash timer, while a paged panel otherwise gets them if missing.
	 */
	@Override
	public final void addFlags(int flag)
	{
		super.addFlags(flag);
		if((flag & 2) != 0 || (262144 & flag) != 0)
			this.initPager();

		if((flag & 8) != 0)
		{
			this.cursor = null;
			this.flashState = null;
		}
		else if(this.hasFlag(262144))
		{
			if(this.cursor == null)
				this.cursor = new ScrollBar(this);

			if(this.flashState == null)
				this.flashState = new Timer();
		}

	}

	/**
	 * Inserts a row at the top laid out at y 0; incrementing selectedIndex keeps the same row
	 * selected.
	 */
	public final void insertFirst(String text)
	{
		int w = this.textWidth();
		TextLayout item = new TextLayout();
		item.layout(text, w, 0, this.textX(), 0);
		this.items.insertElementAt(item, 0);
		this.trackAdded(item);
		++this.selectedIndex;
	}

	/**
	 * Sets width, not height: widest row plus 16 px framed or 6 px otherwise, the margins
	 * textWidth removes. Widest row 120 framed gives 136.
	 */
	public final void updateHeight()
	{
		int minX = 0;

		for(int i = 0; i < this.items.size(); ++i)
		{
			TextLayout item = (TextLayout)this.items.elementAt(i);
			int itemWidth = item.getWidth();
			if(itemWidth > minX)
				minX = itemWidth;
		}

		if((this.flags & 2) != 0)
			this.width = minX + 16;
		else
			this.width = minX + 6;

	}

	/**
	 * Removing the frame flag changes visibleHeight, so the pager is rebuilt.
	 */
	@Override
	public final void removeFlags(int flag)
	{
		super.removeFlags(flag);
		if((flag & 2) != 0)
			this.initPager();

	}

	/**
	 * Splits text on '_' into separate rows and returns true if any addLine call returned true.
	 */
	public final boolean addSplitLines(String text)
	{
		boolean anyAdded = false;
		if(-1 == text.indexOf('_'))
		{
			anyAdded = this.addLine(text);
		}
		else
		{
			String[] paragraphs = PaintUtil.split(text, "_");

			for(int i = 0; i < paragraphs.length; ++i)
			{
				if(this.addLine(paragraphs[i]))
					anyAdded = true;
			}
		}

		return anyAdded;
	}

	/**
	 * Sets the panel height to its content height, plus 6 px framed, then rebuilds the pager and
	 * refreshes visibleEnd.
	 */
	public final void appendSpacer()
	{
		int newHeight = this.contentHeight;
		if((this.flags & 2) != 0)
			newHeight += 6;

		this.setHeight(newHeight);
		this.initPager();
		if(this.items.size() > 0)
			this.updateVisibleRange();
		else if(this.pager != null && this.items.size() > this.pager.getTotal())
			this.pager.setTotal(this.items.size());

	}

	public final int getContentHeight()
	{
		return this.contentHeight;
	}

	public final void disableAnimation()
	{
		this.animated = false;
	}

	public final void setNumber(int value)
	{
		this.reset();
		this.appendWrapped(Integer.toString(value), Colors.defaultIndent);
	}

	/**
	 * Sets a 2000 ms pause before paint starts auto-scrolling overflowing text and makes sure
	 * scrollOffset exists.
	 */
	public final void startScroll()
	{
		if(this.scrollTimer == null)
			this.scrollTimer = new Timer(2000);
		else
			this.scrollTimer.start(2000);

		if(this.scrollOffset == null)
			this.scrollOffset = new Timer();

	}

	/**
	 * Adds a row holding only addGap(value, 0); updateLastNumber instead adds addGap(value, 60) to
	 * the last row.
	 */
	public final void addNumberItem(int value)
	{
		TextLayout item = new TextLayout();
		item.addGap(value, 0);
		this.items.addElement(item);
		this.trackAdded(item);
	}

	public final int getItemCount()
	{
		return this.items.size();
	}

	public final void updateLastNumber(int value)
	{
		if(this.items.size() == 0)
			this.addNumberItem(value);
		else
			((TextLayout)this.items.lastElement()).addGap(value, 60);

	}

	/**
	 * Duration is pct times the travel of contentHeight + height; 300, 100 and pct 20 give 8000.
	 */
	public final void setScrollExtent(int pct)
	{
		int height = this.contentHeight + this.height;
		if(this.scrollOffset == null)
			this.scrollOffset = new Timer(height * pct);
		else
			this.scrollOffset.start(height * pct);

	}

	/**
	 * Drops the top row and its height; selectedIndex and visibleEnd stay as they were.
	 */
	public final boolean removeFirst()
	{
		boolean removed;
		if(this.items.size() > 0)
		{
			TextLayout firstItem = (TextLayout)this.items.elementAt(0);
			this.contentHeight -= firstItem.getHeight();
			this.items.removeElementAt(0);
			removed = true;
		}
		else
		{
			removed = false;
		}

		return removed;
	}

	public final TextLayout getSelectedItem()
	{
		return this.selectedIndex >= this.items.size()?null:(TextLayout)this.items.elementAt(this.selectedIndex);
	}

	/**
	 * Applies the new limit at once, summing the height again if rows were dropped.
	 */
	public final void setMaxItems(int max)
	{
		this.maxItems = (short)max;
		if(this.trimItems())
			this.recomputeHeight();

	}

	public final int getSelectedLines()
	{
		TextLayout selectedItem = this.getSelectedItem();
		return selectedItem == null ? 0 : selectedItem.getCursorType();
	}

	public final void setKeyBase(int base)
	{
		this.keyBase = (byte)base;
	}

	/**
	 * Passes changes on only with a valid selection or flag 524288.
	 */
	@Override
	public final void notifyChanged()
	{
		if(this.selectedIndex < this.items.size() || this.hasFlag(524288))
			super.notifyChanged();

	}

	/**
	 * Focus geometry follows the selected row: its origin y here, its cursor x and y in getCenterX
	 * and getCenterY, and the Widget's values with no selection.
	 */
	@Override
	public final int getY()
	{
		return this.selectedIndex >= this.items.size()?super.getY():((TextLayout)this.items.elementAt(this.selectedIndex)).getOriginY();
	}

	@Override
	public final int getCenterX()
	{
		return this.selectedIndex >= this.items.size()?super.getCenterX():((TextLayout)this.items.elementAt(this.selectedIndex)).getCursorX();
	}

	@Override
	public final int getCenterY()
	{
		return this.selectedIndex >= this.items.size()?super.getCenterY():((TextLayout)this.items.elementAt(this.selectedIndex)).getCursorY();
	}
}

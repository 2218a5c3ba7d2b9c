/*
 * A container widget that loads a layout resource of child widgets, keeps one of them focused,
 * routes keys, touches and drags to them, scrolls them vertically and paints a frame, title,
 * children, soft keys and popups. loadLayout reads the resource into a DataReader and hands it to
 * parseLayout, which builds each child and passes it to registerChild. registerChild files every
 * child in childrenById and each visible one in children, which is the list that is painted and
 * hit-tested. topMost, bottomMost and focusStack bound the scrollable content, and the bits of
 * flags2, read through testFlag, choose the frame style and the content area's insets. Layout must
 * be loaded before focus, scrolling or lookups by index can find anything, and a nested Screen
 * that is focused receives moves and has its popup painted through its parent.
 */
package pmsj.work.widget;

import engine.graphics.Clip;
import engine.graphics.Drawable;
import engine.graphics.Drawing;
import engine.util.DataReader;
import engine.util.EnumSource;
import engine.util.PaintUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pmsj.work.data.Assets;
import pmsj.work.data.Colors;
import pmsj.work.data.InputHandler;
import pmsj.work.data.PairEnumerator;
import pmsj.work.data.Sprite;
import pmsj.work.items.Item;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.Skill;
import game.work.main.Dispatcher;
import game.work.main.GameCanvas;
import game.work.main.GameController;
import game.work.main.PacketBuilder;

public class Screen extends Widget implements InputHandler {
    /**
     * Pixel width of the default right label in the shared font, computed once when the class
     * loads; paintSoftKeys uses it to size both soft-label boxes.
     */
    public static final byte backLabelWidth = (byte) Colors.font.stringWidth("\u8fd4\u56de");
    /**
     * Reused by every showPopup call and painted by the top-level screen only after popupStartTime
     * is more than 500 ms old.
     */
    private TextPanel popup;
    private long popupStartTime;
    /**
     * Style bits read through testFlag: 1, 2, 4, 8, 16 and 32 pick the frame variant and the
     * header and footer insets, and fitToContent sets or clears bit 2.
     */
    private byte flags2;
    /**
     * Maps a logical key index, as produced by keyIndex, to the widget that handles it; created on
     * the first addChild and consulted by handleKeyPress.
     */
    private EnumSource childMap;
    /**
     * The child with the largest bottom edge seen in parseLayout; findFocusable falls back to it
     * when focusStack is empty.
     */
    private Widget bottomMost;
    /**
     * The child with the smallest posY; its distance above getContentTop() is the scroll offset
     * and the limit for scrolling down.
     */
    private Widget topMost;
    private String title;
    protected Screen parent2;
    public Widget focused;
    protected Sprite icon;
    protected int value;
    /**
     * Widgets added through addFocusable, in order; findFocusable takes the last visible one as
     * the lowest content, and relayoutItems stacks them vertically.
     */
    Vector focusStack;
    private String text;
    private ItemSlot leftSoftKey;
    private ItemSlot rightSoftKey;
    /**
     * Visible children in registration order: painted first to last, and hit-tested from last to
     * first so that later children win overlaps.
     */
    private Vector children = new Vector(5);
    protected GameController gameController = GameController.getInstance();
    protected Dispatcher dispatcher = Dispatcher.getInstance();
    private Vector textLines = null;
    /**
     * Every registered child by its index, hidden or not; only the first child registered under an
     * index is kept.
     */
    private PairEnumerator childrenById = new PairEnumerator();
    /**
     * An empty left or right label makes paintSoftKeys skip that label's box entirely.
     */
    private String leftLabel = "\u64cd\u4f5c";
    private String rightLabel = "\u8fd4\u56de";
    /**
     * Drawn by paintContent, its offset is updated by scrollUp and scrollDown, and isOpaque tests
     * a press against it before any child.
     */
    private ScrollBar keyHandler = new ScrollBar(this);

    public Screen() {
        super(0, 0);
    }

    private void parseLayout(DataReader reader) {
        // id, one skipped byte, the widget's own data, the relative focus index,
        // two skipped bytes, then the child count and the children
        int titleId = reader.readInt();
        reader.read();

        load(titleId, reader);

        // relSel is relative to this screen's own index, and -1 means none; with index 300 and
        // relSel 2 the child with index 302 is focused.
        byte relSel = (byte) reader.read();
        int savedFocus = -1;
        if (-1 != relSel) {
            savedFocus = relSel + index;
        }
        reader.read();
        reader.read();

        // Read as a signed byte; each child record begins with its absolute index and a type code.
        byte childCount = (byte) reader.read();
        for (int i = 0; i < childCount; i++) {
            int idx = reader.readInt();
            byte type = (byte) reader.read();
            Widget child;
            switch (type) {
            case 2:
                child = new ItemSlot(idx, reader);
                break;
            case 4:
                child = new ItemList(idx, reader);
                break;
            case 7:
                child = new TextEditor(idx, reader);
                break;
            case 11:
                child = new TextPanel(idx, reader);
                break;
            case 12:
                child = new Grid(idx, reader);
                break;
            // Any other type code creates no child, so nothing is registered or measured for that
            // record.
            default:
                child = null;
            }
            if (child != null) {
                registerChild(child);
                // Both extremes are compared only among children that were actually built; they
                // remain null when the layout has none.
                if (bottomMost == null || child.getBottomEdge() > bottomMost.getBottomEdge())
                    bottomMost = child;
                if (topMost == null || child.posY < topMost.posY)
                    topMost = child;
            }
        }

        if (-1 != savedFocus) {
            // The saved focus is looked up by absolute index, so it works even if that child
            // starts hidden and is not in children.
            Widget w = findWidget(savedFocus);
            if (w != null) {
                focused = w;
                focused.setSelectedFlag();
            }
        }
        // initialize runs before the fallback, so a subclass hook that sets focused is not
        // overridden by focusFirst.
        init();
        if (focused == null)
            focusFirst();
    }

    /**
     * Picks the focusable child nearest to source in the key's direction, and then moves focus
     * into it. A nested Screen that is picked must itself accept the move before anything is
     * selected.
     */
    private boolean dispatchMove(int direction, Widget source) {
        if (direction == 0)
            return false;

        // With no visible source there is nothing to measure from, so focus simply goes to the
        // first eligible child.
        if (source == null || !source.isVisible())
            return focusFirst();

        Widget best = null;
        // The sentinel lets any candidate win the first comparison; on equal scores the earlier
        // child in children is kept.
        int minDist = 99999;

        if (Colors.KEY_CODES[2] == direction || Colors.KEY_CODES[3] == direction) {
            int count = children.size();
            for (int i = 0; i < count; i++) {
                Widget candidate = (Widget) children.elementAt(i);
                if (source == candidate || !isFocusable(candidate))
                    continue;

                int dy;
                // With KEY_CODES[2] the gap is measured from the candidate's right edge to the
                // source's left edge, and with KEY_CODES[3] the other way round; a negative gap
                // means the candidate overlaps or sits on the wrong side, so it is skipped.
                if (Colors.KEY_CODES[2] == direction)
                    dy = source.getX() - candidate.getRight();
                else
                    dy = candidate.getX() - source.getRight();

                if (dy < 0)
                    continue;

                // Despite their names, dy is the horizontal gap here and dx is the vertical offset
                // of the centres. Candidates offset vertically by more than twice their horizontal
                // centre distance are skipped.
                int dx = Math.abs(candidate.getCenterY() - source.getCenterY());
                if (dx > Math.abs(candidate.getCenterX() - source.getCenterX()) * 2)
                    continue;

                // Vertical misalignment costs double: a 10 px gap with a 4 px centre offset scores
                // 10 + 8 = 18.
                int dist = dy + dx * 2;
                if (dist < minDist) {
                    minDist = dist;
                    best = candidate;
                }
            }
        } else if (Colors.KEY_CODES[4] == direction || Colors.KEY_CODES[5] == direction) {
            int count = children.size();
            for (int i = 0; i < count; i++) {
                Widget candidate = (Widget) children.elementAt(i);
                if (source == candidate || !isFocusable(candidate))
                    continue;

                int dy;
                // KEY_CODES[4] measures from the candidate's bottom up to the source's top, and
                // KEY_CODES[5] from the source's bottom down to the candidate's top.
                if (Colors.KEY_CODES[4] == direction)
                    dy = source.getY() - candidate.getBottom();
                else
                    dy = candidate.getY() - source.getBottom();

                if (dy < 0)
                    continue;

                int dx = Math.abs(candidate.getCenterX() - source.getCenterX());
                // The vertical gap counts five times the horizontal offset, so the next row wins
                // over a farther one: a gap of 6 and an offset of 20 score 50.
                int dist = dx + dy * 5;
                if (dist < minDist) {
                    minDist = dist;
                    best = candidate;
                }
            }
        }

        if (best != null) {
            boolean handled;
            // A nested Screen (type 1) runs its own search with the same source; if that finds
            // nothing, the move fails and nothing is selected.
            if (1 == best.getType())
                handled = ((Screen) best).dispatchMove(direction, source);
            else
                handled = true;

            if (handled)
                best.setSelected(true);
            return handled;
        }
        return false;
    }

    /**
     * Splits text at each "*" followed by a digit into Tags coloured by the preceding key. For
     * example, "ab*3cd" gives "ab" in colour 0 and "cd" in colour 3. A "*" not followed by a digit
     * stays in the text, and textLines must already exist.
     */
    private void parseTextLines(String text) {
        if (text == null)
            return;

        byte colorKey = 0;
        int start = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            if ('*' == text.charAt(i) && i + 1 < len) {
                char c = text.charAt(i + 1);
                if (Character.isDigit(c)) {
                    // Nothing is emitted for an empty run, as when a marker starts the text or two
                    // markers follow one another.
                    if (start < i) {
                        Tag tag = new Tag(text.substring(start, i));
                        tag.setValue(Colors.getColor(colorKey));
                        textLines.addElement(tag);
                    }
                    start = i + 2;
                    colorKey = Byte.parseByte(String.valueOf(c));
                    // Skips the digit as well, so that the next scan starts just after the marker.
                    i++;
                }
            }
        }
        if (start < len) {
            Tag tag = new Tag(text.substring(start, len));
            tag.setValue(Colors.getColor(colorKey));
            textLines.addElement(tag);
        }
    }

    /**
     * Returns the widget that marks the lowest content: the last visible entry of focusStack, or
     * bottomMost when the stack is empty. It returns null when every entry in the stack is hidden,
     * and the scroll and fit methods then do nothing.
     */
    private Widget findFocusable() {
        if (focusStack == null || focusStack.size() == 0)
            return bottomMost;

        for (int i = focusStack.size() - 1; i >= 0; i--) {
            Widget w = (Widget) focusStack.elementAt(i);
            if (w.isVisible())
                return w;
        }
        return null;
    }

    private static boolean isFocusable(Widget w) {
        // A child qualifies only if it is visible, reports itself focusable, has flag 262144 and
        // does not have flag 524288.
        return w.isVisible() && w.isFocusable() && w.hasFlag(262144) && !w.hasFlag(524288);
    }

    /**
     * Order matters: a key mapped in childMap is delivered first; then, unless the focused widget
     * or a directional move consumes it, the key goes to the focused widget's onSelect. Finally
     * the content scrolls to follow the focus.
     */
    private void handleKeyAction(int key) {
        if (!shouldSuppressKey(key)) {
            dispatchKey(key);
            if (!onSecondary(key) && focused != null)
                focused.onSelect(key);
            scrollForKey(key);
        }
    }

    /**
     * Moves the content up by amount, but only while the lowest content still reaches past
     * getContentBottom(), which is the bottom y of the content area. The scroll bar offset is how
     * far topMost sits above getContentTop(), never below 0.
     */
    private boolean scrollUp(int amount) {
        Widget w = findFocusable();
        if (w == null || topMost == null)
            return false;

        int contentBottom = getContentBottom();
        int bottom = w.getBottomEdge();
        if (bottom - contentBottom <= 0)
            return false;

        // shiftY moves every child; the screen's own position moves only when it is embedded, so
        // the content area stays fixed for a top-level window.
        shiftY(-amount);
        // For example, a content top of 26 and topMost at -10 give a scroll offset of 36.
        int max = Math.max(0, getContentTop() - topMost.posY);
        keyHandler.setOffset(max);
        return true;
    }

    /**
     * Moves the content down by amount, but only while topMost is still above getContentTop(), which
     * is the top y of the content area.
     */
    private boolean scrollDown(int amount) {
        Widget w = findFocusable();
        if (w == null || topMost == null)
            return false;

        int top = topMost.posY;
        if (top - getContentTop() >= 0)
            return false;

        shiftY(amount);
        int max = Math.max(0, getContentTop() - topMost.posY);
        keyHandler.setOffset(max);
        return true;
    }

    @Override
    public final boolean isFocusable() {
        return true;
    }

    /**
     * These four overrides each perform a one-line scroll as a side effect and report whether
     * anything moved: draggable and touchable move the content down, while scrollable and
     * pressable move it up.
     */
    @Override
    public final boolean isDraggable() {
        return scrollDown(Colors.lineHeight);
    }

    @Override
    public final boolean isScrollable() {
        return scrollUp(Colors.lineHeight);
    }

    @Override
    public final boolean isTouchable() {
        return scrollDown(Colors.lineHeight);
    }

    @Override
    public final boolean isPressable() {
        return scrollUp(Colors.lineHeight);
    }

    public final Widget getFocused() {
        return focused;
    }

    public final void createLeftSoftKey() {
        // An 80 by 35 slot centred along the bottom 35 px of the screen, placed from the current
        // posX and width; with width 240 it sits 80 px in. layoutHorizontally and layoutVertically
        // move it afterwards.
        leftSoftKey = new ItemSlot("\u5e2e\u52a9", 80, 35);
        leftSoftKey.addFlags(262144);
        leftSoftKey.color = 16316576;
        leftSoftKey.setBadge(new Sprite(5880912, 10));
        leftSoftKey.posX = (short) (posX + (width - leftSoftKey.width >> 1));
        leftSoftKey.posY = (short) (posY + height - 35);
    }

    public final void createRightSoftKey() {
        // The slot takes the icon's size and sits 5 px inside the screen's top-right corner.
        Sprite icon = new Sprite(6230000);
        int w = icon.getWidth();
        int h = icon.getHeight();
        rightSoftKey = new ItemSlot("", w, h);
        rightSoftKey.addFlags(262144);
        rightSoftKey.setPendingIcon(icon);
        rightSoftKey.posX = (short) (posX + width - w - 5);
        rightSoftKey.posY = (short) (posY + 5);
    }

    public final String getLeftLabel() {
        return leftLabel;
    }

    public final boolean hasPopupItems() {
        return popup != null && popup.getItemCount() > 0;
    }

    protected int getContentTop() {
        int top = posY;
        // The 26 px header band is excluded from the content area unless an icon or flag 1, 8, 16
        // or 32 replaces the standard frame.
        if (icon != null || testFlag((byte) 1) || testFlag((byte) 8) || testFlag((byte) 16) || testFlag((byte) 32))
            return top;
        return top + 26;
    }

    protected int getContentBottom() {
        int b = getBottomEdge();
        // With an icon, the content reaches the bottom edge. Flag 1 or 2 keeps a 3 px margin, flag
        // 8 keeps none, and otherwise the 38 px soft-key bar is excluded, so a bottom edge at 320
        // gives 282.
        if (icon == null) {
            if (testFlag((byte) 2) || testFlag((byte) 1))
                b -= 3;
            else if (!testFlag((byte) 8))
                b -= 38;
        }
        return b;
    }

    public void refresh() {
        onRefresh();
    }

    public final void clearChildMap() {
        if (childMap != null)
            childMap.clear();
    }

    public void onOpen() {
    }

    protected void onChanged() {
    }

    protected void onClose() {
    }

    public final int getFocusIndex() {
        return focused == null ? -1 : focused.index;
    }

    public final void addChild(int key, Widget w) {
        // The map is created only on demand, so screens without key bindings never allocate it.
        if (childMap == null)
            childMap = new EnumSource(1);
        childMap.put(key, w);
    }

    @Override
    public final void readState(DataInputStream dis) {
    }

    @Override
    public final void setInputText(String input, int type) {
        boolean invalid = false;

        // Type 1 is checked as a name, type 2 as a number, and types 4 and 65536 as trimmed text;
        // any other type is accepted unchecked.
        switch (type) {
        case 1:
            if (!PaintUtil.isValidName(input))
                invalid = true;
            break;
        case 2:
            if (!PaintUtil.isValidNumber(input))
                invalid = true;
            break;
        case 4:
        case 65536:
            if (!PaintUtil.isValidText(input.trim()))
                invalid = true;
            break;
        }

        if (invalid) {
            // Invalid input shows a label with a duration argument of 2000 and leaves the focused
            // caption untouched.
            WindowManager.getInstance().createLabelAt("\u975e\u6cd5\u5b57\u7b26,\u8bf7\u91cd\u65b0\u8f93\u5165", 2000);
            return;
        }

        // Only a focused type-7 widget (the TextEditor type in parseLayout) receives the text, and
        // onChanged fires only when the caption actually differs.
        if (focused != null && focused.getType() == 7) {
            String old = focused.getCaption();
            focused.setCaption(input);
            if (!old.equals(input))
                onChanged();
        }
    }

    protected void paintContent(Graphics g) {
        Widget w = findFocusable();
        if (w == null || topMost == null)
            return;

        int top = getContentTop();
        int bottom = getContentBottom();
        int b = getBottomEdge();
        // This bottom, used only for the bar's length argument, stops 3 px above the bottom edge
        // with flag 1 or 2, or 38 px above it otherwise, whenever there is no icon.
        if (icon == null) {
            if (!testFlag((byte) 1) && !testFlag((byte) 2))
                b -= 38;
            else
                b -= 3;
        }
        int offset = b - top;
        // The range runs from the higher of the content top and topMost down to the lower of the
        // content bottom and the lowest content. For example, top 26, bottom 282, topMost -30 and
        // lowest bottom 400 give a total of 430 against 256 visible.
        int totalHeight = Math.max(bottom, w.getBottomEdge()) - Math.min(top, topMost.posY);
        keyHandler.paint(g, top, offset, bottom - top, totalHeight);
    }

    public void paintSoftKeys(Graphics g, int touchX, int touchY) {
        // Both labels sit in the last 35 px row of the display, not of the screen, and each box is
        // backLabelWidth + 10 wide whatever its label.
        int y = GameCanvas.screenHeight - 35;
        boolean left = false;

        if (leftLabel.length() > 0) {
            int x = 2;
            int w = backLabelWidth + 10;
            byte style = 0;
            // A touchX of -1 means no touch. Otherwise, a touch in that row within 45 px of the
            // left edge draws this box in style 2.
            left = touchX != -1 && touchX < 45 && touchY >= y;
            if (left)
                style = 2;
            PaintUtil.drawItemBackground(g, x, y, w, style);
            PaintUtil.drawText(g, leftLabel, x + 5, y + (35 - Colors.lineHeight) / 2, 16316576);
        }

        if (rightLabel.length() > 0) {
            // Right-aligned: the text starts backLabelWidth + 7 px from the display's right edge,
            // and its box begins 5 px further left.
            int x = GameCanvas.screenWidth - backLabelWidth - 8 + 1;
            int w = backLabelWidth + 10;
            byte style = 0;
            left = touchX != -1 && touchX >= GameCanvas.screenWidth - 45 && touchY >= y;
            if (left)
                style = 2;
            PaintUtil.drawItemBackground(g, x - 5, y, w, style);
            y += (35 - Colors.lineHeight) / 2;
            PaintUtil.drawText(g, rightLabel, x, y, 16316576);
        }
    }

    public final void setIcon(Sprite icon) {
        this.icon = icon;
    }

    protected void onChildClicked(Widget w) {
    }

    public final void setParent(Screen screen) {
        parent2 = screen;
    }

    public void onPacket(PacketBuilder packet) {
    }

    public final void showPopupDefault(String[] lines) {
        showPopup(lines, GameCanvas.screenWidth - 6);
    }

    public final void showPopup(String[] lines, int width) {
        // The timestamp is reset on every call, so the 500 ms delay before painting starts again
        // each time.
        popupStartTime = System.currentTimeMillis();
        if (popup == null)
            popup = new TextPanel(0, 0);

        popup.reset();
        // With null lines the popup is left empty, so hasPopupItems is false and paint skips it.
        if (lines == null)
            return;

        popup.resize(width, 1);
        int count = lines.length;
        for (int i = 0; i < count; i++)
            popup.addLine(lines[i]);
        popup.updateHeight();
        popup.appendSpacer();

        int x;
        int y;
        if (focused != null) {
            // Placed to the left of the focused widget if it fits. Otherwise it goes to the right
            // if it fits there, or is centred as a last resort. With a display width of 240, a
            // popup width of 100 and focus spanning 20 to 60, the left spot is -81, so the popup
            // goes to 61.
            x = focused.getX() - popup.width - 1;
            if (x <= 0) {
                x = focused.getRight() + popup.width + 1;
                if (x < GameCanvas.screenWidth)
                    x = focused.getRight() + 1;
                else
                    x = GameCanvas.screenWidth - popup.width >> 1;
            }
            // Placed above the focused widget if it fits, otherwise below it; if neither fits, it
            // is pinned 2 px from the top or the bottom, on the side nearer the focus's centre.
            y = focused.getY() - popup.height - 2;
            if (y <= 0) {
                y = focused.getBottom() + popup.height + 2;
                if (y < GameCanvas.screenHeight)
                    y = focused.getBottom() + 2;
                else if (focused.getCenterY() < GameCanvas.screenHeight >> 1)
                    y = 2;
                else
                    y = GameCanvas.screenHeight - popup.height - 2;
            }
        } else {
            x = GameCanvas.screenWidth - popup.width >> 1;
            y = GameCanvas.screenHeight - popup.height >> 1;
        }
        popup.moveTo(x, y);
    }

    @Override
    public final boolean handleTouch(int x, int y) {
        // Searched from the last child. The first visible, eligible child containing the point
        // decides the result, even when it reports no change, and no other child is tried.
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget w = (Widget) children.elementAt(i);
            if (!w.isVisible() || !w.hasFlag(262144) || !w.isFocusable() || !w.contains(x, y))
                continue;

            boolean changed = w.handleTouch(x, y);
            if (changed) {
                // Flag 524288 children handle the touch without taking the selection, but they are
                // still notified.
                if (!w.hasFlag(524288))
                    w.setSelected(true);
                w.notifyChanged();
            }
            return changed;
        }

        // Reached only when no eligible child contains the point.
        onUnhandledTouch(x, y);
        return false;
    }

    @Override
    public final boolean handleDrag(int x, int y, int startX, int startY, int flag) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget w = (Widget) children.elementAt(i);
            // The bounds test is inclusive and ignores visibility and focusability. Unlike a
            // touch, a drag that a child declines moves on to the next child below.
            if (!w.hasFlag(262144) || x < w.posX || x > w.posX + w.width || y < w.posY || y > w.posY + w.height)
                continue;
            if (w.handleDrag(x, y, startX, startY, flag))
                return true;
        }
        return false;
    }

    public boolean acceptText(int type, String text) {
        return true;
    }

    public boolean acceptSkill(int type, Skill skill) {
        return true;
    }

    public boolean onMenuSelect(String name) {
        return true;
    }

    public boolean acceptList(Vector values) {
        return true;
    }

    public boolean acceptItem(Item item) {
        return true;
    }

    protected boolean handleExtraKey(int key) {
        return false;
    }

    public final void dismiss() {
        // Only a top-level screen closes its window, by its own index; for an embedded screen this
        // does nothing.
        if (parent == null)
            WindowManager.getInstance().closeWindow(index);
    }

    public final int getValue() {
        return value;
    }

    protected void onHide() {
    }

    public final void relayoutItems() {
        if (focusStack == null || focusStack.size() == 0)
            return;

        // Visible widgets are stacked from the first entry's y with 2 px gaps, so a first widget
        // at 40 whose bottom is at 60 puts the next at 62; hidden ones keep their old position.
        int y = ((Widget) focusStack.elementAt(0)).posY;
        int count = focusStack.size();
        for (int i = 0; i < count; i++) {
            Widget w = (Widget) focusStack.elementAt(i);
            if (w.isVisible()) {
                w.posY = (short) y;
                y = w.getBottomEdge() + 2;
            }
        }
    }

    protected final void layoutHorizontally() {
        // Centres the screen on the display; a screen as wide as the display or wider is left
        // where it is.
        int x = GameCanvas.screenWidth - width >> 1;
        if (x <= 0)
            return;

        int dx = x - posX;
        // The soft keys are not registered children, so they need their own shift. posX is set
        // directly because shiftX moves the screen itself only when it is embedded.
        shiftX(dx);
        if (leftSoftKey != null)
            leftSoftKey.shiftX(dx);
        if (rightSoftKey != null)
            rightSoftKey.shiftX(dx);
        posX = (short) x;
    }

    protected void layoutVertically() {
        int y = GameCanvas.screenHeight - height >> 1;
        if (y <= 0)
            return;

        int dy = y - posY;
        shiftY(dy);
        if (leftSoftKey != null)
            leftSoftKey.shiftY(dy);
        if (rightSoftKey != null)
            rightSoftKey.shiftY(dy);
        posY = (short) y;
    }

    public final void fitToContent() {
        Widget w = findFocusable();
        if (w == null)
            return;

        int b = w.getBottomEdge();
        // The height is the lowest content's bottom relative to posY plus 29, capped at the
        // display height; a bottom 200 px below posY gives 229.
        int h = Math.min(GameCanvas.screenHeight, b - posY + 23 + 6);
        setHeight(h);
        // Bit 2 marks a screen shorter than the display, which changes getContentBottom and how
        // the chrome is drawn; -3 clears only that bit.
        if (h < GameCanvas.screenHeight)
            flags2 |= 2;
        else
            flags2 &= -3;
        layoutVertically();
    }

    public final void addFlag(byte flag) {
        flags2 |= flag;
    }

    protected void onUnhandledTouch(int x, int y) {
    }

    public final void onChildEvent(int event, Widget w) {
        switch (event) {
        case 0:
            // Event 0 moves focus to w. The previous focus is deselected first, and
            // onChildSelected runs unless w was already focused and selected.
            if (focused == w) {
                if (!focused.isSelected())
                    onChildSelected(w);
            } else {
                if (focused != null)
                    focused.setSelected(false);
                focused = w;
                onChildSelected(w);
            }
            break;
        case 1:
            onChildSelected(w);
            break;
        case 2:
            onChildClicked(w);
            break;
        case 3:
            onChildAttached(w);
            break;
        case 5:
            // Event 5 handles a visibility change, but only for a registered index. A child that
            // becomes visible joins children, while one that is hidden leaves it, and if it held
            // focus, focus moves to the first eligible child.
            if (findWidget(w.index) != null) {
                if (w.isVisible()) {
                    if (!children.contains(w))
                        children.addElement(w);
                } else {
                    children.removeElement(w);
                    if (focused == w) {
                        focused.setSelected(false);
                        focused = null;
                        focusFirst();
                    }
                }
            }
            break;
        case 6:
            onChanged();
            break;
        case 7:
            onChildFocused(w);
            break;
        case 8:
            onChildDetached(w);
            break;
        }
    }

    public final void setText(String text) {
        this.text = text;
    }

    protected void paintBackground(Graphics g) {
        g.setColor(Colors.BG_COLOR);
        // Flag 16 fills everything but the bottom 39 px; otherwise the 26 px header and the bottom
        // band are left to paintChrome.
        if (testFlag((byte) 16))
            g.fillRect(posX, posY, width, height - 36 - 3);
        else
            g.fillRect(posX, posY + 3 + 23, width, height - 59 - 6);

        // Bit 2 means there is no chrome footer, so the 36 px bottom bar is filled here instead.
        if (testFlag((byte) 2)) {
            int top = posY + height - 36 - 3;
            g.fillRect(posX, top, width, 36);
        }
    }

    @Override
    public void paint(Graphics g, int touchX, int touchY) {
        // Flag 8 draws no frame. Otherwise flag 32 draws a box, an icon is centred, flag 1 draws a
        // nine-patch, and in the remaining case the plain background is drawn, with flag 4 adding
        // an inset panel beside the scroll bar.
        if (!testFlag((byte) 8)) {
            if (testFlag((byte) 32)) {
                Drawing.drawBox(g, posX, posY, width, height);
            } else if (icon != null) {
                int x = posX + (width - icon.getWidth()) / 2;
                int y = posY + (height - icon.getHeight()) / 2;
                icon.draw(g, x, y);
            } else if (testFlag((byte) 1)) {
                Drawing.drawNinePatch(g, 320000, 330000, 340000, posX, posY, width, height);
            } else {
                paintBackground(g);
                if (testFlag((byte) 4)) {
                    int x = posX + 4;
                    int y = posY + 26;
                    int w = width - 8 - ScrollBar.barWidth;
                    int h = height - 52;
                    Drawing.drawNinePatch(g, 700000, 710000, 720000, x, y, w, h);
                }
            }
        }

        // Only a top-level screen clips to its own bounds; an embedded one draws inside its
        // parent's clip.
        if (parent == null)
            Clip.push(g, posX, posY, width, height);

        paintChildren(g, touchX, touchY);
        if (icon == null && !testFlag((byte) 1) && !testFlag((byte) 8) && !testFlag((byte) 32))
            paintChrome(g);

        paintContent(g);
        if (!testFlag((byte) 16)) {
            if (title != null) {
                int x = posX + (width - Colors.font.stringWidth(title.toString())) / 2;
                int y = posY + 4;
                PaintUtil.drawText(g, title.toString(), x, y, 16777215);
            }

            if (textLines != null && textLines.size() != 0) {
                int total = 0;
                byte i = 0;
                // Each segment's key is summed as its horizontal advance, so the coloured title is
                // centred as a whole and its segments are drawn one after another.
                for (i = 0; i < textLines.size(); i++)
                    total += ((Tag) textLines.elementAt(i)).getKey();

                int offset = 0;
                for (i = 0; i < textLines.size(); i++) {
                    Tag tag = (Tag) textLines.elementAt(i);
                    int x = posX + (width - total) / 2 + offset;
                    int y = posY + 4;
                    PaintUtil.drawText(g, tag.getName(), x, y, tag.getValue());
                    offset += tag.getKey();
                }
            }
        }

        if (parent == null)
            Clip.pop(g);

        // Soft keys are drawn after the clip is popped, so they can extend past the screen's
        // bounds.
        paintSoftKeys(g, touchX, touchY);
        if (leftSoftKey != null && leftSoftKey.isVisible())
            leftSoftKey.paint(g, touchX, touchY);
        if (rightSoftKey != null)
            rightSoftKey.paint(g, touchX, touchY);

        if (parent == null) {
            // Walks down the chain of focused nested Screens so that any popup they show is
            // painted last, unclipped and above all content.
            Screen s = this;
            while (true) {
                if (s.popup != null && s.popup.getItemCount() > 0 && System.currentTimeMillis() - s.popupStartTime > 500L) {
                    Drawing.drawBox(g, s.popup.posX - 1, s.popup.posY, s.popup.width + 2, s.popup.height + 1);
                    g.setColor(Colors.BORDER_COLOR);
                    g.drawRect(s.popup.posX - 1, s.popup.posY - 2, s.popup.width + 2, s.popup.height + 4);
                    s.popup.paint(g, touchX, touchY);
                }
                if (s.focused != null && 1 == s.focused.getType())
                    s = (Screen) s.focused;
                else
                    break;
            }
        }
    }

    protected void onChildAttached(Widget w) {
    }

    @Override
    public boolean onSecondary(int key) {
        if (focused == null || !focused.isVisible())
            return false;
        // The focused widget gets the key first; only if it declines is the key treated as a
        // directional move.
        return focused.onSecondary(key) || dispatchMove(key, focused);
    }

    public boolean acceptLevel(LevelInfo info) {
        return true;
    }

    public boolean handleKeyPress(int key) {
        // Logical index 7 comes from KEY_CODES[7] or KEY_CODES[39]. While a left soft key exists,
        // it opens it instead of reaching childMap.
        if (leftSoftKey != null && 7 == key) {
            leftSoftKey.keepAlive();
            onOpen();
            return true;
        }

        if (childMap != null) {
            Widget w = (Widget) childMap.get(key);
            if (w != null && w.isVisible() && w.isFocusable()) {
                boolean handled = w.handleKey(key);
                // The key is delivered before selection, and flag 524288 children never take the
                // selection.
                if (!w.hasFlag(524288))
                    w.setSelected(true);
                return handled;
            }
        }
        return false;
    }

    /**
     * Runs once the layout's children are loaded (every loadLayout: windows placed by
     * WindowManager and screens embedded by their parent alike).
     */
    protected void init() {
    }

    /** Runs every frame for each open window (WindowManager.updateAll). */
    protected void onUpdate() {
    }

    /** The OK button of a TextDialog opened with this screen as parent; id is the dialog's slot. */
    public void onConfirm(int id) {
    }

    /** Tells this screen that a child popup it opened has closed. */
    public void onShow() {
    }

    /** Runs when the role's stats change (the 1039/1 push), for the open window 31. */
    public void refreshStatus() {
    }

    /**
     * title must not be null. A title containing "*" is stored only as coloured segments, and the
     * plain title field is cleared.
     */
    public final void setTitle(String title) {
        // a '*' followed by a digit starts a colored segment
        if (-1 != title.indexOf("*")) {
            // Both branches clear the previous segments, so only one form of the title is ever
            // painted.
            if (textLines == null)
                textLines = new Vector();
            else
                textLines.removeAllElements();
            parseTextLines(title);
            this.title = null;
        } else {
            if (textLines != null)
                textLines.removeAllElements();
            this.title = title;
        }
    }

    protected void paintChrome(Graphics g) {
        g.setColor(Colors.BG_COLOR);
        // Without flag 16, this fills the header band between 21 px side insets and draws a
        // decoration near each end, the right one drawn with an extra argument of 2.
        if (!testFlag((byte) 16)) {
            g.fillRect(posX + 21, posY + 3, width - 21 - 21, 23);
            Drawable d = Drawing.getDrawable(110000);
            if (d != null) {
                d.draw(g, posX + 30, posY + 5);
                d.draw(g, posX + width - d.getWidth() - 30, posY + 5, 2);
            }
        }

        Drawable left = Drawing.getDrawable(100000);
        Drawable center = Drawing.getDrawable(120000);
        // Without both frame drawables, no border or footer is drawn.
        if (left == null || center == null)
            return;

        if (!testFlag((byte) 2)) {
            g.setColor(Colors.LINE_COLOR);
            if (!testFlag((byte) 16))
                g.drawLine(posX, posY + left.getHeight(), posX + width, posY + left.getHeight());

            // The footer covers the bottom 36 px above a 3 px margin. Its text is centred on the
            // display width and drawn at a y taken from the display height, not from this screen.
            int y = posY + height - 36 - 3;
            PaintUtil.fillRect(g, posX, y, width, 36, Colors.BG_COLOR);
            if (text != null) {
                g.setColor(Colors.TEXT_COLOR);
                g.drawString(text, (GameCanvas.screenWidth >> 1) - (Colors.font.stringWidth(text) >> 1), GameCanvas.screenHeight - 36, 0);
            }

            Drawing.drawBorder(g, left, center, posX, posY, width, height);
            g.setColor(Colors.LINE_COLOR);
            int by = posY + height - 36;
            // The divider above the footer is inset by the centre drawable's height on each side.
            g.drawLine(posX + center.getHeight(), by, posX + width - center.getHeight(), by);
        } else {
            Drawing.drawBorder(g, left, center, posX, posY, width, height);
        }
    }

    protected void paintChildren(Graphics g, int touchX, int touchY) {
        int count = children.size();
        for (int i = 0; i < count; i++)
            ((Widget) children.elementAt(i)).paint(g, touchX, touchY);
    }

    protected void onChildDetached(Widget w) {
    }

    public final boolean testFlag(byte flag) {
        return (flags2 & flag) != 0;
    }

    @Override
    public final boolean onAction(int action) {
        boolean handled = false;

        // The four direction keys always count as handled. KEY_CODES[1] and KEY_CODES[6] go only
        // to the focused widget and skip handleExtraKey, and every other key is offered to
        // handleExtraKey.
        if (Colors.KEY_CODES[2] == action || Colors.KEY_CODES[3] == action ||
                Colors.KEY_CODES[4] == action || Colors.KEY_CODES[5] == action) {
            handleKeyAction(action);
            handled = true;
        } else if (Colors.KEY_CODES[1] == action || Colors.KEY_CODES[6] == action) {
            return focused != null ? focused.onAction(action) : false;
        }

        if (handleExtraKey(action) || handled)
            return true;
        return false;
    }

    @Override
    public final byte getType() {
        return 1;
    }

    /** A window's key entry (ComponentStack.handleKey): the key goes to onAction. */
    @Override
    public boolean handleKey(int key) {
        return onAction(key);
    }

    @Override
    public final void onTypeChanged(int direction) {
    }

    /**
     * After onBackKey, or after a left or right action the subclass declines, the key still runs
     * through the normal key handling. A direction key ran it on its press (onAction), so its
     * release does nothing.
     */
    @Override
    public final void onSelect(int key) {
        // The back key runs onBackKey and then falls through to handleKeyAction along with the
        // other non-direction keys.
        if (key == Colors.KEY_CODES[0]) {
            onBackKey();
        } else if (key == Colors.KEY_CODES[1]) {
            if (handleLeftAction())
                return;
        } else if (Colors.KEY_CODES[6] == key && handleRightAction()) {
            return;
        } else if (Colors.KEY_CODES[2] == key || Colors.KEY_CODES[3] == key ||
                Colors.KEY_CODES[4] == key || Colors.KEY_CODES[5] == key) {
            return;
        }
        handleKeyAction(key);
    }

    public final void setLeftLabel(String label) {
        leftLabel = label;
    }

    protected void onChildSelected(Widget w) {
    }

    public final void setSelectedLeftSoftKey(boolean visible) {
        if (leftSoftKey != null)
            leftSoftKey.setVisible(visible);
    }

    protected void onRefresh() {
    }

    public void onAltAction(int action) {
    }

    public final void setRightLabel(String label) {
        rightLabel = label;
    }

    protected void onChildFocused(Widget w) {
    }

    @Override
    public final boolean isOpaque(int x, int y) {
        // Acts as the press handler. The scroll bar is tried first; then, from the last child, a
        // flag 262144 TextPanel (type 11) may claim the press for its cursor. Otherwise the first
        // focusable child containing the point decides the result.
        if (keyHandler.handlePress(x, y))
            return true;

        for (int i = children.size() - 1; i >= 0; i--) {
            Widget w = (Widget) children.elementAt(i);
            if (!w.isVisible())
                continue;

            if (w.hasFlag(262144) && 11 == w.getType() && ((TextPanel) w).handleCursorPress(x, y))
                return true;

            if (!w.isFocusable() || !w.contains(x, y))
                continue;

            boolean changed = w.isOpaque(x, y);
            if (changed) {
                // The press selects the child by index, unless it has flag 524288, and
                // onChildClicked runs for it in either case.
                if (!w.hasFlag(524288))
                    selectById(w.index);
                onChildClicked(w);
            }
            return changed;
        }

        return false;
    }

    public void onIndexChanged(int index) {
    }

    public final void registerChild(Widget child) {
        int idx = child.index;
        if (childrenById.get(idx) == null)
            childrenById.put(idx, child);
        // Every registered child reports to this screen; a hidden child stays out of children
        // until event 5 shows it.
        child.parent = this;
        if (child.isVisible() && !children.contains(child))
            children.addElement(child);
    }

    protected boolean focusFirst() {
        // Widgets are visited in the order childrenById yields them. The first that is visible,
        // has flag 262144, lacks flag 524288 and is focusable gets the focus.
        int count = childrenById.reset();
        for (int i = 0; i < count; i++) {
            Widget w = (Widget) childrenById.nextKey();
            if (w.isVisible() && w.hasFlag(262144) && !w.hasFlag(524288) && w.isFocusable()) {
                focused = w;
                focused.setSelectedFlag();
                return true;
            }
        }
        return false;
    }

    protected void onBackKey() {
        dismiss();
    }

    public void scrollForKey(int key) {
        // On KEY_CODES[5], if the focused widget's bottom lies past the content bottom, the
        // content scrolls by that overhang plus 1: a bottom at 300 against 282 scrolls 19.
        // Otherwise it scrolls one line, within scrollUp's limits.
        if (Colors.KEY_CODES[5] == key) {
            int offset = Colors.lineHeight;
            if (focused != null) {
                offset = focused.getBottom() - getContentBottom();
                if (offset + 1 > 0)
                    offset++;
                else
                    offset = Colors.lineHeight;
            }
            scrollUp(offset);
        } else if (Colors.KEY_CODES[4] == key) {
            int offset = Colors.lineHeight;
            if (focused != null) {
                offset = focused.getY() - getContentTop();
                // On KEY_CODES[4], a focused top above the content top scrolls by that distance
                // plus 1: a y of 20 against 26 scrolls 7. Otherwise it scrolls one line.
                if (offset - 1 < 0)
                    offset = -offset + 1;
                else
                    offset = Colors.lineHeight;
            }
            scrollDown(offset);
        }
    }

    public final void addFocusable(Widget w) {
        if (focusStack == null)
            focusStack = new Vector(3);
        focusStack.addElement(w);
    }

    protected final void addChildById(int key, int index) {
        // Binds a logical key to an already registered child; an unknown index is ignored.
        Widget w = findWidget(index);
        if (w != null)
            addChild(key, w);
    }

    public final boolean handleLeftTouch(int x, int y) {
        if (leftSoftKey == null)
            return false;

        // The containment test uses the slot's left, right, top and bottom edges, in that order.
        boolean inside = PaintUtil.contains(x, y,
                leftSoftKey.posX, leftSoftKey.getRightEdge(),
                leftSoftKey.posY, leftSoftKey.getBottomEdge());
        if (inside) {
            leftSoftKey.keepAlive();
            onOpen();
            return true;
        }
        return false;
    }

    protected boolean handleLeftAction() {
        return false;
    }

    public boolean handleRightTouch(int x, int y) {
        if (rightSoftKey == null)
            return false;

        boolean inside = PaintUtil.contains(x, y,
                rightSoftKey.posX, rightSoftKey.getRightEdge(),
                rightSoftKey.posY, rightSoftKey.getBottomEdge());
        if (inside) {
            // A touch on the right soft key closes the window the same way the back key does.
            dismiss();
            return true;
        }
        return false;
    }

    protected boolean handleRightAction() {
        return false;
    }

    @Override
    public final void shiftX(int dx) {
        if (dx == 0)
            return;

        // Every registered child moves, hidden ones included, so they stay in place relative to
        // one another when they reappear.
        int count = childrenById.reset();
        for (int i = 0; i < count; i++)
            ((Widget) childrenById.nextKey()).shiftX(dx);

        if (parent != null)
            super.shiftX(dx);
    }

    public final boolean isOutOfBounds(int x, int y) {
        // A 2 px tolerance around the bounds; a point outside it triggers onBackKey as a side
        // effect.
        if (x < posX - 2 || x > posX + width + 2 || y < posY - 2 || y > posY + height + 2) {
            onBackKey();
            return true;
        }
        return false;
    }

    @Override
    public final void shiftY(int dy) {
        if (dy == 0)
            return;

        int count = childrenById.reset();
        for (int i = 0; i < count; i++)
            ((Widget) childrenById.nextKey()).shiftY(dy);

        if (parent != null)
            super.shiftY(dy);
    }

    public final boolean loadLayout(int layoutId) {
        // The path is resourcePaths[1] followed by the layout id and ".ui".
        String resPath = Colors.resourcePaths[1];
        StringBuffer sb = new StringBuffer(resPath);
        sb.append(layoutId);
        sb.append(".ui");

        try {
            InputStream is = Assets.open(sb.toString());
            // Only a missing resource returns false; an IOException stops the parse and still
            // returns true.
            if (is == null)
                return false;

            byte[] data = new byte[is.available()];
            is.read(data);
            DataReader reader = new DataReader(data);
            parseLayout(reader);
            is.close();
            reader.close();
        } catch (IOException e) {
        }
        return true;
    }

    public final boolean dispatchKey(int rawKey) {
        // Keys with no logical index, where keyIndex gives -1, are never offered to
        // handleKeyPress.
        int index = keyIndex(rawKey);
        return index >= 0 && handleKeyPress(index);
    }

    /**
     * Maps a raw key code to a logical index, -1 for none. KEY_CODES[2..18] keep their own
     * index, KEY_CODES[39] gives 7 and KEY_CODES[28] gives 8. A KEY_GROUP entry i gives i + 9, and
     * the group is searched from its last entry.
     */
    protected static int keyIndex(int rawKey) {
        int index;
        for (index = 2; index <= 18; index++) {
            if (rawKey == Colors.KEY_CODES[index])
                return index;
        }

        if (rawKey == Colors.KEY_CODES[39])
            return 7;
        if (rawKey == Colors.KEY_CODES[28])
            return 8;

        // For example, a raw key that equals KEY_CODES[KEY_GROUP[0]], and did not match any
        // earlier check, gives 9.
        for (index = Colors.KEY_GROUP.length - 1; index >= 0; index--) {
            if (rawKey == Colors.KEY_CODES[Colors.KEY_GROUP[index]])
                return index + 9;
        }
        return -1;
    }

    protected boolean shouldSuppressKey(int key) {
        return false;
    }

    public final Widget findWidget(int key) {
        return (Widget) childrenById.get(key);
    }

    /**
     * A list window's list (flag 2: its rows are chosen) under the header row, which gets the column captions: the
     * first on the left, the second centred, a third on the right.
     */
    protected final TextPanel headedList(int headerId, int listId, String[] columns) {
        // Both ids must name TextPanels in the loaded layout, and columns needs at least two
        // entries.
        TextPanel header = (TextPanel) findWidget(headerId);
        header.addLine(columns[0]);
        header.addCentered(columns[1]);
        if (columns.length > 2) {
            header.replaceLastItem(columns[2]);
        }
        TextPanel list = (TextPanel) findWidget(listId);
        list.addFlags(2);
        return list;
    }

    public final void selectById(int key) {
        // -1 clears the focus; any other key selects the matching child and is ignored if no such
        // child is registered.
        if (key == -1) {
            if (focused != null) {
                focused.setSelected(false);
                focused = null;
            }
        } else {
            Widget w = findWidget(key);
            if (w != null)
                w.setSelected(true);
        }
    }

    protected void layoutAll() {
        // Centres horizontally first, then vertically, and each step keeps the soft keys aligned
        // with the screen.
        layoutHorizontally();
        layoutVertically();
    }

    public void setValue(int value) {
        this.value = value;
    }
}

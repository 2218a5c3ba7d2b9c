package pmsj.work.data;

import javax.microedition.lcdui.Graphics;

/** One piece of a TextLayout (a text run, a box or an emoji icon), placed relative to the layout origin. */
public abstract class TextItem {
    public short x, y;
    /** Selection group; 0 means the item cannot be selected. */
    public int group;
    /** The value reported while the cursor is on the item. */
    public int value;

    public void setPosition(int x, int y) {
        this.x = (short)x;
        this.y = (short)y;
    }

    /** True when neighbouring items of the same group are selected together with this one. */
    public boolean isGrouped() {
        return false;
    }

    public abstract int getWidth();

    public String getText() {
        return "";
    }

    /** Hit test in layout coordinates; an item is one line high. */
    public boolean contains(int x, int y) {
        return x >= this.x && x < this.x + getWidth() && y >= this.y && y < this.y + Colors.lineHeight;
    }

    public abstract void paint(Graphics g, short ox, short oy);

    /** Background of a selected group, drawn beneath the items. */
    public void paintGroup(Graphics g, short ox, short oy) {
        g.setColor(Colors.HIGHLIGHT_COLOR);
        g.fillRect(ox + this.x, oy + this.y, getWidth(), Colors.lineHeight);
    }

    /** Frame around the item under the cursor, drawn above the items. */
    public void paintCursor(Graphics g, short ox, short oy) {
        g.setColor(Colors.cursorColor);
        g.drawRect(ox + this.x - 1, oy + this.y - 1, getWidth() + 1, Colors.lineHeight + 1);
    }
}

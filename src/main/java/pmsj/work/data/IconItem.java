package pmsj.work.data;

import javax.microedition.lcdui.Graphics;

/** An emoji in a TextLayout, from "#nn" markup; it blinks between its two frames like the emoji picker. */
public class IconItem extends TextItem {
    /** The emoji picker's sheets: indexes 0-34 on the small one, 35 and up on the large one. */
    private static final int SMALL_SHEET = 3972828, LARGE_SHEET = 4002828, SMALL_COUNT = 35;

    private final Sprite sheet;
    private final int firstFrame;

    public IconItem(int grouping) {
        if (grouping >= SMALL_COUNT) {
            this.sheet = new Sprite(LARGE_SHEET, 0);
            this.firstFrame = grouping % SMALL_COUNT << 1;
        } else {
            this.sheet = new Sprite(SMALL_SHEET, 0);
            this.firstFrame = grouping << 1;
        }
    }

    public int getWidth() {
        return this.sheet.getWidth();
    }

    public void paint(Graphics g, short ox, short oy) {
        int blink = (int)(System.currentTimeMillis() / 300L % 2L);
        this.sheet.draw(g, ox + this.x, oy + this.y, this.firstFrame + blink, 0);
    }
}

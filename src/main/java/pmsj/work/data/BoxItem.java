package pmsj.work.data;

import engine.util.PaintUtil;
import javax.microedition.lcdui.Graphics;

/**
 * A framed picture in a TextLayout, from "#(group,n[,value])" markup. n is either a sprite and
 * frame as TextLayout.formatId packs them (sprite * 100 + frame), or an icon and frame as
 * TextLayout.formatPosition packs them (icon * 10 + frame).
 */
public class BoxItem extends TextItem {
    /** formatId values start here: every sprite id is at least 100000. */
    private static final int SPRITE_VALUES = 10000000;

    public Sprite item;

    public BoxItem(int value, int group) {
        this.value = value;
        this.group = group;
        if (value >= SPRITE_VALUES) {
            this.item = new Sprite(value / 100, value % 100);
        } else {
            this.item = PaintUtil.loadSprite(value / 10);
            this.item.setFrame(value % 10);
        }
    }

    public int getWidth() {
        return this.item.getWidth();
    }

    public void paint(Graphics g, short ox, short oy) {
        this.item.draw(g, ox + this.x, oy + this.y);
    }
}

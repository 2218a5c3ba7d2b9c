package pmsj.work.data;

import javax.microedition.lcdui.Graphics;

/** A run of text in a TextLayout, in one style colour or, while "#~" colouring is on, a palette colour. */
public class TextRun extends TextItem {
    public String text;
    private final int color;
    private final boolean colored;
    private final int colorIndex;

    public TextRun(int x, int y, String text, int color, boolean colored, int colorIndex) {
        setPosition(x, y);
        this.text = text;
        this.color = color;
        this.colored = colored;
        this.colorIndex = colorIndex;
    }

    /** Runs of one selectable group are selected and highlighted together. */
    public boolean isGrouped() {
        return this.group != 0;
    }

    public int getWidth() {
        return Colors.font.stringWidth(this.text);
    }

    public String getText() {
        return this.text;
    }

    public void paint(Graphics g, short ox, short oy) {
        g.setFont(Colors.font);
        g.setColor(this.colored ? Colors.palette[this.colorIndex % Colors.palette.length] : this.color);
        g.drawString(this.text, ox + this.x, oy + this.y, 20);
    }
}

package game.work.main;

// Outlined hint text on the map, e.g. the navigation or monster-search notice.

import javax.microedition.lcdui.Graphics;

import engine.util.PaintUtil;
import pmsj.work.data.Colors;

public final class HintText {

    /** Draws text outlined at (x, y), in the colours of the outlined map labels. */
    public static void draw(Graphics g, String text, int x, int y) {
        PaintUtil.drawOutlinedText(g, text, x, y, Colors.font, Colors.outlineColor, Colors.primaryBonusColor);
    }
}

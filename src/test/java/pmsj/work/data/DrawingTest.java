/*
 * Checks the drawing layer against real pixels, using Robolectric's native graphics mode and a
 * Graphics that wraps a bitmap's Canvas. The tests cover a sprite frame and fills cut by a pushed
 * clip, a missing image id that yields nothing and draws nothing, and text that wraps at a
 * measured width.
 */
package pmsj.work.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import engine.geom.Bounds;
import engine.graphics.Clip;
import engine.graphics.Drawing;
import game.work.main.GameTestRunner;
import game.work.main.MyMidlet;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The drawing layer: frames and fills land where asked, inside the clip; text wraps at the width. */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
    @Before
    public void activity() {
        Robolectric.buildActivity(MyMidlet.class).get();
    }

    @Test
    public void aFrameAndAFillLandInsideTheClip() {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(new Canvas(bitmap));
        g.setColor(0xFFFFFF);
        // The white background makes every untouched pixel read 0xFFFFFFFF, and setColor ORs in
        // full alpha, which is why each expected colour starts with 0xFF.
        g.fillRect(0, 0, 40, 40);
        // res/180808.png: four 8x8 frames in a row; frame 2 is 0xE5C956
        Sprite sprite = new Sprite(180808, 2);
        Clip.push(g, 0, 0, 14, 40);
        sprite.draw(g, 10, 5);
        g.setColor(0x0000FF);
        g.fillRect(8, 20, 10, 4);
        Clip.pop(g);
        g.fillRect(20, 30, 3, 3);
        // The clip keeps x 0 to 13. The 8x8 frame at (10, 5) spans x 10 to 17 and y 5 to 12, so
        // (13, 12) is drawn, (14, 5) is clipped and (10, 13) lies below the frame. The blue fill
        // spans x 8 to 17 and y 20 to 23: it is cut at x 14 and stops before y 24.
        assertEquals(0xFFE5C956, bitmap.getPixel(10, 5));
        assertEquals(0xFFE5C956, bitmap.getPixel(13, 12));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(14, 5));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(10, 13));
        assertEquals(0xFF0000FF, bitmap.getPixel(8, 20));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(14, 20));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(8, 24));
        // (22, 32) lies outside the popped clip, so blue there shows that the pop restored drawing
        // over the whole bitmap.
        assertEquals(0xFF0000FF, bitmap.getPixel(22, 32));
    }

    @Test
    public void aMissingImageIsLeftOut() {
        assertNull(Assets.open("res/999999.png"));
        assertNull(Drawing.getDrawable(999999));
        Sprite sprite = new Sprite(999999, 0);
        assertEquals(0, sprite.getFrameCount());
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        sprite.draw(new Graphics(new Canvas(bitmap)), 0, 0);
        // A value of 0 means not even alpha was written, so the empty sprite drew nothing.
        assertEquals(0, bitmap.getPixel(0, 0));
    }

    @Test
    public void aLongLineWrapsAtTheWidth() {
        int width = Colors.font.stringWidth("mmmmm");
        Bounds size = new TextLayout().layout("mmmmmmmmmmmm", width, 0, 0, 0);
        // Five m's fill one line, so twelve wrap as 5, 5 and 2. The widest line is then exactly
        // width, and the height is three line heights.
        assertEquals(width, size.x);
        assertEquals(3 * Colors.lineHeight, size.y);
        Bounds shortLine = new TextLayout().layout("mm", width, 0, 0, 0);
        assertEquals(Colors.font.stringWidth("mm"), shortLine.x);
        assertEquals(Colors.lineHeight, shortLine.y);
    }
}

/*
 * Exercises the window layer against the login layout ui/2.ui. It checks widget types, positions
 * and parents, the starting focus, and arrow-key focus moves. It also covers the WindowManager
 * singleton's table of windows by id, and the delivery of a packet to window 12. Each test starts
 * from a freshly built MyMidlet activity with window 12 closed.
 */
package pmsj.work.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.util.ByteValue;
import core.util.IntValue;
import game.work.main.GameTestRunner;
import game.work.main.MyMidlet;
import game.work.main.PacketBuilder;
import pmsj.work.data.Colors;
import pmsj.work.items.Blacklist;
import pmsj.work.panel.GameHelpPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Windows: layouts read from .ui files, focus moves, the window table, packets to windows. */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {
    @Before
    public void activity() {
        Robolectric.buildActivity(MyMidlet.class).get();
        // Window 12 is held by the shared WindowManager, so it is closed here to keep one test's
        // panel out of the next.
        WindowManager.getInstance().closeWindow(12);
    }

    /** ui/2.ui, the login panel, as a plain window. */
    private Screen login() {
        Screen screen = new Screen();
        assertTrue(screen.loadLayout(2));
        return screen;
    }

    @Test
    public void aLayoutGivesItsChildrenAndAFocus() {
        Screen screen = login();
        // 2015 and 2016 are type 7 and 2006 is type 2. The loaded children also get their layout
        // positions and the screen as parent.
        assertEquals(7, screen.findWidget(2015).getType());
        assertEquals(7, screen.findWidget(2016).getType());
        assertEquals(95, screen.findWidget(2016).posX);
        assertEquals(150, screen.findWidget(2016).posY);
        assertEquals(2, screen.findWidget(2006).getType());
        assertSame(screen, screen.findWidget(2006).parent);
        // The layout leaves some child focused, and that child carries flag 262144.
        assertTrue(screen.focused.hasFlag(262144));
        // An id with no layout file makes loadLayout return false rather than throw.
        assertFalse(new Screen().loadLayout(999999));
    }

    @Test
    public void focusMovesToTheNearestChildInTheKeysDirection() {
        Screen screen = login();
        // right from 2006: 2010 level with it (gap 20) beats the nearer 2024, 35 px lower (10 + 2 * 35);
        // up from 2010: 2024 (offset 50 + 5 * gap 12) beats 2016 (28 + 5 * 46); nothing lies above 2015
        screen.selectById(2006);
        // By the distances above, KEY_CODES[3] acts as the right key and KEY_CODES[4] as the up
        // key.
        assertTrue(screen.handleKey(Colors.KEY_CODES[3]));
        assertEquals(2010, screen.focused.index);
        screen.handleKey(Colors.KEY_CODES[4]);
        assertEquals(2024, screen.focused.index);
        screen.selectById(2015);
        screen.handleKey(Colors.KEY_CODES[4]);
        // With no child above 2015, the up key leaves the focus where it was.
        assertEquals(2015, screen.focused.index);
    }

    @Test
    public void theWindowTableOpensOneWindowPerIdAndClosesIt() {
        WindowManager windows = WindowManager.getInstance();
        Screen help = windows.getOrCreateWindow(12);
        assertTrue(help instanceof GameHelpPanel);
        // A second request for the same id returns the window already in the table instead of
        // building another.
        assertSame(help, windows.getOrCreateWindow(12));
        assertSame(help, windows.findById(12));
        windows.closeWindow(12);
        assertNull(windows.findById(12));
    }

    @Test
    public void aPacketThatOpensItsWindowReachesItsPacketHook() {
        PacketBuilder packet = PacketBuilder.getInstance();
        packet.clear();
        // The packet holds a byte 0 followed by the ints 6, 0 and 0. Blacklist.total is zeroed
        // first, so the later 6 can only come from this packet.
        packet.values.addElement(new ByteValue((byte) 0));
        packet.values.addElement(new IntValue(6));
        packet.values.addElement(new IntValue(0));
        packet.values.addElement(new IntValue(0));
        Blacklist.total = 0;
        WindowManager.getInstance().applyTarget(12, packet, true);
        assertTrue(WindowManager.getInstance().findById(12) instanceof GameHelpPanel);
        // The window was created by applyTarget itself, and its packet hook copied the 6 into
        // Blacklist.total.
        assertEquals(6, Blacklist.total);
    }

    @Test
    public void aLongLineWrapsInATextPanel() {
        TextPanel panel = new TextPanel(0, 0);
        panel.resize(Colors.font.stringWidth("mmmmm") + 6, 1);
        // The panel is five m's wide plus 6. A two-m line fits, so addLine returns false, while
        // the fifteen-m line overflows and returns true.
        assertFalse(panel.addLine("mm"));
        assertTrue(panel.addLine("mmmmmmmmmmmmmmm"));
        assertEquals(2, panel.getItemCount());
    }
}

/*
 * Asks for the stall of the target selected when the window opens (1731/1) and waits for it. The
 * reply fills the goods list and a parallel goods array holding each row's item id. Picking a row
 * and its single menu entry sends 1731/3 with the owner and that id.
 */
package pmsj.work.panel;

import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.items.Blacklist;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** Window 210 (layout 210), 摊位: the stall of Blacklist.selectedTarget (1731/1); 购买 buys the chosen goods (1731/3). */
public final class NavPanel extends Screen {
    private TextPanel list;
    private int owner;
    private int[] goods = new int[0];

    @Override
    protected final void init() {
        list = headedList(210003, 210002, new String[] {"\u7269\u54c1", "\u6570\u91cf", "\u5355\u4ef7"});
        // The owner is read once here, so every later request and reply check uses this stall,
        // whatever target is selected afterwards.
        owner = Blacklist.selectedTarget.getId();
        PacketBuilder.sendByteAndInt(1731, (byte) 1, owner);
        GameCanvas.setWaiting(true, false);
    }

    /** The stall, as window 205 reads it. */
    @Override
    public final void onPacket(PacketBuilder packet) {
        // A reply whose kind is not 1, or that belongs to another stall, leaves the list as it is.
        if (packet.getByte(0) != 1 || packet.getIntField(1) != owner) {
            return;
        }
        setTitle(packet.getString(2));
        list.reset();
        goods = new int[packet.getByte(4)];
        for (int i = 0; i < goods.length; i++) {
            // Each good spans four fields from index 5 (id, name, count, price); the third good
            // reads fields 13 to 16.
            goods[i] = packet.getIntField(5 + i * 4);
            list.addLine(packet.getString(6 + i * 4));
            list.addCentered(String.valueOf(packet.getShort(7 + i * 4)));
            list.replaceLastItem(String.valueOf(packet.getIntField(8 + i * 4)));
        }
    }

    @Override
    protected final void onChildDetached(Widget w) {
        // Rows past the last good, as in an empty stall, open no menu.
        if (w == list && list.getSelectedIndex() < goods.length) {
            WindowManager.getInstance().showStrings(new String[] {"\u8d2d\u4e70"}, this);
        }
    }

    @Override
    public final boolean onMenuSelect(String s) {
        if (list.getSelectedIndex() < goods.length) {
            // Sends the stall owner and the id of the selected row's good.
            PacketBuilder.sendByteTwoInts(1731, (byte) 3, owner, goods[list.getSelectedIndex()]);
            GameCanvas.setWaiting(true, false);
        }
        return true;
    }
}

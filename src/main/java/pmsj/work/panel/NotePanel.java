package pmsj.work.panel;

import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.items.Inventory;
import pmsj.work.items.PlayerData;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** Window 205 (layout 205), 查看摊位: one's own stall (1731/1), and 摆摊 puts a bag item in it through window 11. */
public final class NotePanel extends Screen {
    private TextPanel list;
    private int freePlaces;

    @Override
    protected final void init() {
        list = headedList(205003, 205002, new String[] {"\u7269\u54c1", "\u6570\u91cf", "\u5355\u4ef7"});
        PacketBuilder.sendByteAndInt(1731, (byte) 1, PlayerData.getInstance().getId());
        GameCanvas.setWaiting(true, false);
    }

    /** The stall {Byte 1, Int owner, Str title, Byte free places, Byte count, (Int item, Str name, Short count, Int price)*}. */
    @Override
    public final void onPacket(PacketBuilder packet) {
        if (packet.getByte(0) != 1 || packet.getIntField(1) != PlayerData.getInstance().getId()) {
            return;
        }
        setTitle(packet.getString(2));
        freePlaces = packet.getByte(3);
        list.reset();
        for (int i = 0; i < packet.getByte(4); i++) {
            list.addLine(packet.getString(6 + i * 4));
            list.addCentered(String.valueOf(packet.getShort(7 + i * 4)));
            list.replaceLastItem(String.valueOf(packet.getIntField(8 + i * 4)));
        }
    }

    @Override
    protected final void onChildDetached(Widget w) {
        if (w.index == 205001) {
            WindowManager.getInstance().createFullMenu(this, Inventory.getItems(), Inventory.bagType, new String[] {"\u6446\u644a"},
                    0, null, freePlaces, "");
        }
    }
}

/*
 * Fills a three-column list of teams from a reply whose first field is the short 50 and ignores
 * every other reply. Each team reads four fields from index 2, showing the leader's name, the
 * level and the member count over ItemPicker.MAX_MEMBERS.
 */
package pmsj.work.panel;

import core.util.ShortValue;
import game.work.main.PacketBuilder;
import pmsj.work.items.ItemPicker;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

/** Window 305 (layout 301), 申请加入: the teams of the 1023/50 reply, one row each with the leader, its level and the team's size. */
public final class TeamSearchPanel extends Screen {
    private TextPanel list;

    @Override
    protected final void init() {
        setTitle("\u7533\u8bf7\u52a0\u5165");
        list = headedList(301003, 301002, new String[] {"\u961f\u957f", "\u7b49\u7ea7", "\u4eba\u6570"});
    }

    @Override
    public final void onPacket(PacketBuilder packet) {
        // The type test comes first, so getShort is only called when field 0 is a ShortValue.
        if (!(packet.values.elementAt(0) instanceof ShortValue) || packet.getShort(0) != 50) {
            return;
        }
        list.reset();
        for (int i = 0; i < packet.getByte(1); i++) {
            // The second team reads its name, level and size from fields 7, 8 and 9.
            list.addLine(packet.getString(3 + i * 4));
            list.addCentered(String.valueOf(packet.getShort(4 + i * 4)));
            list.replaceLastItem(packet.getByte(5 + i * 4) + "/" + ItemPicker.MAX_MEMBERS);
        }
    }
}

package pmsj.work.panel;

import game.work.main.PacketBuilder;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

/** Window 302 (layout 301), 仇人列表: the enemies of the 1019/28 reply, one row each with the name and level. */
public final class QuestListPanel extends Screen {
    private TextPanel list;

    @Override
    protected final void init() {
        setTitle("\u4ec7\u4eba\u5217\u8868");
        list = headedList(301003, 301002, new String[] {"\u4eba\u7269\u540d\u79f0", "\u7b49\u7ea7"});
    }

    @Override
    public final void onPacket(PacketBuilder packet) {
        list.reset();
        for (int i = 0; i < packet.getByte(1); i++) {
            list.addLine(packet.getString(3 + i * 3));
            list.addCentered(String.valueOf(packet.getIntField(4 + i * 3)));
        }
    }
}

/*
 * Builds a headed three-column list in init and fills it at once; onRefresh clears it and adds one
 * row per entry of ItemPicker.teamMembers, in vector order.
 */
package pmsj.work.panel;

import core.util.Pair;
import pmsj.work.items.ItemPicker;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

/** Window 80 (layout 80), 队伍信息: the team's members in ItemPicker.teamMembers, the leader first, with level and HP. */
public final class TradeScreen extends Screen {
    private TextPanel list;

    @Override
    protected final void init() {
        setTitle("\u961f\u4f0d\u4fe1\u606f");
        list = headedList(80003, 80002, new String[] {"\u540d\u79f0", "\u7b49\u7ea7", "\u6c14\u8840"});
        onRefresh();
    }

    @Override
    protected final void onRefresh() {
        list.reset();
        for (int i = 0; i < ItemPicker.teamMembers.size(); i++) {
            // Members are Pair arrays read by position: element 0 starts the row, element 5 is
            // centred, and elements 3 and 2 joined by a slash fill the last cell.
            Pair[] member = (Pair[]) ItemPicker.teamMembers.elementAt(i);
            list.addLine(member[0].toString());
            list.addCentered(member[5].toString());
            list.replaceLastItem(member[3] + "/" + member[2]);
        }
    }
}

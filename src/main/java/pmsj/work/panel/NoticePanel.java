package pmsj.work.panel;

import java.util.Vector;

import pmsj.work.items.Enemy;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.Npc;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;

/**
 * Window 300 (layout 313, shared with the task window), 自动寻路 and 周围NPC: the current map's NPCs
 * and the places of its monsters, by tab, from Player's units. Choosing one walks the role there;
 * an NPC is talked to on arrival.
 */
public final class NoticePanel extends Screen {
    private ItemList tabs;
    private TextPanel list;
    private final Vector shown = new Vector();

    /** Lists the units of the chosen tab: NPCs, or the monsters' places. */
    private void fill() {
        this.list.clearItems();
        this.shown.removeAllElements();
        Vector units = Player.getInstance().getUnits();
        for (int i = 0; i < units.size(); ++i) {
            LevelInfo unit = (LevelInfo)units.elementAt(i);
            if (this.tabs.getCursor() == 0 ? unit instanceof Npc : unit instanceof Enemy) {
                this.shown.addElement(unit);
                this.list.addLine(unit.getName() + " (" + unit.tileX + "," + unit.tileY + ")");
            }
        }
        this.list.validateSelection();
    }

    @Override
    protected final void onChildAttached(final Widget widget) {
        if (widget.index == 313001) {
            this.list.reset();
            this.fill();
        } else if (widget.index == 313002 && this.list.getSelectedIndex() < this.shown.size()) {
            LevelInfo unit = (LevelInfo)this.shown.elementAt(this.list.getSelectedIndex());
            PlayerData role = PlayerData.getInstance();
            role.pendingTarget = unit instanceof Npc ? unit.getId() : 0;
            role.travelTo(unit.tileX, unit.tileY, unit instanceof Npc);
            this.dismiss();
        }
    }

    @Override
    protected final void init() {
        this.setTitle("自动寻路");
        (this.list = (TextPanel)this.findWidget(313002)).addFlags(1 | 1 << 1);
        (this.tabs = (ItemList)this.findWidget(313001)).addFlags(8912912);
        final String[] names = { "NPC", "怪物" };
        this.tabs.setItems(names);
        this.tabs.setItemSize(this.tabs.width / names.length, this.tabs.height);
        this.list.setListener(this.tabs);
        this.fill();
    }
}

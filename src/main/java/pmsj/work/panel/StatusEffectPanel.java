/*
 * Lists the local player's active status effects with the time left on each, shows the selected
 * effect's description, and lets the player request that it be cancelled. Rows come from the
 * shared PlayerData status vector. Selecting a row updates the detail text, and acting on a row
 * opens a one-item menu. The menu opens a confirmation dialog, and confirming sends the cancel
 * request.
 */
package pmsj.work.panel;

import engine.util.PaintUtil;
import core.util.Pair;
import core.util.TimePair;
import java.util.Vector;
import pmsj.work.items.PlayerData;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

// 人物状态界面
public final class StatusEffectPanel extends Screen {
    private TextPanel listPanel;
    private TextPanel detailPanel;
    private final int listPanelId = 321001;
    private final int detailPanelId = 321002;
    private final int headerPanelId = 321003;
    private Vector states;

    public StatusEffectPanel() {
        // Keeps a reference to the PlayerData vector itself, so rows added or removed elsewhere
        // show up on the next refresh.
        states = PlayerData.getInstance().statusEffects;
        mode = 1;
    }

    private void findFocusable() {
        detailPanel.reset();
        // The selection can point past the last row, for example after the vector shrinks, so it
        // is checked first; when it is out of range, the detail panel stays empty.
        if (listPanel.getSelectedIndex() < states.size()) {
            Pair[] row = (Pair[]) states.elementAt(listPanel
                    .getSelectedIndex());
            detailPanel.addLine(row[PlayerData.STATUS_DESCRIPTION].toString());
        }
    }

    @Override
    public final boolean onMenuSelect(String name) {
        if (name.equals("取消状态")) {
            // Dialog id 1 is the id handled in onConfirm.
            WindowManager.getInstance().createDialog("*2取消后，该状态效果将消失。确认取消？", 1, this);
        }
        return true;
    }

    @Override
    public final void onRefresh() {
        listPanel.clearItems();
        long lctm = System.currentTimeMillis();
        int interval;
        for (int i = 0; i < states.size(); ++i) {
            Pair[] row = (Pair[]) states.elementAt(i);
            listPanel.addColumn(row[PlayerData.STATUS_NAME].toString());
            // Remaining seconds are the duration minus the whole seconds elapsed since the start
            // time. Example: an effect started 90,500 ms ago with a duration of 300 shows 300 - 90
            // = 210.
            interval = (int) ((lctm - ((TimePair) row[PlayerData.STATUS_START_TIME]).time) / 1000);
            interval = row[PlayerData.STATUS_DURATION].intValue() - interval;
            // Each row adds two columns, name then time, matching the two header columns set in
            // init.
            listPanel.addColumn(PaintUtil.formatDuration(interval));
        }
        // The selection is validated before findFocusable reads it, because the row count may have
        // changed.
        listPanel.validateSelection();
        findFocusable();
    }

    private final byte mode;

    @Override
    protected final void onChildDetached(Widget sender) {
        switch (sender.index) {
            case listPanelId: {
                // The menu opens only when the selection points at an existing row.
                if (listPanel.getSelectedIndex() < states.size()) {
                    WindowManager.getInstance().showStrings(
                            new String[] { "取消状态" }, this);
                }
            }
            break;
        }
    }

    @Override
    protected final void init() {
        TextPanel pk = (TextPanel) findWidget(headerPanelId);
        pk.addColumn("名称");
        pk.addColumn("持续时间");
        // listPanel and detailPanel must be bound before refresh below, which uses both.
        listPanel = (TextPanel) findWidget(listPanelId);
        listPanel.addFlags(2);
        detailPanel = (TextPanel) findWidget(detailPanelId);
        detailPanel.addFlags(524298);
        detailPanel.startScroll();
        refresh();
    }

    @Override
    protected final void onChildSelected(Widget sender) {
        if (listPanel == sender) {
            findFocusable();
        }
    }

    @Override
    public final void onConfirm(int id) {
        switch (id) {
            case 1: {
                // The bounds check repeats here because the vector can change while the dialog is
                // open.
                if (listPanel.getSelectedIndex() < states.size()) {
                    // The request carries the selected row's status id, and GameCanvas is put into
                    // waiting right after sending.
                    PacketBuilder.sendByteAndInt(1065, (byte) 3, ((Pair[]) states
                            .elementAt(listPanel.getSelectedIndex()))[PlayerData.STATUS_ID].intValue());
                    GameCanvas.setWaiting(true, false);
                }
            }
        }
    }

}

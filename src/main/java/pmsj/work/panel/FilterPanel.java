/*
 * Asks for the applicant list with 1137/5 when the window opens and waits for the reply, which
 * fills a two-column list and a parallel ids array so that row i belongs to ids[i]. Activating a
 * row offers a two-entry menu, and the choice sends 1107 with that row's id.
 */
package pmsj.work.panel;

import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** Window 316 (layout 301), 申请人: the roles asking to join the guild (1137/5), each let in or turned away. */
public final class FilterPanel extends Screen {
    private TextPanel list;
    /**
     * Starts empty, so the row checks below fail until a reply has arrived.
     */
    private int[] ids = new int[0];

    @Override
    protected final void init() {
        setTitle("\u7533\u8bf7\u4eba");
        list = headedList(301003, 301002, new String[] {"\u540d\u79f0", "\u7b49\u7ea7"});
        PacketBuilder.sendByte(1137, (byte) 5);
        GameCanvas.setWaiting(true, false);
    }

    @Override
    public final void onPacket(PacketBuilder packet) {
        list.reset();
        ids = new int[packet.getByte(1)];
        for (int i = 0; i < ids.length; i++) {
            // Each applicant takes three fields from index 2 (id, name, level); the second
            // applicant reads fields 5, 6 and 7.
            ids[i] = packet.getIntField(2 + i * 3);
            list.addLine(packet.getString(3 + i * 3));
            list.addCentered(packet.getString(4 + i * 3));
        }
    }

    @Override
    protected final void onChildDetached(Widget w) {
        // Rows past the last applicant, as in an empty list, open no menu.
        if (w == list && list.getSelectedIndex() < ids.length) {
            WindowManager.getInstance().showStrings(new String[] {"\u5141\u8bb8\u52a0\u5165", "\u62d2\u7edd\u52a0\u5165"}, this);
        }
    }

    @Override
    public final boolean onMenuSelect(String s) {
        if (list.getSelectedIndex() < ids.length) {
            // Code 7 is sent for the first menu entry and 8 for any other.
            PacketBuilder.sendShortAndInt(1107, (short) (s.equals("\u5141\u8bb8\u52a0\u5165") ? 7 : 8), ids[list.getSelectedIndex()]);
        }
        return true;
    }
}

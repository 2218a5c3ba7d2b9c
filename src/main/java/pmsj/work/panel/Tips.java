package pmsj.work.panel;

import java.util.Vector;

import game.work.main.GameCanvas;
import pmsj.work.data.Colors;
import pmsj.work.items.Equipment;
import pmsj.work.items.PlayerData;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;

/** Static item tooltip: writes an equipment's details into a text panel and pops up compare lines. */
public final class Tips {
    /** Lowest y a tooltip text may reach: the top of the 35 px soft-key strip. */
    public static short bottomY = (short) (GameCanvas.screenHeight - 35);
    /** 1 compares a picked equipment with a base one; other values show no comparison. */
    private static int mode;
    /** Compare lines shown since the last reset. */
    private static Vector lines = new Vector();

    public static void setMode(int value) {
        mode = value;
    }

    public static int getMode() {
        return mode;
    }

    /** Drops the compare lines and their popup on the top window. */
    public static void reset() {
        lines.removeAllElements();
        WindowManager.getInstance().getTop().showPopup(null, 0);
    }

    /** Adds one compare line and shows all lines so far as a popup on the top window. */
    public static void showTip(String line) {
        lines.addElement(line);
        String[] all = new String[lines.size()];
        lines.copyInto(all);
        WindowManager.getInstance().getTop().showPopupDefault(all);
    }

    /**
     * Replaces the panel's text with the name and the non-zero base and extra attributes of item.
     * A null item (an empty slot) leaves the panel empty.
     */
    public static void showItem(TextPanel panel, Equipment item) {
        panel.reset();
        if (item == null)
            return;

        panel.addLine(item.getDisplayName());
        for (byte i = 0; i < 4; i++) {
            int v = item.getBaseAttr(i);
            if (v != 0)
                panel.addLine(Colors.attrNames[i] + ":" + v);
        }
        for (byte i = 0; i < 5; i++) {
            int v = item.getAttr(i);
            if (v != 0)
                panel.addLine(Colors.itemAttrNames[i] + ":" + v);
        }
    }

    /**
     * Shows an item the player wears: its details go to the panel and its level hint for the
     * player's level to the owner's bottom text.
     */
    public static void showOwnItem(TextPanel panel, Equipment item, Screen owner) {
        showItem(panel, item);
        owner.setText(item.getLevelHint(PlayerData.getInstance().getLevel()));
    }
}

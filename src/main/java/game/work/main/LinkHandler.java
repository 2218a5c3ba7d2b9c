package game.work.main;

// Opens a chat link that carries no value: its type names the window to show.

import pmsj.work.widget.WindowManager;

public final class LinkHandler {

    /** Type 0 means no link. */
    public static void open(int linkType) {
        if (linkType > 0) {
            WindowManager.getInstance().getOrCreateWindow(linkType);
        }
    }
}

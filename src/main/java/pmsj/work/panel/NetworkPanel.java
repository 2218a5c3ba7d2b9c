package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 352: the mount window, opened for an item with flag 2048 to act on its target. */
public final class NetworkPanel extends Screen {
    public final void showTarget(int targetId) {
    }
}

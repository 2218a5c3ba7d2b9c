package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 71 (layout 71): a plain window that shows what its layout holds. */
public final class GroupPanel extends Screen {
}

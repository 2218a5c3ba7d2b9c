package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 210 (layout 210): a plain window that shows what its layout holds. */
public final class NavPanel extends Screen {
}

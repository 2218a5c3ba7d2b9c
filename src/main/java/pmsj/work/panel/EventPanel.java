package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 359 (layout 359): a plain window that shows what its layout holds. */
public final class EventPanel extends Screen {
}

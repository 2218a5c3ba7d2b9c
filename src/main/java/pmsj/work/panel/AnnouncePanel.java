package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 390 (layout 390): a plain window that shows what its layout holds. */
public final class AnnouncePanel extends Screen {
}

package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 313 (layout 313): a plain window that shows what its layout holds. */
public final class RankPanel extends Screen {
}

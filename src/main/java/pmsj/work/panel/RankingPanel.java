package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 422 (layout 9, shared with another window): a plain window that shows what its layout holds. */
public final class RankingPanel extends Screen {
}

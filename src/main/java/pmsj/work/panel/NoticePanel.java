package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 300 (layout 313, shared with another window): a plain window that shows what its layout holds. */
public final class NoticePanel extends Screen {
}

package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 375 (layout 322, shared with another window): a plain window that shows what its layout holds. */
public final class QuestListPanel extends Screen {
}

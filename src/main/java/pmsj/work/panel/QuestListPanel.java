package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 302 (layout 301, shared with another window): a plain window that shows what its layout holds. */
public final class QuestListPanel extends Screen {
}

package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 361 (layout 361): a plain window that shows what its layout holds. */
public final class QuestPanel extends Screen {
}

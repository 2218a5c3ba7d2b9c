package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 327 (layout 301, shared with another window): a plain window that shows what its layout holds. */
public final class MonsterPanel extends Screen {
}

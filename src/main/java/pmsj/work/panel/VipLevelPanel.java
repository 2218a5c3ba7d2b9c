package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 387 (layout 322, shared with another window): a plain window that shows what its layout holds. */
public final class VipLevelPanel extends Screen {
}

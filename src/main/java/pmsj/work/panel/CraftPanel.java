package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 325 (layout 44, shared with another window): a plain window that shows what its layout holds. */
public final class CraftPanel extends Screen {
}

package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 374 (layout 356, shared with another window): a plain window that shows what its layout holds. */
public final class PartyPanel extends Screen {
}

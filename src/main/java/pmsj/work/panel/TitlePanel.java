package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 421 (layout 333, shared with another window): a plain window that shows what its layout holds. */
public final class TitlePanel extends Screen {
}

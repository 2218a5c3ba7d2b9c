package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 83 (layout 83): a plain window that shows what its layout holds. */
public final class ExpPanel extends Screen {
}

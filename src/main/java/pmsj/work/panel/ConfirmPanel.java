package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 70 (layout 70): a plain window that shows what its layout holds. */
public final class ConfirmPanel extends Screen {
}

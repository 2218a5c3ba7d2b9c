package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 112 (layout 112): a plain window that shows what its layout holds. */
public final class OptionPanel extends Screen {
}

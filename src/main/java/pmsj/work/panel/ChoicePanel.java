package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 4 (layout 4): a plain window that shows what its layout holds. */
public final class ChoicePanel extends Screen {
}

package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 324 (layout 324): a plain window that shows what its layout holds. */
public final class ExchangePanel extends Screen {
}

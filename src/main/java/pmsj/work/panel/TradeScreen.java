package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 80 (layout 80): a plain window that shows what its layout holds. */
public final class TradeScreen extends Screen {
}

package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 330 (layout 324, shared with another window): a plain window that shows what its layout holds. */
public final class ShopBuyPanel extends Screen {
}

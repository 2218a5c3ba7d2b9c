package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 372 (layout 50, shared with another window): a plain window that shows what its layout holds. */
public final class ShopListScreen extends Screen {
}

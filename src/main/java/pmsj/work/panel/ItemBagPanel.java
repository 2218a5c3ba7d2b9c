package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 203 (layout 203): a plain window that shows what its layout holds. */
public final class ItemBagPanel extends Screen {
}

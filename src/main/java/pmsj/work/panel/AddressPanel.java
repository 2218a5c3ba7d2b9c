package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 44 (layout 44): a plain window that shows what its layout holds. */
public final class AddressPanel extends Screen {
}

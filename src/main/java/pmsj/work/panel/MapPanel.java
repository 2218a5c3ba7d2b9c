package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 405 (layout 405): a plain window that shows what its layout holds. */
public final class MapPanel extends Screen {
}

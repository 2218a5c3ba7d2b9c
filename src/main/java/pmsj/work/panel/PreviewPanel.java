package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 333 (layout 333): a plain window that shows what its layout holds. */
public final class PreviewPanel extends Screen {
}

package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 216 (layout 23, shared with another window): a plain window that shows what its layout holds. */
public final class MessageLog extends Screen {
}

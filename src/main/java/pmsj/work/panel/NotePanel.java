package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 205 (layout 205): a plain window that shows what its layout holds. */
public final class NotePanel extends Screen {
}

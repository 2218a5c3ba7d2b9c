package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 178 (layout 9, shared with another window): a plain window that shows what its layout holds. */
public final class PetPanel extends Screen {
}

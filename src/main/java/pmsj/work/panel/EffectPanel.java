package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 350 (layout 322, shared with another window): a plain window that shows what its layout holds. */
public final class EffectPanel extends Screen {
}

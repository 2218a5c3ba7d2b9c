package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 204 (layout 204): a plain window that shows what its layout holds. */
public final class SkillPanel extends Screen {
}

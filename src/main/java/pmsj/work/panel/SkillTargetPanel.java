package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 328: the panel for using a skill on one target row, opened from SkillUsePanel. */
public final class SkillTargetPanel extends Screen {
    public final void setTargetId(int targetId) {
    }
}

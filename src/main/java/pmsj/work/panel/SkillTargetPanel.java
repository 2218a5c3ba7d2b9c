package pmsj.work.panel;

import pmsj.work.widget.Screen;

/** Window 328: the panel for using a skill on one target row, opened from SkillUsePanel. */
public final class SkillTargetPanel extends Screen {
    /** Id of the target row the skill is used on. */
    private int targetId;

    public final void setTargetId(int targetId) {
        this.targetId = targetId;
    }
}

package pmsj.work.panel;

import pmsj.work.items.Skill;
import pmsj.work.items.SkillList;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

/** Window 20: a message list that also holds the skill picked for auto-play while it is open. */
public final class MenuPanel extends Screen {
    /** Message lines (20001). */
    private TextPanel lines;
    /** Skill picked in the skill list (window 26), or null. */
    private Skill selected;

    @Override
    protected void init() {
        lines = (TextPanel) findWidget(20001);
    }

    /** Adds one rendered chat line. */
    public final void appendLine(StringBuffer line) {
        lines.addLine(line.toString());
    }

    public final void selectSkill(Skill skill) {
        selected = skill;
    }

    /** Index of the picked skill in skills, or -1 when none is picked or skills lacks it. */
    public final int findSelectedIndex(SkillList skills) {
        return selected == null ? -1 : skills.indexOfId(selected.getLevel());
    }

    /** Takes the picked skill's id as this window's value, read back with getValue. */
    public final void handleKeyAction(int skillId) {
        value = skillId;
    }
}

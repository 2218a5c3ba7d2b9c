package pmsj.work.panel;

import core.util.Timer;
import engine.util.PaintUtil;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Skill;
import game.work.main.GameController;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/**
 * Window 203, 人物技能: the role's skills (Blacklist.playerSkills) with their costs and text (1103/1),
 * used at once (使用) or put on the quick bar (设为快捷, window 314).
 */
public final class ItemBagPanel extends Screen {
	private TextPanel listView;
	private TextPanel infoView;
	private Timer delay = new Timer();

	private Skill findFocusable() {
		int selected = this.listView.getSelectedIndex();
		return selected >= Blacklist.playerSkills.getCount() ? null : Blacklist.playerSkills.getSkill(selected);
	}

	/** Adds the text of a skill that arrived (1103/1) while that skill is still selected. */
	public final void refreshIfSelected(Skill skill) {
		if (skill == this.findFocusable()) {
			this.infoView.addLine(skill.extraText);
		}
	}

	@Override
	protected final void init() {
		this.setTitle("人物技能");
		this.listView = (TextPanel) this.findWidget(203001);
		this.infoView = (TextPanel) this.findWidget(203002);
		this.listView.addFlags(2);
		this.infoView.addFlags(2);
		this.infoView.startScroll();
		this.refresh();
	}

	@Override
	public final void onRefresh() {
		this.listView.reset();
		for (int i = 0; i < Blacklist.playerSkills.getCount(); i++) {
			Skill skill = Blacklist.playerSkills.getSkill(i);
			StringBuffer line = new StringBuffer(TextLayout.formatPosition(0, skill.getEffectValue(Skill.ICON), 0, 0));
			// A skill the role cannot pay for now is drawn in the warning colour.
			if (Blacklist.localPlayer.getMp() < skill.getEffectValue(Skill.MP_COST) || Blacklist.localPlayer.getHp() <= skill.getEffectValue(Skill.HP_COST)) {
				line.append("*2");
			}
			line.append(skill.describeEffect(Skill.NAME)).append("*9 ").append(skill.getEffectValue(Skill.LEVEL)).append("级");
			this.listView.addLine(line.toString());
		}
		this.delay.start(200);
	}

	@Override
	protected final void onChildSelected(Widget widget) {
		if (this.listView == widget) {
			this.infoView.reset();
			this.delay.start(200);
		}
	}

	/** Once the selection has rested for 200, the costs and the text of the skill are shown; a text not yet known is asked for (1103/1). */
	@Override
	public final void onUpdate() {
		if (!this.delay.isExpired()) {
			return;
		}
		this.delay.stop();
		this.infoView.reset();
		Skill skill = this.findFocusable();
		if (skill == null) {
			return;
		}
		if (skill.getEffectValue(Skill.MP_COST) > 0) {
			StringBuffer line = PaintUtil.appendString(Blacklist.localPlayer.getMp() < skill.getEffectValue(Skill.MP_COST) ? new StringBuffer("*2") : null, "消耗法力:");
			this.infoView.addLine(PaintUtil.appendNumber(line, skill.getEffectValue(Skill.MP_COST)).toString());
		}
		if (skill.getEffectValue(Skill.HP_COST) > 0) {
			StringBuffer line = PaintUtil.appendString(Blacklist.localPlayer.getHp() <= skill.getEffectValue(Skill.HP_COST) ? new StringBuffer("*2") : null, "消耗生命:");
			this.infoView.addLine(PaintUtil.appendNumber(line, skill.getEffectValue(Skill.HP_COST)).toString());
		}
		if (skill.extraText == null) {
			PacketBuilder.sendByteIntByte(1103, (byte) 1, skill.getLevel(), (byte) skill.getEffectValue(Skill.RANK));
		} else {
			this.infoView.addLine(skill.extraText);
		}
	}

	@Override
	protected final void onChildDetached(Widget widget) {
		Skill skill = this.findFocusable();
		if (skill == null) {
			return;
		}
		switch (widget.index) {
			case 203003:
				GameController.useSkill(skill);
				break;
			case 203004:
				WindowManager.getInstance().getOrCreateWindow(314).setValue(skill.getLevel());
				break;
			default:
				break;
		}
	}
}

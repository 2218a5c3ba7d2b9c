package pmsj.work.panel;

import game.work.main.ActionEntry;
import game.work.main.ActionMenu;
import game.work.main.MainGameScreen;
import game.work.main.SaveManager;
import pmsj.work.items.Blacklist;
import pmsj.work.items.PlayerData;
import pmsj.work.items.Skill;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;

/**
 * Window 314, 系统快捷键设置: the twelve quick-bar entries of a tab (地图 = tab 0, the map's bar; 战斗 =
 * tab 1) and the role's skills; 设定 puts the chosen skill on the chosen entry (kind 2) with its picture
 * and saves the tabs with the auto-battle settings (KEY_PLAYER_STATE). setValue(skillId) preselects a skill.
 */
public final class ContactPanel extends Screen {
	private ItemList tabs;
	private Grid entries;
	private TextPanel skills;

	@Override
	protected final void init() {
		this.setTitle("快捷键设置");
		this.tabs = (ItemList) this.findWidget(314001);
		this.entries = (Grid) this.findWidget(314002);
		this.skills = (TextPanel) this.findWidget(314003);
		this.skills.addFlags(2);
		this.entries.resize(12);
		for (int i = 0; i < Blacklist.playerSkills.getCount(); i++) {
			this.skills.addLine(Blacklist.playerSkills.getSkill(i).describeEffect(Skill.NAME));
		}
	}

	@Override
	public final void setValue(int skillId) {
		super.setValue(skillId);
		int index = Blacklist.playerSkills.indexOfId(skillId);
		if (index >= 0) {
			this.skills.setSelectedIndex(index);
		}
	}

	/** The entries of the chosen tab, by their pictures. */
	@Override
	public final void onRefresh() {
		ActionMenu tab = ActionMenu.getTab((byte) this.tabs.getCursor());
		for (int i = 0; i < this.entries.getCellCount() && i < tab.entries.size(); i++) {
			ItemSlot slot = new ItemSlot("", 0);
			slot.setActionId(tab.getEntry(i).getActionId());
			this.entries.setCell(slot, i);
		}
	}

	@Override
	protected final void onChildAttached(Widget widget) {
		if (widget == this.tabs) {
			this.refresh();
		}
	}

	@Override
	protected final void onChildDetached(Widget widget) {
		int index = this.skills.getSelectedIndex();
		if (widget.index != 314004 || index >= Blacklist.playerSkills.getCount()) {
			return;
		}
		Skill skill = Blacklist.playerSkills.getSkill(index);
		ActionMenu tab = ActionMenu.getTab((byte) this.tabs.getCursor());
		tab.setEntryValue((byte) this.entries.getCursorIndex(), 2, skill.getLevel());
		ActionEntry entry = tab.getEntry(this.entries.getCursorIndex());
		if (entry != null) {
			entry.globalId = skill.getEffectValue(Skill.ICON);
		}
		SaveManager.save(PlayerData.getInstance().getSnapshot());
		MainGameScreen.getInstance().updatePlayerList();
		this.refresh();
	}
}

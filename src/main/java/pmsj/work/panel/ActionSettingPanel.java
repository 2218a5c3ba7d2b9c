/*
 * Shows and edits the auto-play action for two kinds held in the AutoPlayState singleton.
 * normalRow serves KIND_FIRST and also carries a capture toggle; skillRow serves KIND_SECOND. Each
 * row lists attack, skill and defend, and marks the line whose ratio code is stored. Activating a
 * line either stores a new ratio and redraws, or opens window 26 (ItemListPanel) so a skill can be
 * picked. Any activation sets changed, and closing then saves the player snapshot.
 */
package pmsj.work.panel;

import pmsj.work.data.TextLayout;
import pmsj.work.items.PlayerData;
import pmsj.work.items.Skill;
import game.work.main.AutoPlayState;
import game.work.main.SaveManager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class ActionSettingPanel extends Screen {
	private boolean changed;
	private TextPanel normalRow;
	private TextPanel skillRow;
	
	private final int panelId = 107002;
	private final int statusViewId = 107005;
	/**
	 * These ids are the widgets matched in onChildDetached: 107011 is normalRow and 107012 is
	 * skillRow.
	 */
	private final int modeButtonId = 107011;
	private final int skillButtonId = 107012;
	
	private final String[] labels = new String[]{"普通攻击", "技能", "防御"};
	
	private final byte modeAttack = 0;
	private final byte modeSkill = 1;
	private final byte modeDefend = 2;
	private final byte modeThird = 3;
	private AutoPlayState config = AutoPlayState.getInstance();
	
	/**
	 * Rebuilds a row from scratch and reads the stored ratio once, then gives each of the three
	 * lines a label and a marker column. Example: with 99 stored, only the skill line gets the
	 * formatId marker, and attack and defend show "--".
	 */
	private void applyConfigRow(TextPanel arg0, byte arg1) {
		arg0.clearItems();
		short value = this.config.getRatio(arg1);
		// Ratio value stored for each row: attack, skill, defend
		short[] ratios = {1, 99, 2};
		for(int i = 0; i < ratios.length; i++) {
			String label = this.labels[i];
			if(1 == i) {
				Skill skill_target = this.config.getUnit(arg1);
				// The skill line names the configured unit only when one is set, adding its icon
				// position and its name to the label.
				if(skill_target != null) {
					label = label + ":" + TextLayout.formatPosition(0, skill_target.getEffectValue(Skill.ICON), 0, 0) + skill_target.describeEffect(Skill.NAME);
				}
			}
			arg0.addLine(label);
			ActionSettingPanel.setRowValue(arg0, ratios[i] == value);
		}
	}
	
	/**
	 * Writes the value column of the line just added, so it must follow addLine.
	 */
	private static void setRowValue(TextPanel arg0, boolean arg1) {
		if(arg1)
			arg0.replaceLastItem(TextLayout.formatId(3990000, 0));
		else
			arg0.replaceLastItem("--");
	}
	
	/**
	 * The capture line is appended after applyConfigRow, so it lands at index 3, the index
	 * onChildDetached treats as the toggle.
	 */
	private void findFocusable() {
		this.applyConfigRow(this.normalRow, AutoPlayState.KIND_FIRST);
		this.normalRow.addLine("捕捉宝宝");
		setRowValue(this.normalRow, this.config.isEnabled());
	}
	
	private void refreshSkillRow() {
		this.applyConfigRow(this.skillRow, AutoPlayState.KIND_SECOND);
	}
	
	@Override
	public final boolean acceptSkill(int arg0, Skill arg1) {
		return true;
	}
	
	@Override
	public final boolean onMenuSelect(String arg0) {
		return true;
	}
	
	@Override
	public final void onRefresh() {
		this.findFocusable();
		this.refreshSkillRow();
	}
	
	@Override
	protected final void onChildDetached(Widget arg0) {
		switch(arg0.index) {
			case 107011:
				{
					int selected = this.normalRow.getSelectedIndex();
					// Index 1 opens the skill picker for this kind, and indices 0 and 2 store
					// ratios 1 and 2, the codes applyConfigRow matches.
					if(selected == 1) {
						((ItemListPanel)WindowManager.getInstance().getOrCreateWindow(26)).setValue(AutoPlayState.KIND_FIRST);
					} else if(selected == 0) {
						this.config.setRatio(AutoPlayState.KIND_FIRST, (short)1);
						this.findFocusable();
					} else if(selected == 2) {
						this.config.setRatio(AutoPlayState.KIND_FIRST, (short)2);
						this.findFocusable();
					} else if(selected == 3) {
						boolean enabled = this.config.isEnabled();
						this.config.setEnabled(!enabled);
						this.findFocusable();
					}
					// This is set even when the selection matched no branch, so onClose saves
					// after any activation.
					this.changed = true;
					break;
				}
			case 107012:
				{
					int selected = this.skillRow.getSelectedIndex();
					if(selected == 1) {
						((ItemListPanel)WindowManager.getInstance().getOrCreateWindow(26)).setValue(AutoPlayState.KIND_SECOND);
					} else if(selected == 0) {
						this.config.setRatio(AutoPlayState.KIND_SECOND, (short)1);
						this.refreshSkillRow();
					} else if(selected == 2) {
						this.config.setRatio(AutoPlayState.KIND_SECOND, (short)2);
						this.refreshSkillRow();
					}
					this.changed = true;
					break;
				}
			default:
				break;
		}
	}
	
	@Override
	protected final void init() {
		this.normalRow = (TextPanel)this.findWidget(107011);
		this.skillRow = (TextPanel)this.findWidget(107012);
		addFlag((byte)1);
		this.refresh();
	}
	
	@Override
	protected final void onClose() {
		// Saves only after a change; an untouched panel closes without writing.
		if(this.changed)
			SaveManager.save(PlayerData.getInstance().getSnapshot());
		super.onClose();
	}
}

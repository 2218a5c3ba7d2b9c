/*
 * Lists the usable skills of the local player, the current pet or partnerB, chosen by the kind
 * passed to setValue, and shows the cost and description of the selected skill. rebuildItems
 * filters the source into items and draws one line per skill, marking those the owner cannot
 * afford. A 200 ms timer, restarted on each selection move, lets onUpdate fill the info view once
 * the selection settles. In browse mode, activating a line writes the skill into AutoPlayState
 * with ratio 99; in choose mode it hands the skill to parent2.acceptSkill.
 */
package pmsj.work.panel;

import engine.util.PaintUtil;
import core.util.Timer;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Skill;
import pmsj.work.items.SkillList;
import game.work.main.ActionMenu;
import game.work.main.AutoPlayState;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class ItemListPanel extends Screen {
	public static byte MODE_BROWSE = 0;
	public static byte MODE_CHOOSE = 1;
	
	/**
	 * Life and power captured by refreshItems; rebuildItems and onUpdate compare skill costs
	 * against them.
	 */
	private int curLife;
	private int curPower;
	private TextPanel listView;
	private TextPanel infoView;
	
	private final int listViewId = 26003;
	private final int infoViewId = 26004;
	
	private SkillList items = new SkillList();
	private Timer delay = new Timer();
	private byte mode = 0;
	
	/**
	 * Keeps skills whose slot is not -1, whose rank is non-zero, that are not hidden, and whose id
	 * is not in the exclusion array; a null array excludes nothing.
	 */
	private void rebuildItems(SkillList arg0, int arg1, int[] arg2) {
		this.items.clear();
		int count = arg0.getCount();
		for (int i = 0; i < count; i++) {
			Skill skill = arg0.getSkill(i);
			if ((-1 != skill.getEffectValue(Skill.SLOT)) && (skill.getEffectValue(Skill.RANK) != 0) && (!skill.hasFlag(Skill.FLAG_HIDDEN))) {
				if (arg2 != null) {
					// Skip skills whose id is in the exclusion list
					int id = skill.getEffectValue(Skill.TYPE_ID);
					boolean excluded = false;
					for (int j = 0; j < arg2.length; j++, j = (byte) j) {
						if (id == arg2[j]) {
							excluded = true;
							break;
						}
					}
					if (excluded) {
						continue;
					}
				}
				this.items.addSkill(skill);
			}
		}
		this.listView.reset();
		int int_count = this.items.getCount();
		if (int_count > 0) {
			ActionMenu tab = ActionMenu.getTab((byte)1);
			for (int i = 0; i < int_count; i++) {
				Skill localSkill = this.items.getSkill(i);
				StringBuffer buffer = new StringBuffer();
				// For KIND_FIRST the line gets the skill's 1-based position in action tab 1, so
				// indexOf 0 shows 1; a skill missing from the tab gets no prefix.
				if (AutoPlayState.KIND_FIRST == arg1) {
					int position = tab.indexOf(localSkill.getLevel());
					if (-1 != position) {
						position++;
						buffer.append(TextLayout.formatId(5880912, position));
					}
				}
				buffer.append(TextLayout.formatPosition(0, localSkill.getEffectValue(Skill.ICON), 0, 0));
				// Power must cover the cost, but life must exceed it: with life 50, a life cost of
				// 50 is already marked "*2".
				if ((this.curPower < localSkill.getEffectValue(Skill.MP_COST)) || (this.curLife <= localSkill.getEffectValue(Skill.HP_COST))) {
					buffer.append("*2");
				}
				StringBuffer line = buffer.append(localSkill.describeEffect(Skill.NAME));
				this.listView.addLine(line.toString());
			}
			// If menu window 20 is open, the selection moves to the skill that window has chosen.
			MenuPanel picker = (MenuPanel)WindowManager.getInstance().findById(20);
			if(picker != null) {
				int selected = picker.findSelectedIndex(this.items);
				if(-1 != selected) {
					this.listView.setSelectedIndex(selected);
				}
			}
			// With no items the timer is not started, and the info view keeps its old text.
			this.delay.start(200);
		}
	}
	
	private Skill findFocusable() {
		int selected = this.listView.getSelectedIndex();
		// Returns null when the selection is past the end, as it is on an empty list.
		return selected >= this.items.getCount() ? null : this.items.getSkill(selected);
	}
	
	public final void refreshItems(int arg0, int[] arg1) {
		// curLife and curPower are set before rebuildItems, which reads them. A missing pet or
		// partner, or one without skills, returns early and leaves the previous list shown.
		if (AutoPlayState.KIND_FIRST == arg0) {
			this.curLife = Blacklist.localPlayer.getHp();
			this.curPower = Blacklist.localPlayer.getMp();
			this.rebuildItems(Blacklist.playerSkills, arg0, arg1);
		} else if (AutoPlayState.KIND_SECOND == arg0) {
			if ((Blacklist.currentPet == null) || (Blacklist.currentPet.skills == null)) {
				return;
			}
			this.curLife = Blacklist.currentPet.getStat((byte)38);
			this.curPower = Blacklist.currentPet.getStat((byte)40);
			this.rebuildItems(Blacklist.currentPet.skills, arg0, arg1);
		} else if (AutoPlayState.KIND_THIRD == arg0) {
			if((Blacklist.partnerB == null) || (Blacklist.partnerB.skills == null)) {
				return;
			}
			this.curLife = Blacklist.partnerB.getStat((byte)38);
			this.curPower = Blacklist.partnerB.getStat((byte)40);
			this.rebuildItems(Blacklist.partnerB.skills, arg0, arg1);
		}
	}
	
	public final void refreshIfSelected(Skill arg0) {
		// Appends the description only while that skill is still selected, so late text never
		// lands under another skill.
		if(arg0 == this.findFocusable())
			this.infoView.addLine(arg0.extraText);
	}
	
	@Override
	protected final void init() {
		this.listView = (TextPanel)this.findWidget(26003);
		this.infoView = (TextPanel)this.findWidget(26004);
		this.listView.addFlags(2);
		this.infoView.addFlags(2);
		this.infoView.startScroll();
		this.addFlag((byte)8);
	}
	
	@Override
	protected final void onChildDetached(Widget arg0) {
		switch (arg0.index) {
			case 26003:
				{
					Screen settingsWindow = WindowManager.getInstance().findById(107);
					Screen otherWindow = WindowManager.getInstance().findById(511);
					// Browse mode stores the skill with ratio 99, the code ActionSettingPanel
					// shows as the skill line; KIND_THIRD stores nothing.
					if (MODE_BROWSE == this.mode) {
						Skill localSkill = this.findFocusable();
						if (localSkill != null) {
							if (getValue() == AutoPlayState.KIND_FIRST) {
								AutoPlayState.getInstance().setValue(AutoPlayState.KIND_FIRST, localSkill.getLevel());
								AutoPlayState.getInstance().setRatio(AutoPlayState.KIND_FIRST, (short)99);
							} else if (getValue() == AutoPlayState.KIND_SECOND) {
								AutoPlayState.getInstance().setValue(AutoPlayState.KIND_SECOND, localSkill.getLevel());
								AutoPlayState.getInstance().setRatio(AutoPlayState.KIND_SECOND, (short)99);
							}
						}
						// Window 107 comes first. If both 107 and 511 are closed, menu window 20
						// gets the skill and this list is not redrawn; only when window 20 is
						// closed as well does this list refresh itself.
						if (settingsWindow != null) {
							settingsWindow.refresh();
						} else {
							if (otherWindow == null) {
								MenuPanel picker = (MenuPanel)WindowManager.getInstance().findById(20);
								if (picker != null) {
									Skill selected = this.findFocusable();
									picker.selectSkill(selected);
									if (selected != null) {
										picker.handleKeyAction(selected.getLevel());
									}
									break;
								}
								this.refresh();
								break;
							}
							otherWindow.refresh();
						}
					} else {
						// Choose mode acts only while window 107 or 511 is open and a skill is
						// selected.
						if (MODE_CHOOSE != this.mode || settingsWindow == null && otherWindow == null) {
							break;
						}
						Skill chosen = this.findFocusable();
						if (chosen == null) {
							break;
						}
						if (this.parent2 != null) {
							this.parent2.acceptSkill(getValue(), chosen);
						}
					}
					this.refresh();
					break;
				}
			default:
				break;
		}
	}
	
	public final void setMode(byte arg0) {
		this.mode = arg0;
	}
	
	@Override
	protected final void onChildSelected(Widget arg0) {
		if(this.listView == arg0) {
			this.infoView.reset();
			// Because each move restarts the timer, details appear only after 200 ms with no
			// further movement.
			this.delay.start(200);
		}
	}
	
	@Override
	public final void onUpdate() {
		if(this.delay.isExpired()) {
			// Stopping the timer makes the details fill once per selection.
			this.delay.stop();
			Skill skill = this.findFocusable();
			if(skill == null) {
				this.infoView.reset();
			} else {
				StringBuffer buff0;
				if(skill.getEffectValue(Skill.MP_COST) > 0) {
					StringBuffer line = PaintUtil.appendString(this.curPower < skill.getEffectValue(Skill.MP_COST) ? PaintUtil.appendString(null, "*2") : null,
							"消耗");
					PaintUtil.appendString(line, "法力:");
					PaintUtil.appendNumber(line, skill.getEffectValue(Skill.MP_COST));
					this.infoView.addLine(line.toString());
					buff0 = null;
				} else {
					buff0 = null;
				}
				// A life cost equal to current life is marked, as in the list; buff0 is null on
				// both paths, so the life line starts fresh.
				if(skill.getEffectValue(Skill.HP_COST) > 0) {
					StringBuffer line = PaintUtil.appendString(this.curLife <= skill.getEffectValue(Skill.HP_COST) ? PaintUtil.appendString(null, "*2")
							: buff0, "消耗");
					PaintUtil.appendString(line, "生命:");
					PaintUtil.appendNumber(line, skill.getEffectValue(Skill.HP_COST));
					this.infoView.addLine(line.toString());
				}
				if(skill.extraText == null) {
					// Description not loaded yet; ask the server for it
					PacketBuilder.sendByteIntByte(1103, (byte)1, skill.getLevel(), (byte)skill.getEffectValue(Skill.RANK));
				} else {
					this.infoView.addLine(skill.extraText);
				}
			}
		}
	}
	
	@Override
	public final void setValue(int arg0) {
		// The kind is stored before refreshing, because both activation paths read it back through
		// getValue.
		super.setValue(arg0);
		this.refreshItems(arg0, (int[])null);
	}
}

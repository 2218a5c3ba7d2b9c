/*
 * Shows a pet's six aptitude values and its skill grid, taking the pet from the parent TabPanel.
 * init caches the grid, text panel and icon, plus the first cell's size; refresh fills the six
 * values, may swap the stored pet for its Blacklist entry, and sends a request when skills are
 * absent. onChildSelected, onChildAttached and paint then read the skills of that stored pet.
 * Skills are matched to grid cells by their Skill.KIND_C effect value, not by list position.
 */
package pmsj.work.panel;

import javax.microedition.lcdui.Graphics;
import engine.graphics.Drawing;
import engine.util.PaintUtil;
import pmsj.work.items.Blacklist;
import pmsj.work.items.PlayerStats;
import pmsj.work.items.Skill;
import game.work.main.GameController;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/**
 * 
 * @see 宠物资质
 */
public final class PetAptitudePanel extends Screen {
	
	/**
	 * 技能位
	 */
	private Grid selector;
	
	/**
	 * 描述
	 */
	private TextPanel statList;
	
	
	
	/**
	 * 宠物头像
	 */
	private ItemSlot petIcon;
	
	
	
	/**
	 * 宠物头像id
	 */
	private final int iconId = 138001;
	
	/**
	 * 宠物描述id
	 */
	private final int statListId = 138007;
	
	/**
	 * 宠物技能格子id
	 */
	private final int selectorId = 138003;
	
	
	/**
	 * 操作按钮id
	 */
	private final int actionId = 138005;
	
	/**
	 * Skills whose slot value is at or above this count get a highlight frame in paint; slots 0 to
	 * 2 never do.
	 */
	private final byte slotCount = 3;
	
	
	
	/**
	 * 当前宠物
	 */
	private PlayerStats pet;
	
	
	/**
	 * @see 宽
	 */
	private int cursorX;
	
	/**
	 * @see 高
	 */
	private int cursorY;
	
	
	private final byte maxRank = 3;
	
	@Override
	protected final void init() {
		selector = ((Grid)findWidget(selectorId));
		
		statList = ((TextPanel)findWidget(statListId));
		
		petIcon = (ItemSlot)findWidget(iconId);
		// The first column's width and first row's height become the frame size that paint uses
		// for every highlighted slot, whatever its cell.
		cursorX = selector.getColumnWidth(0);
		cursorY = selector.getRowHeight(0);
	}
	
	@Override
	public final void onOpen() {
		final StringBuffer buf = new StringBuffer(500);
		buf.append("*4");
		buf.append("【宠物资质】_");
		
		buf.append("*5");
		buf.append("体资质：");
		buf.append("*9");
		buf.append("影响生命上限。_");
		
		buf.append("*5");
		buf.append("攻资质：");
		buf.append("*9");
		buf.append("影响物攻。_");
		
		buf.append("*5");
		buf.append("防资质：");
		buf.append("*9");
		buf.append("影响物防。_");
		
		buf.append("*5");
		buf.append("法资质：");
		buf.append("*9");
		buf.append("影响法攻。_");
		
		buf.append("*5");
		buf.append("精资质：");
		buf.append("*9");
		buf.append("影响法防。_");
		
		buf.append("*5");
		buf.append("速资质：");
		buf.append("*9");
		buf.append("影响速度。_");
		
		buf.append("*5");
		buf.append("当前资质：");
		
		buf.append("_");
		buf.append("*9");
		buf.append("标尺的橙色部分与标尺后面的数字，表示该宠物的当前资质。_");
		
		buf.append("*5");
		buf.append("资质上限：");
		buf.append("_");
		buf.append("*9");
		buf.append("标尺的深黄色部分表示该宠物此项资质可提升的上限；在宠物资质合成时，放入相应宠物精华，有可能提升资质上限。");
		
		final WindowManager window = WindowManager.getInstance();
		window.setName(buf.toString());		
	} 
	
	@Override
	protected final void onChildSelected(Widget widget) {
		// The previous popup is cleared first, so a cell with no matching skill leaves no stale
		// description on screen.
		showPopupDefault((String[])null);
		
		// A description pops up only while the skill grid holds focus and the pet's skills have
		// been loaded.
		if (getFocusIndex() == selectorId) {
			if (pet != null && pet.skills != null) {
				Skill skill = handleKeyAction(selector.getCursorIndex());
				if (skill != null) {
					String description = skill.describeEffect(
							Skill.KIND_DESCRIPTION);
					showPopupDefault(new String[] { description });
				}
			}
		}
	}
	
	
	
	
	/**
	 * 获取当前宠物
	 * @return
	 */
	private PlayerStats findFocusable() {
		// Casts the parent to TabPanel; a null parent yields no pet.
		final TabPanel tabs = (TabPanel)this.parent;
		return tabs == null ? null : tabs.character;
	}
	
	@Override
	public final void refresh() {
		// Re-read from the parent on every refresh, which replaces any Blacklist entry stored by
		// the previous refresh.
		pet = findFocusable();
		//刷新头像
		petIcon.setBadge(pet.getBadge());
		
		//资质数值
		statList.reset();
		
		int maxnum=0;
		// Each raw stat is divided by 100 before formatting, e.g. 1234 is passed to formatFloat as
		// 12.34; the six lines are added in this fixed order.
		maxnum=pet.getStat((byte) 47);
		statList.addItem(PaintUtil.formatFloat(maxnum / 100F));
		
		maxnum=pet.getStat((byte) 49);
		statList.addItem(PaintUtil.formatFloat(maxnum / 100F));
		
		maxnum=pet.getStat((byte) 51);
		statList.addItem(PaintUtil.formatFloat(maxnum / 100F));
		
		maxnum=pet.getStat((byte) 53);
		statList.addItem(PaintUtil.formatFloat(maxnum / 100F));
		
		maxnum=pet.getStat((byte) 55);
		statList.addItem(PaintUtil.formatFloat(maxnum / 100F));
		
		maxnum=pet.getStat((byte) 57);
		statList.addItem(PaintUtil.formatFloat(maxnum / 100F));
		

		// When Blacklist has an entry for this id, that entry replaces pet, so later popups,
		// clicks and painting read its skills; the two branches differ only in the sub-code sent
		// (11 or 10) while skills are still null.
		final PlayerStats user = Blacklist.
				findPet(pet.getId());
		if (user == null) {
			if (pet.skills == null) {
				PacketBuilder.sendByteAndInt(1103, (byte) 11, pet.getId());
			}
		} else {
			pet = user;
			if (pet.skills == null) {
				PacketBuilder.sendByteAndInt(1103, (byte) 10, pet.getId());
			}
		}
		
	}
	
	
	/**
	 * 按技能位查找技能
	 */
	private Skill handleKeyAction(int slot) {
		// Linear scan that returns the first skill whose KIND_C value equals slot, or null; every
		// caller checks pet.skills for null before calling.
		final int len = pet.skills.getCount();
		Skill skill = null;
		for (int i = 0; i < len; i++) {
			skill = pet.skills.getSkill(i);
			
			if (skill.getEffectValue(Skill.KIND_C) == slot) {
				return skill;
			}
		}
		return null;
	}
	
	@Override
	protected final void onChildAttached(Widget widget) {
		if (pet == null || pet.skills == null) {
			return;
		}
		switch (widget.index) {
		case selectorId:
			// Cells at or beyond getOpenSlots are ignored, e.g. with 4 open slots a cursor at 5
			// opens nothing.
			if (selector.getCursorIndex() < pet.getOpenSlots()) {
				Skill skill = handleKeyAction(selector.getCursorIndex());
				if (skill != null) {
					((SkillInfoPage)WindowManager.
					getInstance().getOrCreateWindow(370)).showSkill(skill, pet);
				}
			}
			break;
		case actionId:
			// The action widget sends sub-code 15 with the pet's id, then calls setWaiting(false,
			// true).
			PacketBuilder.sendByteAndInt(1103, (byte) 15, pet.getId());
			GameCanvas.setWaiting(false, true);
			break;
		}
	}
	
	@Override
	public final void paint(Graphics g, int x, int y) {
		super.paint(g, x, y);
		GameController gameCanvas = GameController.getInstance();
		// The stats panel is drawn 5 px right of the icon at the stat list's top, using the
		// parent's pet rather than the stored field.
		gameCanvas.drawStatsPanel(g, this.petIcon.getRight() + 5, 
				this.statList.posY, findFocusable());
		
		if (pet != null && pet.skills != null &&  pet.getLevel() != 0) {
		int len = pet.skills.getCount();		
		for (int i = 0; i < len; i++) {
			Skill skill = pet.skills.getSkill(i);
				int slot = 
						skill.getEffectValue(Skill.KIND_C);
				//从第4个技能位起绘制边框
				if (slot >= slotCount) {
					// The frame starts 3 px above and left of the cell and is 6 px larger each
					// way, leaving a 3 px margin; e.g. a 30×30 cell at (100, 40) gets a 36×36
					// frame at (97, 37).
					Drawing.
					drawHighlight(g, selector.columnLeft(slot, false) - 3, 
							selector.rowTop(slot, false) - 3, this.cursorX + 6, 
							this.cursorY + 6);
				}
			}
		}
	}
}

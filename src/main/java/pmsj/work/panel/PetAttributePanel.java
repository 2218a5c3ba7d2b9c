/*
 * Lets the player spread points for a pet over five attributes before sending them. A
 * PointAllocator holds pending points; the ten-cell grid pairs a plus cell (even index) with a
 * minus cell (odd index), so cell i acts on attribute i / 2. Each press changes the allocator,
 * then refreshAttributes redraws base-plus-pending values and the remaining count, and
 * refreshSlots enables or greys out cells. The widget at speedId sends all five pending values in
 * one packet and clears the allocator. The pet comes from the parent TabPanel, and stat 37 is the
 * value the allocator's getRemaining works from.
 */
package pmsj.work.panel;

import core.util.IntValue;
import core.util.ShortValue;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.items.Blacklist;
import pmsj.work.items.PlayerStats;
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
 * @see 宠物属性（分配）
 */
public final class PetAttributePanel extends Screen {
	
	/**
	 * 加减格子
	 */
	private Grid pointGrid;
	
	/**
	 * 属性提升
	 */
	private TextPanel attrList;	
	
	
	
	/**
	 * 属性数值面板id
	 */
	private final int attackId = 137005;
	
	/**
	 * 属性加点面板id
	 */
	private final int defenseId = 137008;
	
	/**
	 * 确认按钮id
	 */
	private final int speedId = 137009;
	
	/**
	 * 剩余点数id
	 */
	private final int pointsId = 137015;
	
	/**
	 * 加减格子id
	 */
	private final int applyId = 137018;
	
	/**
	 * 加点属性
	 */
	private PointAllocator attributes = new PointAllocator();
	
	
	/**
	 * 格子数量
	 */
	private final byte slotCount = 10;
	
	
	/**
	 * 可用的 加号
	 */
	private Sprite upSlotStyle = new Sprite(602424, 0);
	
	/**
	 * 可用的 减号
	 */
	private Sprite upSlotStyleAlt = new Sprite(602424, 1);
	
	

	/**
	 * 不可用的 加号
	 */
	private Sprite downSlotStyle = new Sprite(602424, 2);
	
	/**
	 * 不可用的 减号
	 */
	private Sprite downSlotStyleAlt = new Sprite(602424, 3);
	
	

	@Override
	protected final void init() {
		attrList = (TextPanel)findWidget(defenseId);
		attrList.addFlags(32);
		pointGrid = ((Grid)findWidget(applyId));
		// The grid gets ten cells and the attribute list's height, and each row takes
		// Colors.ROW_HEIGHT, so its rows sit beside the attribute lines.
		pointGrid.addFlags(1050880);
		pointGrid.resize(slotCount);
		pointGrid.setHeight(this.attrList.height);
		
		// Every cell starts with a disabled sprite, plus on even cells and minus on odd ones;
		// refreshSlots swaps in the enabled sprites.
		for (int i = 0; i < pointGrid.getCellCount(); i++) {
			ItemSlot slot = new ItemSlot("", 0);
			slot.addFlags(262144);
			if (i % 2 == 0) {
				slot.setIconWithDefault(this.downSlotStyle);
			} else {
				slot.setIconWithDefault(this.downSlotStyleAlt);
			}
			pointGrid.setCell(slot, i);
			pointGrid.setRowHeight(i, 
					Colors.ROW_HEIGHT);
		}
		attrList.appendSpacer();
		// Returns early while the parent has no pet, so cells keep the disabled look until a later
		// refreshAttributes call.
		refreshSlots();
	}
	
	private void refreshSlots() {
		if (findFocusable() == null) {
			return;
		}
		// Computed once for the whole loop, so all five plus cells become available or unavailable
		// together.
		int attrPointsAvailable = this.attributes.getRemaining(
				findFocusable().getStat((byte) 37));
		for (int i = 0; i < this.slotCount; i++) {
			ItemSlot slot = (ItemSlot)
			this.pointGrid.getCell(i);
			if (i % 2 == 0) {
				if (attrPointsAvailable > 0) {
					slot.setIconWithDefault(this.upSlotStyle);
					slot.setFocusable(true);
				} else {
					slot.setIconWithDefault(this.downSlotStyle);
					slot.setFocusable(false);
				}
			} else {
				// Odd cell i lowers attribute i / 2, e.g. cell 7 handles attribute 3 and is
				// enabled only while that attribute has pending points.
				int attr = i / 2;
				int allocated = 
						this.attributes.getPoints(attr);
				if (allocated > 0) {
					slot.setIconWithDefault(this.upSlotStyleAlt);
					slot.setFocusable(true);
				} else {
					slot.setIconWithDefault(this.downSlotStyleAlt);
					slot.setFocusable(false);
				}
			}
		}
	}
	
	@Override
	public final void onOpen() {
		final StringBuffer buf = new StringBuffer(500);
		buf.append("*4");
		buf.append("【宠物属性】_");
		
		buf.append("*5");
		buf.append("力量：_");
		buf.append("*9");
		buf.append("影响物攻，物防，速度。_");
		
		buf.append("*5");
		buf.append("耐力：_");
		buf.append("*9");
		buf.append("影响生命上限，速度，物防，法防。_");
		
		buf.append("*5");
		buf.append("智力：_");
		buf.append("*9");
		buf.append("影响法力上限，法攻，法防。_");
		
		buf.append("*5");
		buf.append("精神：_");
		buf.append("*9");
		buf.append("影响法力上限，法功，法防，速度。_");
		
		buf.append("*5");
		buf.append("敏捷：_");
		buf.append("*9");
		buf.append("影响物攻，速度。_");
		
		buf.append("*5");
		buf.append("剩余点数：_");
		buf.append("*9");
		buf.append("宠物每次升级都会获得五点剩余点数，可自由分配到力量、耐力、智力、精神、敏捷。");
		
		final WindowManager window = WindowManager.getInstance();
		window.setName(buf.toString());		
	} 
	
	/**
	 * 获取当前宠物
	 * @return
	 */
	private PlayerStats findFocusable() {
		final TabPanel tabs = (TabPanel)this.parent;
		return tabs == null ? null : tabs.character;
	}
	
	@Override
	public final void refresh() {
		final PlayerStats user = findFocusable();
		if (user == null) {
			return;
		}
		// Attribute rows are rebuilt first; the stats panel then lists seven stats in the order
		// they are added.
		refreshAttributes();
		final TextPanel stats = ((TextPanel)findWidget(attackId));
		stats.reset();
		stats.addNumberLine(user.getStat((byte) 39));
		stats.addNumberLine(user.getStat((byte) 41));
		stats.addNumberLine(user.getStat((byte) 42));
		stats.addNumberLine(user.getStat((byte) 44));
		stats.addNumberLine(user.getStat((byte) 43));
		stats.addNumberLine(user.getStat((byte) 45));
		stats.addNumberLine(user.getStat((byte) 46));
		
		final PlayerStats pet = Blacklist.
				findPet(user.getId());

		// Both the speedId and applyId widgets are shown only when Blacklist has an entry for the
		// pet's id, and are hidden otherwise.
		if (pet == null) {
			findWidget(speedId).setVisible(false);
			findWidget(applyId).setVisible(false);
		} else {
			findWidget(speedId).setVisible(true);
			findWidget(applyId).setVisible(true);
		}
	}
	
	private void refreshAttributes() {
		final PlayerStats pet = findFocusable();
		if (pet == null) {
			return;
		}
		this.attrList.reset();
		// The allocator's array is read directly; its length sets how many rows are drawn, each
		// labelled with Colors.attributeNames[i].
		short[] points = this.attributes.points;
		for (byte i = 0; i < points.length; i++) {
			// Base values come from stats 32 onward, one per attribute, so row 2 reads stat 34;
			// e.g. base 15 with 3 pending shows 18.
			int base = pet.
					getStat((byte)(1 * 32+i));
			// The shown value is base plus pending points; a row with pending points uses
			// Colors.greenColor instead of Colors.DIM.
			int value = points[i] + base;
			// Rows default to Colors.negative; only a positive pending count switches a row to
			// Colors.greenColor.
			byte color = Colors.negative;
			if (points[i] > 0) {
				color = 
						Colors.greenColor;
			}
			StringBuffer buf = new StringBuffer();
			buf.append("*9").append(Colors.attributeNames[i]);
			buf.append("*").append(color).append(value);
			this.attrList.addLine(buf.toString());
		}
		this.attrList.appendSpacer();
		int remaining = 
				pet.getStat((byte) 37);
		// The label shows what getRemaining derives from stat 37, and refreshSlots then recomputes
		// cell states from the same allocator.
		remaining = this.attributes.getRemaining(remaining);
		((TextPanel)findWidget(pointsId)).
				setNumber(remaining);
		refreshSlots();
	}
	
	@Override
	protected final void onChildDetached(Widget widget) {
		switch (widget.index) {
		case speedId:	
				
				// Nothing is sent while no points are pending; the packet carries the pet id, a
				// short 2, then pending points for attributes 0 to 4 in order.
				if (this.attributes.hasPoints()) {
					final short[] points = this.attributes.points;
					PacketBuilder.sendSevenRefs(1128, new IntValue(findFocusable().getId()), new ShortValue((short)2),
							new ShortValue(points[0]), 
							new ShortValue(points[1]),	
							new ShortValue(points[2]),
							new ShortValue(points[3]),
							new ShortValue(points[4]));
					GameCanvas.setWaiting(true, false);
					// The allocator is cleared right after sending, without waiting for a reply;
					// this handler does not redraw the rows.
					this.attributes.reset();
				}
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected final void onChildAttached(Widget widget) {
		switch (widget.index) {
		case applyId: {
				final int index = pointGrid.getCursorIndex();
				byte type = -1;
				// Even cursor index means plus, odd means minus, matching the sprites set in
				// refreshSlots.
				if (index % 2 == 0) {
					type = 0;
				} else {
					type = 1;
				}
				if (type == 0) {
					int freePoints = 
							findFocusable().getStat((byte) 37);
					// Allocation needs both a positive stat 37 and a positive getRemaining result;
					// only then is the view redrawn.
					if (freePoints > 0) {
						int remaining = 
								this.attributes.getRemaining(freePoints);
						if (remaining > 0) {				
							int attr = pointGrid.getCursorIndex() / 2;
							this.attributes.allocate(attr);
							refreshAttributes();
						}
					}
				} else {
					int attr = 
							pointGrid.getCursorIndex() / 2;
					int allocated = 
							this.attributes.getPoints(attr);
					// Removal happens only while the attribute has pending points, so this path
					// never takes a count below zero.
					if (allocated > 0) {				
						this.attributes.deallocate(attr);
						refreshAttributes();
					}
				}
			break;
		}
		default:
			break;
		}
	}
}

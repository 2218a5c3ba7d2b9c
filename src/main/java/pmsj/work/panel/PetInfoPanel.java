/*
 * Shows a pet's badge and basic information in two scrolling text lists, reading the pet from the
 * parent TabPanel. init caches the widgets and starts scrolling; refresh rebuilds both lists from
 * the pet's stats and strings on each call, reusing one StringBuffer that is cleared before each
 * line. onOpen sets only the help text on the WindowManager. The action widget is shown only when
 * Blacklist has an entry for the pet, and pressing it sends a request carrying the pet's id.
 */
package pmsj.work.panel;

import pmsj.work.items.Blacklist;
import pmsj.work.items.PlayerStats;
import game.work.main.GameController;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/**
 * 
 * @see 宠物基础
 */
public final class PetInfoPanel extends Screen {
	

	
	/**
	 * 宠物头像
	 */
	private ItemSlot nameText;

	
	/**
	 * 基础信息列表
	 */
	private TextPanel infoList;	
	
	
	/**
	 * 属性信息列表
	 */
	private TextPanel detailList;
	
	
	
	/**
	 * 宠物头像编号
	 */
	private final int nameId = 141001;

	
	/**
	 * 基础信息列表编号
	 */
	private final int kindId = 141002;

	
	
	
	/**
	 * 属性信息列表编号
	 */
	private final int infoId = 141003;
	
	
	
	
	/**
	 * 操作按钮编号
	 */
	private final int detailId = 141004;
	
	@Override
	protected final void init() {
		this.nameText = (ItemSlot)findWidget(nameId);
		this.infoList = ((TextPanel)findWidget(kindId));
		// Scrolling starts once here; refresh later only resets and refills the lists.
		infoList.startScroll();
		this.detailList = ((TextPanel)findWidget(infoId));
		detailList.startScroll();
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
	public final void onOpen() {
		final StringBuffer buf = new StringBuffer(500);
		buf.append("*4");
		buf.append("【宠物基础信息】_");
		
		buf.append("*5");
		buf.append("类型：_");
		buf.append("*9");
		buf.append("宠物类型，共2种，分为“宝宝”宠和“野生”宠，宝宝宠的资质一般都明显优于野生宠。_");
		
		buf.append("*5");
		buf.append("品阶：_");
		buf.append("*9");
		buf.append("宠物的品阶以该宠物所有资质中最高的一项作为衡量标准。_");
		buf.append("*9");
		buf.append("例如：某宠物体资质最高，数值为70，那么该宠物品阶就是7。_");
		
		buf.append("*5");
		buf.append("顿悟点：_");
		buf.append("*9");
		buf.append("宠物进行资质合成，等级会降为1级，可通过顿悟使宠物等级和经验恢复到炼化前，每次顿悟消耗1顿悟点，宠物每升一级可获得1顿悟点。");
		
		final WindowManager window = WindowManager.getInstance();
		window.setName(buf.toString());		
	}
	
	@Override
	public final void refresh() {
		final PlayerStats user = findFocusable();
		// With no pet, the badge and both lists keep their previous contents.
		if (user == null) {
			return;
		}
		nameText.setBadge(user.getBadge());
		
		this.infoList.reset();
		StringBuffer buf = new StringBuffer();
		buf.setLength(0);
        buf.append("*9");
        buf.append("名称：");
        buf.append(user.getString((byte) 3));
        this.infoList.addLine(buf.toString());
        
        buf.setLength(0);
        buf.append("*9");
        buf.append("种类").append("：");
        buf.append(user.getString((byte) 79));
        this.infoList.addLine(buf.toString());
        
        buf.setLength(0);
        buf.append("*9");
        buf.append("等级：");
        buf.append(user.getStat((byte) 7));
        this.infoList.addLine(buf.toString());
		
		
        
        int rank = 
        		user.getStat((byte) 6);
        //显示品阶
        if(rank>0)
        {
			// Stat 6 is scaled by 0.15 and rounded half up with integer arithmetic, e.g. 70 gives
			// (1050 + 50) / 100 = 11 and 3 gives 95 / 100 = 0; the row is skipped only when the
			// raw stat is 0 or below, not when the scaled rank is 0.
			rank = (rank * 15 + 50) / 100;

			buf.setLength(0);
	        buf.append("*9");
	        buf.append("品阶").append("：");
	        buf.append(GameController.buildTileRow(5650513,
	        		rank, 15,
	        		3, true));
	        this.infoList.addLine(buf.toString());
        }
        
        buf.setLength(0);
        buf.append("*9");
        buf.append("顿悟点").append("：");
        buf.append(user.getStat((byte) 73));
        this.infoList.addLine(buf.toString());
        
        buf.setLength(0);
        buf.append("*9");
        buf.append("神通：");
        buf.append(user.getStat((byte) 78));
        this.infoList.addLine(buf.toString());

        // In detailList, entries alternate between addLine and addCentered, so each new entry's
        // place depends on its position in this sequence.
        detailList.reset();
        buf.setLength(0);
        buf.append("*9");
        buf.append("寿命").append(":");
        buf.append(' ').append(user.getStat((byte) 59));
        detailList.addLine(buf.toString());
        
        buf.setLength(0);
        buf.append("*9");
        buf.append("类型").append(":");
        buf.append(' ');

        int type = 
        		user.getStat((byte) 60);
		// Only 1 and 0 get a word; any other value leaves the label with nothing after it.
		if (type == 1)
		{
			buf.append("宝宝");
		} else if (type == 0)
		{
			buf.append("野生");
		}
        detailList.addCentered(buf.toString());
        
        buf.setLength(0);
        buf.append("*9");
        buf.append("生命:");
        buf.append(' ');
        buf.append(user.getStat((byte) 38));
        buf.append("/");
        buf.append(user.getStat((byte) 39));
        
        detailList.addLine(buf.toString());
        
        buf.setLength(0);
        buf.append("*9");
        buf.append("法力:");
        buf.append(' ');
        buf.append(user.getStat((byte) 40));
        buf.append("/");
        buf.append(user.getStat((byte) 41));
        detailList.addCentered(buf.toString());
        
        buf.setLength(0);
        buf.append("*9");
        buf.append("经验");
        buf.append(": ");
        // Progress is computed in long, so exp * 100 cannot overflow an int; e.g. 450 of 1000
        // gives 45. A next value of 0 or below leaves 0 and skips the division.
        long exp = 
        		user.getStat((byte) 30),
        nextExp = user.getStat((byte) 31);
        int percent = 0;
        if (nextExp > 0L) {
        	percent = (int)(exp * 100L / nextExp);
		}
        buf.append(percent).append("％");
        detailList.addLine(buf.toString());
       
        buf.setLength(0);
        buf.append("*9");
        buf.append("悟修：");
        buf.append(' ');
        buf.append(user.getStat((byte) 76));
        buf.append("/");
        buf.append(user.getStat((byte) 77));
        
        detailList.addCentered(buf.toString());
        
        buf.setLength(0);
        buf.append("*9");
        buf.append("亲密度:");
        buf.append(user.getStat((byte) 74));
        
        detailList.addLine(buf.toString());
        
        buf.setLength(0);
        buf.append("*9");
        buf.append("饱食度:");
        buf.append(user.getStat((byte) 75));
        
        detailList.addCentered(buf.toString());
        
        buf.setLength(0);
        
        final PlayerStats war = Blacklist.
				findPet(user.getId());


		// The action widget is visible only when Blacklist finds the pet's id.
		findWidget(detailId).setVisible(war != null);
	}
	
	@Override
	protected final void onChildDetached(Widget widget) {
		switch (widget.index) {
		case detailId:
				// Sends sub-code 16 with the pet's id, then calls setWaiting(true, false).
				PacketBuilder.sendByteAndInt(1130, 
						(byte) 16, findFocusable().getId());
				GameCanvas.setWaiting(true, false);
			break;		
		default:
			break;
		}
	}
}

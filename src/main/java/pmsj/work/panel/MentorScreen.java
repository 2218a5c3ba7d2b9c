/*
 * Shows the player's master and apprentices and keeps them in step with the server over message
 * 1082. init lays out the header rows and asks for subcode 0; onPacket handles subcode 0 (full
 * list), 1 (one row changed) and 2 (one row removed). The master row is kept in masterData and
 * apprentice rows in apprentices. Each row is a Pair array: slot 0 an id, 1 a name, 2 the level
 * column, 3 a status index, 4 a role. Tapping a panel opens an action menu; the actions that end a
 * relationship or transfer experience go through a dialog, and onConfirm sends them with the
 * target id.
 */
package pmsj.work.panel;

import core.util.Pair;
import engine.util.PaintUtil;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import pmsj.work.data.Colors;
import pmsj.work.items.PlayerData;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;
import java.util.Vector;

public final class MentorScreen extends Screen {
	private TextPanel apprenticeTitle;
	private TextPanel apprenticeList;
	private Pair[] masterData;
	private ItemSlot masterRewardButton;
	private ItemSlot apprenticeRewardButton;
	private TextPanel masterTitle;
	private TextPanel masterInfo;
	private final int masterRelationId = 333001;
	private final int apprenticeRewardId = 333006;
	private final int masterTitleId = 333002;
	private final int masterInfoId = 333005;
	private final int apprenticeTitleId = 333003;
	private final int apprenticeListId = 333004;
	private Vector apprentices = new Vector();
	private byte actionLeaveMaster = 0;
	private byte actionGraduate = 1;
	private byte actionExpel = 2;
	private byte actionTransfer = 3;
	private String[] statusTexts = new String[] { "离线", "在线" };
	private final byte stateNone = 0;
	private final byte stateOnline = 1;
	private final byte stateOffline = 2;
	private final byte stateBusy = 3;
	private final byte stateAway = 4;
	private final byte roleMaster = 1;
	private final byte roleApprentice = 2;
	private final byte roleDefault = 1;

	/**
	 * Appends one row as three cells, each with the "*" colour prefix: the name via addLine, the
	 * slot 2 number via addCentered, and the status text via replaceLastItem. Slot 3 also indexes
	 * statusTexts, which has entries only for 0 and 1; a 1 gives colour 0, anything else colour 1.
	 */
	private void fillRow(Pair[] row, TextPanel panel) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).setLength(0);
		// colour code: 0 when the status value is 1, otherwise 1
		int color;
		if (row[3].intValue() != 1) {
			color = 1;
		} else {
			color = 0;
		}

		panel.addLine(buffer.append("*").append(color).append(row[1].toString()).toString());
		buffer.setLength(0);
		panel.addCentered(buffer.append("*").append(color).append(row[2].intValue()).toString());
		buffer.setLength(0);
		panel.replaceLastItem(buffer.append("*").append(color).append(this.statusTexts[row[3].intValue()]).toString());
	}

	/**
	 * Clearing first means a null or empty masterData leaves the master panel blank, which is how
	 * a removed master is shown.
	 */
	private void findFocusable() {
		this.masterTitle.reset();
		if (this.masterData != null && this.masterData.length != 0) {
			this.fillRow(this.masterData, this.masterTitle);
		}

	}

	/**
	 * Redraws every stored apprentice in vector order; fillRow only appends, so callers clear the
	 * list first.
	 */
	private void refreshApprentices() {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < this.apprentices.size(); ++i) {
			buffer.setLength(0);
			this.fillRow((Pair[]) this.apprentices.elementAt(i), this.apprenticeList);
		}

	}

	/**
	 * Linear search by the slot 0 id; returns the vector position, or -1 when no apprentice has
	 * that id.
	 */
	private byte handleKeyAction(int id) {
		int size = this.apprentices.size();

		byte index;
		for (index = 0; index < size; ++index) {
			if (id == ((Pair[]) this.apprentices.elementAt(index))[0].intValue()) {
				return index;
			}
		}

		index = -1;
		return index;
	}

	@Override
	public final void onOpen() {
		WindowManager.getInstance().setName("*7【师徒基本信息】_" + "*5我的师傅：_" + "*9显示师傅的信息，点击师傅后，可以进行【查看】，【私聊】，【出师】，【离师】等操作。_"
				+ "*4出师:*9只有等级大于*330级*9后才可以出师。_"
				+ "*4离师:*9对师傅不满的徒弟，可以选择离师来强制解除师徒关系，执行此操作后，在*372小时*9内无法再次拜师。_" + "*5我的徒弟：_"
				+ "*9显示徒弟的信息，点击徒弟后，可以进行【查看】，【私聊】，【传功】，【逐徒】等操作。_"
				+ "*4传功:*9师傅可以选择一个徒弟，进行传功，增加徒弟个经验，加快徒弟成长。传送后需要休息一阵才可继续传功，师傅的等级越高，休息的时间越短。_"
				+ "*4逐徒:*9对师傅对徒弟不满，可以选择逐徒来强制解除师徒关系，执行此操作后，在*372小时*9内无法再次收徒。_" + "*5为师关系：_"
				+ "*9只有身为师傅的玩家点击后才可以进入导师界面。进而查看自己作为师傅的等级，也可以*3查寻*9或*3领取*9出师奖励。(为师的出师奖励需要*3手动*9点击“为师奖励”来领取)_"
				+ "*5为徒关系：_" + "*9只有身为师傅的玩家点击后才可以进入为徒界面。*3查寻*9出师奖励。(为徒的出师奖励只要出师后*3自动获得*9。)");
	}

	@Override
	public final void onPacket(PacketBuilder packet) {
		switch (packet.getByte(0)) {
		case 0: {
			byte count = packet.getByte(1);
			if (count > 0) {
				// Values after the two header values are split evenly among the rows, e.g. 12
				// values with count 2 give rowSize 5, with rows read from offsets 2 and 7.
				int rowSize = (packet.values.size() - 2) / count;

				for (int i = 0; i < count; ++i) {
					Pair[] row = PaintUtil.readPairs(rowSize, i * rowSize + 2, packet);
					if (row[4].intValue() == 1) {
						this.masterData = row;
						this.findFocusable();
					} else if (row[4].intValue() == 2 && -1 == this.handleKeyAction(row[0].intValue())) {
						this.fillRow(row, this.apprenticeList);
						this.apprentices.addElement(row);
					}
				}
				break;
			}
			// an empty list skips the redraw
			return;
		}
		case 1: {
			// Subcode 1 takes every value after the first two as a single row.
			Pair[] row = new Pair[packet.values.size() - 2];
			for (int i = 0; i < packet.values.size() - 2; ++i) {
				row[i] = (Pair) packet.values.elementAt(i + 2);
			}
			byte index = this.handleKeyAction(row[0].intValue());
			if (index != -1) {
				// The row is replaced in place and the list redrawn whole, keeping panel lines in
				// the same order as the vector.
				this.apprentices.setElementAt(row, index);
				this.apprenticeList.clearItems();
				this.refreshApprentices();
			} else if (this.masterData != null && row[0].intValue() == this.masterData[0].intValue()) {
				this.masterData = row;
				this.findFocusable();
			}
			break;
		}
		case 2: {
			int id = packet.getIntValue(1);
			byte index = this.handleKeyAction(id);
			if (index != -1) {
				this.apprentices.removeElementAt(index);
				this.apprenticeList.clearItems();
				this.refreshApprentices();
				// Called after removal because the selected index may now point past the shorter
				// list.
				this.apprenticeList.validateSelection();
			} else if (this.masterData != null && this.masterData[0].intValue() == id) {
				this.masterData = null;
				this.findFocusable();
			}
			break;
		}
		default:
			break;
		}

		// Reached for every subcode except an empty full list, which returned above.
		GameCanvas.setWaiting(false, false);
	}

	@Override
	public final boolean onMenuSelect(String text) {
		// The target comes from which panel has focus: the master panel uses masterData, the
		// apprentice list uses the selected row.
		if (text.equals("查看")) {
			if (this.getFocusIndex() == this.masterTitleId) {
				PacketHandler.sendCheckRequest(this.masterData[0].intValue());
			} else if (this.getFocusIndex() == this.apprenticeListId) {
				PacketHandler.sendCheckRequest(
						((Pair[]) this.apprentices.elementAt(this.apprenticeList.getSelectedIndex()))[0].intValue());
			}
		} else if (text.equals("私聊")) {
			// Window 21 is cast to ChatScreen and given the target's name from slot 1.
			ChatScreen chat = (ChatScreen) WindowManager.getInstance().getOrCreateWindow(21);
			if (this.getFocusIndex() == this.masterTitleId) {
				chat.whisperTo(this.masterData[1].toString());
			} else if (this.getFocusIndex() == this.apprenticeListId) {
				chat.whisperTo(
						((Pair[]) this.apprentices.elementAt(this.apprenticeList.getSelectedIndex()))[1].toString());
			}
		} else {
			StringBuffer buffer;
			// Transfer and expel act on the selected apprentice, graduate and leave on the master;
			// the request is only sent later, from onConfirm.
			if (text.equals("传功")) {
				int selected = this.apprenticeList.getSelectedIndex();
				Pair[] row = (Pair[]) this.apprentices.elementAt(selected);
				buffer = new StringBuffer("你确定要传功与").append("*2").append(row[1].toString())
						.append("*0").append("？");
				// The dialog reports the action byte back through onConfirm.
				WindowManager.getInstance().createDialog(buffer.toString(), this.actionTransfer, this);
			} else if (text.equals("逐徒")) {
				Pair[] row = (Pair[]) this.apprentices.elementAt(this.apprenticeList.getSelectedIndex());
				buffer = new StringBuffer("您确定要将").append("*2").append(row[1].toString())
						.append("*0").append("逐出师门吗？");
				WindowManager.getInstance().createDialog(buffer.toString(), this.actionExpel, this);
			} else if (text.equals("出师")) {
				buffer = new StringBuffer("你确定要出师并与").append("*2")
						.append(this.masterData[1].toString()).append("*0").append("脱离师徒关系？");
				WindowManager.getInstance().createDialog(buffer.toString(), this.actionGraduate, this);
			} else if (text.equals("离师")) {
				buffer = new StringBuffer("师恩深似海，你确定要脱离").append("*2")
						.append(this.masterData[1].toString()).append("*0").append("的门墙？");
				WindowManager.getInstance().createDialog(buffer.toString(), this.actionLeaveMaster, this);
			}
		}

		// Every command is reported handled, so a PopupMenu built without closeOnSelect closes
		// after forwarding here.
		return true;
	}

	@Override
	protected final void onChildDetached(Widget trigger) {
		switch (trigger.index) {
		case 333001:
			// Only a player who has apprentices or is level 30 or above opens window 337 and asks
			// for subcode 10, a value MentorRewardScreen's onPacket checks for.
			if (this.apprentices.size() > 0 || PlayerData.getInstance().getLevel() >= 30) {
				WindowManager.getInstance().getOrCreateWindow(337);
				PacketBuilder.sendByte(1082, (byte) 10);
			}
			break;
		case 333002:
			if (this.masterData != null) {
				WindowManager.getInstance().showStrings(new String[] { "查看", "私聊", "出师", "离师" }, this);
			}
			break;
		case 333004:
			// The menu opens only when the selected line maps to a stored apprentice.
			if (this.apprenticeList.getSelectedIndex() < this.apprentices.size()) {
				WindowManager.getInstance().showStrings(new String[] { "查看", "私聊", "传功", "逐徒" }, this);
			}
			break;
		case 333006:
			// Subcode 11 is asked for only when a master row is held.
			if (this.masterData != null && this.masterData.length > 0) {
				WindowManager.getInstance().getOrCreateWindow(337);
				PacketBuilder.sendByte(1082, (byte) 11);
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected final void init() {
		this.setTitle("师徒");
		this.masterTitle = (TextPanel) this.findWidget(333002);
		this.masterTitle.addFlags(262152);
		this.apprenticeList = (TextPanel) this.findWidget(333004);
		this.apprenticeList.addFlags(2);
		this.masterInfo = (TextPanel) this.findWidget(333005);
		this.masterInfo.setVisible(true);
		// The header rows use the same addLine, addCentered, replaceLastItem order as fillRow so
		// the three columns line up.
		this.masterInfo.addLine("我的师傅");
		this.masterInfo.addCentered("等级");
		this.masterInfo.replaceLastItem("状态");
		this.apprenticeTitle = (TextPanel) this.findWidget(333003);
		this.apprenticeTitle.addLine("我的徒弟");
		this.apprenticeTitle.addCentered("等级");
		this.apprenticeTitle.replaceLastItem("状态");
		this.masterRewardButton = (ItemSlot) this.findWidget(333001);
		this.masterRewardButton.setCaption("为师关系");
		this.masterRewardButton.setVisible(true);
		this.masterRewardButton.setFocusable(true);
		this.apprenticeRewardButton = (ItemSlot) this.findWidget(333006);
		this.apprenticeRewardButton.setCaption("为徒关系");
		this.apprenticeRewardButton.setVisible(true);
		this.apprenticeRewardButton.setFocusable(true);
		// Each panel sits 2 pixels below the one above; the master panel is one row high plus 5
		// pixels.
		this.masterTitle.posY = (short) (this.masterInfo.getBottomEdge() + 2);
		this.masterTitle.setHeight(Colors.ROW_HEIGHT + 5);
		this.apprenticeTitle.posY = (short) (this.masterTitle.getBottomEdge() + 2);
		this.apprenticeList.posY = (short) (this.apprenticeTitle.getBottomEdge() + 2);
		// The apprentice list takes the remaining height, less 35 and 10 pixels at the bottom.
		this.apprenticeList.setHeight(height - this.apprenticeList.posY - 35 - 10);
		this.createLeftSoftKey();
		// Subcode 0 is the same code onPacket treats as a full list.
		PacketBuilder.sendByte(1082, (byte) 0);
	}

	@Override
	public final void onConfirm(int buttonId) {
		// Action bytes map to subcodes: leave 6, graduate 7, expel 5, transfer 8. The apprentice
		// target is read from the selection when the dialog is confirmed, not when it was opened.
		if (buttonId == this.actionLeaveMaster) {
			PacketBuilder.sendByteAndInt(1082, (byte) 6, this.masterData[0].intValue());
		} else if (buttonId == this.actionGraduate) {
			PacketBuilder.sendByteAndInt(1082, (byte) 7, this.masterData[0].intValue());
		} else if (buttonId == this.actionExpel) {
			PacketBuilder.sendByteAndInt(1082, (byte) 5,
					((Pair[]) this.apprentices.elementAt(this.apprenticeList.getSelectedIndex()))[0].intValue());
		} else if (buttonId == this.actionTransfer) {
			PacketBuilder.sendByteAndInt(1082, (byte) 8,
					((Pair[]) this.apprentices.elementAt(this.apprenticeList.getSelectedIndex()))[0].intValue());
		}

	}
}

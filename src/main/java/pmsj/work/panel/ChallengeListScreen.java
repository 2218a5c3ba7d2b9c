/*
 * Shows a list of challenge entries sent by the server, with a text panel for the selected entry's
 * detail text and an optional view of the player's and current pet's gauges. setValue hides three
 * frame widgets and, for value 3, sends a request. onPacket adds entries from message 30, caches
 * detail rows from message 31 and changes one entry field from message 32. Selection changes and
 * new data start refreshTimer; onUpdate then shows the cached detail row or asks for it with
 * message 31, whose reply restarts the timer so the text appears. Menu commands, the confirm
 * dialog and child-detached events send requests keyed by the selected entry's fields.
 */
package pmsj.work.panel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;

public final class ChallengeListScreen extends Screen
{
	/**
	 * One row per element of entries, in the same order, so a selected index also indexes entries.
	 */
	private TextPanel listView;
	private TextPanel infoPanel;
	private final int frameId = 335001;
	private final int listId = 335002;
	private final int scrollId = 335003;
	private final int footerId = 335004;
	private final int toggleId = 335005;
	private final int reformButtonId = 335006;
	private final int enterButtonId = 335007;
	private final int rewardButtonId = 335008;
	private final int headerId = 335009;
	/**
	 * ServerInfo per challenge, with no repeated field-0 ids; field 3 picks the row marker, field
	 * 4 picks the menu, field 5 is a window id.
	 */
	private Vector entries = new Vector();
	/**
	 * Pair arrays whose element 0 is an entry id and element 1 is the detail text shown in
	 * infoPanel.
	 */
	private Vector detailRows = new Vector();
	private core.util.Timer refreshTimer = new core.util.Timer();
	private final short refreshDelay = 200;
	/**
	 * When true, paint draws the gauges below the list and infoPanel is hidden.
	 */
	private boolean showInfo = false;
	private final byte codeThree = 3;
	private final byte codeFour = 4;
	private final byte codeFive = 5;
	private final byte codeZero = 0;
	private game.work.main.GameController gameController = game.work.main.GameController.getInstance();
	private final int rowWidth = 120;
	private final byte rowSpacing = 10;
	private final byte kindZero = 0;
	private final byte kindOne = 1;
	private final byte kindTwo = 2;
	private final byte kindThree = 3;
	private final byte kindFour = 4;
	private final byte kindFive = 5;
	private final byte levelZero = 0;
	private final byte levelOne = 1;
	private final byte levelTwo = 2;
	private final byte flagZero = 0;
	private final byte flagOne = 1;
	private StringBuffer textBuffer = new StringBuffer();

	// Draws the level row with both gauges and their counters; returns the next free y.
	private int drawRow(Graphics g, pmsj.work.items.LevelInfo data, int x, int y)
	{
		gameController.drawLevelRow(g, x, y, data);
		int offsetX = x;
		int offsetY = y + pmsj.work.data.Colors.lineHeight;
		gameController.drawDimBar(g, data.getHp(), data.getMaxHp(), offsetX, offsetY);
		// Offsets the counter by half of the bar image height minus 10, so it sits centred on the
		// bar; a 14-pixel bar gives (14 - 10) / 2 = 2.
		offsetY += (gameController.normalBarLeft.getHeight() - 10) / 2;
		// Counters go 5 pixels right of the 120-pixel-wide bars.
		gameController.drawCounter(g, data.getHp(), data.getMaxHp(), x + 120 + 5, offsetY);
		offsetY += 10;
		gameController.drawNormalBar(g, data.getMp(), data.getMaxMp(), offsetX, offsetY);
		gameController.drawCounter(g, data.getMp(), data.getMaxMp(), x + 120 + 5, offsetY);
		offsetY += 10;
		return offsetY;
	}

	/**
	 * Builds one list row: a position prefix from field 2, a marker picked by field 3, then the
	 * name in field 1; the formatted id string becomes the row's last item. A field 3 other than
	 * 0, 1 or 2 gets no marker and an empty last item.
	 */
	private void showChallenge(core.util.ServerInfo info)
	{
		// The shared buffer is reused, so it must be emptied before each row.
		textBuffer.setLength(0);
		textBuffer.append(pmsj.work.data.TextLayout.formatPosition(0, info.getInt(2), 0, 0));
		String source = "";
		int kind = info.getInt(3);
		if (kind == 1)
		{
			textBuffer.append("*3");
			source = pmsj.work.data.TextLayout.formatId(622016, 2);
		}
		else if (kind == 0)
		{
			textBuffer.append("*2");
			source = pmsj.work.data.TextLayout.formatId(632016, 0);
		}
		else if (kind == 2)
		{
			textBuffer.append("*1");
			source = pmsj.work.data.TextLayout.formatId(642016, 0);
		}
		textBuffer.append(info.getString(1));
		listView.addLine(textBuffer.toString());
		listView.replaceLastItem(source);
	}

	// Index of the detail row whose id matches, or -1.
	private int handleKeyAction(int id)
	{
		int count = detailRows.size();
		for (int i = 0; i < count; i++)
		{
			core.util.Pair[] pairs = (core.util.Pair[])detailRows.elementAt(i);
			// Element 0 of each cached row holds the entry id it belongs to.
			if (pairs[0].intValue() == id)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public final void onOpen()
	{
		pmsj.work.widget.WindowManager.getInstance().setName("各星官为各星宫的*5大关卡BOSS*0，每个星官把守的大关卡又有若干小关卡，每个星官或者群星或者神将为1关。_在小关卡中，神将和群星的关卡只能*5单人挑战*0，而星官关卡可以*5组队挑战*0。_挑战完前一小关才能挑战下一小关，挑战完前一星官，才能挑战下一星官。_挑战星官成功后有*5几率*0获得*5好品质装备*0，具体装备可以点击人物查看。_每次挑战都要消耗*5主灵力*0，消耗灵力多少随星官等级递增。_每天掉落的有些装备会有*5上限限制*0，不过每天会*5刷新*0。");
	}

	@Override
	public final void onPacket(game.work.main.PacketBuilder pkt)
	{
		// The first value picks the message type; unknown types only clear the waiting state
		// below.
		switch (pkt.getByte(0))
		{
			case 30:
			{
				setTitle(pkt.getString(2));
				byte challengeCount = pkt.getByte(3);
				int entrySize = 0;
				// With a count of zero the size stays 0 and no entry is read, which avoids
				// dividing by zero.
				if (challengeCount > 0)
				{
					// The values after the 4 header values are split evenly; 24 values and 4
					// entries give (24 - 4) / 4 = 5, so entry 2 is copied from offset 2 * 5 + 4 =
					// 14.
					entrySize = (pkt.values.size() - 4) / challengeCount;
				}
				for (int i = 0; i < challengeCount; i++)
				{
					core.util.ServerInfo challenge = pkt.copyRange(entrySize, i * entrySize + 4);
					int entryLen = entries.size();
					boolean found = false;
					// An id already in entries is skipped, which keeps list rows and entries
					// aligned one to one.
					for (int j = 0; j < entryLen; j++)
					{
						core.util.ServerInfo existingChallenge = (core.util.ServerInfo)entries.elementAt(j);
						if (challenge.getInt(0) == existingChallenge.getInt(0))
						{
							found = true;
							break;
						}
					}
					if (found == false)
					{
						entries.addElement(challenge);
						showChallenge(challenge);
					}
				}
				// Restarts the delay so onUpdate refreshes the detail text for the current
				// selection.
				if (listView.isSelected())
				{
					refreshTimer.start(refreshDelay);
				}
				break;
			}
			case 31:
			{
				core.util.Pair[] pairs = engine.util.PaintUtil.readPairs(2, 2, pkt);
				// An id already cached is overwritten in place; a new one is appended. Both
				// branches restart the timer so onUpdate can show the text.
				int index = handleKeyAction(pairs[0].intValue());
				if (index == -1)
				{
					detailRows.addElement(pairs);
					refreshTimer.start(refreshDelay);
				}
				else
				{
					detailRows.setElementAt(pairs, index);
					refreshTimer.start(refreshDelay);
				}
				break;
			}
			case 32:
			{
				for (int i = 0; i < entries.size(); i++)
				{
					core.util.ServerInfo info = (core.util.ServerInfo)entries.elementAt(i);
					if (info.getInt(0) == pkt.getIntValue(2))
					{
						// Changes field 3, the value showChallenge uses to pick the marker, of the
						// matching entry.
						info.pairs[3].setValue(pkt.getByte(3));
					}
				}
				// showChallenge only appends, so the list is cleared and rebuilt from entries to
				// show the changed marker.
				listView.clearItems();
				for (int i = 0; i < entries.size(); i++) {
					core.util.ServerInfo info = (core.util.ServerInfo)entries.elementAt(i);
					showChallenge(info);
				}
				// Keeps the selected index inside the rebuilt list.
				listView.validateSelection();
				break;
			}
		}
		game.work.main.GameCanvas.setWaiting(false, false);
	}

	@Override
	public final boolean onMenuSelect(String command)
	{
		int index = listView.getSelectedIndex();
		// Guards against a selection past the end of entries, for example while the list is still
		// empty.
		if (index < entries.size())
		{
			core.util.ServerInfo challenge = (core.util.ServerInfo)entries.elementAt(index);
			if (command.equals("开始挑战"))
			{
				// The dialog's answer arrives in onConfirm, which sends message 33 for the
				// selected entry.
				pmsj.work.widget.WindowManager.getInstance().createDialog
					("确认开始挑战？", 0, this);
			}
			else if (command.equals("进入挑战"))
			{
				// Opens the window named by field 5 with this screen's value plus one, then sends
				// message 30 with the player id and fields 4 and 5.
				pmsj.work.widget.WindowManager.getInstance().getOrCreateWindow(challenge.getInt(5)).setValue
					(getValue() + 1);
				game.work.main.PacketBuilder.sendByteThreeInts(1050, (byte)30, pmsj.work.items.PlayerData.getInstance
					().getId(), challenge.getInt(4), challenge.getInt(5));
				game.work.main.GameCanvas.setWaiting(false, true);
			}
			else if (command.equals("可获物品"))
			{
				pmsj.work.widget.WindowManager.getInstance().getOrCreateWindow(368);
				game.work.main.PacketBuilder.sendByteTwoInts(1050, (byte)34, pmsj.work.items.PlayerData.getInstance
					().getId(), challenge.getInt(0));
				game.work.main.GameCanvas.setWaiting(false, true);
			}
		}
		return true;
	}

	@Override
	public final void paint(Graphics g, int x, int y)
	{
		super.paint(g, x, y);
		if (showInfo)
		{
			// Gauges go 5 pixels below the list and 10 pixels in; the pet row starts at the y that
			// drawRow returns for the player row.
			int top = listView.getBottomEdge() + 5;
			int left = listView.posX + 10;
			int loc = drawRow(g, pmsj.work.items.PlayerData.getInstance(), left, top);
			if (pmsj.work.items.Blacklist.currentPet != null)
			{
				drawRow(g, pmsj.work.items.Blacklist.currentPet, left, loc);
			}
		}
	}

	@Override
	protected final void onChildDetached(pmsj.work.widget.Widget w)
	{
		switch (w.index)
		{
			case listId:
			{
				int index = listView.getSelectedIndex();
				if (index < entries.size())
				{
					core.util.ServerInfo info = (core.util.ServerInfo)entries.elementAt(index);
					// An entry with a positive field 4 offers only the enter command; any other
					// entry offers start and the item list.
					if (info.getInt(4) > 0)
					{
						pmsj.work.widget.WindowManager.getInstance().showStrings(new String[]
						{
							"进入挑战"
						}, this);
					}
					else
					{
						pmsj.work.widget.WindowManager.getInstance().showStrings(new String[]
						{
							"开始挑战", "可获物品"
						}, this);
					}
				}
				break;
			}
			case enterButtonId:
			{
				pmsj.work.widget.WindowManager.getInstance().getOrCreateWindow(5);
				break;
			}
			case rewardButtonId:
			{
				pmsj.work.widget.WindowManager.getInstance().createList(pmsj.work.items.Blacklist.pets, null, 0, true, true, null);
				break;
			}
			case reformButtonId:
			{
				pmsj.work.widget.WindowManager.getInstance().getOrCreateWindow(331);
				break;
			}
			case toggleId:
			{
				// Showing the gauges hides infoPanel, since both use the area below the list, and
				// the caption changes to match.
				showInfo = !showInfo;
				if (showInfo)
				{
					infoPanel.setVisible(false);
					findWidget(toggleId).setCaption("取消");
				}
				else
				{
					infoPanel.setVisible(true);
					findWidget(toggleId).setCaption("状态");
				}
				break;
			}
		}
	}

	@Override
	protected final void init()
	{
		listView = (TextPanel)findWidget(listId);
		// listView must be found before the other lookups that use it.
		listView.addFlags(3);
		infoPanel = (TextPanel)findWidget(scrollId);
		infoPanel.addFlags(2 | 8);
		infoPanel.reset();
		createLeftSoftKey();
		// The list takes the info panel's width.
		listView.width = infoPanel.width;
		// Four buttons are laid out in one row at the frame's position: offsets 0, screenWidth/4,
		// 2*screenWidth/4 and that plus screenWidth/5; a 240-pixel screen gives 0, 60, 120 and
		// 168.
		short col2 = findWidget(frameId).posY;
		short col1 = findWidget(frameId).posX;
		Widget reformButton = findWidget(reformButtonId);
		reformButton.posX = (short)col1;
		reformButton.posY = (short)col2;
		reformButton.setCaption("修真");
		Widget showButton = (ItemSlot)findWidget(toggleId);
		int srcX2 = col1 + game.work.main.GameCanvas.screenWidth / 4;
		showButton.posX = (short)srcX2;
		showButton.posY = (short)col2;
		Widget infoButton = (ItemSlot)findWidget(enterButtonId);
		srcX2 += game.work.main.GameCanvas.screenWidth / 4;
		infoButton.posX = (short)srcX2;
		infoButton.posY = (short)col2;
		Widget rewardButton = (ItemSlot)findWidget(rewardButtonId);
		srcX2 += game.work.main.GameCanvas.screenWidth / 5;
		rewardButton.posX = (short)srcX2;
		rewardButton.posY = (short)col2;
		gameController.resetGauge();
	}

	@Override
	protected final void onChildSelected(pmsj.work.widget.Widget w)
	{
		if (w.index == listId)
		{
			refreshTimer.start(refreshDelay);
		}
	}

	@Override
	public final void onUpdate()
	{
		// Stopping the expired timer makes the refresh run once per start.
		if (refreshTimer.isExpired())
		{
			refreshTimer.stop();
			// Nothing is shown while the gauges hide the panel.
			if (infoPanel.isVisible())
			{
				infoPanel.reset();
				int index = listView.getSelectedIndex();
				if (index < entries.size())
				{
					core.util.ServerInfo challenge = (core.util.ServerInfo)entries.elementAt(index);
					// index is reused to look up the cached detail row by the entry's id; when
					// none exists, message 31 asks for it, and the reply stores it and restarts
					// the timer.
					index = handleKeyAction(challenge.getInt(0));
					if (-1 == index)
					{
						game.work.main.PacketBuilder.sendByteTwoInts(1050, (byte)31, pmsj.work.items.PlayerData.getInstance().getId(), challenge.getInt(0));
					}
					else
					{
						core.util.Pair[] pairs = (core.util.Pair[])detailRows.elementAt(index);
						infoPanel.addSplitLines(pairs[1].toString());
					}
				}
			}
		}
	}

	@Override
	public final void onConfirm(int direction)
	{
		switch (direction)
		{
			// Direction 0 sends message 33 with the player id and the selected entry's id.
			case 0:
			{
				int index = listView.getSelectedIndex();
				if (index < entries.size())
				{
					core.util.ServerInfo info = (core.util.ServerInfo)entries.elementAt(index);
					if (direction == 0)
					{
						game.work.main.PacketBuilder.sendByteTwoInts(1050, (byte)33, pmsj.work.items.PlayerData.getInstance().getId(), info.getInt(0));
					}
				}
				break;
			}
		}
	}

	@Override
	public final void setValue(int value)
	{
		super.setValue(value);
		findWidget(headerId).setVisible(false);
		findWidget(footerId).setVisible(false);
		findWidget(frameId).setVisible(false);
		// Only value 3 sends message 30 with the fixed arguments 1 and 362.
		if (value == 3)
		{
			game.work.main.PacketBuilder.sendByteThreeInts(1050, (byte)30, pmsj.work.items.PlayerData.getInstance().getId(), 1, 362);
		}
	}
}

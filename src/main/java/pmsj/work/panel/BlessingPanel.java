/*
 * A list screen whose rows come from server packets on channel 1054, with a details pane filled on
 * demand. init moves the panels and sends the pager state, which prompts a sub-op 0 reply of
 * entries. onPacket appends each entry once by id and starts refreshTimer; when it expires,
 * onUpdate calls findFocusable, which shows the selected entry's detail text or requests it with
 * sub-op 3, whose reply is stored and shown. Opening the list shows the entry's options as a menu,
 * and onMenuSelect sends the chosen option's index back.
 */
package pmsj.work.panel;

import engine.util.PaintUtil;
import core.util.Pair;
import core.util.StringValue;
import core.util.Timer;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.items.PlayerData;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;
import java.util.Vector;

public final class BlessingPanel extends Screen
{
	private Pager grid;

	private StringBuffer textBuffer;

	private TextPanel blessingList;

	private TextPanel infoLabel;

	private TextPanel buffList;

	private final int BTN_GIVE;

	private final int LIST_SKILL;

	private final int LST_INFO;

	private final int LST_BUFFET;

	private final int BTN_QUICK;

	/**
	 * Each element is a Pair[] with id at 0, label at 1, tier at 2, "_"-separated options at 3 and
	 * detail text at 4; its order matches the lines of blessingList, so a selected list index
	 * doubles as an index here.
	 */
	private Vector blessingEntries;

	/**
	 * Delays the detail lookup until selection has paused; onUpdate polls it.
	 */
	private Timer refreshTimer;

	private final short refreshInterval;

	private final byte levelZero;

	private final byte levelOne;

	private final byte levelTwo;

	private final byte levelThree;

	private final byte levelFour;

	private final byte kindOne;

	private final byte kindTwo;

	private final byte kindThree;

	public BlessingPanel()
	{
		BTN_GIVE = 333001;
		LIST_SKILL = 333002;
		LST_INFO = 333004;
		LST_BUFFET = 333003;
		BTN_QUICK = 333006;
		blessingEntries = new Vector();
		refreshTimer = new Timer();
		refreshInterval = 200;
		levelZero = 0;
		levelOne = 1;
		levelTwo = 2;
		levelThree = 3;
		levelFour = 4;
		kindOne = 1;
		kindTwo = 2;
		kindThree = 3;
	}

	/**
	 * Guards the selected index because the list can hold lines before any entry arrives or after
	 * case 6 clears them.
	 */
	private void findFocusable()
	{
		infoLabel.reset();
		if (blessingList.getSelectedIndex() < blessingEntries.size())
		{
			Pair[] entry = (Pair[])blessingEntries.elementAt(blessingList.getSelectedIndex());
			if ( -1 != handleKeyAction(entry[0].intValue()))
			{
				// An empty detail string means it has not been fetched yet; the reply comes back
				// as case 3 of onPacket.
				if (entry[4].toString().length() > 0)
				{
					infoLabel.addSplitLines(entry[4].toString());
				}
				else
				{
					PacketBuilder.sendByteAndInt(1054, (byte) 3, entry[0].intValue());
				}
			}
		}
	}

	private void sendGridState()
	{
		PacketBuilder.sendThreeBytes(1054, (byte) 0, (byte)grid.getPageCount(), (byte)grid.getPageSize());
	}

	/**
	 * Linear search by id; returns the vector position or -1, which callers use both for lookup
	 * and to skip duplicates.
	 */
	private byte handleKeyAction(int id)
	{
		byte index;
		for (index = 0; index < blessingEntries.size(); index++)
		{
			if (id == ((Pair[])blessingEntries.elementAt(index))[0].intValue())
			{
				return index;
			}
		}
		index = -1;
		return index;
	}

	@Override
	public final void onOpen()
	{
		WindowManager.getInstance().setName("【帮助内容】：*5【什么是福缘】：_*9福缘是神赐的护佑，福缘拥有者可获得各种神奇的效果：*5在线获取经验*9、*5离线获取经验*9、*5扩充背包空间*9、*5使用随身仓库*9等。不过神的力量也有限，随着时间的流逝福缘最终会消失，只有通过补充福缘值，才能得以延续享有护佑(每补充1点福缘值可延长1分钟)。_*5【福缘品阶】：_*9福缘共分为3阶：_*9福缘值*3>0*9，即可享有*3一阶*9福缘护佑；_*9福缘值*3>5000*9时，可享有*4二阶*9福缘护佑；_*9福缘值*3>15000*9时，可享有*5三阶*9福缘护佑。_*9福缘品阶越高所享有的护佑越多，通过补充福缘值，可以提高福缘的品阶并延长享有福缘护佑的时长。_*5【一阶福缘】：_*9一阶福缘可享有护佑：_*9获取在线经验；_*9窃取溢出经验；_*9自动遇怪；_*9刷怪经验加成20%；_*9原地复活；_*9死亡不掉经验；_*9装备不耗耐久；_*9绚丽上线光效。_*5【二阶福缘】：_*9二阶福缘在一阶基础上再享有：_*9获取离线经验；_*9免费领取灵珠；_*9血量上限提升20%；_*9主灵力双倍增速；_*9宠物不耗寿命。_*5【三阶福缘】：_*9三阶福缘在二阶基础上再享有：_*9随身使用仓库；_*9扩充背包空间20格；_*9门派任务BUFF；_*9扩充宠物背包5格。");
	}

	@Override
	public final void onPacket(PacketBuilder packet)
	{
		switch (packet.getByte(0))
		{
			case 0:
			{
				setTitle(packet.getString(1));
				byte total = packet.getByte(2);
				byte count = packet.getByte(3);
				if (count > 0)
				{
					// Four header values precede the entries, all the same size: for example 19
					// values with 3 entries gives (19-4)/3 = 5, so entry 1 starts at value 9.
					int entrySize = (packet.values.size() - 4) / count;
					grid.setTotal(total);
					for (int index = 0; index < count; index++, index = (byte) index)
					{
						Pair[] entry = PaintUtil.readPairs(entrySize, index * entrySize + 4, packet);
						// Entries already present by id are skipped in both the list and the
						// vector, keeping the two aligned.
						if ( -1 == handleKeyAction(entry[0].intValue()))
						{
							if (textBuffer == null)
							{
								textBuffer = new StringBuffer();
							}
							textBuffer.setLength(0);
							// Tiers at or below player stat 24 get a per-tier prefix (tiers other
							// than 1 to 3 get none); higher tiers all get "*1".
							if (entry[2].intValue() <= PlayerData.getInstance().getStat((byte) 24))
							{
								if (entry[2].intValue() == 1)
								{
									textBuffer.append("*3");
								}
								else if (entry[2].intValue() == 2)
								{
									textBuffer.append("*4");
								}
								else if (entry[2].intValue() == 3)
								{
									textBuffer.append("*5");
								}
							}
							else
							{
								textBuffer.append("*1");
							}
							textBuffer.append(entry[1].toString());
							blessingList.addLine(textBuffer.toString());
							blessingEntries.addElement(entry);
						}
					}
					refreshTimer.start(200);
					break;
				}
				// With no entries this returns rather than breaking, so the waiting state is not
				// cleared below.
				return;
			}
			case 1:
			{
				buffList.clearItems();
				buffList.addLine(packet.getString(1));
				break;
			}
			case 3:
			{
				// Stores the detail text into entry slot 4 in place, then redraws the details for
				// whatever row is now selected.
				byte index = handleKeyAction(packet.getIntValue(1));
				if ( -1 != index)
				{
					((StringValue)((Pair[])blessingEntries.elementAt(index))[4]).setText(packet.getString(2));
				}
				findFocusable();
				break;
			}
			case 6:
			{
				blessingList.reset();
				infoLabel.reset();
				blessingEntries.removeAllElements();
				break;
			}
		}
		GameCanvas.setWaiting(false, false);
	}

	@Override
	public final boolean onMenuSelect(String s)
	{
		Pair[] entry = (Pair[])blessingEntries.elementAt(blessingList.getSelectedIndex());
		// Option strings are the same split that onChildDetached showed as the menu, so the
		// matched position is the option index sent.
		String[] parts = PaintUtil.split(entry[3].toString(), "_");
		for (byte index = 0; index < parts.length; index++)
		{
			if (s.equals(parts[index]))
			{
				PacketBuilder.sendByteIntByteIntByte(1054, (byte) 2, 338, (byte) 0, entry[0].intValue(), index);
				break;
			}
		}
		return true;
	}

	@Override
	protected final void onChildDetached(Widget widget)
	{
		// Activating the list opens its option menu; the two buttons send sub-ops 4 and 5.
		if (widget.index == 333002)
		{
			if (blessingList.getSelectedIndex() < blessingEntries.size())
			{
				String[] parts = PaintUtil.split(((Pair[])blessingEntries.elementAt(blessingList.getSelectedIndex()))[3].toString(), "_");
				if (parts.length > 0)
				{
					WindowManager.getInstance().showStrings(parts, this);
				}
			}
		}
		else if (widget.index == 333001)
		{
			PacketBuilder.sendByte(1054, (byte) 4);
		}
		else if (widget.index == 333006)
		{
			PacketBuilder.sendByte(1054, (byte) 5);
		}
	}

	@Override
	protected final void init()
	{
		findWidget(333001).setCaption("补充福缘");
		findWidget(333006).setVisible(true);
		findWidget(333006).setCaption("快捷升阶");
		buffList = (TextPanel)findWidget(333003);
		blessingList = (TextPanel)findWidget(333002);
		blessingList.addFlags(262146);
		// grid must be set before sendGridState, which reads its page count and size.
		grid = blessingList.getPager();
		infoLabel = (TextPanel)findWidget(333004);
		infoLabel.removeFlags(262144);
		infoLabel.addFlags(2);
		infoLabel.startScroll();
		// Places buffList where the list was and shifts the list to start below it.
		buffList.posY = (short)blessingList.posY;
		blessingList.posY = (short)buffList.getBottomEdge();
		sendGridState();
		createLeftSoftKey();
	}

	@Override
	protected final void onChildSelected(Widget widget)
	{
		if (blessingList == widget)
		{
			infoLabel.reset();
			// Restarting on every selection change means the detail request only goes out once the
			// cursor rests for the timer period.
			refreshTimer.start(200);
		}
	}

	@Override
	public final void onUpdate()
	{
		if (refreshTimer.isExpired())
		{
			refreshTimer.stop();
			findFocusable();
		}
	}

	@Override
	protected final void onChildFocused(Widget widget)
	{
		if (blessingList == widget)
		{
			int size = blessingEntries.size();
			// Requests the pager state again when the list is empty or when the pager reports the
			// current entry count as visible.
			if (size == 0 ? true : grid.isVisible(size))
			{
				sendGridState();
			}
		}
	}
}

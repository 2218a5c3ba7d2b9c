/*
 * Lists dungeon (副本) entries sent by the server and shows details for the selected one. init finds
 * the detail box and the list, sends an opening request, then asks for a page through
 * findFocusable. onPacket dispatches on the packet's first byte: 1 fills the detail box, 2 caches
 * new entries in copies and adds their rows to the list, 5 shows text in a message window, and 7
 * clears everything and asks again. Choosing a list row opens a four-option menu, and onMenuSelect
 * sends the chosen command with the selected entry's first field. List row indices are used
 * directly as indices into copies.
 */
package pmsj.work.panel;

import java.util.Vector;

public final class DungeonPanel extends pmsj.work.widget.Screen
{
	private pmsj.work.widget.TextPanel infoBox;
	private pmsj.work.widget.TextPanel copyList;
	private pmsj.work.widget.Pager dungeonProgress;

	private final int screenId = 301003;
	private final int listId = 301002;
	/** 副本列表. */
	private Vector copies = new Vector();

	private final byte codeZero = 0;
	private final byte codeOne = 1;
	private final byte codeTwo = 2;
	private final byte codeThree = 3;
	private final byte codeFour = 4;

	/**
	 * Instantiates a new dungeon panel.
	 */
	public DungeonPanel()
	{
	}

	/**
	 * Adds one list entry from fields 2, 3 and 4, each prefixed with '*' and the level from field
	 * 1, reusing one buffer that is cleared after each part; the middle part wraps at five
	 * twelfths of the list width, e.g. 240 * 5 / 12 = 100.
	 */
	private void showCopyInfo(core.util.Pair[] type)
	{
		int level = type[1].intValue();
		StringBuffer buffer = new StringBuffer();
		buffer.append('*').append(level).append(type[2].toString());
		copyList.addLine(buffer.toString());
		buffer.setLength(0);
		buffer.append('*').append(level).append(type[3].toString());
		copyList.appendWrapped(buffer.toString(), (copyList.width * 5 / 12));
		buffer.setLength(0);
		buffer.append('*').append(level).append(type[4].toString());
		copyList.replaceLastItem(buffer.toString());
		buffer.setLength(0);
	}

	private void findFocusable()
	{
		// Page count and page size come from the pager and are narrowed to bytes; the waiting
		// state set next is cleared when onPacket handles the reply.
		game.work.main.PacketBuilder.sendThreeBytes(1153, (byte) 2, (byte) dungeonProgress.getPageCount(), (byte) dungeonProgress.getPageSize());
		game.work.main.GameCanvas.setWaiting(true, false);
	}

	/**
	 * Show rules.
	 */
	@Override
	public final void onOpen()
	{
		pmsj.work.widget.WindowManager.getInstance().setName("*3【副本进度】_*9副本会自动为玩家保存进度，在副本开启到下次重置期间。玩家可以反复进度该副本，即使挑战失败，也能继续挑战。不过副本只允许开启副本成员随意进出。外来人员无法进入。_*3【副本资料】_*9副本资料记录了该副本的等级，重置时间，采集点，boss，以及副本的背景。想要挑战副本，先看看资料吧。毕竟知己知彼，方能百战不殆哦。_*3【副本boss】_*9副本中的boss只会刷新一次，挑战成功，则再下次重置前不会再刷新。_*3【副本采集】_*9副本中能采集到一些打造用的材料，不过采集术等级未达到的玩家是无法采集的。此外，副本中的采集点与副本boss一样，重置前，只会刷新一次。");
	}

	/**
	 * Handle packet.
	 * 
	 * @param packet
	 *            the packet
	 */
	@Override
	public final void onPacket(game.work.main.PacketBuilder packet)
	{
		// Apart from the early return on an empty batch, every path, including unknown codes, ends
		// by clearing the waiting state.
		switch (packet.getByte(codeZero))
		{
		case 1:
		{
			// 副本介绍
			infoBox.reset();
			infoBox.addLine(packet.getString(codeOne));
			infoBox.appendWrapped(packet.getString(codeTwo), copyList.width * 5 / 12);
			infoBox.replaceLastItem(packet.getString(codeThree));
			break;
		}
		case 2:
		{
			short total = packet.getShort(codeOne);
			byte len = packet.getByte(codeTwo);
			if (len <= 0)
			{
				return;
			}
			// The values after the first three are split evenly among len entries, e.g. 23 values
			// and 4 entries give (23 - 3) / 4 = 5 fields each, and entry j starts at j * 5 + 3;
			// integer division drops any leftover values.
			int fieldCount = (packet.values.size() - 3) / len;
			int index = 0;
			for (byte j = 0; j < len; j++)
			{
				core.util.Pair[] type = engine.util.PaintUtil.readPairs(fieldCount, j * fieldCount + 3, packet);
				// Field 0 identifies an entry; one already cached is skipped, so a page that is
				// asked for again adds no duplicate rows.
				int level = type[0].intValue();
				index = -1;
				for (int k = 0; k < copies.size(); k++)
				{
					if (level == ((core.util.Pair[]) copies.elementAt(k))[0].intValue())
					{
						index = k;
						break;
					}
				}
				if (-1 == index)
				{
					showCopyInfo(type);
					copies.addElement(type);
				}
			}
			dungeonProgress.setTotal(total);
			break;
		}
		case 5:
		{
			// Window 9 is reused if it is already open, otherwise it is created.
			MessagePanel messagePanel = (MessagePanel) pmsj.work.widget.WindowManager.getInstance().findById(9);
			if (messagePanel == null)
			{
				messagePanel = (MessagePanel) pmsj.work.widget.WindowManager.getInstance().getOrCreateWindow(9);
			}
			messagePanel.showPlainText(packet.getString(codeOne));
			core.util.Pair[] type = null;
			int j = copyList.getSelectedIndex();
			// The title is set only when the selected row has a cached entry.
			if (j < copies.size())
			{
				type = (core.util.Pair[]) (copies.elementAt(j));
				messagePanel.setTitle(type[2].toString());
			}
			break;
		}
		case 7:
		{
			// 副本重置: the cached rows go and the first page is asked again, with the new state
			copies.removeAllElements();
			copyList.reset();
			findFocusable();
			break;
		}
		}
		game.work.main.GameCanvas.setWaiting(false, false);
	}

	@Override
	public final boolean onMenuSelect(String selection)
	{
		int j = copyList.getSelectedIndex();
		// Nothing is sent unless the selected row maps to a cached entry; waiting is then set even
		// if the string matched no command.
		if (j < copies.size())
		{
			core.util.Pair[] type = (core.util.Pair[]) (copies.elementAt(j));
			if (selection.equals("进度查询"))
			{
				game.work.main.PacketBuilder.sendByteAndInt(1153, (byte) 3, type[0].intValue());
			}
			else if (selection.equals("副本资料"))
			{
				game.work.main.PacketBuilder.sendByteAndInt(1153, (byte) 5, type[0].intValue());
			}
			else if (selection.equals("副本重置"))
			{
				game.work.main.PacketBuilder.sendByteAndInt(1153, (byte) 7, type[0].intValue());
			}
			else if (selection.equals("自动寻路"))
			{
				game.work.main.PacketBuilder.sendByteAndInt(1153, (byte) 6, type[0].intValue());
				pmsj.work.widget.WindowManager.getInstance().closeForTravel();
			}
			game.work.main.GameCanvas.setWaiting(true, true);
		}
		return true;
	}

	@Override
	public final void onRefresh()
	{
		// Rebuilding from the cache in order keeps list rows and copies aligned.
		copyList.clearItems();
		for (int i = 0; i < copies.size(); i++)
		{
			showCopyInfo((core.util.Pair[]) (copies.elementAt(i)));
		}
		copyList.validateSelection();
	}

	@Override
	protected final void onChildDetached(pmsj.work.widget.Widget widget)
	{
		int selectedIndex = 0;
		switch (widget.index)
		{
		// listId can be a case label because a final field with a constant initializer is a
		// compile-time constant.
		case listId:
			selectedIndex = copyList.getSelectedIndex();
			if (selectedIndex < copies.size())
			{
				core.util.Pair[] type = (core.util.Pair[]) (copies.elementAt(selectedIndex));
				if (type == null)
				{
					return;
				}
				String[] options = new String[]
				{ "进度查询", "副本资料", "副本重置", "自动寻路" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(options, this);
			}
			break;
		}
	}

	@Override
	protected final void init()
	{
		infoBox = (pmsj.work.widget.TextPanel) findWidget(screenId);
		// The detail box is widened by 15 before any text is laid out in it.
		infoBox.width = infoBox.width + 15;
		copyList = (pmsj.work.widget.TextPanel) findWidget(listId);
		copyList.addFlags(3);
		dungeonProgress = copyList.getPager();
		setTitle("副本");
		// The opening request is sent before the first page request.
		game.work.main.PacketBuilder.sendByte(1153, (byte) 1);
		findFocusable();
		createLeftSoftKey();
	}

	@Override
	protected final void onChildFocused(pmsj.work.widget.Widget who)
	{
		if (copyList == who)
		{
			int w = copies.size();
			// More entries are requested when the list gains focus with an empty cache, or when
			// the pager's isVisible check on the cached count passes.
			if ((w == 0) || dungeonProgress.isVisible(w))
			{
				findFocusable();
			}
		}
	}
}

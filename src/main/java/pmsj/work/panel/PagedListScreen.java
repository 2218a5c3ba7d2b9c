/*
 * Tabbed, paged list screen driven by packets on channel 1081. setValue sends three requests: the
 * layout (subtype 0), the current tab's summary (subtype 1) and the pager state (subtype 2).
 * onPacket builds the tab bar and the per-tab arrays from type 0, caches tab summary rows from
 * type 1, appends page items from types 2 and 5, and removes, replaces or edits items from types
 * 6, 7 and 8. pageItems, pageCursors and pageLoaded are indexed by tab and exist only after type 0
 * arrives, so every later packet and currentItems depend on it. A selection change starts
 * refreshTimer; onUpdate then fills the button bar from the selected item and calls sendPick.
 */
package pmsj.work.panel;

import java.util.Vector;

import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

public final class PagedListScreen extends Screen
{
	private pmsj.work.widget.ItemList tabBar;
	private TextPanel listView;
	private TextPanel detailPanel;
	private TextPanel buttonBar;
	private pmsj.work.widget.Pager pager;
	private final int rootId = 322001;
	private final int listId = 322002;
	private final int titleId = 322003;
	private final int hintId = 322004;
	/**
	 * One item vector per tab, each with no repeated field-0 ids, in the order the list rows show
	 * them.
	 */
	private Vector[] pageItems;
	/**
	 * Per-tab total from the last page message; applyPageCursor gives it to the pager when it is
	 * positive.
	 */
	private int[] pageCursors;
	/**
	 * Set once a page message has arrived for that tab, so onChildAttached rebuilds from cache and
	 * does not ask again.
	 */
	private boolean[] pageLoaded;
	private core.util.Timer refreshTimer = new core.util.Timer();
	private final short refreshDelay = 200;
	/**
	 * Pair arrays from type 1: element 0 is the tab id, elements 2 to 4 fill the detail panel.
	 */
	private Vector tabEntries = new Vector();
	/**
	 * Cleared when type 0 hides the tab bar; it then switches the detail wrap width from 50 to a
	 * third of the panel width.
	 */
	private boolean compactMode = true;
	private final byte codeZero = 0;
	private final byte codeOne = 1;
	private final byte codeTwo = 2;
	private final byte codeThree = 3;
	private final byte codeFour = 4;
	private final byte kindZero = 0;
	private final byte kindOne = 1;
	private final byte kindTwo = 2;
	private final byte kindThree = 3;
	private final byte kindFour = 4;
	private final byte kindFive = 5;
	private final byte kindSix = 6;
	private final byte kindSeven = 7;
	private final byte kindEight = 8;
	private final byte kindNine = 9;
	private final byte modeOne = 1;

	private static int indexOfItem(Vector items, int id)
	{
		int count = items.size();
		for (int i = 0; i < count; i++)
		{
			core.util.ServerInfo entry = (core.util.ServerInfo)items.elementAt(i);
			if (id == entry.getInt(0))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Two row layouts: with a non-empty field 6 that text leads and field 2 wraps at a third of
	 * the list width (180 gives 60); otherwise the number in field 1 leads and field 2 wraps at
	 * 40. The last item is field 9 when it is non-empty, else field 3.
	 */
	private void showItem(core.util.ServerInfo entry)
	{
		String extra = entry.getString(9);
		if (entry.getString(6).length() > 0)
		{
			listView.addLine(entry.getString(6));
			listView.appendWrapped(entry.getString(2), listView.width / 3);
			String suffix;
			if (extra.length() == 0)
			{
				suffix = entry.getString(3);
			}
			else
			{
				suffix = extra;
			}
			listView.replaceLastItem(suffix);
			return;
		}
		listView.addLine("" + entry.getInt(1));
		listView.appendWrapped(entry.getString(2), 40);
		if (extra.length() > 0)
		{
			listView.replaceLastItem(extra);
			return;
		}
		listView.replaceLastItem("" + entry.getString(3));
	}

	private static boolean containsItem(Vector items, core.util.ServerInfo item)
	{
		int count = items.size();
		for (int i = 0; i < count; i++)
		{
			core.util.ServerInfo entry = (core.util.ServerInfo)items.elementAt(i);
			if (item.getInt(0) == entry.getInt(0))
			{
				return true;
			}
		}
		return false;
	}

	private void findFocusable()
	{
		detailPanel.clearItems();
		// The current tab index is used as the id to look up; when no row is cached the tab is
		// requested, and the type 1 reply calls this method again.
		byte index = handleKeyAction(currentTabIndex());
		if (-1 == index)
		{
			sendTabSelect();
			return;
		}
		if (index < tabEntries.size())
		{
			core.util.Pair[] pairs = (core.util.Pair[])tabEntries.elementAt(index);
			if (pairs != null)
			{
				detailPanel.addLine(pairs[2].toString());
				if (compactMode)
				{
					detailPanel.appendWrapped(pairs[3].toString(), 50);
				}
				else
				{
					detailPanel.appendWrapped(pairs[3].toString(), detailPanel.width / 3);
				}
				detailPanel.replaceLastItem(pairs[4].toString());
			}
		}
	}

	private void refreshList()
	{
		// Rebuilds every row from the current tab's vector, so row indices match vector indices
		// after a removal or replacement.
		listView.clearItems();
		Vector items = currentItems();
		for (int i = 0; i < items.size(); i++)
		{
			core.util.ServerInfo item = (core.util.ServerInfo)items.elementAt(i);
			showItem(item);
		}
	}

	private void sendPick()
	{
		Vector items = currentItems();
		if (listView.getSelectedIndex() < items.size())
		{
			core.util.ServerInfo item = (core.util.ServerInfo)items.elementAt(listView.getSelectedIndex());
			// Only items whose field 7 is 1 act: a non-empty field 8 is split on underscores and
			// shown as a popup three quarters of the screen wide. Otherwise subtype 8 is sent with
			// panel, tab and item id; its type 8 reply stores field 8 and calls this again, which
			// then shows the popup.
			if (item.getInt(7) == 1)
			{
				if (item.getString(8).length() > 0)
				{
					showPopup(engine.util.PaintUtil.split(item.getString(8), "_"), game.work.main.GameCanvas.screenWidth * 3 / 4);
				}
				else
				{
					byte panel = (byte)getValue();
					byte tab = (byte)currentTabIndex();
					int slot = item.getInt(0);
					core.util.OutPacket pkt = new core.util.OutPacket(1081);
					pkt.writeByte(8);
					pkt.writeByte(panel);
					pkt.writeByte(tab);
					pkt.writeInt(slot);
					game.work.main.Connection.send(pkt.toBytes());
				}
			}
		}
	}

	private void applyPageCursor()
	{
		int cursor = pageCursors[currentTabIndex()];
		// A total of zero or less leaves the pager's total unchanged.
		if (cursor > 0)
		{
			pager.setTotal(cursor);
		}
	}

	private boolean isLastPage()
	{
		int size = currentItems().size();
		// An empty tab counts as the last page, so the first page is always requested.
		if (size == 0)
		{
			return true;
		}
		return pager.isVisible(size);
	}

	private int currentTabIndex()
	{
		// Before init finds the tab bar, everything uses tab 0.
		if (tabBar == null)
		{
			return 0;
		}
		return tabBar.getCursor();
	}

	private Vector currentItems()
	{
		return pageItems[currentTabIndex()];
	}

	private void sendTabSelect()
	{
		game.work.main.PacketBuilder.sendThreeBytes(1081, (byte)1, (byte)currentTabIndex(), (byte)getValue());
	}

	private void sendPageState()
	{
		// Each value is cast to a byte before sending; the waiting state set here is cleared at
		// the end of onPacket.
		byte total = (byte)pager.getPageCount();
		byte size = (byte)pager.getPageSize();
		byte tab = (byte)currentTabIndex();
		byte panel = (byte)getValue();
		core.util.OutPacket pkt = new core.util.OutPacket(1081);
		pkt.writeByte(2);
		pkt.writeByte(total);
		pkt.writeByte(size);
		pkt.writeByte(tab);
		pkt.writeByte(panel);
		game.work.main.Connection.send(pkt.toBytes());
		game.work.main.GameCanvas.setWaiting(true, false);
	}

	// Index of the tab entry whose id matches, or -1.
	private byte handleKeyAction(int tabId)
	{
		for (byte i = 0; i < tabEntries.size(); i++)
		{
			core.util.Pair[] pairs = (core.util.Pair[])tabEntries.elementAt(i);
			if (pairs[0].intValue() == tabId)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public final void onPacket(game.work.main.PacketBuilder pkt)
	{
		switch (pkt.getByte(0))
		{
			case 0:
			{
				// i walks the packet values and j the labels; after the loop i points at the
				// visibility flag and i + 1 at the title. Three tabs read labels at 2, 3 and 4,
				// the flag at 5 and the title at 6.
				int i = 2;
				byte tabCount = pkt.getByte(1);
				String[] labels = new String[tabCount];
				for (byte j = 0; j < tabCount; i++)
				{
					labels[j] = pkt.getString(i);
					j++;
				}
				tabBar.addFlags(8912912);
				tabBar.setItems(labels);
				// Tabs share the bar's width equally.
				tabBar.setItemSize(tabBar.width / labels.length, tabBar.height);
				tabBar.enableBadges();
				listView.setListener(tabBar);
				for (int j = 0; j < tabBar.getItemCount(); j++)
				{
					addChild(10 + j, tabBar);
				}
				int pageCount;
				if (tabBar == null)
				{
					pageCount = 1;
				}
				else
				{
					pageCount = tabBar.getItemCount();
				}
				// One vector, cursor and loaded flag per tab, all sized from the tab count.
				pageItems = new Vector[pageCount];
				for (int j = 0; j < pageItems.length; j++)
				{
					pageItems[j] = new Vector();
				}
				pageLoaded = new boolean[pageCount];
				pageCursors = new int[pageCount];
				if (pkt.getByte(i) != 0)
				{
					tabBar.setVisible(true);
				}
				else
				{
					// With the tab bar hidden, the detail panel moves up to its y, the list and
					// button bar stack below, and the button bar grows by the detail panel's
					// height.
					compactMode = false;
					detailPanel.posY = (short)tabBar.posY;
					listView.posY = (short)detailPanel.getBottomEdge();
					buttonBar.posY = (short)listView.getBottomEdge();
					buttonBar.setHeight(buttonBar.height + detailPanel.height);
				}
				setTitle(pkt.getString(i + 1));
				break;
			}
			case 1:
			{
				core.util.Pair[] pairs = new core.util.Pair[5];
				for (int j = 0; j < 5; j++)
				{
					// Values 1 to 5 after the type byte become the row.
					pairs[j] = (core.util.Pair)pkt.values.elementAt(j + 1);
				}
				// A tab entry whose id is already known is replaced: an action changes its total.
				if (-1 == handleKeyAction(pairs[0].intValue()))
				{
					tabEntries.addElement(pairs);
				}
				else
				{
					tabEntries.setElementAt(pairs, handleKeyAction(pairs[0].intValue()));
				}
				// Redraws the detail panel in case the row belongs to the current tab.
				findFocusable();
				break;
			}
			case 2:
			case 5:
			{
				short totalCount = pkt.getShort(1);
				byte itemsPerTab = pkt.getByte(2);
				byte tabIndex = pkt.getByte(3);
				int itemSize = 0;
				if (itemsPerTab > 0)
				{
					// Values after the 4 header values are split evenly; 14 values and 2 items
					// give (14 - 4) / 2 = 5, so item 1 is copied from offset 1 * 5 + 4 = 9.
					itemSize = (pkt.values.size() - 4) / itemsPerTab;
				}
				Vector items = pageItems[tabIndex];
				int activeTab = currentTabIndex();
				for (int j = 0; j < itemsPerTab; j++)
				{
					core.util.ServerInfo item = pkt.copyRange(itemSize, j * itemSize + 4);
					// Items already held are skipped. New items are drawn only when their tab is
					// shown; other tabs are drawn later by refreshList.
					if (!containsItem(items, item))
					{
						items.addElement(item);
						if (activeTab == tabIndex)
						{
							showItem(item);
						}
					}
				}
				// The total for that tab is stored, then given to the pager, and the tab is marked
				// loaded.
				pageCursors[tabIndex] = totalCount;
				applyPageCursor();
				pageLoaded[tabIndex] = true;
				refreshTimer.start(refreshDelay);
				break;
			}
			case 6:
			{
				byte tabIndex = pkt.getByte(1);
				Vector items = pageItems[tabIndex];
				int slot = indexOfItem(items, pkt.getIntValue(3));
				if (-1 != slot)
				{
					items.removeElementAt(slot);
					refreshList();
					listView.validateSelection();
					// After a removal the tab's total is updated, and if the list now shows its
					// last page the pager state is sent again.
					pageCursors[pkt.getByte(1)] = pkt.getShort(2);
					applyPageCursor();
					if (isLastPage())
					{
						sendPageState();
					}
				}
				break;
			}
			case 7:
			{
				byte tabIndex = pkt.getByte(1);
				Vector items = pageItems[tabIndex];
				int slot = indexOfItem(items, pkt.getIntValue(2));
				if (-1 != slot)
				{
					// The replacement item is copied from value 2 to the end of the packet.
					items.setElementAt(pkt.copyRange(pkt.values.size() - 2, 2), slot);
					refreshList();
					listView.validateSelection();
				}
				break;
			}
			case 8:
			{
				byte tabIndex = pkt.getByte(1);
				Vector items = pageItems[tabIndex];
				int slot = indexOfItem(items, pkt.getIntValue(2));
				if (-1 != slot)
				{
					((core.util.StringValue)((core.util.ServerInfo)items.elementAt(slot)).pairs[8]).setText
						(pkt.getString(3));
				}
				// Runs even when the id is not found; sendPick then acts on the currently selected
				// item.
				sendPick();
				break;
			}
		}
		game.work.main.GameCanvas.setWaiting(false, false);
	}

	@Override
	public final boolean onMenuSelect(String command)
	{
		Vector items = currentItems();
		core.util.ServerInfo item = (core.util.ServerInfo)items.elementAt(listView.getSelectedIndex());
		if (item.getString(5).length() > 0)
		{
			String[] options = engine.util.PaintUtil.split(item.getString(5), "_");
			byte actionType = 0;
			// The position of the matching option is sent as the action type; with options
			// "a_b_c", command "b" sends 1, together with 3220000 plus the screen value, the tab
			// and the item id.
			while (actionType < options.length)
			{
				if (command.equals(options[actionType]))
				{
					game.work.main.PacketBuilder.sendByteIntByteIntByte(1081, (byte)4, 3220000 +
						getValue(), (byte)currentTabIndex(), item.getInt(0), actionType);
					return true;
				}
				actionType++;
			}
		}
		return true;
	}

	@Override
	protected final void onChildAttached(pmsj.work.widget.Widget w)
	{
		if (w.index == rootId)
		{
			listView.reset();
			buttonBar.reset();
			showPopupDefault(null);
			applyPageCursor();
			// A tab that has never loaded and is at its last page asks for data; otherwise its
			// rows are rebuilt from cached items.
			if (isLastPage() && (!pageLoaded[currentTabIndex()]))
			{
				sendPageState();
			}
			else
			{
				refreshList();
				applyPageCursor();
			}
			findFocusable();
			refreshTimer.start(refreshDelay);
			return;
		}
	}

	@Override
	protected final void init()
	{
		tabBar = (pmsj.work.widget.ItemList)findWidget(rootId);
		// Stays hidden until a type 0 packet with a non-zero flag shows it.
		tabBar.setVisible(false);
		detailPanel = (TextPanel)findWidget(listId);
		listView = (TextPanel)findWidget(titleId);
		listView.addFlags(3);
		buttonBar = (TextPanel)findWidget(hintId);
		buttonBar.addFlags(524298);
		buttonBar.startScroll();
		// The pager belongs to listView, so listView must be found first.
		pager = listView.getPager();
	}

	@Override
	protected final void onChildDetached(pmsj.work.widget.Widget w)
	{
		pmsj.work.widget.Widget target = w;
		if (titleId == target.index)
		{
			Vector items = currentItems();
			core.util.ServerInfo item = (core.util.ServerInfo)items.elementAt(listView.getSelectedIndex());
			// Activating the list shows the selected item's underscore-separated options;
			// onMenuSelect handles the choice.
			String[] options = engine.util.PaintUtil.split(item.getString(5), "_");
			if (options.length > 0)
			{
				pmsj.work.widget.WindowManager.getInstance().showStrings(options, this);
			}
		}
	}

	@Override
	protected final void onChildSelected(pmsj.work.widget.Widget target)
	{
		if (listView == target)
		{
			showPopupDefault(null);
			buttonBar.reset();
			refreshTimer.start(refreshDelay);
			return;
		}
	}

	@Override
	public final void onUpdate()
	{
		if (refreshTimer.isExpired())
		{
			refreshTimer.stop();
			buttonBar.reset();
			Vector items = currentItems();
			if (listView.getSelectedIndex() < items.size())
			{
				core.util.ServerInfo item = (core.util.ServerInfo)items.elementAt(listView.getSelectedIndex());
				buttonBar.addSplitLines(item.getString(4));
			}
			sendPick();
		}
	}

	@Override
	protected final void onChildFocused(pmsj.work.widget.Widget target)
	{
		if (listView == target)
		{
			// Focusing the list while it shows its last page sends the pager state.
			if (isLastPage())
			{
				sendPageState();
				return;
			}
		}
	}

	@Override
	public final void setValue(int value)
	{
		super.setValue(value);
		// The layout request goes first, and type 0 creates the per-tab arrays that the replies to
		// the next two requests fill.
		game.work.main.PacketBuilder.sendTwoBytes(1081, (byte)0, (byte)getValue());
		sendTabSelect();
		sendPageState();
	}
}

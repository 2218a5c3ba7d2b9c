package pmsj.work.panel;

import javax.microedition.lcdui.Graphics;

/**
 * Hosts one child screen per tab and shows only the one under the cursor.
 */
public final class TabPanel extends pmsj.work.widget.Screen
{
	final int screenId = 31001;

	/** 标签列表. */
	pmsj.work.widget.ItemList tabs;
	/** 面板列表. */
	pmsj.work.widget.Screen[] panels;
	/** 查看对象. */
	pmsj.work.items.PlayerStats character;
	private pmsj.work.data.GlowEffect badge;

	/**
	 * Instantiates a new tab panel.
	 */
	public TabPanel()
	{
	}

	/**
	 * Shows the rules of the visible panel.
	 */
	@Override
	public final void onOpen()
	{
		for (int i = 0; i < panels.length; i++)
		{
			if (panels[i].isVisible())
			{
				panels[i].onOpen();
				break;
			}
		}
	}

	/**
	 * Sets the character.
	 * 
	 * @param who
	 *            the who
	 */
	public final void setCharacter(pmsj.work.items.PlayerStats who)
	{
		character = who;
	}

	/**
	 * Sets the tab one data.
	 * 
	 * @param data
	 *            the new tab one data
	 */
	public final void setTabOneData(int[] data)
	{
		// This assumes the screen built at index 1 is an AttributePanel. Index 2 is likewise cast
		// to DivinePowerPanel and index 0 to CharacterScreen.
		AttributePanel p = (AttributePanel) panels[1];
		p.showPreview(data);
	}

	/**
	 * Build tabs.
	 * 
	 * @param screenIds
	 *            the screen ids
	 * @param labels
	 *            the labels
	 * @param wintitle
	 *            the new wintitle
	 */
	public final void buildTabs(int[] screenIds, String[] labels, String wintitle)
	{
		// This needs initialize to have found tabs, and labels must not be empty. Each tab is
		// tabs.width / labels.length wide, e.g. 240 / 4 = 60, and at least one line high.
		setTitle(wintitle);
		int tabCount = screenIds.length;
		panels = new pmsj.work.widget.Screen[tabCount];
		pmsj.work.widget.Screen panel;
		for (int j = 0; j < tabCount; j++)
		{
			panel = pmsj.work.widget.WindowManager.getInstance().createWindow(screenIds[j]);
			panel.loadLayout(screenIds[j]);
			panel.addFlag((byte) -1);
			panel.addFlag((byte) 1);
			registerChild(panel);
			panels[j] = panel;
		}

		tabs.setItems(labels);
		int itemHeight = tabs.height > pmsj.work.data.Colors.lineHeight ? tabs.height : pmsj.work.data.Colors.lineHeight;
		tabs.setItemSize(tabs.width / labels.length, itemHeight);
		for (int j = 0; j < tabCount; j++)
		{
			// Tab j is bound to action j + 10.
			addChildById(j + 10, screenId);
		}
		tabs.enableBadges();
		createLeftSoftKey();
		// The parent's onHide is called directly, because this class overrides onHide to do
		// nothing.
		super.onHide();
	}

	/**
	 * Sets the tab two data.
	 * 
	 * @param data
	 *            the new tab two data
	 */
	public final void setTabTwoData(core.util.Pair[] data)
	{
		DivinePowerPanel p = (DivinePowerPanel) panels[2];
		p.applyStats(data);
	}

	/**
	 * Refresh tabs.
	 */
	@Override
	public final void onRefresh()
	{
		for (int i = 0; i < panels.length; i++)
		{
			panels[i].refresh();
		}
	}

	@Override
	protected final void init()
	{
		tabs = (pmsj.work.widget.ItemList) findWidget(screenId);
		tabs.addFlags(8388624);
	}

	@Override
	protected final void paintChildren(Graphics g, int left, int top)
	{
		super.paintChildren(g, left, top);
		// With no viewed character, the count is stat 38 of the player; otherwise it is stat 37 of
		// the character. A positive count draws a badge created once.
		int count = character == null ? pmsj.work.items.PlayerData.getInstance().getStat((byte) 38) : character.getStat((byte) 37);
		if (count > 0)
		{
			if (badge == null)
			{
				badge = new pmsj.work.data.GlowEffect(5860606);
			}
			// This avoids dividing by zero before any tab exists.
			if (tabs.getItemCount() == 0)
			{
				return;
			}
			// The badge sits 3 pixels into the second tab, e.g. posX 10, width 240 and 4 tabs give
			// 73. It is aligned to the bottom of the tabs.
			int x = tabs.posX + tabs.width / tabs.getItemCount() + 3;
			int y = tabs.getBottomEdge() - badge.getHeight();
			badge.draw(g, x, y);
		}
	}

	@Override
	protected final void onChildSelected(pmsj.work.widget.Widget who)
	{
		if (tabs == who)
		{
			int index = tabs.getCursor();
			scrollUp(index);
		}
	}

	@Override
	public final void refreshStatus()
	{
		// Nothing is done unless window 31 is open and the tabs are built.
		TabPanel window = (TabPanel) pmsj.work.widget.WindowManager.getInstance().findById(31);
		if (window == null)
		{
			return;
		}
		// 状态标签刷新状态
		if (panels == null)
		{
			return;
		}
		CharacterScreen s = (CharacterScreen) panels[0];
		s.refresh();
	}

	public final pmsj.work.items.PlayerStats findFocusable()
	{
		return character;
	}

	/**
	 * Refresh selection.
	 */
	public final void refreshSelection()
	{
		// Without window 31, the count comes from the viewed character and is 0 when there is
		// none. A positive count jumps to tab 1.
		TabPanel window = (TabPanel) pmsj.work.widget.WindowManager.getInstance().findById(31);
		int count = 0;
		if (window == null)
		{
			if (character != null)
			{
				count = character.getStat((byte) 37);
			}
		}
		else
		{
			count = pmsj.work.items.PlayerData.getInstance().getStat((byte) 38);
		}

		if (count > 0)
		{
			tabs.selectIndex(1);
			scrollUp(1);
		}
		else
		{
			int index = tabs.getCursor();
			tabs.selectIndex(index);
			scrollUp(index);
		}
	}

	/**
	 * Refresh first tab state.
	 */
	public final void refreshFirstTabState()
	{
		pmsj.work.widget.Screen panel = panels[0];
		// Panel 0 is reset only when it is a CharacterScreen.
		if (panel instanceof CharacterScreen)
		{
			CharacterScreen p = (CharacterScreen) panel;
			p.loadIcon();
		}
	}

	/**
	 * Refresh second tab.
	 */
	public final void refreshSecondTab()
	{
		AttributePanel pane = (AttributePanel) panels[1];
		pane.findFocusable();
	}

	@Override
	protected final void onHide()
	{
	}

	/**
	 * Creates the viewed character from the given id.
	 * 
	 * @param uniqueId
	 *            the unique id
	 */
	public final void handleKeyAction(int uniqueId)
	{
		character = new pmsj.work.items.PlayerStats(uniqueId);
	}

	/**
	 * Shows only the panel at the given index.
	 * 
	 * @param index
	 *            the index of the panel to show
	 */
	public final void scrollUp(int index)
	{
		// An index outside the panels hides them all.
		for (int i = 0; i < panels.length; i++)
		{
			if (i == index)
			{
				panels[i].setVisible(true);
			}
			else
			{
				panels[i].setVisible(false);
			}
		}
	}
}

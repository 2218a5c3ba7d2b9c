/*
 * Shows a settings menu of twelve rows whose values are read from static fields in MainGameScreen
 * and GameSettings. Picking a row in onChildDetached either lists option strings, opens another
 * window, or opens a confirmation dialog for deleting the character. A chosen string comes back
 * through onMenuSelect, which writes the matching static field, and then the whole menu is rebuilt
 * so that the values shown are current. acceptText sends the delete command only after the exact
 * confirmation word. onClose stores nine of the values as one string under KEY_SYSTEM and then
 * dismisses the panel.
 */
package pmsj.work.panel;

/**
 * Settings menu. The row order built in findFocusable is the index that onMenuSelect and
 * onChildDetached switch on, so all three must change together.
 */
public final class SettingsPanel extends pmsj.work.widget.Screen
{
	/** 菜单项列表. */
	private pmsj.work.widget.TextPanel menu;

	/** 面板唯一ID. */
	private final int screenId = 23003;
	private final byte optionNone = 0;
	private final byte optionOne = 1;
	private final byte optionTwo = 2;
	private final byte optionThree = 3;
	private final byte optionFour = 4;
	private final byte optionFive = 5;
	private final byte optionSix = 6;
	private final byte optionSeven = 7;
	private final byte optionEight = 8;
	private final byte optionNine = 9;
	private final byte optionTen = 10;
	private final byte optionEleven = 11;
	private final byte optionDefault = 0;

	/**
	 * Clears the menu and rebuilds every row: each label line gets the *9 prefix and its value is
	 * put in with replaceLastItem, using *3 for on values and *2 for off values.
	 */
	private void findFocusable()
	{
		menu.clearItems();
		StringBuffer buff = new StringBuffer();

		buff.append("*9");
		buff.append("聊天条数");
		menu.addLine(buff.toString());
		buff.setLength(0);
		buff.append("*3");
		// Any value above 4 is shown as 全屏, since choosing 全屏 stores screenHeight / lineHeight -
		// 1, e.g. 320 / 16 - 1 = 19; on a screen small enough that this gives 4 or less, the row
		// shows N行 instead.
		buff.append(game.work.main.MainGameScreen.messageLines > 4 ? "全屏" : game.work.main.MainGameScreen.messageLines + "行");
		menu.replaceLastItem(buff.toString());
		buff.setLength(0);

		buff.append("*9");
		buff.append("角色显示");
		menu.addLine(buff.toString());
		buff.setLength(0);
		buff.append("*3");
		// Only layers 0 to 4 have labels; any other value leaves the value part as a bare "*3".
		switch (game.work.main.MainGameScreen.defaultLayer)
		{
		case 0:
			buff.append("全部显示");
			break;
		case 1:
			buff.append("不显名字");
			break;
		case 2:
			buff.append("不显宠物");
			break;
		case 3:
			buff.append("全部屏蔽");
			break;
		case 4:
			buff.append("自动屏蔽");
			break;
		}
		menu.replaceLastItem(buff.toString());
		buff.setLength(0);

		buff.append("*9");
		buff.append("地图NPC显示");
		menu.addLine(buff.toString());
		buff.setLength(0);
		if (game.work.main.GameSettings.showMapNpc)
		{
			buff.append("*3");
			buff.append("[开]");
		}
		else
		{
			buff.append("*2");
			buff.append("[关]");
		}
		menu.replaceLastItem(buff.toString());
		buff.setLength(0);

		buff.append("*9");
		buff.append("战斗名字显示");
		menu.addLine(buff.toString());
		buff.setLength(0);
		if (game.work.main.GameSettings.showBattleNames)
		{
			buff.append("*3");
			buff.append("[开]");
		}
		else
		{
			buff.append("*2");
			buff.append("[关]");
		}
		menu.replaceLastItem(buff.toString());
		buff.setLength(0);

		buff.append("*9");
		buff.append("游戏帮助");
		menu.addLine(buff.toString());
		buff.setLength(0);
		if (game.work.main.GameSettings.showHelp)
		{
			buff.append("*3");
			buff.append("[开]");
		}
		else
		{
			buff.append("*2");
			buff.append("[关]");
		}
		menu.replaceLastItem(buff.toString());
		buff.setLength(0);

		buff.append("*9");
		buff.append("显示系统时间");
		menu.addLine(buff.toString());
		buff.setLength(0);
		if (game.work.main.GameSettings.showClock)
		{
			buff.append("*3");
			buff.append("[开]");
		}
		else
		{
			buff.append("*2");
			buff.append("[关]");
		}
		menu.replaceLastItem(buff.toString());
		buff.setLength(0);

		buff.append("*9");
		buff.append("显示战斗外快捷键");
		menu.addLine(buff.toString());
		buff.setLength(0);
		if (game.work.main.GameSettings.outerShortcuts)
		{
			buff.append("*3");
			buff.append("[开]");
		}
		else
		{
			buff.append("*2");
			buff.append("[关]");
		}
		menu.replaceLastItem(buff.toString());
		buff.setLength(0);

		buff.append("*9");
		buff.append("显示战斗内快捷键");
		menu.addLine(buff.toString());
		buff.setLength(0);
		if (game.work.main.GameSettings.innerShortcuts)
		{
			buff.append("*3");
			buff.append("[开]");
		}
		else
		{
			buff.append("*2");
			buff.append("[关]");
		}
		menu.replaceLastItem(buff.toString());
		buff.setLength(0);

		// Rows 8 and 9 carry no value, because onChildDetached opens other windows for them.
		buff.append("*9");
		buff.append("自动战斗设置");
		menu.addLine(buff.toString());
		buff.setLength(0);

		buff.append("*9");
		buff.append("系统快捷键设置");
		menu.addLine(buff.toString());
		buff.setLength(0);

		buff.append("*9");
		buff.append("切磋");
		menu.addLine(buff.toString());
		buff.setLength(0);
		if (game.work.main.GameSettings.sparring)
		{
			buff.append("*3");
			buff.append("[开]");
		}
		else
		{
			buff.append("*2");
			buff.append("[关]");
		}
		menu.replaceLastItem(buff.toString());
		buff.setLength(0);
		// The delete row has a label only, in the *2 prefix.
		buff.append("*2");
		buff.append("删除角色");
		menu.addLine(buff.toString());
		buff.setLength(0);
	}

	/**
	 * Instantiates a new system panel.
	 */
	public SettingsPanel()
	{
	}

	@Override
	public final boolean acceptText(int dialogId, String input)
	{
		// Dialog 0 comes from row 11. Only the exact input 确认 sends command 26; any other input
		// shows an error label, and true is returned either way.
		if (dialogId == 0)
		{
			if (input.equals("确认"))
			{
				game.work.main.PacketHandler.sendCommand((short) 26, 0);
			}
			else
			{
				pmsj.work.widget.WindowManager.getInstance().createLabel("*2输入错误，不能删除！");
			}
		}
		return true;
	}

	/**
	 * Applies the option chosen for the selected menu item.
	 * 
	 * @param key
	 *            the chosen option
	 */
	@Override
	public final boolean onMenuSelect(String key)
	{
		String option = key;
		// Each option string must match the strings offered in onChildDetached exactly; an unmatched
		// string leaves the setting unchanged. Rows 8, 9 and 11 never reach here.
		switch (menu.getSelectedIndex())
		{
		case 0:
		{
			if (option.equals("1行"))
			{
				game.work.main.MainGameScreen.messageLines = 1;
			}
			else if (option.equals("2行"))
			{
				game.work.main.MainGameScreen.messageLines = 2;
			}
			else if (option.equals("3行"))
			{
				game.work.main.MainGameScreen.messageLines = 3;
			}
			else if (option.equals("4行"))
			{
				game.work.main.MainGameScreen.messageLines = 4;
			}
			else if (option.equals("全屏"))
			{
				game.work.main.MainGameScreen.messageLines = game.work.main.GameCanvas.screenHeight / pmsj.work.data.Colors.lineHeight - 1;
			}
			// The message list is refreshed after any choice on row 0, even one that changed
			// nothing.
			game.work.main.MainGameScreen.getInstance().refreshMessageList();
			break;
		}
		case 1:
		{
			if (option.equals("全部显示"))
			{
				game.work.main.MainGameScreen.defaultLayer = 0;
			}
			else if (option.equals("不显名字"))
			{
				game.work.main.MainGameScreen.defaultLayer = 1;
			}
			else if (option.equals("不显宠物"))
			{
				game.work.main.MainGameScreen.defaultLayer = 2;
			}
			else if (option.equals("全部屏蔽"))
			{
				game.work.main.MainGameScreen.defaultLayer = 3;
			}
			else if (option.equals("自动屏蔽"))
			{
				game.work.main.MainGameScreen.defaultLayer = 4;
			}
			// cycleDisplayMode runs after any choice on row 1.
			pmsj.work.items.Player.getInstance().cycleDisplayMode();
			break;
		}
		case 2:
		{
			if (option.equals("[开]"))
			{
				game.work.main.GameSettings.showMapNpc = true;
			}
			else if (option.equals("[关]"))
			{
				game.work.main.GameSettings.showMapNpc = false;
			}
			break;
		}
		case 3:
		{
			if (option.equals("[开]"))
			{
				game.work.main.GameSettings.showBattleNames = true;
			}
			else if (option.equals("[关]"))
			{
				game.work.main.GameSettings.showBattleNames = false;
			}
			break;
		}
		case 4:
		{
			// 查看 opens window 12 and leaves the help flag as it is.
			if (option.equals("查看"))
			{
				pmsj.work.widget.WindowManager.getInstance().getOrCreateWindow(12);
			}
			else if (option.equals("[开]"))
			{
				game.work.main.GameSettings.showHelp = true;
				// The help flag is also sent to the server, as 1 for on and 0 for off.
				game.work.main.PacketBuilder.sendTwoBytes(1167, (byte) 2, (byte) 1);
			}
			else if (option.equals("[关]"))
			{
				game.work.main.GameSettings.showHelp = false;
				game.work.main.PacketBuilder.sendTwoBytes(1167, (byte) 2, (byte) 0);
			}
			break;
		}
		case 5:
		{
			if (option.equals("[开]"))
			{
				game.work.main.GameSettings.showClock = true;
			}
			else if (option.equals("[关]"))
			{
				game.work.main.GameSettings.showClock = false;
			}
			break;
		}
		case 6:
		{
			if (option.equals("[开]"))
			{
				// The player list is updated only when the flag actually changes, so choosing the
				// current value does nothing.
				if (!game.work.main.GameSettings.outerShortcuts)
				{
					game.work.main.GameSettings.outerShortcuts = true;
					game.work.main.MainGameScreen.getInstance().updatePlayerList();
				}
			}
			else if (option.equals("[关]"))
			{
				if (game.work.main.GameSettings.outerShortcuts)
				{
					game.work.main.GameSettings.outerShortcuts = false;
					game.work.main.MainGameScreen.getInstance().updatePlayerList();
				}
			}
			break;
		}
		case 7:
		{
			if (option.equals("[开]"))
			{
				game.work.main.GameSettings.innerShortcuts = true;
			}
			else if (option.equals("[关]"))
			{
				game.work.main.GameSettings.innerShortcuts = false;
			}
			break;
		}
		case 10:
		{
			if (option.equals("[开]"))
			{
				game.work.main.GameSettings.sparring = true;
			}
			else if (option.equals("[关]"))
			{
				game.work.main.GameSettings.sparring = false;
			}
			break;
		}
		}
		// The rebuild after every choice makes the value column show the new state.
		findFocusable();
		return true;
	}

	/**
	 * Builds the choices.
	 */
	@Override
	protected final void onChildDetached(pmsj.work.widget.Widget who)
	{
		switch (who.index)
		{
		// 23003 is the same value as screenId.
		case 23003:
			// 系统设置菜单
			switch (menu.getSelectedIndex())
			{
			case 0:
			{
				String[] items =
				{ "1行", "2行", "3行", "4行", "全屏" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(items, this);
				break;
			}
			case 1:
			{
				String[] items =
				{ "全部显示", "不显名字", "不显宠物", "全部屏蔽", "自动屏蔽" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(items, this);
				break;
			}
			case 2:
			{
				String[] items =
				{ "[开]", "[关]" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(items, this);
				break;
			}
			case 3:
			{
				String[] items =
				{ "[开]", "[关]" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(items, this);
				break;
			}
			case 4:
			{
				String[] items =
				{ "查看", "[开]", "[关]" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(items, this);
				break;
			}
			case 5:
			{
				String[] items =
				{ "[开]", "[关]" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(items, this);
				break;
			}
			case 6:
			{
				String[] items =
				{ "[开]", "[关]" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(items, this);
				break;
			}
			case 7:
			{
				String[] items =
				{ "[开]", "[关]" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(items, this);
				break;
			}
			case 8:
			{
				// Row 8 opens window 107; row 9 opens window 314 as a ContactPanel and refreshes
				// it.
				pmsj.work.widget.WindowManager.getInstance().getOrCreateWindow(107);
				break;
			}
			case 9:
			{
				ContactPanel panel = (ContactPanel) pmsj.work.widget.WindowManager.getInstance().getOrCreateWindow(314);
				panel.refresh();
				break;
			}
			case 10:
			{
				String[] items =
				{ "[开]", "[关]" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(items, this);
				break;
			}
			case 11:
			{
				// Dialog id 0 here is what acceptText checks for.
				pmsj.work.widget.WindowManager.getInstance().openDialog("*2确认删除请输入 [ 确认 ]", 0, this, 10, "输入“确认”即可删除", 0, "");
				break;
			}
			}
			break;
		}
	}

	/**
	 * Looks up the menu and fills it.
	 */
	@Override
	protected final void init()
	{
		// The menu must be found before findFocusable fills it.
		menu = (pmsj.work.widget.TextPanel) findWidget(screenId);
		setTitle("系统设置");
		findFocusable();
	}

	/**
	 * Save settings.
	 */
	@Override
	protected final void onClose()
	{
		// The values are saved in this order: lines, sparring, battle names, help, layer, inner
		// keys, outer keys, clock, map NPC.
		int lines = game.work.main.MainGameScreen.messageLines;
		boolean sparring = game.work.main.GameSettings.sparring;
		boolean battleNames = game.work.main.GameSettings.showBattleNames;
		boolean help = game.work.main.GameSettings.showHelp;
		int layer = game.work.main.MainGameScreen.defaultLayer;
		boolean innerKeys = game.work.main.GameSettings.innerShortcuts;
		boolean outerKeys = game.work.main.GameSettings.outerShortcuts;
		boolean clock = game.work.main.GameSettings.showClock;
		boolean mapNpc = game.work.main.GameSettings.showMapNpc;
		StringBuffer buff = new StringBuffer();
		try
		{
			// append(boolean) writes true or false, so a saved string looks like
			// "3|true|false|true|0|true|true|false|true"; a failed save is ignored and dismiss
			// still runs.
			core.util.Storage.save("KEY_SYSTEM", buff.append(lines).append("|").append(sparring).append("|").append(battleNames).append("|").append(help).append("|").append(layer).append("|").append(innerKeys).append("|").append(outerKeys).append("|").append(clock).append("|").append(mapNpc).toString());
		}
		catch (Exception e0)
		{
		}
		dismiss();
	}
}

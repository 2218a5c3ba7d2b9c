/*
 * Lists the tasks held in the shared Blacklist.tasks vector, each a ServerInfo read by position: 0
 * sent in detail requests, 1 the name, 2 a status from 0 to 4, 3 the map, 4 and 5 coordinates, 6 a
 * target. init writes a header from two player stats and binds the list and its pager. It then
 * either requests a page from the server or refreshes from what is already loaded, and focusing
 * the list repeats that check. onRefresh draws each task as an icon and name plus a status text,
 * and detaching the list opens a menu chosen by status, which onMenuSelect handles.
 */
package pmsj.work.panel;

import java.util.Vector;

public final class SpiritTaskWindow extends pmsj.work.widget.Screen {
	private pmsj.work.widget.TextPanel headerPanel;
	private pmsj.work.widget.TextPanel taskList;
	private pmsj.work.widget.Pager pager;
	private final int headerId = 301003, listId = 301002;
	private final byte statusUnavailable = 0, statusAvailable = 1, statusInProgress = 2, statusFinished = 3, statusDelivered = 4;
	/**
	 * Static, so it is shared by every instance. It is passed to the pager only when positive.
	 */
	public static int taskTotal = 0;

	public SpiritTaskWindow() {
	}

	private void findFocusable() {
		if (taskTotal > 0)
			this.pager.setTotal(taskTotal);
	}

	/**
	 * True when nothing is loaded or pager.isVisible is true for the loaded count. Both callers
	 * then request a page instead of refreshing.
	 */
	private boolean checkTaskList() {
		if (pmsj.work.items.Blacklist.tasks.size() == 0)
			return true;
		return this.pager.isVisible(pmsj.work.items.Blacklist.tasks.size());
	}

	/**
	 * Sends opcode 1403 byte 50 with the pager's page count and page size narrowed to bytes, then
	 * waits for the reply.
	 */
	private void showTaskDialog() {
		game.work.main.PacketBuilder.sendThreeBytes(1403, (byte) 50, (byte) this.pager.getPageCount(),
				(byte) this.pager.getPageSize());
		game.work.main.GameCanvas.setWaiting(true, false);
	}

	@Override
	public final boolean onMenuSelect(final String s) {
		final core.util.ServerInfo task = (core.util.ServerInfo) pmsj.work.items.Blacklist.tasks
				.elementAt(this.taskList.getSelectedIndex());
		if (s.equals("\u4efb\u52a1\u8bf4\u660e")) {
			game.work.main.PacketBuilder.sendByteAndInt(1403, (byte) 52, task.getInt(0));
			game.work.main.GameCanvas.setWaiting(true, false);
		} else if (s.equals("\u9886\u53d6\u4efb\u52a1") || s.equals("\u63d0\u4ea4\u4efb\u52a1")) {
			final int mapId = task.getInt(3);
			// A map id of 0 or the current map means travel starts locally. Otherwise the server is
			// asked, with the coordinates narrowed to bytes.
			if (mapId == 0 || pmsj.work.items.Player.getInstance().getMapId() == mapId) {
				pmsj.work.items.PlayerData.getInstance().pendingTarget = task.getInt(6);
				pmsj.work.items.PlayerData.getInstance().travelTo(task.getInt(4), task.getInt(5), true);
				// After local travel the window closes only when PlayerData reports the task
				// ready; the remote branch always closes it.
				if (pmsj.work.items.PlayerData.getInstance().isTaskReady())
					dismiss();
			} else {
				game.work.main.PacketBuilder.sendByteIntTwoBytes(1145, (byte) 0, mapId,
						(byte) task.getInt(4), (byte) task.getInt(5));
				dismiss();
				pmsj.work.widget.WindowManager.getInstance().closeForTravel();
				game.work.main.GameCanvas.setWaiting(true, false);
			}
		}
		return true;
	}

	@Override
	public final void onRefresh() {
		this.taskList.clearItems();
		final int size = pmsj.work.items.Blacklist.tasks.size();
		for (int i = 0; i < size; ++i) {
			final core.util.ServerInfo task = (core.util.ServerInfo) pmsj.work.items.Blacklist.tasks
					.elementAt(i);
			// Statuses 0 and 1 share one icon and one text and differ only in prefix code. Status
			// 4 gets text but no icon, and values outside 0 to 4 get neither.
			final int status = task.getInt(2);
			final StringBuffer sb = new StringBuffer();
			if (status == 3)
				sb.append(pmsj.work.data.TextLayout.formatId(911613, 9));
			else if (status == 0 || status == 1) sb.append(pmsj.work.data.TextLayout.formatId(911613, 10));
			else if (status == 2) sb.append(pmsj.work.data.TextLayout.formatId(911613, 5));
			sb.append("*9");
			sb.append(task.getString(1));
			this.taskList.addLine(sb.toString());
			// The buffer is reused for the second column, which replaces the row's last item.
			sb.setLength(0);
			switch (status) {
			case 0:
				sb.append("*2");
				sb.append("\u672A\u9886\u53D6");
				break;
			case 1:
				sb.append("*6");
				sb.append("\u672A\u9886\u53D6");
				break;
			case 2:
				sb.append("*9");
				sb.append("\u672A\u5B8C\u6210");
				break;
			case 3:
				sb.append("*3");
				sb.append("\u5DF2\u5B8C\u6210");
				break;
			case 4:
				sb.append("*1");
				sb.append("\u5DF2\u4EA4\u4ED8");
				break;
			}
			this.taskList.replaceLastItem(sb.toString());
		}
		this.taskList.validateSelection();
		findFocusable();
	}

	@Override
	protected final void onChildDetached(final pmsj.work.widget.Widget w) {
		if (w.index == 301002) {
			final int selectedIndex = this.taskList.getSelectedIndex();
			if (selectedIndex < pmsj.work.items.Blacklist.tasks.size()) {
				final int status = ((core.util.ServerInfo) pmsj.work.items.Blacklist.tasks
						.elementAt(selectedIndex)).getInt(2);
				// Statuses 1 and 3 put an action before the detail entry, while 0, 2 and 4 offer
				// only the detail entry. Any other value shows no menu.
				String[] array = null;
				if (status == 1)
					array = new String[] { "\u9886\u53D6\u4EFB\u52A1", "\u4EFB\u52A1\u8BF4\u660E" };
				else if (status == 2 || status == 4 || status == 0)
					array = new String[] { "\u4EFB\u52A1\u8BF4\u660E" };
				else if (status == 3) {
					array = new String[] { "\u63D0\u4EA4\u4EFB\u52A1", "\u4EFB\u52A1\u8BF4\u660E" };
				}
				if (array != null)
					pmsj.work.widget.WindowManager.getInstance().showStrings(array, this);
			}
		}
	}

	@Override
	protected final void init() {
		setTitle("\u795E\u70BC\u4EFB\u52A1");
		(this.headerPanel = (pmsj.work.widget.TextPanel) findWidget(301003)).addLine("*9\u795E\u70BC\u503C\uFF1A");
		// Shows stat 82 over stat 83, for example "30/100".
		this.headerPanel.replaceLastItem(pmsj.work.items.PlayerData.getInstance().getStat((byte) 82) + "/"
				+ pmsj.work.items.PlayerData.getInstance().getStat((byte) 83));
		this.taskList = (pmsj.work.widget.TextPanel) findWidget(301002);
		this.taskList.addFlags(2);
		this.pager = this.taskList.getPager();
		// Created here when null so the size checks in checkTaskList and onRefresh have a vector
		// to read.
		if (pmsj.work.items.Blacklist.tasks == null)
			pmsj.work.items.Blacklist.tasks = new Vector();
		findFocusable();
		if (checkTaskList())
			showTaskDialog();
		else refresh();
	}

	@Override
	protected final void onChildFocused(final pmsj.work.widget.Widget w) {
		// Focusing the list re-runs the check from init, so another page can be requested.
		if (this.taskList == w && checkTaskList()) showTaskDialog();
	}
}

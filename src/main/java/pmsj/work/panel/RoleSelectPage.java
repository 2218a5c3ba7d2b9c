/*
 * Fills a role grid from roles and offers a menu for the selected row. The menu's commands depend
 * on whether that row holds a role. onMenuSelect sends request 1080 to enter with the role or to
 * create one, then puts the canvas into waiting. findFocusable enters directly with the id stored
 * under "RMS_ROLE_ID" when a listed role has it. handleKeyAction removes a role by id and redraws.
 * onClose sends 1003 and restarts the dispatcher.
 */
package pmsj.work.panel;

public final class RoleSelectPage extends pmsj.work.widget.Screen {
	private final int roleListId = 14001;
	/**
	 * Holds the roles; onRefresh, findFocusable and handleKeyAction read it back by grid row
	 * index.
	 */
	pmsj.work.data.PairEnumerator roles;

	public RoleSelectPage() {
		roles = new pmsj.work.data.PairEnumerator();
	}

	private pmsj.work.items.MapUtil getSelectedRole() {
		// The grid's cursor row is cast to byte and used directly as the key into roles.
		byte index = getSelectedIndex();
		return (pmsj.work.items.MapUtil) roles.get(index);
	}

	public final void setRole(int roleId, pmsj.work.items.MapUtil role) {
		roles.put(roleId, role);
	}

	@Override
	public final boolean onMenuSelect(String command) {
		pmsj.work.items.MapUtil role = getSelectedRole();
		// The commands must match the menu labels built in onChildAttached exactly.
		if (command.equals("进入游戏")) {
			// Entering needs a role on the selected row and creating needs an empty row; any other
			// command, such as the second menu item, just returns true.
			if (role != null) {
				game.work.main.PacketBuilder.sendShortAndInt(1080, (short) 0, role.getId());
				game.work.main.GameCanvas.setWaiting(true, true);
			}
		} else if (command.equals("创建角色")) {
			if (role == null) {
				// Window 354 is requested before sub-op 4 is sent, and waiting starts after the
				// send.
				pmsj.work.widget.WindowManager.getInstance().getOrCreateWindow(354);
				game.work.main.PacketBuilder.sendShort(1080, (short) 4);
				game.work.main.GameCanvas.setWaiting(true, true);
			}
		}
		return true;
	}

	@Override
	public final void onRefresh() {
		pmsj.work.widget.Grid grid = (pmsj.work.widget.Grid) findWidget(14001);
		int rows = grid.getRowCount();
		// Each row uses two cells, columnCount * i and the one after it; an empty row gets a
		// placeholder icon and a null detail cell.
		for (int i = 0; i < rows; i++) {
			pmsj.work.items.MapUtil role = (pmsj.work.items.MapUtil) roles.get(i);
			int cell = grid.getColumnCount() * i;
			pmsj.work.widget.ItemSlot slot = new pmsj.work.widget.ItemSlot("",
					grid.getColumnWidth(0), grid.getRowHeight(0));
			if (role == null) {
				// Empty slot: placeholder icon and no details
				slot.setIconWithDefault(new pmsj.work.data.Sprite(
						5831521, 0));
				grid.setCell(slot, cell);
				cell++;
				grid.setCell(null, cell);
			} else {
				slot.setBadge(role.getPortrait());
				grid.setCell(slot, cell);
				pmsj.work.widget.TextPanel panel = new pmsj.work.widget.TextPanel(
						grid.getColumnWidth(1), grid.getRowHeight(1));
				panel.addLine(role.getName());
				// getStat with index 11 supplies the value shown after the first label.
				panel.addLine(new core.util.LabeledText("等级：",
						role.getStat((byte) 11)).toString());
				panel.addLine(new core.util.LabeledText("种族：",
						role.getRace()).toString());
				panel.addLine(new core.util.LabeledText("门派：",
						role.getSect()).toString());
				grid.setCell(panel, cell + 1);
			}
		}
	}

	@Override
	protected final void onChildAttached(pmsj.work.widget.Widget widget) {
		if (14001 == widget.index) {
			if (getSelectedRole() != null) {
				String[] items = new String[] { "进入游戏", "返回" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(items, this);
			} else {
				String[] items = new String[] { "创建角色", "返回" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(items, this);
			}
		}
	}

	@Override
	protected final void init() {
		// When an address is stored, it is split on "|" and its first part becomes the title. If
		// none is stored, serverParts keeps its previous value, so an earlier split can still set
		// the title.
		game.work.main.LoginInfo.serverAddress = core.util.Storage.load("KEY_LOGIN_SERVER");
		if (game.work.main.LoginInfo.serverAddress != null) {
			game.work.main.LoginInfo.serverParts = engine.util.PaintUtil.split(game.work.main.LoginInfo.serverAddress, "|");
		}
		if (game.work.main.LoginInfo.serverParts == null) {
			setTitle("角色选择");
		} else {
			setTitle(game.work.main.LoginInfo.serverParts[0]);
		}
		findWidget(14001).addFlags(260);
	}

	@Override
	protected final void onClose() {
		// Steps run in order: reset status, send 1003 with 0, pause one second (ignoring
		// interruption), restart the dispatcher with an empty message, then close through the
		// superclass.
		game.work.main.Dispatcher.status = 0;
		game.work.main.PacketBuilder.sendInt(1003, 0);
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException interruptedException) {
		}
		game.work.main.Dispatcher.start("");
		super.onClose();
	}

	public final boolean findFocusable() {
		try {
			// A missing or empty id, or one that matches no listed role, restarts the dispatcher
			// with an error and returns false. Any exception, such as a non-numeric id making
			// parseInt throw, returns true without sending anything.
			String roleId = core.util.Storage.load("RMS_ROLE_ID");
			if (roleId == null || roleId.length() == 0) {
				game.work.main.Dispatcher.start("登陆角色失败，请重新登陆");
				return false;
			}
			int selected = Integer.parseInt(roleId);
			int count = ((pmsj.work.widget.Grid) findWidget(14001))
					.getRowCount();
			boolean found = false;
			for (int i = 0; i < count; i++) {
				pmsj.work.items.MapUtil role = (pmsj.work.items.MapUtil) roles
						.get(i);
				if (role != null && selected == role.getId()) {
					found = true;
					break;
				}
			}
			// Mapping not-found to -1 sends it down the same failure path, so a stored id of -1
			// fails even when a role carries that id.
			if (!found) {
				selected = -1;
			}
			if (selected == -1) {
				game.work.main.Dispatcher.start("登陆角色失败，请重新登陆");
				return false;
			}
			game.work.main.PacketBuilder.sendShortAndInt(1080, (short) 0, selected);
			game.work.main.GameCanvas.setWaiting(true, true);
			return true;
		} catch (Exception exception) {
			return true;
		}
	}

	public final byte getSelectedIndex() {
		return (byte) ((pmsj.work.widget.Grid) findWidget(14001))
				.getCursorRow();
	}

	public final void handleKeyAction(int roleId) {
		int count = ((pmsj.work.widget.Grid) findWidget(14001)).getRowCount();
		// Only the first role with a matching id is removed, and the grid is redrawn only when a
		// match is found.
		for (int i = 0; i < count; i++) {
			pmsj.work.items.MapUtil role = (pmsj.work.items.MapUtil) roles.get(i);
			if (role != null && roleId == role.getId()) {
				roles.remove(i);
				refresh();
				break;
			}
		}
	}
}

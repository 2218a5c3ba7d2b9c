/*
 * Keeps a paged list of guild members in step with the server and offers actions on each member.
 * init lays out the header columns and requests the first page. onPacket appends records from type
 * 1 or 4 packets and removes one record on type 3. When the pager reports room, after a removal or
 * when the list gains focus, sendRefresh requests another page and marks the canvas as waiting
 * until a reply clears it. When the member list widget detaches, an action list opens whose picks
 * reach onMenuSelect; kick and abdicate go through confirmation dialogs that onConfirm handles.
 * members and the panel rows share one order, so the panel's selected index picks the record.
 */
package pmsj.work.panel;

import core.util.ByteValue;
import core.util.IntValue;
import engine.util.PaintUtil;
import core.util.ServerInfo;
import core.util.ShortValue;
import java.util.Vector;
import pmsj.work.items.Blacklist;
import pmsj.work.items.MapUtil;
import game.work.main.Dispatcher;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;

public final class GuildMemberListScreen extends Screen {

	private Pager selectionState;
	private TextPanel headerView;
	private TextPanel memberListView;
	private final int headerWindowId = 301003;
	private final int memberListWindowId = 301002;
	/**
	 * Member records in display order: field 0 is the id used for lookup, field 1 the name, field
	 * 2 a duty code, field 3 the value in the level column, and field 4 chooses the row prefix.
	 */
	private Vector members = new Vector(5);
	private final byte nameColumn = 0;
	private final byte dutyColumn = 1;
	private final byte levelColumn = 2;
	private final byte stateColumn = 3;
	private final byte actionColumn = 4;
	final byte zeroOffset = 0;
	final byte oneOffset = 1;
	final byte zeroCount = 0;

	public GuildMemberListScreen() {
	}

	private void removeMember(PacketBuilder packet) {
		// Packet index 2 holds the id to remove and index 1 the new total; an unknown id leaves
		// both the list and the pager untouched.
		short index = this.handleKeyAction(packet.getIntValue(2));
		if (-1 != index) {
			this.members.removeElementAt(index);
			this.selectionState.setTotal(packet.getShort(1));
			// The panel is rebuilt from the remaining records rather than dropping one row, which
			// keeps rows aligned with the indices in members.
			this.memberListView.clearItems();
			if (this.members.size() != 0) {
				int size = this.members.size();

				for (int row = 0; row < size; ++row) {
					ServerInfo info = (ServerInfo) this.members.elementAt(row);
					String string = "*0";
					// A zero in field 4 swaps the *0 prefix for *1 on the name.
					if (info.getInt(4) == 0) {
						string = "*1";
					}

					this.memberListView.addLine(string + info.getString(1));
					// Half the header width is passed, so a width of 240 gives 120.
					this.memberListView.appendWrapped(MapUtil.getDuty(info.getInt(2)),
							this.headerView.width * 3 / 6);
					this.memberListView.replaceLastItem(info.getString(3));
				}
			}

			this.memberListView.validateSelection();
			// After the list shrinks the pager may report room for more rows, and in that case
			// another page is requested.
			if (this.findFocusable()) {
				this.sendRefresh();
			}

		}
	}

	private boolean findFocusable() {
		// Delegates to the pager with the current row count, and its answer decides whether a
		// refresh is sent.
		return this.selectionState.isVisible(this.members.size());
	}

	private void sendRefresh() {
		// Sends subcommand 1 with the pager's page count and page size, each cast to byte so only
		// the low 8 bits go out. The waiting flag set here is cleared in onPacket once records
		// arrive.
		PacketBuilder.sendThreeBytes(1137, (byte) 1, (byte) this.selectionState.getPageCount(),
				(byte) this.selectionState.getPageSize());
		GameCanvas.setWaiting(true, false);
	}

	/** Returns the position of the member with the given id, or -1. */
	private short handleKeyAction(int id) {
		// Linear scan on field 0: a match returns its position at once, and reaching the end gives
		// -1. For ids 7, 9, 4 and id 9 the result is 1.
		short index = 0;
		int size = this.members.size();

		while (true) {
			if (index < size) {
				if (id != ((ServerInfo) this.members.elementAt(index)).getInt(0)) {
					++index;
					continue;
				}
			} else {
				index = -1;
			}

			return index;
		}
	}

	@Override
	public final void onPacket(PacketBuilder packet) {
		switch (packet.getByte(0)) {
			case 1:
			case 4: {
				// Layout: index 1 is the total, index 2 the record count, then that many records
				// of equal length starting at index 3.
				short total = packet.getShort(1);
				byte count = packet.getByte(2);
				int fieldCount;
				if (count > 0) {
					// Record length comes from the remaining values. For example, 13 values with a
					// count of 2 give (13-3)/2 = 5, so the records start at 3 and 8. A count of
					// zero or below skips the loop.
					fieldCount = (packet.values.size() - 3) / count;
				} else {
					fieldCount = 0;
				}

				for (int row = 0; row < count; ++row) {
					int start = fieldCount * row + 3;
					ServerInfo info = packet.copyRange(fieldCount, start);
					// Records whose id is already listed are skipped, so a repeated page adds no
					// duplicate rows; the total is updated only when a new record is added.
					if (-1 == this.handleKeyAction(info.getInt(0))) {
						this.selectionState.setTotal(total);
						this.members.addElement(info);
						String string = "*0";
						if (info.getInt(4) == 0) {
							string = "*1";
						}

						this.memberListView.addLine(string + info.getString(1));
						this.memberListView.appendWrapped(string + MapUtil.getDuty(info.getInt(2)),
								this.headerView.width * 3 / 6);
						this.memberListView.replaceLastItem(string + info.getString(3));
					}
				}

				// Clears the waiting state set by sendRefresh, even when every record in the
				// packet was a duplicate.
				GameCanvas.setWaiting(false, false);
				break;
			}
			case 3:
				this.removeMember(packet);
				break;
			default:
				break;
		}

	}

	@Override
	public final boolean onMenuSelect(String s) {
		// This runs before the label is matched, so the list's selected index must point at an
		// existing record.
		ServerInfo info = (ServerInfo) this.members.elementAt(this.memberListView.getSelectedIndex());
		if (s.equals("查看")) {
			WindowManager.getInstance().getOrCreateWindow(317);
			// Subcommand 2 asks for the selected member's details by id.
			PacketBuilder.sendByteAndInt(1137, (byte) 2, info.getInt(0));
		} else if (s.equals("加友")) {
			Dispatcher.prepare();
			Dispatcher.addFriend(info.getInt(0), "");
		} else if (s.equals("私聊")) {
			((ChatScreen) WindowManager.getInstance().getOrCreateWindow(21)).parseTextLines(info.getString(1));
		} else if (s.equals("开除")) {
			StringBuffer stringbuffer = PaintUtil.appendString(null, "您确定要");
			PaintUtil.appendString(stringbuffer, "开除");
			PaintUtil.appendString(stringbuffer, info.getString(1));
			PaintUtil.appendString(stringbuffer, "?");
			// Dialog id 0 makes onConfirm send the kick request.
			WindowManager.getInstance().createDialog(stringbuffer.toString(), 0, this);
		} else if (s.equals("禅位")) {
			// Dialog id 1 routes the answer to the abdication branch of onConfirm.
			WindowManager.getInstance().createDialog(
					"您确定要将帮主之位禅让于*3    " + info.getString(1) + "*0吗？", 1, this);
		}

		return true;
	}

	@Override
	protected final void onChildDetached(Widget widget) {
		// Skipped when the list is empty, because the selected record is read straight away.
		if (widget.index == this.memberListWindowId && this.members.size() > 0) {
			ServerInfo info = (ServerInfo) this.members.elementAt(this.memberListView.getSelectedIndex());
			Vector vector = new Vector(1);
			vector.addElement("查看");
			// The player's own row only offers 查看. Other rows add 加友 unless the member is
			// already a friend, and rank 1000 also gets 开除 and 禅位.
			if (info.getInt(0) != Blacklist.localPlayer.getId()) {
				if (!Blacklist.isFriend(info.getInt(0))) {
					vector.addElement("加友");
				}

				vector.addElement("私聊");
				if (Blacklist.localPlayer.getGuildRank() == 1000) {
					vector.addElement("开除");
					vector.addElement("禅位");
				}
			}

			WindowManager.getInstance().showList(vector, this);
		}
	}

	@Override
	protected final void init() {
		// The header gets three column labels. The pager must be assigned before sendRefresh,
		// which reads its page count and page size.
		this.setTitle("成员管理");
		this.headerView = (TextPanel) this.findWidget(this.headerWindowId);
		this.headerView.addLine("名称");
		this.headerView.addCentered("职务");
		this.headerView.replaceLastItem("等级");
		this.memberListView = (TextPanel) this.findWidget(this.memberListWindowId);
		this.memberListView.addFlags(2);
		this.selectionState = this.memberListView.getPager();
		this.sendRefresh();
	}

	@Override
	public final void onConfirm(int dialogId) {
		ServerInfo info = (ServerInfo) this.members.elementAt(this.memberListView.getSelectedIndex());
		if (dialogId == 0) {
			// The kick request repeats the current page count and page size together with the
			// member id.
			PacketBuilder.sendFourRefs(1107, new ShortValue((short) 4),
					new ByteValue((byte) this.selectionState.getPageCount()),
					new ByteValue((byte) this.selectionState.getPageSize()), new IntValue(info.getInt(0)));
		} else if (dialogId == 1) {
			PacketBuilder.sendShortAndInt(1107, (short) 16, info.getInt(0));
			// After handing over leadership this screen closes and window 318 opens in its place.
			this.dismiss();
			WindowManager.getInstance().getOrCreateWindow(318);
		}

	}

	@Override
	protected final void onChildFocused(Widget widget) {
		// Focus on the member list may leave room for more rows, and when the pager reports that,
		// a page request is sent.
		if (this.memberListView == widget && this.findFocusable()) {
			this.sendRefresh();
		}

	}
}

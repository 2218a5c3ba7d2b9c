/*
 * Lists guild entries page by page from server replies and offers actions on the selected one.
 * findFocusable requests a page using the pager's page count and size and turns on the waiting
 * indicator. onPacket appends each new entry to entries and to applicantList together, skipping
 * ids already held, then clears the indicator. Focusing the list while the pager reports it
 * visible requests another page. Detaching the list opens a four-entry action menu that
 * onMenuSelect handles by indexing entries with the list's selected row.
 */
package pmsj.work.panel;

import java.util.Vector;
import game.work.main.Dispatcher;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;
import core.util.ByteValue;
import core.util.IntValue;
import core.util.ServerInfo;
import core.util.StringValue;

public final class GuildPanel extends Screen {
	private TextPanel guildInfo;
	private Pager pageBar;
	private TextPanel applicantList;
	final int listWidgetId = 301002;
	final int infoWidgetId = 301003;
	private Vector entries = new Vector();
	final int maxRows = 160;

	public GuildPanel() {
	}

	private void findFocusable() {
		// Page count and page size are cast to byte, so a value above 127 wraps to a negative
		// number.
		PacketBuilder.sendThreeBytes(1136, (byte) 1, (byte) this.pageBar.getPageCount(), (byte) this.pageBar.getPageSize());
		GameCanvas.setWaiting(true, false);
	}

	@Override
	public final void onPacket(PacketBuilder packet) {
		int total = packet.getIntField(1);
		int count = packet.getIntField(2);
		// When the reply's count equals the total, flag 8 is added to the list.
		if (count == total) {
			this.applicantList.addFlags(8);
		}

		int stride = 0;
		if (count > 0) {
			// Three header fields come before the records. For example, 15 values with count 4
			// gives stride 3, and the records start at 3, 6, 9 and 12.
			stride = (packet.values.size() - 3) / count;
		}

		this.pageBar.setTotal(total);

		for (int i = 0; i < count; ++i) {
			ServerInfo info = packet.copyRange(stride, 3 + stride * i);
			int id = info.getInt(0);
			boolean found = false;
			int size = this.entries.size();

			// skip entries that were already received
			for (int j = 0; j < size; ++j) {
				if (id == ((ServerInfo) this.entries.elementAt(j)).getInt(0)) {
					found = true;
					break;
				}
			}

			if (!found) {
				this.entries.addElement(info);
				this.applicantList.addLine(info.getString(1));
				// The middle column is half as wide as guildInfo, the same width used for the
				// header row built in init.
				this.applicantList.appendWrapped(info.getString(2), this.guildInfo.width * 3 / 6);
				this.applicantList.replaceLastItem(info.getString(3));
			}
		}

		GameCanvas.setWaiting(false, false);
	}

	final byte kindNone = 0;
	final byte kindApply = 1;
	final byte kindInvite = 2;
	final byte kindBlock = 3;

	@Override
	public final boolean onMenuSelect(String text) {
		int index = this.applicantList.getSelectedIndex();
		// A selection past the stored entries makes every action do nothing.
		if (index < this.entries.size()) {
			ServerInfo info = (ServerInfo) this.entries.elementAt(index);
			int id = info.getInt(0);
			// The join request uses the entry's id, while the view, whisper and friend actions use
			// field 2, the same text shown in the middle column.
			String name = info.getString(2);
			if (text.equals("申请加入")) {
				PacketBuilder.sendShortAndInt(1107, (short) 27, id);
			} else if (text.equals("查看对方")) {
				PacketBuilder.sendThreeRefs(1303, new ByteValue((byte) 2), new IntValue(0), new StringValue(name));
			} else if (text.equals("私       聊")) {
				ChatScreen chat = (ChatScreen) WindowManager.getInstance().getOrCreateWindow(21);
				chat.whisperTo(name);
			} else if (text.equals("加为好友")) {
				Dispatcher.addFriend(0, name);
			}
		}

		return true;
	}

	@Override
	protected final void onChildDetached(Widget widget) {
		if (this.applicantList == widget) {
			String[] labels = new String[] { "申请加入", "查看对方", "私       聊",
					"加为好友" };
			WindowManager.getInstance().showStrings(labels, this);
		}

	}

	@Override
	protected final void init() {
		this.setTitle("帮派");
		this.guildInfo = (TextPanel) this.findWidget(301003);
		this.guildInfo.addLine("帮派");
		this.guildInfo.appendWrapped("帮主", this.guildInfo.width * 3 / 6);
		this.guildInfo.replaceLastItem("人数");
		this.applicantList = (TextPanel) this.findWidget(301002);
		this.applicantList.addFlags(2);
		this.pageBar = this.applicantList.getPager();
		this.findFocusable();
	}

	@Override
	protected final void onChildFocused(Widget widget) {
		if (this.applicantList == widget && this.pageBar.isVisible(this.entries.size())) {
			this.findFocusable();
		}

	}
}

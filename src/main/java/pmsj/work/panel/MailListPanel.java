/*
 * A paged mail list. init requests the first page (command 1500, sub-byte 12, with the pager's
 * page count and page size). 0x0B packets add mails whose ids are not yet in mails, and 0x10
 * packets remove a deleted mail. mails holds ServerInfo records in the same order as the rows of
 * listView, so the selected row index is also an index into mails. AttachmentPanel calls
 * handleKeyAction or scrollUp to change a mail's flag bits, then findFocusable to redraw every
 * row.
 */
package pmsj.work.panel;

import java.util.Vector;

import core.util.IntValue;
import core.util.Pair;
import core.util.ServerInfo;
import pmsj.work.data.TextLayout;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class MailListPanel extends Screen {
	private TextPanel headerLabel;
	private TextPanel listView;
	private Pager listModel;
	private Vector mails;
	private final int headerLabelId = 301003;
	private final int listViewId = 301002;
	private final byte kindZero = 0;
	private final byte kindOne = 1;
	private final byte kindTwo = 2;
	private final byte kindThree = 3;
	private final byte kindFour = 4;
	private final byte kindFive = 5;

	/**
	 * Reads these ServerInfo fields: 3 for the first column, 4 for the second column and 5 for the
	 * flags. Bit 0x2 wins over bit 0x1: flags of 3 give colour 9 plus the formatted tag, 1 gives
	 * colour 1, and 0 gives colour 0.
	 */
	private void renderMail(final ServerInfo serverInfo) {
		final int flags = serverInfo.getInt(5);
		final StringBuffer stringBuffer = new StringBuffer();
		int color;
		String formatId;
		if ((flags & 0x2) != 0x0) {
			color = 9;
			formatId = TextLayout.formatId(3720000, 0);
		}
		else if ((flags & 0x1) != 0x0) {
			color = 1;
			formatId = null;
		}
		else {
			color = 0;
			formatId = null;
		}
		stringBuffer.append("*").append(color).append(serverInfo.getString(3));
		if (formatId != null) {
			stringBuffer.append(' ').append(formatId);
		}
		this.listView.addLine(stringBuffer.toString());
		stringBuffer.setLength(0);
		stringBuffer.append("*").append(color).append(serverInfo.getString(4));
		// The second column is set on the row just added, through replaceLastItem, the same way
		// init fills the header's two columns.
		this.listView.replaceLastItem(stringBuffer.toString());
		stringBuffer.setLength(0);
	}

	/**
	 * Returns true when mails is null or empty; otherwise it returns what the pager's isVisible
	 * gives for the current mail count. Its callers use it to decide whether to request another
	 * page.
	 */
	private boolean hasItems() {
		return this.mails != null && this.mails.size() != 0 ? this.listModel.isVisible(this.mails.size()) : true;
	}

	private void requestList() {
		PacketBuilder.sendThreeBytes(1500, (byte)12, (byte)this.listModel.getPageCount(), (byte)this.listModel.getPageSize());
		// Puts the canvas into its waiting state while the request is in flight.
		GameCanvas.setWaiting(true, false);
	}

	/**
	 * Linear search that returns the index of the first mail whose field 0 equals mailId, or -1
	 * when there is none.
	 */
	private int scrollDown(final int mailId) {
		int index = -1;
		for (int i = 0; i < this.mails.size(); ++i) {
			if (mailId == ((ServerInfo)this.mails.elementAt(i)).getInt(0)) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	public final void onPacket(final PacketBuilder par) {
		switch (par.getByte(0)) {
			case 0x0B: {
				final short total = par.getShort(1);
				final byte count = par.getByte(2);
				if (count > 0) {
					// Each record takes an equal share of the values after the 3 header fields.
					// For example, 15 values and a count of 2 give a record size of 6, with
					// records starting at offsets 3 and 9. A count of 0 or less leaves both the
					// total and the list unchanged.
					final int recordSize = (par.values.size() - 3) / count;
					this.listModel.setTotal(total);
					for (int i = 0; i < count; ++i) {
						final ServerInfo mail = par.copyRange(recordSize, i * recordSize + 3);
						// Mails already present are skipped, so a page that is received twice adds
						// no duplicate rows.
						if (-1 == this.scrollDown(mail.getInt(0))) {
							this.mails.addElement(mail);
							this.renderMail(mail);
						}
					}
					break;
				}
				break;
			}
			case 0x10: {
				// Field 2 is the deleted mail's id and field 1 the new total. An id that is not in
				// the list is ignored.
				final int index = this.scrollDown(par.getIntValue(2));
				if (-1 != index) {
					this.mails.removeElementAt(index);
					this.listModel.setTotal(par.getShort(1));
					// All rows are redrawn after the removal so they stay in line with mails, and
					// the selection is then checked against the shorter list.
					this.findFocusable();
					this.listView.validateSelection();
					if (this.hasItems()) {
						this.requestList();
						break;
					}
					break;
				}
				break;
			}
		}
	}

	@Override
	public final boolean onMenuSelect(final String s) {
		// Assumes the selected index is within mails; onChildDetached offers this menu only in
		// that case.
		final ServerInfo serverInfo = (ServerInfo)this.mails.elementAt(this.listView.getSelectedIndex());
		if (s.equals("\u67e5\u770b")) {
			PacketBuilder.sendByteAndInt(1500, (byte)13, serverInfo.getInt(0));
		}
		else if (s.equals("\u5220\u9664")) {
			// The delete request goes out directly only when bit 0x1 is set and bit 0x2 is clear;
			// any other flags first show a confirm dialog, whose answer comes back through
			// onConfirm.
			if ((serverInfo.getInt(5) & 0x1) != 0x0 && (serverInfo.getInt(5) & 0x2) == 0x0) {
				PacketBuilder.sendByteAndInt(1500, (byte)16, serverInfo.getInt(0));
			}
			else {
				WindowManager.getInstance().createDialog("*2\u6b64\u4fe1\u4ef6\u53ef\u80fd\u542b\u6709\u9644\u5e26\u7269\u54c1\uff0c\u60a8\u786e\u5b9a\u8981\u5220\u9664\u4e48\uff1f", 0, this);
			}
		}
		return true;
	}

	@Override
	protected final void onChildDetached(final Widget widget) {
		if (this.listView == widget && this.listView.getSelectedIndex() < this.mails.size()) {
			WindowManager.getInstance().showStrings(new String[] { "\u67e5\u770b", "\u5220\u9664" }, this);
		}
	}

	@Override
	protected final void init() {
		this.headerLabel = (TextPanel)findWidget(301003);
		(this.listView = (TextPanel)findWidget(301002)).addFlags(0x3);
		this.listModel = this.listView.getPager();
		this.mails = new Vector();
		this.headerLabel.clearItems();
		this.headerLabel.addLine("\u65f6\u95f4");
		this.headerLabel.replaceLastItem("\u6709\u6548\u671f");
		this.setTitle("\u90ae\u7bb1");
		this.requestList();
	}

	@Override
	public final void onConfirm(final int button) {
		if (button == 0) {
			// Sends the same delete request as the direct path in onMenuSelect.
			PacketBuilder.sendByteAndInt(1500, (byte)16, ((ServerInfo)this.mails.elementAt(this.listView.getSelectedIndex())).getInt(0));
		}
	}

	@Override
	protected final void onChildFocused(final Widget widget) {
		// Focusing the list may fetch another page, under the same hasItems test used after a
		// deletion.
		if (this.listView == widget && this.hasItems()) {
			this.requestList();
		}
	}

	/**
	 * Rebuilds every row from mails, in list order; flag changes made by the two methods below
	 * appear only after this is called.
	 */
	public final void findFocusable() {
		this.listView.clearItems();
		for (int i = 0; i < this.mails.size(); ++i) {
			this.renderMail((ServerInfo)this.mails.elementAt(i));
		}
	}

	public final void handleKeyAction(final int mailId) {
		for (int i = 0; i < this.mails.size(); ++i) {
			final ServerInfo serverInfo = (ServerInfo)this.mails.elementAt(i);
			if (mailId == serverInfo.getInt(0)) {
				final Pair[] fields = serverInfo.pairs;
				final int flagIndex = 5;
				// Replaces the flag field with a new IntValue that has bit 0x1 set, for example 2
				// becomes 3. Every mail with a matching id is updated.
				fields[flagIndex] = new IntValue(fields[flagIndex].intValue() | 0x1);
			}
		}
	}

	public final void scrollUp(final int mailId) {
		for (int i = 0; i < this.mails.size(); ++i) {
			final ServerInfo serverInfo = (ServerInfo)this.mails.elementAt(i);
			if (mailId == serverInfo.getInt(0)) {
				final Pair[] fields = serverInfo.pairs;
				final int flagIndex = 5;
				// The mask clears only bit 0x2, so for example 3 becomes 1 and the attachment tag
				// disappears on the next redraw.
				fields[flagIndex] = new IntValue(fields[flagIndex].intValue() & 0xFFFFFFFD);
			}
		}
	}
}

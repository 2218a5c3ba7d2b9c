/*
 * Shows a guild summary and an action menu that depends on the local player's guild rank. init
 * binds the menu and the text panel, then fills the menu according to that rank. onPacket rewrites
 * the text panel with six labelled values taken from a packet. A pick in the menu, reported
 * through onChildAttached, opens a submenu, another window or a leave confirmation. Submenu picks
 * come back through onMenuSelect and the confirmation answer through onConfirm.
 */
package pmsj.work.panel;

import engine.util.PaintUtil;
import pmsj.work.items.Blacklist;
import game.work.main.PacketBuilder;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;

public final class GuildInfoScreen extends Screen {

	private ItemList menu;
	private TextPanel textView;
	private final int guildWindowId = 318001;
	private final int memberWindowId = 318002;
	private byte spareIndex = 1;
	private byte nameIndex = 2;
	private byte founderIndex = 3;
	private byte leaderIndex = 4;
	private byte memberCountIndex = 5;
	private byte fundsIndex = 6;
	private byte activityIndex = 7;
	private final byte zeroIndex = 0;
	private final byte oneIndex = 1;

	public GuildInfoScreen() {
	}

	@Override
	public final void onPacket(PacketBuilder packet) {
		// Clearing first makes each packet replace the previous summary instead of appending to
		// it; values at indices 2 through 7 must all be present.
		this.textView.clearItems();
		this.textView.addLine("*9帮派名称：*0" + packet.values.elementAt(this.nameIndex).toString());
		this.textView.addLine("*9帮派创始人：*0" + packet.values.elementAt(this.founderIndex).toString());
		this.textView.addLine("*9现任帮主：*0" + packet.values.elementAt(this.leaderIndex).toString());
		this.textView.addLine("*9帮派成员数：*0" + packet.values.elementAt(this.memberCountIndex).toString());
		this.textView.addLine("*9帮派资金：*0" + packet.values.elementAt(this.fundsIndex).toString());
		this.textView.addLine("*9活跃度:*0" + packet.values.elementAt(this.activityIndex).toString());
		// The height is set only after all six lines are added, so the panel matches the added
		// text.
		this.textView.setHeight(this.textView.getContentHeight());
	}

	@Override
	public final boolean onMenuSelect(String s) {
		// Only these three labels act; any other label, such as the announcement and relation
		// entries, does nothing, and every call returns true.
		if (s.equals("招收成员")) {
			WindowManager.getInstance().setPetState(6);
		} else if (s.equals("成员管理") || s.equals("帮派成员")) {
			WindowManager.getInstance().getOrCreateWindow(315);
		}

		return true;
	}

	@Override
	protected final void onChildAttached(Widget widget) {
		// Only events from the menu widget are handled, and the label selected in it picks the
		// action.
		if (widget.index == this.guildWindowId) {
			String s = this.menu.getSelectedItem();
			// Three labels open a submenu whose choices come back through onMenuSelect, because
			// this screen is passed as the listener.
			String[] objs = new String[0];
			if (s.equals("帮派管理") || s.equals("帮派公告") || s.equals("帮派关系")) {
				if (s.equals("帮派管理")) {
					objs = new String[] { "招收成员", "成员管理" };
				} else if (s.equals("帮派公告")) {
					objs = new String[] { "帮派宗旨", "帮派告示", "帮派大事", "工资查看" };
				} else if (s.equals("帮派关系")) {
					objs = new String[] { "设置同盟", "设置敌对", "解除同盟", "解除敌对" };
				}

				WindowManager.getInstance().showStrings(objs, this);
			} else if (s.equals("申  请  人")) {
				WindowManager.getInstance().getOrCreateWindow(316);
			} else if (s.equals("帮派成员")) {
				WindowManager.getInstance().getOrCreateWindow(315);
			} else if (s.equals("脱离帮派")) {
				StringBuffer stringbuffer = PaintUtil.appendString(null, "您确定要");
				PaintUtil.appendString(stringbuffer, "背叛帮派");
				PaintUtil.appendString(stringbuffer, "?");
				// Dialog id 0 routes the answer to onConfirm, where id 0 sends the leave request.
				WindowManager.getInstance().createDialog(stringbuffer.toString(), 0, this);
			}
		}

	}

	@Override
	protected final void init() {
		this.menu = (ItemList) this.findWidget(this.guildWindowId);
		this.textView = (TextPanel) this.findWidget(this.memberWindowId);
		this.setTitle("帮派信息");
		this.menu.addFlags(8388640);
		this.menu.clearItems();
		String[] objs = null;
		// Rank 200 gets two entries and rank 1000 gets three; any other rank leaves objs null when
		// it is passed to setItems.
		if (Blacklist.localPlayer.getGuildRank() == 200) {
			objs = new String[] { "帮派成员", "脱离帮派" };
		} else if (Blacklist.localPlayer.getGuildRank() == 1000) {
			objs = new String[] { "帮派管理", "申  请  人", "脱离帮派" };
		}

		this.menu.setItems(objs);
	}

	@Override
	public final void onConfirm(int buttonId) {
		if (buttonId == 0) {
			// Packet type 1107 carries subcommand 3 here, and it is sent only for the leave
			// dialog's id 0.
			PacketBuilder.sendShort(1107, (short) 3);
		}
	}
}

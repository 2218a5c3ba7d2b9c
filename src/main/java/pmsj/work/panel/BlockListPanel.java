/*
 * Lists the names in Blacklist.blockedNames and lets the user view or remove one. Activating a
 * valid row opens a view/delete list with this screen as listener. onMenuSelect then either sends
 * request 1303 for that name, or removes it, rebuilds the list and shows a confirmation label.
 */
package pmsj.work.panel;

import java.util.Vector;
import core.util.ByteValue;
import core.util.IntValue;
import core.util.StringValue;
import pmsj.work.items.Blacklist;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class BlockListPanel extends Screen {
	private TextPanel list;
	final int listViewId = 301002;
	final int infoViewId = 301003;
	final byte lookIndex = 2;
	final byte deleteIndex = 1;
	
	private void findFocusable() {
		this.list.clearItems();
		// A null name vector leaves the list empty instead of failing.
		if(Blacklist.blockedNames != null) {
			int size = Blacklist.blockedNames.size();
			if(size > 0) {
				for(short i = 0; i < size; i++) {
					this.list.addLine((String)Blacklist.blockedNames.elementAt(i));
				}
			}
		}
	}
	
	@Override
	public final boolean onMenuSelect(String arg0) {
		// Relies on the selection still indexing blockedNames, which onChildDetached checks before
		// it offers the menu.
		String name = (String)Blacklist.blockedNames.elementAt(this.list.getSelectedIndex());
		if(name != null) {
			if(arg0.equals("查看")) {
				PacketBuilder.sendThreeRefs(1303, new ByteValue((byte)2), new IntValue(0), new StringValue(name));
			} else if(arg0.equals("删除") && Blacklist.removeBlocked(name)) {
				this.findFocusable();
				WindowManager.getInstance().createLabel("已将对方从黑名单中解除");
			}
		}
		return true;
	}
	
	@Override
	protected final void onChildDetached(Widget arg0) {
		switch(arg0.index) {
			case 301002:
				if(Blacklist.blockedNames != null && this.list.getSelectedIndex() < Blacklist.blockedNames.size()) {
					Vector options = new Vector();
					options.addElement("查看");
					options.addElement("删除");
					WindowManager.getInstance().showList(options, this);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected final void init() {
		this.setTitle("黑名单");
		TextPanel header = (TextPanel)this.findWidget(301003);
		header.addLine("人物名称");
		header.replaceLastItem("等级");
		this.list = (TextPanel)this.findWidget(301002);
		this.list.addFlags(2);
		this.findFocusable();
	}
}

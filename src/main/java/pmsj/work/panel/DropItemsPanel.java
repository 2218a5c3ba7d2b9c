/*
 * Shows a list of item rows received from the server, with duplicates removed, and lets the player
 * ask for details of one. A reply with sub-type 34 is split into equal-width records. Each record
 * with a new id is kept in itemRows and gets a matching line in itemList, so a list index is also
 * an index into itemRows. Choosing the single menu entry for a row sends that row's id in a 1032
 * request. init binds itemList and must run before any packet arrives.
 */
package pmsj.work.panel;

import java.util.Vector;
import game.work.main.PacketBuilder;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Equipment;
import pmsj.work.items.Item;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;
import engine.util.PaintUtil;
import core.util.Pair;

public final class DropItemsPanel extends Screen {
	private TextPanel itemList;
	private final int infoListId = 301003;
	private final int itemListId = 301002;
	private Vector itemRows = new Vector();

	public DropItemsPanel() {
	}

	@Override
	public final void onPacket(PacketBuilder packet) {
		switch (packet.getByte(0)) {
		case 34:
			byte count = packet.getByte(1);
			int stride = 0;
			if (count > 0) {
				// Each record takes an equal share of the values after the two header bytes. For
				// example, 15 values with count 3 gives stride 4, records start at 2, 6 and 10,
				// and one leftover value is ignored.
				stride = (packet.values.size() - 2) / count;
			}

			for (int i = 0; i < count; ++i) {
				boolean found = false;
				Pair[] fields = PaintUtil.readPairs(stride, i * stride + 2,
						packet);
				int id = fields[0].intValue();

				// A record whose id is already stored is skipped, so a resent reply adds no
				// duplicate rows.
				for (int j = 0; j < this.itemRows.size(); ++j) {
					if (id == ((Pair[]) this.itemRows
							.elementAt(j))[0].intValue()) {
						found = true;
						break;
					}
				}

				if (!found) {
					this.itemRows.addElement(fields);
					StringBuffer buf = new StringBuffer(TextLayout
							.formatPosition(0, fields[2].intValue(), Item
									.getLevel(fields[0].intValue()), 0)).append(' ')
							.append(
									Equipment.formatName(fields[0].intValue(),
											fields[1].toString()));
					this.itemList.addLine(buf.toString());
					this.itemList.replaceLastItem(fields[3].toString());
				}
			}
		}
	}

	@Override
	public final boolean onMenuSelect(String text) {
		int index = this.itemList.getSelectedIndex();
		// The index check stops a selection past the stored rows from reading beyond itemRows.
		if (index < this.itemRows.size() && text.equals("查看")) {
			Pair[] fields = (Pair[]) this.itemRows.elementAt(index);
			PacketBuilder.getInstance();
			PacketBuilder.sendByteAndInt(1032, (byte) 2, fields[0].intValue());
		}
		return true;
	}

	@Override
	protected final void onChildDetached(Widget widget) {
		if (301002 == widget.index
				&& this.itemList.getSelectedIndex() < this.itemRows.size()) {
			WindowManager.getInstance().showStrings(new String[] { "查看" },
					this);
		}
	}

	@Override
	protected final void init() {
		TextPanel infoList = (TextPanel) this.findWidget(infoListId);
		this.itemList = (TextPanel) this.findWidget(itemListId);
		this.itemList.addFlags(3);
		this.setTitle("可获得的物品");
		infoList.addLine("物品列表");
		infoList.replaceLastItem("剩余");
	}
}

/*
 * Shows a server-driven, paged list under command 1090, keyed by this screen's index and the value
 * given to setValue. setValue sends sub-command 0 and then asks for the first page. onPacket sets
 * the title (reply 0), appends a page while skipping ids already held (reply 1), rewrites one
 * entry's texts (reply 3) or removes an entry (reply 4). Each entry is a Pair array holding an id,
 * three display texts and an underscore-separated list of options. Activating a row shows those
 * options, and choosing one sends sub-command 2.
 */
package pmsj.work.panel;

import java.util.Vector;
import engine.util.PaintUtil;
import core.util.Pair;
import core.util.StringValue;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class TeamListPanel extends Screen {
	private TextPanel view;
	private Vector entries;
	private Pager slots;
	private String[] names;
	
	private final int listViewId = 301002;
	private final int infoViewId = 301003;
	
	/**
	 * Draws one row from slots 1 to 3 of an entry; slot 0 is the id and slot 4 holds the options.
	 */
	private void setEntryTexts(Pair[] arg0) {
		this.view.addLine(arg0[1].toString());
		this.view.addCentered(arg0[2].toString());
		this.view.replaceLastItem(arg0[3].toString());
	}
	
	// Requests the next page of entries from the server.
	private void findFocusable() {
		// Sends the pager's page count and page size, and shows the waiting state until reply 1
		// clears it.
		PacketBuilder.sendByteTwoIntsTwoBytes(1090, (byte)1, this.index, this.getValue(), (byte)this.slots.getPageCount(), (byte)this.slots.getPageSize());
		GameCanvas.setWaiting(true, false);
	}
	
	@Override
	public final void onPacket(PacketBuilder arg0) {
		switch(arg0.getByte(0)) {
			case 0:
				this.setTitle(arg0.getString(2));
				break;
			case 1:
				{
					short total = arg0.getShort(2);
					byte count = arg0.getByte(3);
					// Stops appending once entries reach the announced total. Entries are width
					// values wide after a 4-value header: 19 values with count 3 give width 5,
					// read at offsets 4, 9 and 14.
					if (total != 0 && count != 0 && this.entries.size() < total) {
						int width = (arg0.values.size() - 4) / count;
						this.slots.setTotal(total);
						for (int i = 0; i < count; i++) {
							Pair[] entry = PaintUtil.readPairs(width, i * width + 4, arg0);
							int id = entry[0].intValue();
							int size = this.entries.size();
							int found = 0;
							// A linear search by id sets found to -1 when nothing matches, and
							// only then is the entry added and drawn.
							while (true) {
								if (found >= size) {
									found = -1;
									break;
								}
								if (id == ((Pair[])this.entries.elementAt(found))[0].intValue()) {
									break;
								}
								found++;
							}
							if (-1 == found) {
								this.entries.addElement(entry);
								this.setEntryTexts(entry);
							}
						}
					}
					// The waiting state is cleared whatever the reply held, so a skipped page does
					// not leave it on.
					GameCanvas.setWaiting(false, false);
					break;
				}
			case 3:
				// Reply 3 carries the id at value 2 and the new texts for slots 1 to 4 at values 3
				// to 6.
				for (int i = 0; i < this.entries.size(); i++) {
					Pair[] entry = (Pair[])this.entries.elementAt(i);
					if (arg0.getIntValue(2) == entry[0].intValue()) {
						((StringValue)entry[1]).setText(arg0.getString(3));
						((StringValue)entry[2]).setText(arg0.getString(4));
						((StringValue)entry[3]).setText(arg0.getString(5));
						((StringValue)entry[4]).setText(arg0.getString(6));
						this.entries.setElementAt(entry, i);
					}
				}
				this.refresh();
				break;
			case 4:
				for (int i = 0; i < this.entries.size(); i++) {
					Pair[] entry = (Pair[])this.entries.elementAt(i);
					if (arg0.getIntValue(2) == entry[0].intValue()) {
						this.entries.removeElementAt(i);
					}
				}
				this.refresh();
				break;
			default:
				break;
		}
	}
	
	@Override
	public final boolean onMenuSelect(String arg0) {
		Pair[] entry = (Pair[])this.entries.elementAt(this.view.getSelectedIndex());
		if (entry[4].toString().length() > 0) {
			String[] options = PaintUtil.split(entry[4].toString(), "_");
			for (int i = 0; i < options.length; i++, i = (byte) i) {
				if (arg0.equals(options[i])) {
					PacketBuilder.getInstance();
					// The first int packs both keys: value 7 with index 3 gives 30007. The option
					// is sent by its position in the list.
					PacketBuilder.sendByteTwoIntsByte(1090, (byte)2, this.getValue() + this.index * 10000, entry[0].intValue(), (byte)i);
				}
			}
		}
		return true;
	}
	
	@Override
	public final void refresh() {
		this.view.reset();
		for (int i = 0; i < this.entries.size(); i++) {
			this.setEntryTexts((Pair[])this.entries.elementAt(i));
		}
	}
	
	@Override
	protected final void onChildDetached(Widget arg0) {
		if (arg0.index == 301002 && this.entries.size() > this.view.getSelectedIndex()) {
			Pair[] entry = (Pair[])this.entries.elementAt(this.view.getSelectedIndex());
			this.names = PaintUtil.split(entry[4].toString(), "_");
			if (this.names.length > 0) {
				WindowManager.getInstance().showStrings(this.names, this);
			}
		}
	}
	
	@Override
	protected final void init() {
		this.entries = new Vector();
		TextPanel header = (TextPanel)this.findWidget(301003);
		header.setVisible(false);
		this.view = (TextPanel)this.findWidget(301002);
		this.view.addFlags(3);
		// The header is hidden and the list takes its place, growing by the header's height, so
		// 100 plus 20 gives 120.
		this.view.posX = (short)header.posX;
		this.view.posY = (short)header.posY;
		int height = this.view.height;
		this.view.setHeight(header.height + height);
		this.view.width = this.view.width;
		this.slots = this.view.getPager();
	}
	
	@Override
	protected final void onChildFocused(Widget arg0) {
		// A page is requested when the list gains focus while it is empty, or when the pager's
		// isVisible check passes for the current entry count.
		if ((this.view == arg0) && ((this.entries.size() == 0) || (this.slots.isVisible(this.entries.size())))) {
			this.findFocusable();
		}
	}
	
	@Override
	public final void setValue(int arg0) {
		super.setValue(arg0);
		PacketBuilder.getInstance();
		PacketBuilder.sendByteTwoInts(1090, (byte)0, this.index, arg0);
		this.findFocusable();
	}
}

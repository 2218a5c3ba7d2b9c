/*
 * Lays out a team's members in a three-column grid with columns for name, level and sect. Replies
 * go out as message 1157 and echo the first two header values. Widget 128004 sends sub-op 5 and
 * widget 128005 sends sub-op 4. Sub-op 4 is also sent, and the page closed, when the dispatcher is
 * not initialized. entries keeps the header at index 0, with member rows after it. onPacket also
 * places the info panel and buttons below the grid and sizes the scroll panel, and it relies on
 * init having created entries.
 */
package pmsj.work.panel;

public final class TeamInfoPage extends pmsj.work.widget.Screen {
	private java.util.Vector entries;
	private pmsj.work.widget.TextPanel infoList;
	private pmsj.work.widget.Grid gridPanel;
	private pmsj.work.widget.ItemList scrollPanel;
	private final int titleId = 128001;
	private final int actionOkId = 128004;
	private final int actionCancelId = 128005;
	private final int gridId = 128002;
	private final int infoId = 128003;

	public TeamInfoPage() {
	}

	@Override
	public final void onPacket(game.work.main.PacketBuilder packet) {
		// The header triple starts at packet value 1, the member count byte is value 3, and member
		// i starts at 3i + 4, so member 1 uses values 7 to 9.
		core.util.Pair[] head = engine.util.PaintUtil.readPairs(3, 1, packet);
		if (!game.work.main.Dispatcher.initialized) {
			game.work.main.PacketBuilder.sendByteTwoInts(
					1157, (byte) 4, head[0].intValue(), head[1].intValue());
			dismiss();
			return;
		}
		entries.addElement(head);
		for (int i = 0; i < packet.getByte(3); i++) {
			core.util.Pair[] row = engine.util.PaintUtil.readPairs(3, i * 3 + 4, packet);
			entries.addElement(row);
		}
		// The number of rows shown comes from the third header value of the first entry, not from
		// packet byte 3.
		int count = ((core.util.Pair[]) entries.elementAt(0))[2].intValue();
		String[] names = new String[count];
		String[] mapNames = new String[count];
		short[] levels = new short[count];
		short[] guilds = new short[count];
		// Header row plus one row per member, three columns each
		gridPanel.resize((count + 1) * 3);
		// The layout chains downward: the info panel sits under the grid, both buttons sit under
		// the info panel, and the scroll height runs from the grid top to widget 128005's bottom
		// edge plus 5.
		infoList.posY = (short) (gridPanel.posY + gridPanel.height);
		findWidget(128005).posY = findWidget(
				128004).posY = (short) (infoList.posY + infoList.height);
		scrollPanel.height = findWidget(
				128005).getBottomEdge() - gridPanel.posY + 5;
		for (int i = 0; i < count; i++) {
			core.util.Pair[] row = (core.util.Pair[]) entries.elementAt(i + 1);
			names[i] = row[0].toString();
			levels[i] = (short) row[1].intValue();
			guilds[i] = (short) row[2].intValue();
		}
		for (int i = 0; i < count; i++) {
			mapNames[i] = pmsj.work.items.MapUtil.getSect(
					guilds[i]);
		}
		int cellCount = gridPanel.getCellCount();
		int levelIndex = 0;
		int guildIndex = 0;
		int nameIndex = 0;
		int phase = 0;
		// Cell n goes to column n % 3. Each column's counter starts at 0 for the heading and then
		// selects member counter - 1. With 2 members, cells 3 to 5 show member 0 and cells 6 to 8
		// show member 1.
		for (int n = 0; n < cellCount; n++) {
			switch (phase % 3) {
			case 0:
				pmsj.work.widget.ItemSlot slot = nameIndex == 0 ? new pmsj.work.widget.ItemSlot(
						"名称", pmsj.work.data.Colors.palette[9])
						: new pmsj.work.widget.ItemSlot(
								names[nameIndex - 1], pmsj.work.data.Colors.palette[9]);
				gridPanel.setCell(slot, phase);
				nameIndex++;
				break;
			case 1:
				slot = levelIndex == 0 ? new pmsj.work.widget.ItemSlot(
						"等级", pmsj.work.data.Colors.palette[9])
						: new pmsj.work.widget.ItemSlot(levels[levelIndex - 1]
								+ "", pmsj.work.data.Colors.palette[9]);
				gridPanel.setCell(slot, phase);
				levelIndex++;
				break;
			case 2:
				slot = guildIndex == 0 ? new pmsj.work.widget.ItemSlot(
						"门派", pmsj.work.data.Colors.palette[9])
						: new pmsj.work.widget.ItemSlot(mapNames[guildIndex - 1],
								pmsj.work.data.Colors.palette[9]);
				gridPanel.setCell(slot, phase);
				guildIndex++;
			}
			phase++;
		}
	}

	@Override
	protected final void onChildDetached(pmsj.work.widget.Widget widget) {
		int id = widget.index;
		if (id == 128004) {
			// Both actions read the stored header, so they need a packet to have arrived first.
			core.util.Pair[] head = (core.util.Pair[]) entries.elementAt(0);
			game.work.main.PacketBuilder.getInstance();
			game.work.main.PacketBuilder.sendByteTwoInts(
					1157, (byte) 5, head[0].intValue(), head[1].intValue());
			dismiss();
		} else if (id == 128005) {
			core.util.Pair[] head = (core.util.Pair[]) entries.elementAt(0);
			game.work.main.PacketBuilder.sendByteTwoInts(
					1157, (byte) 4, head[0].intValue(), head[1].intValue());
			dismiss();
		}
	}

	@Override
	protected final void init() {
		infoList = (pmsj.work.widget.TextPanel) findWidget(128003);
		infoList.addFlags(8388608);
		gridPanel = (pmsj.work.widget.Grid) findWidget(128002);
		scrollPanel = (pmsj.work.widget.ItemList) findWidget(128001);
		scrollPanel.addFlags(512);
		entries = new java.util.Vector();
		gridPanel.addFlags(324);
		addFlag((byte) 8);
	}
}

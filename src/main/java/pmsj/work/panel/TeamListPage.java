/*
 * onPacket rebuilds four parallel arrays (type, name, flag and id) from the packet, then calls
 * refresh. onRefresh adds centered name lines to teamList for rows whose id matches one of the
 * checked values. init adds the two headings and looks up teamList, so it must run before any
 * refresh.
 */
package pmsj.work.panel;

/**
 * Lists matches as pairs of centered lines under the side A and side B headings set in initialize.
 */
public final class TeamListPage extends pmsj.work.widget.Screen {
	private pmsj.work.widget.TextPanel teamList;
	private byte[] rowTypes;
	private String[] rowNames;
	private byte[] rowFlags;
	private int[] rowIds;
	final int teamListId = 301002;
	final int titleId = 301003;
	private byte activeFlag = 1;

	public TeamListPage() {
	}

	@Override
	public final void onPacket(game.work.main.PacketBuilder packet) {
		// The count is byte 0. Row i reads a byte at 3i, a string at 3i + 1, a byte at 3i + 2 and
		// an int at 3 + 3i, so row 1 reads values 3, 4, 5 and the int at 6.
		byte count = packet.getByte(0);
		rowTypes = new byte[count];
		rowNames = new String[count];
		rowFlags = new byte[count];
		rowIds = new int[count];
		for (int i = 0; i < count; i++) {
			rowTypes[i] = packet.getByte(i * 3 + 0);
			rowNames[i] = packet.getString(i * 3 + 1);
			rowFlags[i] = packet.getByte(i * 3 + 2);
			rowIds[i] = packet.getIntValue(3 + i * 3);
		}
		refresh();
	}

	@Override
	public final void onRefresh() {
		// kinds[j] equals j + 1, so kinds[0] tests id 1 and kinds[14] tests id 15; the branches
		// check ids 1, 2, 3, 4, 9, 10, 13 and 15.
		int[] kinds = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		for (int i = 0; i < rowNames.length; i++) {
			if (rowNames[i].length() > 10) {
				String shortName = rowNames[i].substring(0, 6) + "...";
			}
			// A matching row adds its own name and then the name at a fixed row. Ids 1 to 4 pair
			// with rows 4 to 7, ids 9 and 10 with rows 10 and 11, and id 13 with row 13. Any id
			// not checked adds nothing.
			if (rowIds[i] == kinds[0]) {
				teamList.addCentered(rowNames[i]);
				teamList.addCentered(rowNames[4]);
				if (rowFlags[i] == activeFlag)
					;
			
			} else
			if (rowIds[i] == kinds[1]) {
				teamList.addCentered(rowNames[i]);
				teamList.addCentered(rowNames[5]);
				if (rowFlags[i] == activeFlag)
					;
			} else
			if (rowIds[i] == kinds[2]) {
				teamList.addCentered(rowNames[i]);
				teamList.addCentered(rowNames[6]);
				if (rowFlags[i] == activeFlag)
					;
			} else
			if (rowIds[i] == kinds[3]) {
				teamList.addCentered(rowNames[i]);
				teamList.addCentered(rowNames[7]);
				if (rowFlags[i] == activeFlag)
					;
			} else
			if (rowIds[i] == kinds[8]) {
				teamList.addCentered(rowNames[i]);
				teamList.addCentered(rowNames[10]);
				if (rowFlags[i] == activeFlag)
					;
			} else
			if (rowIds[i] == kinds[9]) {
				teamList.addCentered(rowNames[i]);
				teamList.addCentered(rowNames[11]);
				if (rowFlags[i] == activeFlag)
					;
			} else
			if (rowIds[i] == kinds[12]) {
				teamList.addCentered(rowNames[i]);
				teamList.addCentered(rowNames[13]);
				if (rowFlags[i] == activeFlag)
					;
			} else
			if (rowIds[i] == kinds[14]) {
				// Id 15 adds a fixed heading line followed by that row's name.
				teamList.addCentered("最后的胜利队伍");
				teamList.addCentered(rowNames[i]);
			}
		}
	}

	@Override
	protected final void init() {
		pmsj.work.widget.TextPanel title = (pmsj.work.widget.TextPanel) findWidget(301003);
		title.addCentered("对阵A方队伍");
		title.addCentered("对阵B方队伍");
		teamList = (pmsj.work.widget.TextPanel) findWidget(301002);
		teamList.addFlags(2);
	}
}

/*
 * Shows up to three upgrade choices. onRefresh draws each non-empty row of innerTable as an icon
 * cell and a text cell. Picking a row with a positive icon opens a confirm dialog. onConfirm with
 * result 0 then sends the chosen row index, together with the id of the character in window 32,
 * and closes the page. selectedIndex carries the choice from onChildAttached to onConfirm.
 * getTable returns this same array, so its contents show on the next refresh.
 */
package pmsj.work.panel;

public final class InnerUpgradePage extends pmsj.work.widget.Screen {
	private final int listId = 140001;
	/**
	 * Three rows of 14 columns: column 0 is a one-based icon (0 marks an empty row), column 1 is
	 * the name, and columns 2k+2 and 2k+3 are the minimum and maximum for attribute k.
	 */
	core.util.Pair[][] innerTable = new core.util.Pair[3][14];
	final byte defaultFlag = 0;
	byte selectedIndex;

	@Override
	public final void onRefresh() {
		pmsj.work.widget.Grid grid = (pmsj.work.widget.Grid) findWidget(140001);
		for (int i = 0; i < innerTable.length; i++) {
			pmsj.work.widget.ItemSlot slot = new pmsj.work.widget.ItemSlot(
					"", 0);
			// The sprite frame is icon - 1, so a stored icon of 5 shows frame 4.
			int icon = innerTable[i][0].intValue();
			if (icon != 0) {
				slot.setIconWithDefault(new pmsj.work.data.Sprite(
						903232, icon - 1));
				// Row i starts at cell columnCount * i; the icon takes that cell and the text
				// panel takes the next one.
				int cell = grid.getColumnCount() * i;
				grid.setCell(slot, cell);
				pmsj.work.widget.TextPanel panel = new pmsj.work.widget.TextPanel(
						grid.getColumnWidth(1), grid.getRowHeight(1));
				StringBuffer buffer = new StringBuffer();
				buffer.append("名称：");
				buffer.append(innerTable[i][1].toString());
				panel.addLine(buffer.toString());
				buffer.setLength(0);
				// Each attribute has a minimum and a maximum column
				for (int k = 0; k < pmsj.work.data.Colors.attrNames.length; k++) {
					int minVal = innerTable[i][k * 2 + 2].intValue();
					int maxVal = innerTable[i][k * 2 + 2 + 1].intValue();
					// An attribute with both bounds 0 gets no line; values are hundredths, so a
					// minVal of 250 prints as 2.5.
					if (minVal != 0 || maxVal != 0) {
						buffer.append(" *0");
						buffer.append(pmsj.work.data.Colors.attrNames[k]);
						buffer.append(pmsj.work.data.Colors.prefixFor(minVal));
						buffer.append(minVal / 100.0F);
						buffer.append("*0~");
						buffer.append(pmsj.work.data.Colors.prefixFor(maxVal));
						buffer.append(maxVal / 100.0F);
						panel.addLine(buffer.toString());
						buffer.setLength(0);
					}
				}
				if (buffer.length() > 0) {
					panel.addLine(buffer.toString());
				}
				cell++;
				grid.setCell(panel, cell);
			}
		}
	}

	@Override
	protected final void onChildAttached(pmsj.work.widget.Widget widget) {
		if (140001 == widget.index) {
			// The cursor row is cast to byte, and the dialog only opens for a row inside the table
			// whose icon is positive.
			selectedIndex = (byte) ((pmsj.work.widget.Grid) widget).getCursorRow();
			if (selectedIndex < innerTable.length
					&& innerTable[selectedIndex][0].intValue() > 0) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("您确定要把当前内丹升级为").append("*9")
						.append(innerTable[selectedIndex][1].toString());
				pmsj.work.widget.WindowManager.getInstance()
						.createDialog(buffer.toString(), 0, this);
			}
		}
	}

	@Override
	protected final void init() {
		setTitle("内丹升级选择");
		findWidget(140001).addFlags(260);
	}

	@Override
	public final void onConfirm(int result) {
		// Only result 0 sends the request, and the page closes only if window 32 and its character
		// are both present.
		if (result == 0) {
			pmsj.work.panel.TabPanel tabPanel = (pmsj.work.panel.TabPanel) pmsj.work.widget.WindowManager
					.getInstance().findById(32);
			if (tabPanel != null) {
				pmsj.work.items.PlayerStats owner = tabPanel.character;
				if (owner != null) {
					game.work.main.PacketBuilder.getInstance();
					game.work.main.PacketBuilder.sendByteIntByte(
							1130, (byte) 11, owner.getId(), selectedIndex);
					dismiss();
				}
			}
		}
	}

	public final core.util.Pair[][] getTable() {
		return innerTable;
	}
}

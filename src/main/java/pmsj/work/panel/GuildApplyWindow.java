/*
 * Shows the applicants stored in the shared ItemPicker.applicants vector as a list and acts on the
 * chosen one. init writes a three-column header, binds the list panel and fills it through
 * findFocusable, which rebuilds the rows from the vector. Detaching the list widget opens a
 * six-entry menu. onMenuSelect sends the packet or opens the screen for the picked entry on the
 * selected applicant, and onConfirm handles the clear-all dialog.
 */
package pmsj.work.panel;

public final class GuildApplyWindow extends pmsj.work.widget.Screen {
	pmsj.work.widget.TextPanel headerPanel, listPanel;
	final int listId = 301002, headerId = 301003;
	final byte dialogClearAll = 1;

	public GuildApplyWindow() {
	}

	/**
	 * Clears listPanel and adds one row per applicant, in vector order. Each row is element 1 as a
	 * line, then an icon from Colors.sectIcons indexed by element 3, placed at half the header
	 * width (width 240 gives 120), then element 2 replacing the row's last item. Each applicant is
	 * a Pair array of at least four entries, and element 0 is the value sent in packets.
	 */
	private void findFocusable() {
		this.listPanel.reset();
		for (int size = pmsj.work.items.ItemPicker.applicants.size(), i = 0; i < size; ++i) {
			final core.util.Pair[] array = (core.util.Pair[]) pmsj.work.items.ItemPicker.applicants
					.elementAt(i);
			this.listPanel.addLine(array[1].toString());
			this.listPanel.addIconLine(pmsj.work.data.Colors.sectIcons[array[3].intValue()], this.headerPanel.width * 3 / 6);
			this.listPanel.replaceLastItem(array[2].toString());
		}
	}

	@Override
	public final boolean onMenuSelect(final String s) {
		// Rows are added in vector order, so the selected row index is also the vector index. The
		// size check skips every action when the index is past the end, for example after the list
		// was emptied.
		final int n = this.listPanel.getSelectedIndex();
		if (n < pmsj.work.items.ItemPicker.applicants.size()) {
			final core.util.Pair[] array = (core.util.Pair[]) pmsj.work.items.ItemPicker.applicants
					.elementAt(n);
			final core.util.IntValue intValue = (core.util.IntValue) array[0];
			final String string = ((core.util.StringValue) array[1]).toString();
			// The first two entries both send opcode 1023 with the applicant's element 0, using
			// sub-codes 7 and 8. Only the second also removes the applicant locally and rebuilds
			// the rows; the first leaves the vector unchanged.
			if (s.equals("\u5141\u8BB8\u52A0\u5165"))
				game.work.main.PacketBuilder.sendShortAndInt(1023, (short) 7, array[0].intValue());
			else if (s.equals("\u62D2\u7EDD\u52A0\u5165")) {
				game.work.main.PacketBuilder.sendShortAndInt(1023, (short) 8, array[0].intValue());
				pmsj.work.items.ItemPicker.removeApplicant(array[0].intValue());
				findFocusable();
			} else if (s.equals("\u67E5\u770B\u5BF9\u65B9"))
				game.work.main.PacketHandler.sendCheckRequest(intValue.value);
			else if (s.equals("\u79c1       \u804a"))
				((pmsj.work.panel.ChatScreen) pmsj.work.widget.WindowManager.getInstance().getOrCreateWindow(0x15))
						.whisperTo(string);
			else if (s.equals("\u52A0\u4E3A\u597D\u53CB"))
				game.work.main.Dispatcher.addFriend(intValue.value, string);
			else if (s.equals("\u5168\u90E8\u6E05\u7A7A"))
				pmsj.work.widget.WindowManager.getInstance().createDialog(
						"\u6E05\u7A7A\u5217\u8868\u5168\u90E8\u7533\u8BF7?", 1, this);
		}
		return true;
	}

	@Override
	public final void onRefresh() {
		findFocusable();
	}

	@Override
	protected final void onChildDetached(final pmsj.work.widget.Widget w) {
		// Only the list widget (301002, the same value as listId) opens the menu. Its strings must
		// match the ones onMenuSelect compares exactly, including the spaces padding the fourth
		// entry.
		switch (w.index) {
		case 301002:
			final String[] strings = { "\u5141\u8BB8\u52A0\u5165", "\u62D2\u7EDD\u52A0\u5165",
					"\u67E5\u770B\u5BF9\u65B9", "\u79c1       \u804a",
					"\u52A0\u4E3A\u597D\u53CB", "\u5168\u90E8\u6E05\u7A7A" };
			pmsj.work.widget.WindowManager.getInstance().showStrings(strings, this);
			break;
		}
	}

	@Override
	protected final void init() {
		setTitle("\u7533\u8BF7\u5217\u8868");
		(this.headerPanel = (pmsj.work.widget.TextPanel) findWidget(301003)).addLine("\u540D\u79F0");
		this.headerPanel.addCentered("\u95E8\u6D3E");
		this.headerPanel.replaceLastItem("\u7B49\u7EA7");
		(this.listPanel = (pmsj.work.widget.TextPanel) findWidget(301002)).addFlags(2);
		findFocusable();
	}

	@Override
	public final void onConfirm(final int result) {
		// Result 1 comes from the dialog created by the last menu entry. It sends sub-code 9 and
		// empties both the shared vector and the panel, so later selections fail the size check in
		// onMenuSelect.
		switch (result) {
		case 1:
			game.work.main.PacketBuilder.sendShort(1023, (short) 9);
			pmsj.work.items.ItemPicker.applicants.removeAllElements();
			this.listPanel.reset();
			break;
		}
	}
}

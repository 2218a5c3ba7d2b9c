package pmsj.work.panel;

import game.work.main.MyMidlet;

/**
 * Message page: sub-op 8 sets the text from value 2, and value 1 decides whether the third button
 * can take focus; sub-op 1 shows its text as a label.
 */
public final class TeamSwapPage extends pmsj.work.widget.Screen {
	private pmsj.work.widget.TextPanel infoText;
	private final int firstPanelId = 395001;
	private final int secondPanelId = 395002;
	private final int thirdPanelId = 395003;
	private final int fourthPanelId = 395004;
	private final int fifthPanelId = 395005;
	private final byte buttonIndex = 6;

	public TeamSwapPage() {
	}

	@Override
	public final void onPacket(game.work.main.PacketBuilder packet) {
		switch (packet.getByte(0)) {
		case 8:
			infoText.reset();
			String text = packet.getString(2);
			if (infoText.addSplitLines(text)) {
				infoText.removeFlags(8388608);
			} else {
				infoText.addFlags(8388608);
			}
			infoText.appendSpacer();
			// Place the buttons below the text and fit the page height
			pmsj.work.widget.Widget secondPanel = findWidget(395002);
			// Buttons sit two per row. The first row is 6 px below the text and the second 6 px
			// below it. The page height runs from the text top to the last button plus 12.
			secondPanel.posY = (short) (infoText.getBottomEdge() + 6);
			findWidget(395003).posY = (short) (infoText.getBottomEdge() + 6);
			findWidget(395004).posY = (short) (secondPanel.getBottomEdge() + 6);
			pmsj.work.widget.Widget fifthPanel = findWidget(395005);
			fifthPanel.posY = (short) (secondPanel.getBottomEdge() + 6);
			setHeight(fifthPanel.getBottomEdge() - infoText.posY + 12);
			super.layoutVertically();
			pmsj.work.widget.Widget thirdPanel = findWidget(395003);
			if (packet.getByte(1) > 0) {
				thirdPanel.setFocusable(true);
			} else {
				thirdPanel.setFocusable(false);
			}
			break;
		case 1:
			// 补充福缘 (395002) is answered with the 福缘 value line {Byte 1, Str text}.
			pmsj.work.widget.WindowManager.getInstance().createLabel(packet.getString(1));
			break;
		}
	}

	@Override
	protected final void layoutVertically() {
		super.layoutVertically();
	}

	@Override
	protected final void onChildDetached(pmsj.work.widget.Widget widget) {
		switch (widget.index) {
		case 395002:
			game.work.main.PacketBuilder.sendByte(1054,
					(byte) 4);
			break;
		case 395003:
			// There is no break here: after sending, this falls through and closes the page like
			// 395005.
			game.work.main.PacketBuilder.sendShort(1010,
					(short) 280);
		case 395005:
			dismiss();
			break;
		case 395004:
			game.work.main.GameCanvas.destroy();
			MyMidlet.instance.exitGame();
			game.work.main.GameCanvas.setWaiting(true, true);
			break;
		}
	}

	@Override
	protected final void init() {
		addFlag((byte) 1);
		infoText = (pmsj.work.widget.TextPanel) findWidget(395001);
		infoText.addFlags(262660);
		// Focus starts on the button that only closes the page.
		selectById(395005);
	}
}

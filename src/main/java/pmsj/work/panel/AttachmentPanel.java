/*
 * Shows one mail's attachment and lets the player extract it. An 0x0E packet fills the labels and
 * the item slot and sets itemId, mailId, extractMode and pending; an 0x0F packet returns the panel
 * to its no-attachment state. While itemId or pending is nonzero, paint blinks an extract button
 * and handleLeftAction sends command 1500 with sub-byte 15 and the mailId. Both packet branches
 * also change flag bits of the same mail in an open MailListPanel (window id 406) and make it
 * redraw its rows. init must run before any packet arrives, because it binds the label fields that
 * onPacket writes to.
 */
package pmsj.work.panel;

import javax.microedition.lcdui.Graphics;

import engine.util.PaintUtil;
import pmsj.work.data.Colors;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Equipment;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class AttachmentPanel extends Screen {
	private TextPanel statusLabel;
	private TextPanel timeLabel;
	private TextPanel validityLabel;
	private ItemSlot extractBar;
	private TextPanel infoText;
	private int itemId;
	private int mailId;
	private byte extractMode;
	private final int validityLabelId = 407001;
	private final int timeLabelId = 407003;
	private final int extractBarId = 407006;
	private final int statusLabelId = 407007;
	private final int infoTextId = 407009;
	private final int extractCommandId = 407012;
	private final byte codeOne = 1;
	private final byte codeTwo = 2;
	private final byte codeThree = 3;
	private final byte codeFour = 4;
	private final byte codeFive = 5;
	private final byte codeSix = 6;
	private final byte codeSeven = 7;
	private final byte codeEight = 8;
	private final byte codeNine = 9;
	private final byte codeTen = 10;
	/**
	 * Set from packet field 10; when nonzero, it keeps the extract button and the left action live
	 * even when itemId is 0.
	 */
	private byte pending;
	private final byte codeZero;
	private final byte codeOneAlt;
	private final byte codeTwoAlt;
	/**
	 * Start time of the current blink cycle, which paint resets every 800 ms.
	 */
	private long lastBlink;

	public AttachmentPanel() {
		this.pending = 0;
		this.lastBlink = System.currentTimeMillis();
		this.codeZero = 0;
		this.codeOneAlt = 1;
		this.codeTwoAlt = 2;
	}

	/**
	 * Splits fullText on "_" and uses only the first two parts, so text with fewer than two parts
	 * throws ArrayIndexOutOfBoundsException. Each part becomes one line, followed by a space and
	 * the string TextLayout.formatId returns.
	 */
	private void parseTextLines(final String fullText) {
		// Resets first, so a repeated packet replaces the two lines instead of adding to them.
		this.infoText.reset();
		final String[] messages = PaintUtil.split(fullText, "_");
		final StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(messages[0]);
		stringBuffer.append(' ');
		stringBuffer.append(TextLayout.formatId(3600000, 0));
		this.infoText.addLine(stringBuffer.toString());
		stringBuffer.setLength(0);
		stringBuffer.append(messages[1]).append(' ').append(TextLayout.formatId(3590000, 0));
		this.infoText.addLine(stringBuffer.toString());
	}

	@Override
	public final void paint(final Graphics graphics, final int x, final int y) {
		super.paint(graphics, x, y);
		if (this.itemId != 0 || this.pending != 0) {
			final int buttonY = GameCanvas.screenHeight - 35;
			// the extract button blinks: visible for the second half of every 800 ms cycle
			if (System.currentTimeMillis() - this.lastBlink > 400L) {
				PaintUtil.drawItemBackground(graphics, 2, buttonY, backLabelWidth + 10, (byte) 1);
				PaintUtil.drawText(graphics, "\u63d0\u53d6", 7, buttonY + (35 - Colors.lineHeight) / 2, 16316576);
			}
			// After 800 ms a new cycle starts. For example, at 500 ms the button is drawn, and at
			// 801 ms it is drawn once more and the timer resets, so it stays hidden for the next
			// 400 ms.
			if (System.currentTimeMillis() - this.lastBlink > 800L) {
				this.lastBlink = System.currentTimeMillis();
			}
		}
	}

	@Override
	public final void onPacket(final PacketBuilder par) {
		switch (par.getByte(0)) {
			// Packet fields: 1 mail id, 2 item id, 3 extract mode, 4 item count, 5 sprite id, 6
			// name, 7 time text, 8 validity text, 9 info text, 10 pending flag.
			case 0x0E: {
				this.mailId = par.getIntValue(1);
				this.itemId = par.getIntValue(2);
				this.extractMode = par.getByte(3);
				// An item id of 0 means there is no attachment item: nothing is selected and the
				// slot is hidden.
				if (this.itemId == 0) {
					this.selectById(-1);
					this.extractBar.setVisible(false);
					this.statusLabel.addLine("\u65e0");
				}
				else {
					this.setLeftLabel("\u63d0\u53d6");
					final int itemCode = par.getIntValue(4);
					this.extractBar.setIconWithDefault(PaintUtil.loadSprite(par.getShort(5)));
					// The same value serves as the slot's count and as the first argument to
					// Equipment.formatName.
					this.extractBar.setCount(itemCode);
					this.selectById(407006);
					this.statusLabel.addLine(Equipment.formatName(itemCode, par.getString(6)));
				}
				this.timeLabel.addLine(par.getString(7));
				this.validityLabel.addLine(par.getString(8));
				this.parseTextLines(par.getString(9));
				this.pending = par.getByte(10);
				if (this.pending != 0) {
					this.setLeftLabel("\u63d0\u53d6");
				}
				// The list may not be open, in which case findById gives null and it is skipped.
				// handleKeyAction sets bit 0x1 in that mail's flags, and findFocusable redraws
				// every row so the new colour shows.
				final MailListPanel mailListPanel = (MailListPanel)WindowManager.getInstance().findById(406);
				if (mailListPanel != null) {
					mailListPanel.handleKeyAction(this.mailId);
					mailListPanel.findFocusable();
					break;
				}
				break;
			}
			// Sent after an extraction: the item, the selection and pending are cleared, so paint
			// stops the button and handleLeftAction stops sending. Only field 2, the info text, is
			// read.
			case 0x0F: {
				this.setLeftLabel("\u64cd\u4f5c");
				this.itemId = 0;
				this.extractBar.resetState();
				this.extractBar.setVisible(false);
				this.selectById(-1);
				this.statusLabel.clearItems();
				this.statusLabel.addLine("\u65e0");
				this.pending = 0;
				this.parseTextLines(par.getString(2));
				final MailListPanel mailListPanel2 = (MailListPanel)WindowManager.getInstance().findById(406);
				if (mailListPanel2 != null) {
					// scrollUp clears bit 0x2 of the mail's flags, so its redrawn row loses the
					// attachment tag.
					mailListPanel2.scrollUp(this.mailId);
					mailListPanel2.findFocusable();
				}
				break;
			}
		}
	}


	@Override
	protected final void onChildDetached(final Widget widget) {
		// 407006 is the extract slot's id, and the action happens only while an item is present.
		// Mode 2 sends command 1127 with sub-byte 17 and opens the pet panel; any other mode views
		// the item through PacketHandler.
		if (widget.index == 407006 && this.itemId != 0) {
			if (this.extractMode == 2) {
				PacketBuilder.sendByteAndInt(1127, (byte)17, this.itemId);
				WindowManager.getInstance();
				WindowManager.openPetPanel(this.itemId);
			}
			else {
				PacketHandler.viewOwnItem(this.itemId);
			}
		}
	}

	@Override
	protected final void init() {
		(this.validityLabel = (TextPanel)findWidget(407001)).addFlags(0x80008);
		this.validityLabel.startScroll();
		this.timeLabel = (TextPanel)findWidget(407003);
		this.extractBar = (ItemSlot)findWidget(407006);
		this.statusLabel = (TextPanel)findWidget(407007);
		this.infoText = (TextPanel)findWidget(407009);
		this.setTitle("\u90ae\u7bb1");
	}

	@Override
	protected final boolean handleLeftAction() {
		// The request is sent only when there is something to extract, but the method always
		// returns true, so the key counts as handled either way.
		if (this.itemId != 0 || this.pending != 0) {
			PacketBuilder.sendByteAndInt(1500, (byte)15, this.mailId);
		}
		return true;
	}
}

/*
 * Shows short messages in a framed box that closes on its own. appendMessage adds text to a text
 * panel, keeps at most 5 lines, resizes the panel to its content and restarts a timer with the
 * given duration. onUpdate clears the panel and dismisses the box once the timer expires, and any
 * unhandled touch or either soft key dismisses it at once. paint draws the background and frame 10
 * pixels beyond the panel on each side and 5 above and below before the children.
 */
package pmsj.work.panel;

import engine.util.PaintUtil;
import core.util.Timer;
import javax.microedition.lcdui.Graphics;
import pmsj.work.data.Colors;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

public final class MessageBox extends Screen {
	private TextPanel inputField;
	private final int inputId = 50001;
	private Timer messageHistory = new Timer();
	final byte maxMessages = 10;

	@Override
	protected final void onUnhandledTouch(int width, int height) {
		this.dismiss();
	}

	public final void appendMessage(String text, int duration) {
		// Empty text is ignored and does not restart the timer.
		if (!text.equals("") && text.length() != 0) {
			if (this.inputField.addSplitLines(text)) {
				this.inputField.removeFlags(8388608);
			}

			// Oldest lines are dropped until 5 remain, e.g. 7 lines lead to two removeFirst calls.
			while (this.inputField.getItemCount() > 5) {
				this.inputField.removeFirst();
			}

			if (this.messageHistory.isExpired()) {
				this.inputField.reset();
			}

			// Height follows the content plus 2, so the frame drawn in paint fits the text.
			this.inputField.resize(0, this.inputField.getContentHeight() + 2);
			// Each message restarts the timer with its own duration, so the box stays as long as
			// the latest message asks.
			this.messageHistory.start(duration);
		}

	}

	@Override
	public final void paint(Graphics graphics, int screenWidth, int screenHeight) {
		// Filled first, so a message over a window's text stays readable.
		PaintUtil.fillRect(graphics, this.inputField.posX - 10, this.inputField.posY - 5, this.inputField.width + 20,
				this.inputField.height + 10, Colors.BG_COLOR);
		PaintUtil.drawFrame(graphics, this.inputField.posX - 10, this.inputField.posY - 5, this.inputField.width + 20,
				this.inputField.height + 10, 2, Colors.BORDER_COLOR);
		super.paint(graphics, screenWidth, screenHeight);
	}

	@Override
	protected final void init() {
		this.addFlag((byte) 8);
		this.inputField = (TextPanel) this.findWidget(50001);
		this.inputField.addFlags(8388608);
	}

	@Override
	protected final void onUpdate() {
		if (this.messageHistory.isExpired()) {
			this.messageHistory.stop();
			this.inputField.reset();
			this.dismiss();
		}

	}

	@Override
	protected final boolean handleLeftAction() {
		this.dismiss();
		return true;
	}

	@Override
	protected final boolean handleRightAction() {
		this.dismiss();
		return true;
	}
}

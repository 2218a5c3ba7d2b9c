/*
 * Displays a block of text inside a frame. parseTextLines appends the text's lines to the text
 * widget and resizes it to its content height plus 2. paint draws a frame reaching 10 pixels past
 * the widget on the left and right and 5 pixels above and below it, then paints the children.
 */
package pmsj.work.panel;

import javax.microedition.lcdui.Graphics;
import pmsj.work.data.Colors;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import engine.util.PaintUtil;

public final class InfoTextPanel extends Screen {
	private TextPanel infoText;
	private final int textWidgetId = 50001;
	final byte textMargin = 10;

	public InfoTextPanel() {
	}

	@Override
	public final void paint(Graphics g, int width, int height) {
		PaintUtil.drawFrame(g, this.infoText.posX - 10, this.infoText.posY - 5,
				this.infoText.width + 20, this.infoText.height + 10, 2,
				Colors.BORDER_COLOR);
		super.paint(g, width, height);
	}

	@Override
	protected final void init() {
		this.addFlag((byte) 8);
		this.infoText = (TextPanel) this.findWidget(50001);
	}

	public final void parseTextLines(String text) {
		this.infoText.addSplitLines(text);
		this.infoText.resize(0, this.infoText.getContentHeight() + 2);
	}
}

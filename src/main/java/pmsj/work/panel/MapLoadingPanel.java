/*
 * A map-loading screen with a progress bar. Each paintChildren call adds progressStep (2) to
 * percent through paintProgress, which caps it at 100. onUpdate calls tryEnterMap every frame;
 * that call closes the screen and sets up the map once percent has reached 100 and the player
 * reports ready. findFocusable sets percent to 100 at once. init must load both images first,
 * because until then paintProgress neither draws nor advances percent.
 */
package pmsj.work.panel;

import javax.microedition.lcdui.Graphics;

import engine.graphics.Drawable;
import engine.graphics.Drawing;
import engine.util.PaintUtil;
import pmsj.work.data.Colors;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import game.work.main.Dispatcher;
import game.work.main.GameCanvas;
import game.work.main.MainGameScreen;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

public final class MapLoadingPanel extends Screen {
	private TextPanel titleLabel;
	private TextPanel hintLabel;
	private Drawable background;
	private Drawable progressImage;
	private int percent;
	private final int titleId = 61001;
	private final int hintId = 61002;
	private final int statusId = 61003;
	private StringBuffer percentText;
	private final byte progressStep = 2;
	private final byte progressStart = 1;

	public MapLoadingPanel() {
		this.percentText = new StringBuffer();
	}

	private void tryEnterMap() {
		// Both conditions are needed: a full bar alone does not enter the map until Player.isReady
		// is true.
		if (this.percent >= 100 && Player.getInstance().isReady()) {
			// The screen is dismissed before the map setup. Any exception from the setup steps is
			// caught and dropped, so a failure there does not reopen the screen.
			this.dismiss();
			try {
				GameCanvas.getInstance().active = false;
				// Clears the shared drawable cache, which also holds this screen's two images,
				// before the game screen is set up.
				Drawing.cache.clear();
				if (!Dispatcher.initialized) {
					Dispatcher.initialized = true;
				}
				Player.getInstance().attach(Blacklist.localPlayer);
				MainGameScreen.getInstance().findFocusable();
				PlayerData.getInstance().resetMoves();
				PlayerData.getInstance().refreshView();
			}
			catch (Exception ex) {}
		}
	}

	public final void paintProgress(final Graphics graphics, final int progress, final int x, final int y) {
		// Nothing is drawn, and percent is not updated, until both images are loaded in initialize.
		if (this.background != null && this.progressImage != null) {
			this.percent = Math.min(100, progress);
			super.paintChildren(graphics, x, y);
			// The filled width comes from PaintUtil.interpolate on the hint label's width, 100 and
			// percent, and a width of 0 skips the draw.
			final int barWidth = PaintUtil.interpolate(this.hintLabel.width, 100, this.percent);
			if (barWidth > 0) {
				this.progressImage.drawPart(graphics, this.hintLabel.posX, this.hintLabel.posY, barWidth, 0);
			}
			this.background.draw(graphics, this.hintLabel.posX - 20, this.hintLabel.posY - 45);
			if (this.percentText == null) {
				this.percentText = new StringBuffer();
			}
			this.percentText.setLength(0);
			this.percentText.append("\u5730\u56fe\u8f7d\u5165\u4e2d");
			this.percentText.append("...").append(this.percent).append("%");
			// The percent text is centred across the screen and placed 23 pixels above this
			// panel's bottom edge.
			PaintUtil.drawText(graphics, this.percentText.toString(), GameCanvas.screenWidth / 2 - Colors.font.stringWidth(this.percentText.toString()) / 2, this.posY + this.height - 23);
		}
	}

	@Override
	public final void onPacket(final PacketBuilder par) {
		switch (par.getByte(0)) {
			case 0x0: {
				// Subtype 0x0 adds field 2 to the title label with a "*9" prefix.
				this.titleLabel.addLine(new StringBuffer("*9").append(par.getString(2)).toString());
				break;
			}
		}
	}

	@Override
	public final void paintChildren(final Graphics graphics, final int x, final int y) {
		// paintProgress calls super.paintChildren, not this override, which avoids recursion.
		this.paintProgress(graphics, this.percent + this.progressStep, x, y);
	}

	@Override
	protected final void init() {
		this.titleLabel = (TextPanel)findWidget(61001);
		this.hintLabel = (TextPanel)findWidget(61002);
		findWidget(61003).color = Colors.palette[6];
		this.setLeftLabel("");
		this.setRightLabel("");
		this.background = Drawing.getDrawable(5950000);
		this.progressImage = Drawing.getDrawable(5950118);
	}

	@Override
	protected final void onUpdate() {
		this.tryEnterMap();
	}

	@Override
	protected final void onBackKey() {
	}

	public final void findFocusable() {
		this.percent = 100;
		this.tryEnterMap();
	}
}

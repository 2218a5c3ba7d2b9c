/*
 * Shows a full-screen map with a cursor, so the player can pick a tile to travel to automatically.
 * MapView holds the map view and the cursor position; arrow keys and touches move the cursor, and
 * the left and right actions or a touch start travel through autoPath. coordLabel shows the
 * player's tile and the cursor's tile and is rebuilt by findFocusable whenever either one changes.
 * onUpdate polls the player's tile every frame against lastPosition and scrolls the view when the
 * player has moved.
 */
package pmsj.work.panel;

import javax.microedition.lcdui.Graphics;

import engine.geom.Bounds;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.items.Blacklist;
import pmsj.work.game.MapView;
import pmsj.work.items.PlayerData;
import game.work.main.GameCanvas;
import game.work.main.GameController;
import game.work.main.HintText;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;

public final class AutoPathPanel extends Screen {
	private TextPanel coordLabel;
	private Bounds lastPosition;
	private final int coordLabelId = 46004;
	private Sprite cursorSprite;
	private final Bounds origin;
	private final short mapWidth;
	private MapView mapCursor;

	public AutoPathPanel() {
		this.cursorSprite = new Sprite(6040000);
		this.origin = new Bounds(0, 20);
		this.mapWidth = 320;
		// The map view gets a width of 320, the origin (0, 20) and the full screen size; the
		// cursor sprite is drawn at the screen centre in paintChildren.
		this.mapCursor = new MapView(320, this.origin, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
	}

	/**
	 * Rebuilds both coordinate lines from scratch. The player line reads Blacklist.localPlayer.
	 */
	private void findFocusable() {
		this.coordLabel.reset();
		final StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("*9\u4eba\u7269\u5750\u6807");
		stringBuffer.append("(").append(Blacklist.localPlayer.tileX).append(",").append(Blacklist.localPlayer.tileY).append(")");
		this.coordLabel.addLine(stringBuffer.toString());
		stringBuffer.setLength(0);
		final Bounds cursor = this.mapCursor.getCursor();
		stringBuffer.append("*9\u5149\u6807\u5750\u6807").append("(").append(cursor.x).append(",").append(cursor.y).append(")");
		this.coordLabel.addLine(stringBuffer.toString());
	}

	/**
	 * Refuses with a label while the player follows a team. Otherwise, when MapView.findEntrance
	 * gives an entrance for the cursor tile, the player travels to that entrance; when it gives
	 * null, the player walks straight toward the cursor tile.
	 */
	private void autoPath() {
		if (PlayerData.getInstance().isFollowingTeam()) {
			WindowManager.getInstance().createLabel("\u8ddf\u968f\u72b6\u6001\u4e0b\u4e0d\u53ef\u4f7f\u7528\u81ea\u52a8\u5bfb\u8def\u3002");
		}
		else {
			final Bounds cursor = this.mapCursor.getCursor();
			final Bounds entrance = MapView.findEntrance(cursor.x, cursor.y);
			if (entrance != null) {
				PlayerData.getInstance().travelTo(entrance.x, entrance.y, true);
			}
			else {
				GameController.moveTowards(cursor.x, cursor.y, true);
			}
		}
	}

	@Override
	public final void onShow() {
		// Takes the player's current tile as the starting point, so onUpdate reacts only to moves
		// made after the panel opens.
		this.lastPosition = new Bounds(PlayerData.getInstance().tileX, PlayerData.getInstance().tileY);
		this.mapCursor.resetCursor();
		this.mapCursor.centerOnPlayer();
		this.findFocusable();
	}

	@Override
	protected final void onUnhandledTouch(final int x, final int y) {
		// pointerPressed returns true when the touch moved the cursor; the labels are then
		// refreshed and travel starts at once, with no separate confirm step.
		if (this.mapCursor.pointerPressed(x, y)) {
			this.findFocusable();
			this.autoPath();
		}
	}

	@Override
	protected final void init() {
		this.coordLabel = (TextPanel)findWidget(46004);
		this.coordLabel.addFlags(0x800000);
		this.addFlag((byte)8);
		// init calls onShow directly, so the first display already has a centred map and filled
		// labels.
		this.onShow();
	}

	@Override
	protected final void paintChildren(final Graphics graphics, final int x, final int y) {
		// Drawing order is the map, then the cursor sprite at the screen centre, then the child
		// widgets, then the navigation hint over the player.
		this.mapCursor.paint(graphics);
		this.cursorSprite.draw(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
		super.paintChildren(graphics, x, y);
		// The hint appears only while auto-pathing and navigating, and not while following a team.
		if (PlayerData.getInstance().autoPathing && PlayerData.getInstance().isNavigating() && !PlayerData.getInstance().isFollowingTeam()) {
			HintText.draw(graphics, "\u5bfc\u822a\u4e2d...", PlayerData.getInstance().getScreenX(), PlayerData.getInstance().getScreenY());
		}
	}

	@Override
	protected final void onUpdate() {
		final Bounds lastPosition = this.lastPosition;
		final byte tileX = PlayerData.getInstance().tileX;
		final byte tileY = PlayerData.getInstance().tileY;
		boolean samePosition = false;
		if (lastPosition.x == tileX && lastPosition.y == tileY) {
			samePosition = true;
		}
		// The view scrolls and the labels are rebuilt only when the tile changes, not on every
		// frame.
		if (!samePosition) {
			this.lastPosition.set(tileX, tileY);
			this.mapCursor.followPlayer();
			this.findFocusable();
		}
	}

	@Override
	protected final void onBackKey() {
		// While navigating, the back key only cancels navigation; the next press, with no
		// navigation running, closes the panel through super.onBackKey.
		if (!Blacklist.localPlayer.isFollowingTeam() && Blacklist.localPlayer.isNavigating()) {
			PlayerData.getInstance().stopNavigation();
			PlayerData.getInstance().resetNavigation();
		}
		else {
			super.onBackKey();
		}
	}

	@Override
	protected final boolean handleLeftAction() {
		this.autoPath();
		return true;
	}

	@Override
	protected final boolean handleRightAction() {
		this.autoPath();
		return true;
	}

	@Override
	protected final boolean handleExtraKey(final int keyCode) {
		// Keys 4 and 5 of Colors.KEY_CODES move the cursor with a step pair of (0, 6), and keys 2
		// and 3 with (6, 0). The method returns whether the cursor moved, and the labels are
		// rebuilt only in that case.
		boolean moved = false;
		if (keyCode == Colors.KEY_CODES[4]) {
			if (this.mapCursor.moveCursor(keyCode, true, 0, 6)) {
				moved = true;
			}
		}
		else if (keyCode == Colors.KEY_CODES[5]) {
			if (this.mapCursor.moveCursor(keyCode, true, 0, 6)) {
				moved = true;
			}
		}
		else if (keyCode == Colors.KEY_CODES[2]) {
			if (this.mapCursor.moveCursor(keyCode, true, 6, 0)) {
				moved = true;
			}
		}
		else if (keyCode == Colors.KEY_CODES[3] && this.mapCursor.moveCursor(keyCode, true, 6, 0)) {
			moved = true;
		}
		if (moved) {
			this.findFocusable();
		}
		return moved;
	}
}

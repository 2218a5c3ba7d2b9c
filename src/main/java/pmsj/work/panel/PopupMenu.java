/*
 * Pops a list of string commands over the parent screen held in parent2. show makes every cell as
 * wide as the widest string plus 20 and 35 high, lays the cells in the asked number of columns,
 * and places the list at the centre of the parent's focused widget or centred in the parent. It
 * then pulls the list back onto the screen and adds columns while it is too tall. Choices go to
 * parent2.onMenuSelect; closeOnSelect decides whether the popup closes before forwarding or only
 * after the parent reports the command handled.
 */
package pmsj.work.panel;

import pmsj.work.data.Colors;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.Player;
import game.work.main.GameCanvas;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.Screen;
import pmsj.work.widget.Widget;

public final class PopupMenu extends Screen {
	private boolean anchoredToTarget;
	private ItemList popupList;
	private boolean closeOnSelect;
	private final int popupId = 28001;

	public final void show(String[] strs, int column, boolean closeOnSelect, byte[] icons, int[] values) {
		// Does nothing while parent2 is null; the loop runs again only when another column is
		// needed.
		while (this.parent2 != null) {
			this.closeOnSelect = closeOnSelect;
			this.addFlag((byte) 1);
			// Rows are rounded up, e.g. 5 strings in 2 columns give 3 rows.
			int rows = strs.length / column;
			if (strs.length % column > 0) {
				++rows;
			}

			int itemWidth = 0;

			for (int i = 0; i < strs.length; ++i) {
				// itemWidth ends as the widest string plus 20, e.g. widths 40 and 60 give 80, so
				// two columns make the list 160 wide.
				if (itemWidth - 20 < Colors.font.stringWidth(strs[i])) {
					itemWidth = Colors.font.stringWidth(strs[i]) + 20;
				}
			}

			this.popupList.resetCursor();
			this.popupList.width = column * itemWidth;
			this.popupList.height = rows * 35;
			this.popupList.setItemSize(itemWidth, 35);
			this.popupList.setItems(strs);
			this.popupList.setItemValues(values);
			if (icons != null) {
				this.popupList.setBadges(icons);
			} else {
				this.popupList.enableBadges();
				int count = this.popupList.getItemCount();

				for (int i = 0; i < count; ++i) {
					this.addChildById(i + 10, 28001);
				}
			}

			int x;
			int y;
			Widget focused;
			// When the parent's focus is elsewhere the popup anchors at that widget's centre;
			// otherwise it centres in the parent and sets anchoredToTarget, which onClose uses to
			// clear the player's current target.
			if ((focused = this.parent2.focused) != null && focused != this) {
				this.anchoredToTarget = false;
				x = focused.getCenterX();
				y = focused.getCenterY();
			} else {
				this.anchoredToTarget = true;
				x = this.parent2.posX + (this.parent2.width - this.popupList.width) / 2;
				y = this.parent2.posY + (this.parent2.height - this.popupList.height) / 2;
			}

			// A list that runs past the right edge flips to the left of the anchor, and if that
			// goes below zero it is centred across the screen.
			if (this.popupList.width + x > GameCanvas.screenWidth) {
				x -= this.popupList.width;
				if (x < 0) {
					x = GameCanvas.screenWidth / 2 - this.popupList.width / 2;
				}
			}

			// The lower limit is the midpoint of screen and parent heights, less 35. For example,
			// screen 320 and parent 200 give 260, so the limit is 225; a 105-high list at y 180
			// ends at 285 and is lifted by 60 to 120.
			int bottom = (GameCanvas.screenHeight + this.parent2.height) / 2;
			if (this.popupList.height + y > bottom - 35) {
				y -= this.popupList.height + y - (bottom - 35);
				// Lifting above the parent's top plus 26 makes the loop try again with one more
				// column and so fewer rows.
				if (y < this.parent2.posY + 26) {
					// too tall to fit: lay the items out again with one more column
					++column;
					continue;
				}

				if (y < 0) {
					y = (bottom >> 1) - (this.popupList.height >> 1);
				}
			}

			this.popupList.moveTo(x, y);
			// The popup frame is 5 pixels larger than the list on every side.
			this.moveTo(x - 5, y - 5);
			this.width = this.popupList.width + 10;
			this.setHeight(this.popupList.height + 10);
			break;
		}

	}

	@Override
	public final boolean onMenuSelect(String command) {
		// With closeOnSelect the popup closes before the parent sees the command; without it, only
		// when the parent reports the command handled.
		if (this.closeOnSelect) {
			this.dismiss();
		}

		boolean handled = true;
		if (this.parent2 != null) {
			handled = this.parent2.onMenuSelect(command);
			if (!this.closeOnSelect && handled) {
				this.dismiss();
			}
		}

		return handled;
	}

	@Override
	protected final void onChildAttached(Widget trigger) {
		if (this.closeOnSelect) {
			this.dismiss();
		}

		// Same rule as onMenuSelect, forwarding the text of the selected list item.
		if (this.parent2 != null && this.parent2.onMenuSelect(this.popupList.getSelectedItem())
				&& !this.closeOnSelect) {
			this.dismiss();
		}

	}

	@Override
	protected final void onHide() {
	}

	@Override
	protected final void init() {
		this.popupList = (ItemList) this.findWidget(28001);
		this.popupList.addFlags(8388642);
	}

	@Override
	protected final void onClose() {
		this.dismiss();
		if (this.anchoredToTarget) {
			Player.getInstance().setCurrent((LevelInfo) null);
		}

		if (this.parent2 != null) {
			this.parent2.onShow();
		}

	}

	/**
	 * The key value is used directly as the item index to select.
	 */
	public final void handleKeyAction(int key) {
		this.popupList.selectIndex(key);
	}
}

/*
 * Shows one task sent by the server and drives its accept, abandon, reward-choice and pet-submit
 * actions. onPacket keeps the mode byte with setValue and the rest of the payload as the flat Pair
 * array values, then calls refresh. onRefresh slices that array into text blocks, task items and
 * reward items, lays out the panels and adds a clickable ItemSlot for each route link found in the
 * formatted text. Clicks arrive in onChildAttached, menu picks in onMenuSelect and dialog results
 * in onConfirm, and each of these sends values[0] back in its requests. acceptLevel stores the
 * chosen pet id between the pet list and the confirm dialog.
 */
package pmsj.work.panel;

import java.util.Vector;

public final class PetTaskWindow extends pmsj.work.widget.Screen {
	private pmsj.work.widget.TextPanel descriptionPanel;
	private pmsj.work.widget.Grid taskItemGrid, rewardGrid;
	private pmsj.work.widget.TextPanel timerPanel, contentPanel;
	/**
	 * Read by position: 0 goes back in every request, 1 is the title, 2 to 4 are text blocks, 5 is
	 * the daily count, 6 is the note, 7 is the pet type, 8 is the timer in seconds, and 9 and 10
	 * are the item counts. From 11 on come three entries per item.
	 */
	private core.util.Pair[] values;
	/**
	 * Rows of three Pairs (id, name, icon) cut from values. rewardItems row i matches reward grid
	 * row i, which is what the selection marking relies on.
	 */
	private core.util.Pair[][] taskItems, rewardItems;
	/**
	 * Created only when values[8] is positive and the timer panel is still hidden, so a later
	 * refresh keeps the first countdown.
	 */
	private core.util.Timer countdown;
	/**
	 * A requiredPetType of 0 means no pet is handed in. submittedPetId is set in acceptLevel and
	 * read by onConfirm(1).
	 */
	private int requiredPetType, submittedPetId;
	private final int titleId = 74001, contentId = 74002, descriptionId = 74017;
	private final int rewardGridId = 74004, actionButtonId = 74005, submitButtonId = 74006;
	private final int timerId = 74009;
	private final int taskItemGridId = 74011, descriptionLabelId = 74015;
	private final int rewardLabelId = 74016;
	/**
	 * Link slots take ids from this base upward, one per routeLinks element, so slot 74100 + i
	 * stands for element i.
	 */
	private final int linkBaseId = 74100;
	/**
	 * This type offers every pet in Blacklist.pets instead of a filtered list.
	 */
	private final int anyPetType = 99999;
	/**
	 * Filled by PaintUtil.formatText during onRefresh. Each element is a Pair array: 0 is the map,
	 * 1 and 2 the coordinates, 3 the label, 4 the line offset in its block, 5 the pending target
	 * and 6 the measured prefix.
	 */
	private Vector routeLinks = new Vector();
	/**
	 * Checked in onUpdate before the timer text is redrawn.
	 */
	private core.util.Timer refreshTimer = new core.util.Timer(1000);
	/**
	 * Stays -1 until the second reward-menu entry picks a row. While rewards exist and this is
	 * still -1, the submit button only shows a label.
	 */
	private int selectedReward = -1;
	private final byte itemGridTask = 0;
	private final byte itemGridReward = 1;
	final byte dialogAbandon = 0;
	final byte dialogSubmitPet = 1;
	
	public PetTaskWindow() {
	}

	/**
	 * Fills two adjacent cells starting at index: first an icon slot whose count carries the item
	 * id, then the name entry from Equipment.createEntry. It returns index + 2 so calls can be
	 * chained; the third item (index 4) fills cells 4 and 5 and returns 6. Grids are resized to
	 * twice the item count first.
	 */
	private static int addRouteEntry(final int index, final pmsj.work.widget.Grid target, final int id, final String name, final int icon) {
		final pmsj.work.widget.ItemSlot slot = new pmsj.work.widget.ItemSlot("", 0);
		slot.setIconWithDefault(engine.util.PaintUtil.loadSprite(icon));
		slot.setCount(id);
		target.setCell(slot, index);
		target.setCell(pmsj.work.items.Equipment.createEntry(id, name), index + 1);
		return index + 2;
	}

	/**
	 * Offers the two-entry route menu, handled by the last branch of onMenuSelect, only when
	 * PlayerData says the player can move. Otherwise it shows a label and no menu.
	 */
	private void findFocusable() {
		if (!pmsj.work.items.PlayerData.getInstance().canMove())
			pmsj.work.widget.WindowManager.getInstance().createLabel("\u5F53\u524D\u72B6\u6001\u4E0B\u4E0D\u53EF\u79FB\u52A8\u3002");
		else {
			pmsj.work.widget.WindowManager.getInstance().showStrings(new String[] { "\u81EA\u52A8\u5BFB\u8DEF",
					"\u4F20\u9001\u5377\u8F74" }, this);
		}
	}

	/**
	 * Sends opcode 1032 sub-code 10 with flag 1 and the cursor row of the reward grid. The task
	 * grid sends the same request with flag 0.
	 */
	private void requestRewardView() {
		final int row = this.rewardGrid.getCursorRow();
		game.work.main.PacketBuilder.sendByteIntTwoBytes(1032, (byte) 10, this.values[0].intValue(), (byte) 1, (byte) row);
	}

	@Override
	public final void onPacket(final game.work.main.PacketBuilder p) {
		// Mode 23 closes the task windows instead of filling this one.
		if (p.getByte(0) == 23) {
			// Both branches clear the waiting state that the requests in this window set.
			pmsj.work.widget.WindowManager.getInstance().closeForTravel();
			game.work.main.GameCanvas.setWaiting(false, false);
		} else {
			// The mode byte is stored first because onRefresh switches on getValue(). readPairs
			// gets the packet size minus one and a start of 1, which skips the mode byte.
			setValue(p.getByte(0));
			this.values = engine.util.PaintUtil.readPairs(p.values.size() - 1, 1, p);
			refresh();
			game.work.main.GameCanvas.setWaiting(false, false);
		}
	}

	@Override
	public final boolean onMenuSelect(final String s) {
		// These first two actions come from the reward menu in onChildAttached. The rest come from
		// the route menu in findFocusable.
		if (s.equals("\u67E5\u770B")) requestRewardView();
		else if (s.equals("\u9009\u62E9")) {
			// Marks the cursor row and rewrites every odd cell, which is the name cell from
			// addRouteEntry. Only the chosen row gets the formatted name and suffix; with three
			// rewards and row 1 chosen, cells 1, 3 and 5 become plain, marked and plain.
			this.selectedReward = this.rewardGrid.getCursorRow();
			for (int i = 0; i < this.rewardGrid.getRowCount(); i++) {
				final pmsj.work.widget.Widget cell = this.rewardGrid.getCell(i * 2 + 1);
				if (this.selectedReward == i) cell.setCaption(pmsj.work.items.Equipment.formatName(this.rewardItems[i][0].intValue(),
						this.rewardItems[i][1].toString()) + "  *8(\u5DF2\u9009\u62E9)");
				else cell.setCaption(this.rewardItems[i][1].toString());
			}
		} else {
			// Focus 74102 maps to link 2. Any focus below the base falls back to link 0, and an
			// index past the list's end does nothing.
			final int focus = getFocusIndex();
			final int linkIndex = focus >= 74100 ? focus - 74100 : 0;
			if (linkIndex < this.routeLinks.size()) {
				final core.util.Pair[] array = (core.util.Pair[]) this.routeLinks.elementAt(linkIndex);
				if (s.equals("\u81EA\u52A8\u5BFB\u8DEF")) {
					dismiss();
					pmsj.work.widget.WindowManager.getInstance().closeForTravel();
					// If the link's first value matches the current map, travel starts locally.
					// Otherwise the server is asked, with the coordinates narrowed to bytes.
					if (array[0].intValue() == pmsj.work.items.Player.getInstance().getMapId()) {
						pmsj.work.items.PlayerData.getInstance().pendingTarget = array[5].intValue();
						pmsj.work.items.PlayerData.getInstance().travelTo(array[1].intValue(), array[2].intValue(), true);
					} else {
						game.work.main.GameCanvas.setWaiting(true, false);
						game.work.main.PacketBuilder.sendTwoBytesAndInt(array[0].intValue(), (byte) array[1].intValue(),
								(byte) array[2].intValue(), array[5].intValue());
					}
				} else if (s.equals("\u4F20\u9001\u5377\u8F74")) {
					// Byte 23 is the same mode that onPacket answers by closing windows and
					// clearing the waiting state set here.
					game.work.main.GameCanvas.setWaiting(true, false);
					game.work.main.PacketBuilder.sendByteAndFourInts((byte) 23, this.values[0].intValue(), array[0].intValue(),
							array[1].intValue(), array[2].intValue());
				}
			}
		}
		return true;
	}

	/**
	 * Builds the view from values and the mode. Text blocks go into contentPanel, the note into
	 * descriptionPanel and items into the two grids; buttons are set by mode, link slots are
	 * placed over the laid-out text, and initial focus is set last.
	 */
	@Override
	public final void onRefresh() {
		((pmsj.work.widget.TextPanel) findWidget(74001)).addLine("*3" + this.values[1].toString());
		final core.util.StringValue description = (core.util.StringValue) this.values[2];
		final core.util.StringValue target = (core.util.StringValue) this.values[3];
		final core.util.StringValue completion = (core.util.StringValue) this.values[4];
		final int dailyCount = this.values[5].intValue();
		final String note = this.values[6].toString();
		this.requiredPetType = this.values[7].intValue();
		if (this.values[8].intValue() > 0 && !this.timerPanel.isVisible()) {
			this.timerPanel.setVisible(true);
			this.countdown = new core.util.Timer(this.values[8].intValue() * 1000);
		}
		final int taskItemCount = this.values[9].intValue();
		this.taskItems = new core.util.Pair[taskItemCount][3];
		final int rewardCount = this.values[10].intValue();
		this.rewardItems = new core.util.Pair[rewardCount][3];
		// each item entry takes three values: id, name and icon
		int index = 11;
		for (int i = 0; i < taskItemCount; ++i) {
			this.taskItems[i][0] = this.values[index++];
			this.taskItems[i][1] = this.values[index++];
			this.taskItems[i][2] = this.values[index++];
		}
		for (int i = 0; i < rewardCount; ++i) {
			this.rewardItems[i][0] = this.values[index++];
			this.rewardItems[i][1] = this.values[index++];
			this.rewardItems[i][2] = this.values[index++];
		}

		// Each block's pixel top and line count are captured before it is added, because link
		// offsets are relative to their block. They stay 0 when a block is absent.
		int targetTop = 0;
		int targetLinks = 0;
		int targetLine;
		int completionTop;
		int completionLine;
		final StringBuffer sb = engine.util.PaintUtil.formatText(description, null);
		this.contentPanel.addSplitLines(sb.toString());
		// Only mode 15 shows the target and completion blocks and gathers links from them.
		// targetLinks records how many links came from the target block, so later indices belong
		// to the completion block.
		switch (getValue()) {
		case 15:
			this.contentPanel.addLine("*9\u4EFB\u52A1\u76EE\u6807\uff1A");
			targetTop = this.contentPanel.getContentHeight();
			targetLine = this.contentPanel.getItemCount();
			final StringBuffer sb2 = engine.util.PaintUtil.formatText(target, this.routeLinks);
			targetLinks = this.routeLinks.size();
			this.contentPanel.addSplitLines(sb2.toString());
			if (!completion.isEmpty()) {
				final core.util.StringValue stringSingle = new core.util.StringValue(
						"*9\u5B8C\u6210\u4EFB\u52A1\uff1A" + completion);
				completionTop = this.contentPanel.getContentHeight();
				completionLine = this.contentPanel.getItemCount();
				final StringBuffer sb3 = engine.util.PaintUtil.formatText(stringSingle,
						this.routeLinks);
				this.contentPanel.addSplitLines(sb3.toString());
			} else {
				completionTop = 0;
				completionLine = 0;
			}
			break;
		default:
			targetLine = 0;
			completionTop = 0;
			completionLine = 0;
			break;
		}
		// Splits the count into rounds of ten. 23 gives round 23/10+1 = 3 and count 3. 20 gives
		// round 2 and count 0+10 = 10, so a multiple of ten closes its round instead of opening
		// the next.
		if (dailyCount > 0) {
			final StringBuffer sb4 = engine.util.PaintUtil.appendString(null,
					"\u5F53\u524D\u6BCF\u65E5\u4EFB\u52A1\u6B21\u6570\uFF1A");
			engine.util.PaintUtil.appendString(sb4, "\u7B2C");
			if (dailyCount % 10 == 0 && dailyCount != 0) engine.util.PaintUtil.appendNumber(sb4, dailyCount/10);
			else engine.util.PaintUtil.appendNumber(sb4, dailyCount/10+1);
			engine.util.PaintUtil.appendString(sb4, "\u8F6E");
			engine.util.PaintUtil.appendString(sb4, "\u7B2C");
			if (dailyCount != 0 && dailyCount % 10 == 0) engine.util.PaintUtil.appendNumber(sb4, dailyCount%10+10);
			else engine.util.PaintUtil.appendNumber(sb4, dailyCount%10);
			engine.util.PaintUtil.appendString(sb4, "\u6B21");
			this.contentPanel.addLine(sb4.toString());
		}
		this.contentPanel.appendSpacer();
		// An empty note hides both its label and its panel.
		if (note.length() == 0) {
			findWidget(74015).setVisible(false);
			this.descriptionPanel.setVisible(false);
		} else this.descriptionPanel.addSplitLines(note);
		this.descriptionPanel.appendSpacer();
		final int length = this.taskItems.length;
		if (length > 0) {
			this.taskItemGrid.resize(length * 2);
			int cell = 0;
			for (int i = 0; i < length; ++i) {
				cell = addRouteEntry(cell, this.taskItemGrid, this.taskItems[i][0].intValue(),
						this.taskItems[i][1].toString(), this.taskItems[i][2].intValue());
			}
		} else this.taskItemGrid.setVisible(false);
		if (this.rewardItems.length == 0) {
			this.rewardGrid.setVisible(false);
			findWidget(74016).setVisible(false);
		} else {
			this.rewardGrid.resize(this.rewardItems.length * 2);
			// Mode 14 shows the submit button here; the switch below also shows it in mode 14 when
			// there are no rewards.
			if (14 == getValue()) findWidget(74006).setVisible(true);
			int cell = 0;
			for (int i = 0; i < this.rewardItems.length; ++i) {
				cell = addRouteEntry(cell, this.rewardGrid, this.rewardItems[i][0].intValue(),
						this.rewardItems[i][1].toString(), this.rewardItems[i][2].intValue());
			}
		}
		// Mode 12 relabels the action button and modes 13, 14, 21 and 22 hide it. Mode 15 keeps it
		// for the dialog opened in onChildAttached.
		switch (getValue()) {
		case 12:
			findWidget(74005).setCaption("\u63A5\u53D7");
			break;
		case 13:
		case 21:
			findWidget(74005).setVisible(false);
			break;
		case 14:
			findWidget(74005).setVisible(false);
			findWidget(74006).setVisible(true);
			break;
		case 22:
			findWidget(74005).setVisible(false);
			break;
		}
		// Layout runs before the link loop because slot positions come from contentPanel's
		// position and measured line widths.
		relayoutItems();
		fitToContent();
		final int size = this.routeLinks.size();
		for (int i = 0; i < size; ++i) {
			int line;
			int top;
			// The links past the target block's own came from the completion block.
			if (i >= targetLinks) {
				line = completionLine;
				top = completionTop;
			} else {
				top = targetTop;
				line = targetLine;
			}
			final core.util.Pair[] link = (core.util.Pair[]) this.routeLinks
					.elementAt(i);
			// link[4] is the line offset inside the block: with a line height of 20 and a top of
			// 100, line 2 sits at 140. link[6] is the blank left for link[3] and is measured.
			final int lineIndex = line + link[4].intValue();
			final short posX = this.contentPanel.posX;
			final int x = this.contentPanel.measureItem(lineIndex, link[6].toString())
					+ posX;
			final int y = top + pmsj.work.data.Colors.lineHeight * link[4].intValue() + this.contentPanel.posY;
			final int offset = pmsj.work.data.Colors.font
					.stringWidth(link[3].toString());
			final pmsj.work.widget.ItemSlot itemSlot = new pmsj.work.widget.ItemSlot(link[3]
					.toString(), offset, pmsj.work.data.Colors.font.getCursorX() * 2 - 1);
			itemSlot.posX = (short) (x + 3);
			itemSlot.posY = (short) y;
			itemSlot.addFlags(263176);
			// onMenuSelect maps this index back to routeLinks element i.
			itemSlot.index = 74100 + i;
			registerChild(itemSlot);
		}
		// Initial focus goes to the action button in mode 12, and in mode 14 to the reward grid,
		// or to submit when the grid is hidden. In other modes it goes to the first link slot when
		// there is one.
		switch (getValue()) {
		case 12:
			findWidget(74005).setSelected(true);
			break;
		case 14:
			if (this.rewardGrid.isVisible()) this.rewardGrid.setSelected(true);
			else selectById(74006);
			break;
		default:
			if (size > 0) selectById(74100);
			break;
		}
	}

	@Override
	public final void onChildAttached(final pmsj.work.widget.Widget w) {
		// Grid, action-button and submit clicks are handled here. Any other clicked child, link
		// slots included, reaches the default case and opens the route menu.
		switch (w.index) {
		case 74004:
			// In mode 14 the reward grid offers the two-entry menu handled first in onMenuSelect.
			// In other modes a click just requests the reward view.
			if (14 == getValue()) {
				final String[] strings = { "\u67E5\u770B", "\u9009\u62E9" };
				pmsj.work.widget.WindowManager.getInstance().showStrings(strings, this);
			} else requestRewardView();
			break;
		case 74011: {
			final int row = this.taskItemGrid.getCursorRow();
			game.work.main.PacketBuilder.sendByteIntTwoBytes(1032, (byte) 10, this.values[0].intValue(), (byte) 0,
					(byte) row);
			break;
		}
		case 74005:
			// Mode 12 sends opcode 1403 with byte 8, the player level and values[0], then closes.
			// Mode 15 opens dialog 0, which onConfirm handles, and other modes do nothing.
			switch (getValue()) {
			case 12:
				game.work.main.PacketBuilder.sendThreeRefs(1403, new core.util.ByteValue((byte) 8), new core.util.IntValue(
						pmsj.work.items.Player.getInstance().getCurrentLevel()), this.values[0]);
				dismiss();
				break;
			case 15:
				pmsj.work.widget.WindowManager.getInstance().createDialog(
						"*2\u662F\u5426\u653E\u5F03\u8BE5\u4EFB\u52A1\uFF1F", 0, this);
				break;
			}
			break;
		case 74006:
			// With rewards present a row must be chosen first. Otherwise a label shows for 2000
			// and nothing is sent.
			if (this.rewardItems.length > 0 && -1 == this.selectedReward) {
				pmsj.work.widget.WindowManager.getInstance().createLabelAt(
						"\u8BF7\u9009\u62E9\u5956\u52B1\u7269\u54C1", 2000);
				break;
			}
			// With a pet type set, the player picks a pet. acceptLevel then opens dialog 1,
			// and onConfirm sends the submit with that pet's id.
			if (this.requiredPetType != 0) {
				Vector vector;
				// The any-type value offers the shared vector itself. Other types get a new vector
				// of the pets whose stat 10 equals the required type.
				if (this.anyPetType == this.requiredPetType) vector = pmsj.work.items.Blacklist.pets;
				else {
					vector = new Vector();
					for (int i = 0; i < pmsj.work.items.Blacklist.pets.size(); ++i) {
						final pmsj.work.items.PlayerStats pet = (pmsj.work.items.PlayerStats) pmsj.work.items.Blacklist.pets
								.elementAt(i);
						if (this.requiredPetType == pet.getStat((byte) 10)) vector.addElement(pet);
					}
				}
				if (vector.size() == 0) {
					pmsj.work.widget.WindowManager.getInstance().createLabel(
							"\u5F53\u524D\u80CC\u5305\u91CC\u6CA1\u6709\u53EF\u4EE5\u4E0A\u4EA4\u7684\u5BA0\u7269\u3002");
					break;
				}
				pmsj.work.widget.WindowManager.getInstance().createSimpleList(vector, (String[]) null, (pmsj.work.widget.Screen) this)
						.setTitle("\u4EFB\u52A1\u9009\u62E9\u4E0A\u4EA4");
				break;
			} else {
				// Without rewards the index sent is 0 instead of -1. The last int, 0, takes the
				// place where onConfirm(1) sends the pet id.
				final int reward = (this.rewardItems.length > 0) ? this.selectedReward : 0;
				game.work.main.PacketBuilder.sendByteAndFourInts((byte) 16, this.values[0].intValue(), reward,
						pmsj.work.items.Player.getInstance().getCurrentLevel(), 0);
				dismiss();
				break;
			}
		default:
			findFocusable();
			break;
		}
	}

	@Override
	public final boolean acceptLevel(final pmsj.work.items.LevelInfo levelInfo) {
		// Kept for onConfirm(1), which sends it.
		this.submittedPetId = levelInfo.getId();
		pmsj.work.widget.WindowManager.getInstance()
				.createDialog(
						"\u4E0A\u4EA4\u5BA0\u7269\u540E\u8BE5\u5BA0\u7269\u5C06\u6C38\u8FDC\u79BB\u5F00\u60A8,\u786E\u5B9A\u8981\u4E0A\u4EA4"
								+ levelInfo.getName(), 1, this);
		return false;
	}

	@Override
	protected final void init() {
		addFlag((byte) 4);
		this.descriptionPanel = (pmsj.work.widget.TextPanel) findWidget(74017);
		this.timerPanel = (pmsj.work.widget.TextPanel) findWidget(74009);
		// Hidden until onRefresh sees a positive timer value.
		this.timerPanel.setVisible(false);
		this.taskItemGrid = (pmsj.work.widget.Grid) findWidget(74011);
		this.rewardGrid = (pmsj.work.widget.Grid) findWidget(74004);
		this.contentPanel = (pmsj.work.widget.TextPanel) findWidget(74002);
		addFocusable(findWidget(74005));
		addFocusable(findWidget(74001));
		addFocusable(this.contentPanel);
		addFocusable(findWidget(74015));
		addFocusable(this.descriptionPanel);
		addFocusable(this.taskItemGrid);
		addFocusable(findWidget(74016));
		addFocusable(this.rewardGrid);
		addFocusable(findWidget(74006));
		this.rewardGrid.addFlags(260);
		this.taskItemGrid.addFlags(260);
	}

	@Override
	protected final void onUpdate() {
		// Shows the remaining whole seconds once countdown exists; 65500 ms remaining gives 65,
		// formatted by formatDuration.
		if (this.countdown != null && this.refreshTimer.isExpired()) {
			this.timerPanel.clearItems();
			this.timerPanel.addLine(engine.util.PaintUtil.formatDuration(this.countdown.getRemaining() / 1000));
		}
	}

	@Override
	public final void onConfirm(final int n) {
		// For dialog 0, when window 399 is open its sendReward is used. Otherwise opcode 1403 goes
		// out with byte 7, 0, values[0] and two -1 bytes, and the window closes either way.
		if (n == 0) {
			final pmsj.work.panel.TaskScreen taskScreen = (pmsj.work.panel.TaskScreen) pmsj.work.widget.WindowManager.getInstance().findById(399);
			if (taskScreen != null) taskScreen.sendReward();
			else game.work.main.PacketBuilder.sendFiveRefs(1403, new core.util.ByteValue(
					(byte) 7), new core.util.IntValue(0), this.values[0], new core.util.ByteValue((byte) -1), new core.util.ByteValue(
					(byte) -1));
			dismiss();
		} else if (1 == n) {
			// Sends the same packet as the no-pet submit path but with the pet id from
			// acceptLevel, then closes window 47 and this window.
			final int reward = (this.rewardItems.length > 0) ? this.selectedReward : 0;
			game.work.main.PacketBuilder.sendByteAndFourInts((byte) 16, this.values[0].intValue(), reward,
					pmsj.work.items.Player.getInstance().getCurrentLevel(), this.submittedPetId);
			pmsj.work.widget.WindowManager.getInstance().closeWindow(47);
			dismiss();
		}
	}

	@Override
	public final void onShow() {
		layoutHorizontally();
	}
}

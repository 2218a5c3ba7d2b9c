/*
 * Shows an arena ranking page: init binds the panels and sends a sub-type 0 request, and the
 * sub-type 0 reply rebuilds `opponents` and calls `findFocusable` to fill the list, the rank label
 * and the win-points label. Each record in `opponents` lines up by index with a line of
 * `rankList`, and the selected index picks the record for detail display, challenge and profile
 * requests. `refreshTimer` delays the detail panel: `onUpdate` acts only after it expires, showing
 * a cached description or asking the server for one. A sub-type 2 reply stores that description
 * and restarts the timer so it gets shown. Every packet handled by `onPacket` ends by clearing the
 * waiting state.
 */
package pmsj.work.panel;

import java.util.Vector;

import core.util.ServerInfo;
import core.util.StringValue;
import core.util.Timer;
import pmsj.work.items.PlayerData;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class ArenaRankPage extends Screen {

	private TextPanel dailyCountLabel;
	private TextPanel rankList;
	private TextPanel detailLabel;
	private TextPanel rankLabel;
	private TextPanel winLabel;

	private final int dailyCountId = 0x64191;
	private final int rankListId = 0x64192;
	private final int detailPanelId = 0x64193;
	private final int enterArenaId = 0x64195;
	private final int openPageId = 0x64196;
	private final int rankHeaderId = 0x64197;
	private final int refreshId = 0x64198;
	private final int personalInfoId = 0x64199;
	private final int rankButtonId = 0x6419a;
	private final int winInfoId = 0x6419b;

	/**
	 * Each element is a ServerInfo record: int 0 is the id sent in requests, int 1 and string 2
	 * start its list line, int 3 is shown in brackets, and pairs[4] holds the description text.
	 */
	private Vector opponents = new Vector();
	private int playerRank;
	private int winPoints;

	/**
	 * Restarted on list selection, after a list rebuild and after a description arrives;
	 * `onUpdate` fills the detail panel only once the delay expires.
	 */
	private Timer refreshTimer = new Timer();
	private final short refreshDelay = 200;

	private final byte typeEnter = 1;
	private final byte typeNone = 0;
	private final byte typeView = 1;
	private final byte typeLeave = 2;
	private final byte typeReward = 3;
	private final byte typeDetail = 4;

	private String selectedName = "";
	
	/**
	 * Rebuilds the list from `opponents`: per record, int 1 starts a line, the name is appended
	 * wrapped at 20, and " [int 3]" goes through `replaceLastItem`.
	 */
	private void findFocusable(){
		rankList.reset();
		for (int i = 0; i < opponents.size(); i++) {
			ServerInfo t = (ServerInfo) opponents.elementAt(i);

			rankList.addLine(String.valueOf(t.getInt(1)));
			rankList.appendWrapped(t.getString(2), 20);

			StringBuffer buffer = new StringBuffer();
			buffer.append(' ').append('[')
					.append(t.getInt(3))
					.append(']');
			rankList.replaceLastItem(buffer.toString());
		}

		//在排行榜的名次
		rankLabel.reset();
		// Stat 84 holds the player's rank; 0 means not ranked and shows the "not on list" caption.
		playerRank = PlayerData
				.getInstance().getStat((byte) 84);
		if (playerRank == 0) {
			rankLabel.setCaption("未上榜");
		} else {
			rankLabel
					.setCaption("*6当前排名:*0" + String.valueOf(playerRank));
		}

		winLabel.reset();
		winLabel.setCaption("*6可获得斗胜值:*0" + winPoints);
		// Restarting the timer makes `onUpdate` reload the detail panel for the entry now
		// selected.
		refreshTimer.start(refreshDelay);
	}

	@Override
	public final void onPacket(PacketBuilder builder) {
		switch (builder.getByte(0)) {
		case 0: {
			dailyCountLabel.clearItems();
			StringBuffer text = new StringBuffer();
			text.append("当日挑战次数：");
			// Colour prefix by current count: at most 0 gets *2, from 1 up to the maximum gets *9,
			// and above the maximum gets none, e.g. 3 of 5 becomes "*93/5".
			if (builder.getByte(1) <= 0)
				text.append("*2");
			else if (builder.getByte(1) <= builder.getByte(2))
				text.append("*9");
			text.append(builder.getByte(1)).append('/')
					.append(builder.getByte(2));
			dailyCountLabel.addLine(text.toString());
			byte count = builder.getByte(3);
			int itemLen;
			if (count > 0) {
				// Values between the 4 header fields and the 2 trailing values are split evenly
				// among count records. For example, 26 values and count 4 give itemLen 5 (20/4) and
				// records at 4, 9, 14 and 19. With count 0 the previous list is kept.
				itemLen = (builder.values.size() - 4 - 2) / count;
				opponents.removeAllElements();
			} else
				itemLen = 0;
			for (int i = 0; i < count; i++) {
				ServerInfo t = builder.copyRange(itemLen, 4 + i * itemLen);
				opponents.addElement(t);
			}
			// Reads the second of the two trailing values: with 4 records of 5 values the index is
			// 4*5+4+1 = 25; with no records it is 5.
			winPoints = builder.getIntValue(count * itemLen + 4 + 1);
			findFocusable();
			break;
		}
		// Stores the text into every record whose id equals value 1; since pairs[4] is now
		// non-empty, the next timer expiry shows it instead of requesting it again.
		case 2: {
			for (int i = 0; i < opponents.size(); i++) {
				ServerInfo t = (ServerInfo) opponents.elementAt(i);
				if (t.getInt(0) == builder.getIntValue(1))
					((StringValue) t.pairs[4])
							.setText(builder.getString(2));
			}
			refreshTimer.start(refreshDelay);
			break;
		}
		case 3: {
			// Opens window 340 with this page as parent and hides this page.
			RecipeMenuScreen t = (RecipeMenuScreen) WindowManager.getInstance()
					.getOrCreateWindow(340);
			t.setParent(this);
			setVisible(false);
			break;
		}
		case 8:
			// An empty name opens no panel; otherwise panel 9 is reused if present, else created,
			// and titled "personal battle record".
			selectedName = builder.getString(1);
			if (selectedName.length() > 0) {
				MessagePanel t = (MessagePanel) WindowManager
						.getInstance().findById(9);
				if (t == null)
					t = (MessagePanel) WindowManager.getInstance().getOrCreateWindow(9);
				t.showMessage(selectedName, false);
				t.setTitle("个人战况");
			}
			break;
		default:
			break;
		}
		GameCanvas.setWaiting(false, false);
	}

	@Override
	public final boolean onMenuSelect(String text) {
		if (text.equals("开始挑战")) {
			WindowManager.getInstance().createDialog(
					"确认开始挑战？", 1,
					this);
		} else if (text.equals("查看资料")) {
			int selectedIndex = rankList.getSelectedIndex();
			if (selectedIndex < opponents.size()) {
				PacketBuilder.sendByteAndInt(1303, (byte) 3,
						((ServerInfo) opponents.elementAt(selectedIndex)).getInt(0));
				GameCanvas.setWaiting(true, true);
			}
		}
		return true;
	}

	@Override
	protected final void onChildDetached(Widget widget) {
		switch (widget.index) {
		case rankListId: {
			int selectedIndex = rankList.getSelectedIndex();
			// The index check keeps the menu from opening when the selection has no record, such
			// as on an empty list.
			if (selectedIndex < opponents.size()) {
				WindowManager
						.getInstance()
						.showStrings(
								new String[] { "开始挑战",
										"查看资料" },
								this);
			}
			break;
		}
		case enterArenaId: {
			PacketBuilder.sendByte(1094, (byte) 0);
			GameCanvas.setWaiting(true, true);
			break;
		}
		case openPageId:
			WindowManager
					.getInstance()
					.getOrCreateWindow(
							511);
			break;
		case refreshId: {
			PacketBuilder.sendByte(1094, typeReward);
			GameCanvas.setWaiting(true, true);
			break;
		}
		case personalInfoId: {
			PacketBuilder.sendByte(1094, (byte) 8);
			// Unlike the other requests here, waiting is set with a second argument of false.
			GameCanvas.setWaiting(true, false);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected final void init() {
		// Binds every panel before sending the first request, since the reply handlers write to
		// these fields.
		TextPanel header = (TextPanel) findWidget(rankHeaderId);
		header.addLine("排名");
		header.replaceLastItem("等级");

		rankLabel = (TextPanel) findWidget(rankButtonId);
		winLabel = (TextPanel) findWidget(winInfoId);

		dailyCountLabel = (TextPanel) findWidget(dailyCountId);
		rankList = (TextPanel) findWidget(rankListId);
		rankList.addFlags(3);
		rankList.disableAnimation();

		detailLabel = (TextPanel) findWidget(detailPanelId);
		detailLabel.addFlags(10);
		detailLabel.startScroll();
		setTitle("斗法道会");
		PacketBuilder.sendByte(1094,
				(byte) 0);
	}

	@Override
	protected final void onChildSelected(Widget widget) {
		if (widget.index == rankListId)
			refreshTimer.start(refreshDelay);
	}

	@Override
	public final void onUpdate() {
		if (refreshTimer.isExpired()) {
			// Stopping the timer keeps this block to one run per restart.
			refreshTimer.stop();
			detailLabel.reset();
			int selectedIndex = rankList.getSelectedIndex();
			if (selectedIndex < opponents.size()) {
				ServerInfo t = (ServerInfo) opponents.elementAt(selectedIndex);
				StringValue desc = (StringValue) t.pairs[4];
				// A cached description is shown; otherwise the record id and list index are sent
				// as a sub-type 2 request.
				if (desc.getText() != null && desc.getText().length() > 0)
					detailLabel.addSplitLines(desc.getText());
				else
					PacketBuilder.sendByteIntByte(
							1094, (byte) 2,
							t.getInt(0),
							(byte) selectedIndex);
			}
		}
	}

	@Override
	public final void onConfirm(int i) {
		switch (i) {
		case 1: {
			int selectedIndex = rankList.getSelectedIndex();
			if (selectedIndex < opponents.size()) {
				ServerInfo t = (ServerInfo) opponents
						.elementAt(selectedIndex);
				if (i == 1)
					PacketBuilder.sendByteAndInt(1094,
							typeView, t.getInt(0));
			}
			break;
		}
		default:
			break;
		}
	}
}

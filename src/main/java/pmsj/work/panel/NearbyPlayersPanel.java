/*
 * Lists nearby players and runs actions on the selected one, chosen from a menu. handleKeyAction
 * rebuilds players from the nearby list, filtered by mode, fills playerList with name, sect and
 * level columns, and builds menuItems for that mode through scrollUp. Detaching the list shows
 * menuItems, or a notice when nothing is selected. onMenuSelect stores the target in
 * Blacklist.selectedTarget, maps the label to a request and closes the panel. Blacklisting first
 * opens a confirmation dialog answered in onConfirm, and gifting opens a menu whose choice comes
 * back through acceptItem.
 */
package pmsj.work.panel;

import java.util.Vector;
import game.work.main.Dispatcher;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.ItemPicker;
import pmsj.work.items.MapUtil;
import pmsj.work.items.Player;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;

public final class NearbyPlayersPanel extends Screen {
	private TextPanel playerList;
	private TextPanel infoList;
	private final int playerListId = 301002;
	private final int infoListId = 301003;
	private Vector players = new Vector();
	private Vector menuItems = new Vector();

	public NearbyPlayersPanel() {
	}

	private final byte menuMode = 1;

	/**
	 * Builds the action menu for mode m from the selected player, and only when players is not
	 * empty. It appends without clearing, so callers must empty menuItems first. Every mode gets
	 * the details entry. Mode 10 adds the blacklist entry only for a name not yet blacklisted, and
	 * modes not listed get nothing more.
	 */
	private void scrollUp(int m) {
		if (this.players.size() > 0) {
			MapUtil player = (MapUtil) this.players.elementAt(this.playerList
					.getSelectedIndex());
			if (player != null) {
				this.menuItems.addElement("玩家详情");
				switch (m) {
				case 1:
					this.menuItems.addElement("邀请加入");
					break;
				case 6:
					this.menuItems.addElement("邀请入帮");
					break;
				case 9:
					this.menuItems.addElement("物品交易");
					break;
				case 10:
					if (!Blacklist.isBlacklisted(player.getName()))
						this.menuItems.addElement("拉黑");
					this.menuItems.addElement("PK");
					break;
				case 11:
					this.menuItems.addElement("加为好友");
					break;
				case 12:
					this.menuItems.addElement("物品交易");
					this.menuItems.addElement("加为好友");
					this.menuItems.addElement("私        聊");
					this.menuItems.addElement("邀请入帮");
					this.menuItems.addElement("邀请加入");
				}
			}
		}
	}

	@Override
	public final boolean onMenuSelect(String s) {
		// A selection past the stored players does nothing, and the panel stays open.
		if (this.playerList.getSelectedIndex() < this.players.size()) {
			MapUtil player = (MapUtil) this.players.elementAt(this.playerList
					.getSelectedIndex());
			if (player != null) {
				// Stored before dispatch because the PK and duel branches and acceptItem read
				// the target from Blacklist.selectedTarget.
				Blacklist.selectedTarget = player;

				// A null label leaves the panel open. Any other label that does not return early
				// reaches dismiss(), even a label that no branch matches.
				if (s != null) {
					if (s.equals("邀请加入")) {
						ItemPicker.inviteTo(player.getId());
					} else if (s.equals("玩家详情")) {
						PacketHandler.sendCheckRequest(player.getId());
					} else if (s.equals("加为好友")) {
						// If the player is already a friend, a notice is shown and the method
						// returns early, so dismiss() below is skipped and the panel stays open.
						if (Blacklist.isFriend(player.getId())) {
							WindowManager
									.getInstance()
									.createLabel(
											"\u5bf9\u65b9\u5df2\u5728\u4f60\u7684\u597d\u53cb\u540d\u5355\u4e2d");
							return true;
						}

						Dispatcher.addFriend(player.getId(), player.getName());
					} else if (s.equals("拉黑")) {
						// Same early return when the name is already blacklisted. Otherwise a
						// confirmation dialog with key 1 opens, and onConfirm handles the
						// answer.
						if (Blacklist.isBlacklisted(player.getName())) {
							WindowManager
									.getInstance()
									.createLabel(
											"\u6dfb\u52a0\u5931\u8d25\uff01\u5bf9\u65b9\u5df2\u5728\u9ed1\u540d\u5355\u4e2d\uff0c\u9ed1\u540d\u5355\u6570\u91cf\u4e0d\u8d85\u8fc7\u4e8c\u5341\u4e2a");
							return true;
						}

						StringBuffer buf = new StringBuffer()
								.append("\u60a8\u786e\u5b9a\u8981\u5c06")
								.append(player.getName())
								.append("\u62c9\u5165\u9ed1\u540d\u5355\uff1f");
						WindowManager.getInstance().createDialog(buf.toString(),
								1, this);
					} else if (s.equals("物品交易")) {
						PacketHandler.requestTrade(player.getId());
					} else if (s.equals("宠物交易")) {
						PacketHandler.requestTrade(player.getId());
					} else if (s.equals("私        聊")) {
						ChatScreen chat = (ChatScreen) WindowManager.getInstance()
								.getOrCreateWindow(21);
						chat.whisperTo(player.getName());
					} else if (s.equals("邀请入帮")) {
						PacketBuilder.sendShortAndInt(1107, (short) 29,
								player.getId());
					} else if (s.equals("切磋") || s.equals("切        磋")) {
						// Both spellings of the label send the same 1157 request with the local
						// player's id and the target's id.
						PacketBuilder.sendByteTwoInts(1157, (byte) 2,
								Blacklist.localPlayer.getId(), Blacklist.selectedTarget.getId());
					} else if (s.equals("PK")) {
						// A team member cannot be a PK target. A timed notice is shown, and the
						// method returns before sending 1158 or closing the panel.
						if (ItemPicker.isMember(Blacklist.selectedTarget.getId())) {
							WindowManager
									.getInstance()
									.createLabelAt(
											"\u4e0d\u53ef\u4ee5\u9009\u62e9\u961f\u53cbPK!",
											2000);
							return true;
						}
						PacketBuilder.sendByteTwoInts(1158, (byte) 2,
								Blacklist.localPlayer.getId(), Blacklist.selectedTarget.getId());
					} else if (s.equals("增送礼物")) {
						WindowManager.getInstance();
						// The gift menu reports the chosen item through acceptItem, which reads
						// the target stored above.
						WindowManager.showGiftMenu(Inventory.getGiftItems(), player.getName(),
								this);
					}
					dismiss();
				}
			}
		}
		return true;
	}

	@Override
	public final boolean acceptItem(Item item) {
		// Relies on Blacklist.selectedTarget having been set in onMenuSelect before the gift menu
		// opened. Sends sub-type 81 with the item id and that target's id.
		PacketBuilder.sendShortTwoInts(1009, (short) 81, item.id, Blacklist.selectedTarget
				.getId());
		return false;
	}

	@Override
	protected final void onChildDetached(Widget widget) {
		if (widget.index == 301002) {
			// A selected index at or past the end of players, as with an empty list, gets the
			// notice instead of the menu.
			if (this.playerList.getSelectedIndex() >= this.players.size())
				WindowManager.getInstance().createLabelAt(
						"\u60a8\u5468\u56f4\u6ca1\u6709\u73a9\u5bb6\uff01", 1000);
			else
				WindowManager.getInstance().showList(this.menuItems, this);
		}
	}

	@Override
	protected final void init() {
		this.setTitle("周围玩家");
		this.playerList = (TextPanel) this.findWidget(301002);
		this.playerList.addFlags(2);
		this.infoList = (TextPanel) this.findWidget(301003);
		this.infoList.addLine("名称");
		this.infoList.appendWrapped("门派", this.infoList.width * 3 / 6);
		this.infoList.replaceLastItem("等级");
	}

	@Override
	public final void onConfirm(int key) {
		// Reads the player at the selection as it stands when the dialog is answered.
		MapUtil player = (MapUtil) this.players.elementAt(this.playerList
				.getSelectedIndex());
		if (player != null)
			switch (key) {
			case 1:
				// When addToBlacklist returns false, the same failure notice is shown as for a
				// name already blacklisted.
				if (Blacklist.addToBlacklist(player.getName())) {
					WindowManager.getInstance().createLabel(
							"\u5df2\u5c06\u5bf9\u65b9\u62c9\u5165\u9ed1\u540d\u5355");
					return;
				}

				WindowManager
						.getInstance()
						.createLabel(
								"\u6dfb\u52a0\u5931\u8d25\uff01\u5bf9\u65b9\u5df2\u5728\u9ed1\u540d\u5355\u4e2d\uff0c\u9ed1\u540d\u5355\u6570\u91cf\u4e0d\u8d85\u8fc7\u4e8c\u5341\u4e2a");
			}
	}

	/**
	 * Clears and refills players and playerList in the same order, so list row i is element i of
	 * players, then rebuilds menuItems for mode. For example, with three nearby players of whom
	 * one has a team, mode 1 shows two rows. Modes other than 1 and 6 keep every nearby player.
	 */
	public final void handleKeyAction(int mode) {
		this.players.removeAllElements();
		Vector pp = Player.getInstance().getNearbyPlayers();
		int size = pp.size();

		// mode 1 leaves out players that already have a team, mode 6 members of the own guild
		for (int i = 0; i < size; ++i) {
			MapUtil player = (MapUtil) pp.elementAt(i);
			if (mode == 1 && player.hasTeam())
				continue;

			if (mode == 6 && Blacklist.localPlayer.getGuildId() == player.getGuildId())
				continue;

			this.players.addElement(player);
		}

		this.playerList.clearItems();
		size = this.players.size();

		for (int i = 0; i < size; ++i) {
			MapUtil player = (MapUtil) this.players.elementAt(i);
			this.playerList.addLine(player.getName());
			// The column width comes from the header panel, so rows line up with the headings set
			// in initialize.
			this.playerList.appendWrapped(player.getSect(), this.infoList.width * 3 / 6);
			this.playerList.replaceLastItem(new StringBuffer().append(
					player.getLevel()).append("级").toString());
		}

		// menuItems is cleared here because scrollUp only appends to it.
		this.menuItems.removeAllElements();
		this.scrollUp(mode);
	}
}

/*
 * Shows the player's character sheet in two views that the title button switches between via
 * showDetail. In the default view, the panels list identity and rank lines, HP/MP and experience,
 * and the level-up and mode buttons are visible. In the detail view, they list other stats and a
 * grid built from the shared Blacklist.titleCells. init must run first: it caches the panels and
 * grid and creates titleCells if needed. onRefresh then rebuilds the text for the current view,
 * and paint overlays per-cell counts and an optional icon. Button events open a confirm dialog, a
 * mode menu or send packets, while a grid selection shows a popup that onUpdate hides once the
 * timer expires.
 */
package pmsj.work.panel;

import engine.graphics.Icon;
import engine.util.PaintUtil;
import core.util.Pair;
import core.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import pmsj.work.data.Sprite;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Blacklist;
import pmsj.work.items.PlayerData;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.NumberItem;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class CharacterScreen extends Screen
{
	/**
	 * Animation drawn under the portrait; set by loadIcon and dropped by paint once it reports
	 * finished.
	 */
	private Icon icon;
	private TextPanel infoPanel;
	private TextPanel statusPanel;
	private Grid itemGrid;
	private final int portraitId = 8011;
	private final int infoId = 8005;
	private final int statusId = 8020;
	/**
	 * The switch in onChildDetached matches the literals 8030 to 8033 rather than these fields, so
	 * changing an id here also needs that switch changed.
	 */
	private final int levelButtonId = 8030;
	private final int titleId = 8031;
	private final int modeButtonId = 8032;
	private final int actionButtonId = 8033;
	private final int gridId = 8035;
	/**
	 * Selects which view onOpen, onRefresh and paint produce; flipped only by the title button.
	 */
	private boolean showDetail = false;
	/**
	 * A single counter widget that paint moves and repaints once per grid entry, instead of one
	 * widget per cell.
	 */
	private NumberItem countItem;
	final byte defaultFlag = 0;
	/**
	 * Limits how long a grid entry's popup stays up; started in onChildSelected and polled in
	 * onUpdate.
	 */
	private Timer timer;

	public CharacterScreen()
	{
		this.countItem = new NumberItem(30, 8, 5560710);
		this.timer = new Timer();

	}

	/**
	 * The two captions are the same strings onMenuSelect compares against and onChildDetached
	 * offers, so all three places must stay in step.
	 */
	private void updateModeLabel()
	{
		if (PlayerData.getInstance().isFlagSet(PlayerData.FLAG_MANUAL_MODE))
		{
			this.findWidget(this.modeButtonId).setCaption("\u624b\u52a8");
		}
		else
		{
			this.findWidget(this.modeButtonId).setCaption("\u81ea\u52a8");
		}
	}

	/**
	 * Cell i holds entry i; paint and onItemFocused index Blacklist.titleCells by the same position.
	 */
	private void fillGrid()
	{
		this.itemGrid.clearCells();
		// The grid always gets 256 cells, whatever the entry count, so the cursor can land on a
		// cell with no entry; onChildSelected checks for that.
		this.itemGrid.resize(256);

		for (int i = 0; i < Blacklist.titleCells.size(); ++i)
		{
			Pair[] entry;
			// Each entry is a Pair array: [0] is the sprite frame, [1] a count also drawn by
			// paint, [2] the popup text used by onChildSelected.
			Pair idPair = (entry = (Pair[]) Blacklist.titleCells.elementAt(i))[0];
			Pair countPair = entry[1];
			ItemSlot slot = new ItemSlot("", 0, 0);
			int spriteId;
			// A positive count picks the first sprite set; zero or negative picks the other.
			if (countPair.intValue() > 0)
			{
				spriteId = 3711616;
			}
			else
			{
				spriteId = 3721616;
			}

			slot.setIconWithDefault(new Sprite(spriteId, idPair.intValue()));
			this.itemGrid.setCell(slot, i);
		}

	}

	@Override
	public final void onOpen()
	{
		// The window name text depends on the view that is current at the moment this runs.
		if (this.showDetail)
		{
			WindowManager.getInstance().setName("*4\u3010\u4eba\u7269\u5176\u4ed6\u4fe1\u606f\u3011_*5\u5584\u6076\u503c\uff1a_*91\u3001\u4e3b\u52a8PK\u5176\u4ed6\u73a9\u5bb6\u4f1a\u964d\u4f4e10\u70b9\u5584\u6076\u503c\uff0c\u6740\u6b7b\u5176\u4ed6\u73a9\u5bb6\u964d\u4f4e10\u70b9\u5584\u6076\u503c\u3002_*92\u3001\u5584\u6076\u503c\u4f4e\u4e8e900\uff0c\u6709\u53ef\u80fd\u89e6\u53d1*5\u5929\u7f5a*9\uff0c\u906d\u9047\u5929\u5175\u5929\u5c06\u8ffd\u6355\u3002_*93\u3001\u6b7b\u4e8e\u5929\u7f5a\u8005\u4f1a\u63d0\u9ad8\u4f1a\u4e22\u5931*5\u91d1\u94b1*9\u548c*5\u7ecf\u9a8c*9\uff0c\u751a\u81f3\u964d\u4f4e*5\u6280\u80fd\u7b49\u7ea7*9\u3002_*94\u3001\u56e0\u5929\u7f5a\u6b7b\u4ea1\uff08\u6b7b\u4ea1\u65f6\u5584\u6076\u503c\u4f4e\u4e8e900\uff09\uff0c\u4f1a\u88ab\u5173\u8fdb\u76d1\u72f1\u3002_*95\u3001\u901a\u8fc7\u52ab\u72f1\u6216\u4ea4\u8d4e\u91d1\u53ef\u6551\u51fa\u88ab\u5173\u62bc\u73a9\u5bb6\uff0c\u52ab\u72f1\u6b7b\u4ea1\u6309*5\u6b63\u5e38\u6b7b\u4ea1*9\u8ba1\u7b97\uff0c\u88ab\u5173\u62bc\u73a9\u5bb6\u6bcf\u5206\u949f\u6062\u590d5\u70b9\u5584\u6076\u503c\u3002_*5\u4eba\u6c14\u503c\uff1a_*91\u3001\u6bcf\u5728\u7ebf1\u5c0f\u65f6\u589e\u52a01\u70b9\u4eba\u6c14\u3002_\u6bcf\u6b21\u6b7b\u4ea1\u51cf\u5c111\u70b9\u4eba\u6c14\u503c\u3002_*92\u3001\u6bcf\u8fde\u7eed\u4e09\u5929\u4e0d\u4e0a\u7ebf\uff0c\u51cf\u5c111\u70b9\u4eba\u6c14\u503c\u3002_*5\u6d3b\u529b\u503c\uff1a_*91\u3001\u70bc\u836f\u3001\u917f\u9152\u3001\u6253\u9020\u7b49*5\u751f\u6d3b\u6280\u80fd*9\u4f1a\u6d88\u8017\u6d3b\u529b\u503c\u3002_*92\u3001\u6bcf\u5728\u7ebf10\u5206\u949f\u81ea\u52a8\u589e\u957f2\u70b9\u6d3b\u529b\u503c\u3002_*93\u3001\u5b8c\u6210\u90e8\u5206\u95e8\u6d3e\u4efb\u52a1\u53ef\u589e\u52a0\u6d3b\u529b\u503c\u3002_*5\u795e\u70bc\u503c\uff1a_*91.\u4e00\u521b\u5efa\u89d2\u8272\u5c31\u80fd\u83b7\u5f97300\u70b9\u795e\u70bc\u503c\uff0c\u62e5\u6709\u795e\u70bc\u503c\u5c31\u53ef\u4ee5\u505a\u795e\u70bc\u503c\u4efb\u52a1\uff0c\u53ea\u8981\u6d88\u8017\u4e00\u4e9b\u795e\u70bc\u503c\u5c31\u53ef\u4ee5\u9886\u53d6\u795e\u70bc\u503c\u4efb\u52a1\u3002_*92.\u73a9\u5bb6\u6bcf\u5929\u96f6\u70b9\u65f6\u53ef\u83b7\u5f97100\u70b9\u795e\u70bc\u503c\uff0c\u795e\u70bc\u503c\u4e0a\u9650\u4e3a300\u70b9\u3002_*93.\u795e\u70bc\u503c\u4efb\u52a1\u5956\u52b1\u4e30\u5bcc\u7ecf\u9a8c\u3002               ");
		}
		else
		{
			WindowManager.getInstance().setName("*4\u3010\u4eba\u7269\u57fa\u672c\u4fe1\u606f\u3011_*5\u5f53\u524d\u7ecf\u9a8c\uff1a_*9\u201c\u5f53\u524d\u7ecf\u9a8c\u201d\u53ef\u7d2f\u79ef\uff0c\u7528\u4e8e\u6280\u80fd\u63d0\u5347\u548c\u4eba\u7269\u5347\u7ea7\u3002_*5\u5347\u7ea7\u7ecf\u9a8c\uff1a_*9\u89d2\u8272\u63d0\u5347\u5230\u66f4\u9ad8\u4e00\u7ea7\u6240\u9700\u7684\u7ecf\u9a8c\u503c\u3002");
		}

	}

	@Override
	public final boolean onMenuSelect(String item)
	{
		// Only the manual-mode bit of the settings stat changes. For example, if the flag were 2
		// and the settings 11, the first choice leaves 9 and the second leaves 11. The command
		// value 0 or 1 mirrors the bit, and any other item is ignored but still reports true.
		if (item.equals("\u81ea\u52a8"))
		{
			int stat = PlayerData.getInstance().getStat(PlayerData.KEY_SETTINGS) & ~PlayerData.FLAG_MANUAL_MODE;
			PlayerData.getInstance().setStat(PlayerData.KEY_SETTINGS, stat);
			PacketHandler.sendCommand((short) 36, 0);
			this.updateModeLabel();
		}
		else if (item.equals("\u624b\u52a8"))
		{
			int stat = PlayerData.getInstance().getStat(PlayerData.KEY_SETTINGS) | PlayerData.FLAG_MANUAL_MODE;
			PlayerData.getInstance().setStat(PlayerData.KEY_SETTINGS, stat);
			PacketHandler.sendCommand((short) 36, 1);
			this.updateModeLabel();
		}

		return true;
	}

	@Override
	public final void onRefresh()
	{
		// Panels append with addLine, so both are reset and the grid cleared before either view
		// adds content; otherwise lines from the previous view would remain.
		this.infoPanel.reset();
		this.statusPanel.reset();
		this.itemGrid.clearCells();
		if (this.showDetail)
		{
			((ItemSlot) this.findWidget(this.titleId)).setCaption("\u57fa\u672c\u4fe1\u606f");
			this.findWidget(this.modeButtonId).setVisible(false);
			this.itemGrid.setVisible(true);
			this.findWidget(this.levelButtonId).setVisible(false);
			this.findWidget(this.actionButtonId).setVisible(true);
			PlayerData player = PlayerData.getInstance();
			StringBuffer buffer = new StringBuffer();
			buffer.append("*9\u5e2e\u6d3e\uff1a");
			buffer.append("*0");
			// An empty string falls back to the same placeholder text that the master check later
			// treats as absent.
			if (player.getString((byte) 10).length() > 0)
			{
				buffer.append(player.getString((byte) 10));
			}
			else
			{
				buffer.append("\u65e0");
			}

			this.infoPanel.addLine(buffer.toString());
			// One buffer is reused for every line, so it is emptied after each addLine; skipping a
			// setLength(0) would prefix the next line with the previous one.
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u5584\u6076\uff1a");
			buffer.append("*0");
			buffer.append(player.getStat((byte) 23));
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9\u4eba\u6c14\uff1a");
			buffer.append("*0");
			buffer.append(player.getPopularity());
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u609f\u4fee\uff1a");
			buffer.append("*0");
			buffer.append(player.getStat((byte) 77));
			buffer.append("/");
			buffer.append(player.getStat((byte) 78));
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			// The line appears only for a positive value, which is stored one-based: a stat of 3
			// formats table index 2.
			if (player.getStat((byte) 24) > 0)
			{
				buffer.append("*9");
				buffer.append("\u798f\u7f18");
				buffer.append("\uff1a");
				buffer.append(TextLayout.formatId(5751112, player.getStat((byte) 24) - 1));
				this.infoPanel.addLine(buffer.toString());
				buffer.setLength(0);
			}

			buffer.append("*9\u4f53\u529b\u503c\uff1a");
			buffer.append("*0");
			buffer.append(player.getStat((byte) 55));
			buffer.append("/");
			buffer.append(player.getStat((byte) 56));
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9\u6d3b\u529b\u503c\uff1a");
			buffer.append("*0");
			buffer.append(player.getStat((byte) 57));
			buffer.append("/");
			buffer.append(player.getStat((byte) 58));
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u795e\u70bc\u503c");
			buffer.append("\uff1a");
			buffer.append("*0");
			buffer.append(player.getStat((byte) 82));
			buffer.append("/");
			buffer.append(player.getStat((byte) 83));
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u4ed9\u6676");
			buffer.append("\uff1a");
			buffer.append("*0");
			buffer.append(player.getStat(PlayerData.KEY_CRYSTALS));
			this.statusPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u4ed9\u77f3");
			buffer.append("\uff1a");
			buffer.append("*0");
			buffer.append(player.getStat(PlayerData.KEY_STONES));
			// The last status line is wrapped at width 10 instead of added as a single line.
			this.statusPanel.appendWrapped(buffer.toString(), 10);
			buffer.setLength(0);
			// The grid cells are rebuilt only here, after the clearCells above, so the default
			// view leaves the grid empty and hidden.
			this.fillGrid();
		}
		else
		{
			PlayerData player = PlayerData.getInstance();
			((ItemSlot) this.findWidget(this.titleId)).setCaption("\u5176\u4ed6\u4fe1\u606f");
			this.findWidget(this.levelButtonId).setVisible(true);
			this.findWidget(this.modeButtonId).setVisible(true);
			this.itemGrid.setVisible(false);
			this.findWidget(this.actionButtonId).setVisible(true);
			// The caption is refreshed here because the mode button becomes visible again in this
			// view.
			this.updateModeLabel();
			((ItemSlot) this.findWidget(this.portraitId)).setBadge(player.getPortrait());
			StringBuffer buffer = new StringBuffer();
			buffer.append("*9");
			buffer.append("\u540d\u79f0\uff1a");
			buffer.append("*0");
			buffer.append(player.getName());
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u79cd\u65cf\uff1a");
			buffer.append("*0");
			buffer.append(player.getRace());
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u95e8\u6d3e\uff1a");
			buffer.append("*0");
			buffer.append(player.getSect());
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u7b49\u7ea7\uff1a");
			buffer.append("*0");
			buffer.append(player.getStat((byte) 11));
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u6597\u6cd5\uff1a");
			int rank = player.getStat((byte) 84);
			// A rank of 0 shows the unranked text; otherwise the number sits between the ordinal
			// prefix and suffix, e.g. 5 gives the fifth-place form.
			if (rank == 0)
			{
				buffer.append("*0\u672a\u4e0a\u699c");
			}
			else
			{
				buffer.append("*0\u7b2c");
				buffer.append(rank + "\u540d");
			}

			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u795e\u901a\uff1a");
			buffer.append("*0");
			buffer.append(player.getStat((byte) 80));
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("*9\u914d\u5076\uff1a");
			buffer.append("*0");
			buffer.append(player.getString((byte) 54));
			this.infoPanel.addLine(buffer.toString());
			buffer.setLength(0);
			String master = player.getString((byte) 79);
			// The master line is skipped both when empty and when it equals the placeholder, so no
			// line shows only the placeholder.
			if (master.length() > 0 && !master.equals("\u65e0"))
			{
				buffer.append("*9\u5e08\u5085\uff1a");
				buffer.append("*0");
				buffer.append(player.getString((byte) 79));
				this.infoPanel.addLine(buffer.toString());
				buffer.setLength(0);
			}

			buffer.append("*9");
			buffer.append("\u751f\u547d:");
			buffer.append("*0");
			buffer.append(player.getHp());
			buffer.append("/");
			buffer.append(player.getStat((byte) 41));
			this.statusPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u6cd5\u529b:");
			buffer.append("*0");
			buffer.append(player.getMp());
			buffer.append("/");
			buffer.append(player.getStat((byte) 43));
			this.statusPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u5f53\u524d\u7ecf\u9a8c:");
			buffer.append("*0");
			buffer.append(player.getStat((byte) 31));
			this.statusPanel.addLine(buffer.toString());
			buffer.setLength(0);
			buffer.append("*9");
			buffer.append("\u5347\u7ea7\u7ecf\u9a8c:");
			buffer.append("*0");
			buffer.append(player.getStat((byte) 32));
			this.statusPanel.addLine(buffer.toString());
			buffer.setLength(0);
			// The level button is highlighted when stat 31 reaches stat 32; 1000 against 1000
			// counts, 999 does not.
			boolean canLevelUp = (PlayerData.getInstance().getStat((byte) 31) >= PlayerData.getInstance().getStat((byte) 32)) ? true : false;
			this.findWidget(this.levelButtonId).setSelected(canLevelUp);
		}

	}

	@Override
	public final void paint(Graphics graphics, int x, int y)
	{
		super.paint(graphics, x, y);
		// The icon is centred on the portrait's bottom edge. Once finished, it is nulled, so later
		// paints skip it until loadIcon runs again.
		if (this.icon != null)
		{
			if (this.icon.isFinished())
			{
				this.icon = null;
			}
			else
			{
				Widget portrait = this.findWidget(this.portraitId);
				this.icon.draw(portrait.getMidX(), portrait.getBottomEdge(), graphics);
			}
		}

		// Counts are drawn after super.paint so they sit on top of the grid cells.
		if (this.showDetail)
		{
			// Draw each entry's count in the bottom-right corner of its cell.
			for (int i = 0; i < Blacklist.titleCells.size(); ++i)
			{
				Pair countPair = ((Pair[]) Blacklist.titleCells.elementAt(i))[1];
				// Right-aligns the counter in the cell: a column starting at 40, 32 wide, with a
				// 30-wide counter gives x = 42. The y position uses row 0's height for every row.
				int cellX = this.itemGrid.columnLeft(i, false) + this.itemGrid.getColumnWidth(i) - this.countItem.getWidth();
				int cellY = this.itemGrid.rowTop(i, false) + this.itemGrid.getRowHeight(0) - this.countItem.getHeight();
				this.countItem.setValue(countPair.intValue());
				this.countItem.moveTo(cellX, cellY);
				this.countItem.paint(graphics, -1, -1);
			}
		}

	}

	@Override
	protected final void onChildDetached(Widget widget)
	{
		// Each case matches one of the buttons' ids; only the level button goes through a
		// confirmation, answered in onConfirm.
		switch (widget.index)
		{
			case 8030:
				WindowManager.getInstance().createDialog("\u60a8\u786e\u5b9a\u8981\u5347\u7ea7\uff1f", 0, this);
				break;
			case 8031:
				// refresh rebuilds the panels for the newly chosen view.
				this.showDetail = !this.showDetail;
				this.refresh();
				break;
			case 8032:
				WindowManager.getInstance().showStrings(new String[]
						{
								"\u81ea\u52a8", "\u624b\u52a8"
						}, this);
				break;
			case 8033:
				// Sent directly with the player's id, without confirmation.
				PacketBuilder.sendByteAndInt(1087, (byte) 0, PlayerData.getInstance().getId());
		}

	}

	@Override
	protected final void init()
	{
		this.infoPanel = (TextPanel) this.findWidget(this.infoId);
		// Both panels start scrolling once, here, and are only reset (not recreated) on each
		// refresh.
		this.infoPanel.startScroll();
		this.statusPanel = (TextPanel) this.findWidget(this.statusId);
		this.statusPanel.startScroll();
		this.itemGrid = (Grid) this.findWidget(this.gridId);
		// Creating the shared vector here lets fillGrid, paint and onChildSelected call size()
		// without a null check.
		if (Blacklist.titleCells == null)
		{
			Blacklist.titleCells = new Vector();
		}

	}

	@Override
	protected final void onChildSelected(Widget widget)
	{
		// Any open popup is cleared first, so selecting another widget or an empty cell hides it.
		this.showPopupDefault((String[]) null);
		// The cursor can sit on any of the 256 cells, so indices past the last entry are ignored.
		if (widget.index == this.gridId && this.itemGrid.getCursorIndex() < Blacklist.titleCells.size())
		{
			Pair[] entry = (Pair[]) Blacklist.titleCells.elementAt(this.itemGrid.getCursorIndex());
			// Entries with a negative count show nothing; a count of zero still shows its text.
			if (entry[1].intValue() >= 0)
			{
				// Show the entry's description lines until the timer expires.
				this.timer.start(3000);
				// Entry text uses "_" as the line break for the popup, e.g. "a_b" gives two lines.
				String[] lines = PaintUtil.split(entry[2].toString(), "_");
				this.showPopupDefault(lines);
			}
		}

	}

	@Override
	protected final void onUpdate()
	{
		// Polled each update; stopping the timer before clearing the popup keeps this from firing
		// again on later updates.
		if (this.timer.isExpired())
		{
			this.timer.stop();
			this.showPopupDefault((String[]) null);
		}

	}

	@Override
	public final void onConfirm(int result)
	{
		switch (result)
		{
			// Only result 0 from the level-up dialog sends the request; any other result does
			// nothing.
			case 0:
				PacketBuilder.sendShort(1129, (short) 3);
		}
	}

	public final void loadIcon()
	{
		// Replaces any current icon, so the animation restarts from a fresh load and paint shows
		// it until it finishes.
		this.icon = Icon.load(2220000, false);
	}
}

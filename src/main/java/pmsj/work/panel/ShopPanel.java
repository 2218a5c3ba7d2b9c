/*
 * A paged shop list paid for with stat 81, with a detail view for the selected row. setValue
 * stores the shop value, sets the title from the matching Shop and requests the first page;
 * focusing the list asks for more pages. onPacket sub-op 8 appends rows, sub-op 9 fills a row's
 * description and sub-op 10 redraws the summary. A Timer delays detail redraws until onUpdate sees
 * it expire. Buying goes through a menu, then a count dialog (acceptText) or a confirmation
 * (onConfirm action 1), both ending in sendActionRequest.
 */
package pmsj.work.panel;

import core.util.ByteValue;
import core.util.IntValue;
import engine.util.PaintUtil;
import core.util.Pair;
import core.util.ShortValue;
import core.util.Timer;
import java.util.Vector;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import game.work.main.GameCanvas;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Equipment;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.model.Shop;
import pmsj.work.data.Colors;
import pmsj.work.data.TextLayout;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class ShopPanel extends Screen {
   private Pager listPager;
   private TextPanel summaryPanel;
   private TextPanel itemListPanel;
   private TextPanel detailPanel;
   private final int summaryId = 356001;
   private final int itemListId = 356002;
   private final int detailId = 356003;
   private final int detailPanelId = 356004;
   /**
    * Each row is a Pair array; by use, slot 1 is the item id, 2 the unit price, 3 the name, 4 the
    * level needed, 5 flags, 6 units per slot, 7 the position, 8 the gender rule, 9 an extra tag
    * switch and 10 the description.
    */
   private Vector items = new Vector();
   /**
    * Drives delayed detail redraws: start arms it, and onUpdate stops it and redraws once
    * isExpired is true.
    */
   private Timer tabs = new Timer();
   private final short initialPage = 1;
   private final short maxDelay = 200;
   private final byte statusNone = 0;
   private final byte statusPending = 1;
   private final byte statusDone = 2;
   private final byte statusFailed = 3;
   private final byte modeNone = 0;
   private final byte modeSingle = 1;
   private final byte modeMulti = 2;
   private final byte modeLocked = 0;
   private final byte modeOpen = 1;

   private void updateItem(PacketBuilder packet) {
      int index = this.findIndexById(packet.getIntField(1));
      if(-1 != index) {
         ((Pair[])this.items.elementAt(index))[10] = packet.getRef(2);
         this.showItemDetail();
      }

   }

   private Pair[] getSelectedRow() {
      int selected = this.itemListPanel.getSelectedIndex();
      // A selection beyond the rows received so far gives null, which each caller must handle.
      return selected >= this.items.size()?null:(Pair[])this.items.elementAt(selected);
   }

   private void sendListRequest() {
      // The shop id is the value rounded down to thousands, and its last two digits go out as a
      // byte: value 356012 sends shop 356000 and byte 12.
      int shopId = this.getValue() / 1000 * 1000;
      PacketBuilder.sendFiveRefs(1033, new IntValue(shopId), new ByteValue((byte)8), new ShortValue((short)this.listPager.getPageCount()), new ShortValue((short)this.listPager.getPageSize()), new ByteValue((byte)(this.getValue() % 100)));
      GameCanvas.setWaiting(true, false);
   }

   private void showItemDetail() {
      Pair[] row = this.getSelectedRow();
      this.detailPanel.reset();
      if(row != null) {
         int itemId = row[1].intValue();
         StringBuffer quality = new StringBuffer();
         TextPanel panel = this.detailPanel;
         StringBuffer title = new StringBuffer(TextLayout.formatPosition(0, row[7].intValue(), Item.getLevel(row[1].intValue()), 0));
         title.append(' ');
         title.append(row[3].toString());
         title.append(' ');
         title.append("*");
         // The type label is drawn in the alert color when gender rule 1 meets a male player or
         // rule 2 a female one.
         if((row[8].intValue() == 1 && PlayerData.getInstance().isMale() || row[8].intValue() == 2 && !PlayerData.getInstance().isMale()) == true) {
            title.append(Colors.alertColor);
         } else {
            title.append(Colors.normalColor);
         }

         // Type 10 ids index subTypeNames by digits id / 100000 % 100, and other ids with a
         // subcategory index typeNames by id / 10000000 % 100; for id 123456789 these are 34 and
         // 12.
         panel.addLine(title.append(Item.isType((byte)10, row[1].intValue())?Colors.subTypeNames[row[1].intValue() / 100000 % 100]:(Item.hasSubCategory(row[1].intValue())?Colors.typeNames[row[1].intValue() / 10000000 % 100]:"\u7269\u54c1")).toString());
         if(Item.getLevel(row[1].intValue()) > 0) {
            quality.setLength(0);
            quality.append("\u54c1\u8d28:");
            int level = Item.getLevel(row[1].intValue());
            String[] names;
            if(Item.isEquipment(row[1].intValue()) && row[1].intValue() / 100000 % 100 == 4) {
               names = Colors.specialQualityNames;
            } else {
               names = Colors.qualityNames;
            }

            // Caps the level at the last name, so with 3 names level 5 uses index 2 instead of
            // running off the array.
            level = Math.min(names.length - 1, level);
            StringBuffer qualityLine = quality.append(Equipment.formatQuality(level, names[level]));
            this.detailPanel.addLine(qualityLine.toString());
         }

         StringBuffer gender = null;
         // Only rules 1 and 2 add a line; the buffer exists only when the rule is positive, which
         // both branches need.
         if(row[8].intValue() > 0) {
            gender = new StringBuffer();
         }

         if(row[8].intValue() == 1) {
            gender.append("\u6027\u522b\u9700\u6c42:");
            if(PlayerData.getInstance().isMale()) {
               gender.append("*");
               gender.append(Colors.alertColor);
            }

            title = gender.append("\u7537");
            this.detailPanel.addLine(title.toString());
         } else if(row[8].intValue() == 2) {
            gender.append("\u6027\u522b\u9700\u6c42:");
            if(!PlayerData.getInstance().isMale()) {
               gender.append("*");
               gender.append(Colors.alertColor);
            }

            title = gender.append("\u5973");
            this.detailPanel.addLine(title.toString());
         }

         String levelLine = null;
         int requiredLevel = row[4].intValue();
         int playerLevel = PlayerData.getInstance().getLevel();
         if(requiredLevel > 0) {
            StringBuffer levelText = new StringBuffer();
            levelText.append("\u7b49\u7ea7\u9700\u8981:");
            // The requirement is highlighted only when it is above the player's level; items with
            // a level show it centered.
            if(requiredLevel > playerLevel) {
               levelText.append("*");
               levelText.append(Colors.alertColor);
            }

            levelLine = levelText.append(requiredLevel).toString();
         }

         if(levelLine != null) {
            if(Item.getLevel(itemId) > 0) {
               this.detailPanel.addCentered(levelLine);
            } else {
               this.detailPanel.addLine(levelLine);
            }
         }

         // Description not cached yet: ask the server for it
         if(!"".equals(row[10]) && row[10].toString().length() != 0) {
            this.detailPanel.addSplitLines(row[10].toString());
         } else {
            int shopId = this.getValue() / 1000 * 1000;
            PacketBuilder.sendThreeRefs(1033, new IntValue(shopId), new ByteValue((byte)9), new IntValue(row[1].intValue()));
         }

      }
   }

   private static boolean handleKeyAction(int flags) {
      // Tests bit 64 of a row's flag field; set means purchases are counted in full stacks.
      return (flags & 64) != 0;
   }

   private int findIndexById(int id) {
      int size = this.items.size();
      int index;

      // Linear search on slot 1; returns -1 when no row has the id.
      for(index = 0; index < size; ++index) {
         if(id == ((Pair[])this.items.elementAt(index))[1].intValue()) {
            return index;
         }
      }

      index = -1;
      return index;
   }

   @Override
   public final void onPacket(PacketBuilder packet) {
      switch(packet.getByte(0)) {
      case 8:
         int playerId = packet.getIntField(1);
         // Adopts the player id from the reply, which later purchase requests send.
         if(Player.getInstance().getId() != playerId) {
            Player.getInstance().setId(playerId);
         }

         short total = packet.getShort(2);
         short count = packet.getShort(3);
         // Nothing is added when the reply is empty or the list already holds total rows.
         if(total == 0 || count == 0 || this.items.size() >= total) {
            break;
         }

         // The values after the four header fields split evenly into rows: 37 values with count 3
         // give 11 fields, and row i starts at 4 + 11 * i.
         int rowSize = (packet.values.size() - 4) / count;
         this.listPager.setTotal(total);

         for(int i = 0; i < count; ++i) {
            Pair[] row = PaintUtil.readPairs(rowSize, rowSize * i + 4, packet);
            // Rows whose id is already held are skipped, so a page received twice adds nothing.
            if(-1 == this.findIndexById(row[1].intValue())) {
               this.items.addElement(row);
               StringBuffer line = new StringBuffer(TextLayout.formatPosition(0, row[7].intValue(), Item.getLevel(row[1].intValue()), 0));
               line.append(' ');
               line.append(row[3].toString());
               this.itemListPanel.addLine(line.toString());
               // The price is attached to the line just added, through replaceLastItem.
               this.itemListPanel.replaceLastItem(String.valueOf(row[2].intValue()));
            }
         }

         // A delay of 1 lets onUpdate redraw the detail on its next ready check.
         this.tabs.start(1);
         break;
      case 9:
         this.updateItem(packet);
         break;
      case 10:
         // Sub-op 10 redraws the summary through refresh.
         this.refresh();
      }

   }

   @Override
   public final boolean acceptText(int inputId, String text) {
      boolean accepted = true;
      if(inputId == 0) {
         Pair[] row = this.getSelectedRow();
         if(text.length() == 0) {
            return false;
         }
         int amount = Integer.parseInt(text);
         if(amount <= 0) {
            WindowManager.getInstance().createLabel("\u8bf7\u60a8\u8f93\u5165\u6709\u6548\u6570\u91cf\uff01");
            accepted = false;
         } else {
            int slots;
            // Stackable items take one slot per full stack
            if(handleKeyAction(row[5].intValue())) {
               // With 20 per slot, 45 units need 45 / 20 + 1 = 3 slots and 40 need exactly 2;
               // without bit 64, each unit takes a slot.
               if(amount % row[6].intValue() != 0) {
                  slots = amount / row[6].intValue() + 1;
               } else {
                  slots = amount / row[6].intValue();
               }
            } else {
               slots = amount;
            }

            slots += Inventory.getSlotCount();
            int limit = PlayerData.getInstance().getBagCapacity();
            if(slots > limit) {
               WindowManager.getInstance().createLabel("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165");
               accepted = false;
            } else {
               limit = PlayerData.getInstance().getStat((byte)81);
               // Total cost must fit stat 81; otherwise the label gives the most affordable count,
               // e.g. 250 / 60 = 4.
               if(row[2].intValue() * amount > limit) {
                  slots = limit / row[2].intValue();
                  StringBuffer message = (new StringBuffer()).append("\u6597\u80dc\u503c").append("\u4e0d\u8db3,\u6700\u591a\u53ea\u53ef\u8d2d\u4e70").append(slots).append("\u4e2a");
                  WindowManager.getInstance().createLabel(message.toString());
                  accepted = false;
               } else {
                  // Action 1 with the player id, the item id and the amount as a short.
                  PacketHandler.sendActionRequest((byte)1, Player.getInstance().getId(), row[1].intValue(), (short)amount);
               }
            }
         }
      }

      return accepted;
   }

   @Override
   public final boolean onMenuSelect(String option) {
      Pair[] row = this.getSelectedRow();
      if(option.equals("\u67e5\u770b")) {
         int shopId = this.getValue() / 1000 * 1000;
         // Sub-op 11 requests a view of the item and waits for the reply.
         PacketBuilder.sendThreeRefs(1033, new IntValue(shopId), new ByteValue((byte)11), new IntValue(row[1].intValue()));
         GameCanvas.setWaiting(true, false);
      } else if(option.equals("\u8d2d\u4e70")) {
         int price = row[2].intValue();
         int battleValue = PlayerData.getInstance().getStat((byte)81);
         StringBuffer text;
         // Checks the stat first, then free space; stackable rows open a count dialog, others a
         // confirmation whose yes buys one in onConfirm.
         if(price > battleValue) {
            text = (new StringBuffer()).append("\u6597\u80dc\u503c").append("\u4e0d\u8db3");
            WindowManager.getInstance().createLabel(text.toString());
         } else if(Inventory.getSlotCount() >= PlayerData.getInstance().getBagCapacity()) {
            WindowManager.getInstance().createLabel("\u80cc\u5305\u5df2\u6ee1");
         } else if(handleKeyAction(row[5].intValue())) {
            // The dialog starts at the affordable count capped at 20 and allows up to stat /
            // price: stat 500 with price 30 allows 16 and starts at 16; with price 10 it allows 50
            // and starts at 20.
            int defaultCount = Math.min(battleValue / price, 20);
            text = (new StringBuffer("\u8d2d\u4e70")).append("*").append(Colors.greenColor).append(row[3].toString()).append("*0").append("\u6570\u91cf");
            WindowManager.getInstance().openDialogWithTitle(text.toString(), 0, this, 3, "\u8f93\u5165\u7269\u54c1\u4e2a\u6570", String.valueOf(defaultCount), battleValue / price);
         } else {
            text = new StringBuffer();
            text.append("\u8d2d\u4e70");
            text.append("*");
            text.append(Colors.greenColor);
            text.append(row[3].toString());
            text.append("*0");
            // A value of 1 in slot 9 adds a bracketed tag to the prompt.
            if(row[9].intValue() == 1) {
               text.append('[');
               text.append("*6");
               text.append("\u7ed1\u5b9a\u72b6\u6001");
               text.append("*0");
               text.append(']');
            }

            text = text.append("\uff0c").append("\u786e\u8ba4");
            text = text.append("\u8d2d\u4e70");
            text = text.append("\uff1f");
            WindowManager.getInstance().createDialog(text.toString(), 1, this);
         }
      }

      return true;
   }

   @Override
   public final void refresh() {
      this.summaryPanel.reset();
      // Reads stat 81 from Blacklist.localPlayer, while the purchase checks read it from
      // PlayerData.
      StringBuffer line = (new StringBuffer("*9")).append("\u6597\u80dc\u503c").append(":*0").append(Blacklist.localPlayer.getStat((byte)81));
      this.summaryPanel.addLine(line.toString());
      ((TextPanel)this.findWidget(356001)).setCaption("*9\u4ed9\u6676:*0" + PlayerData.getRoleId());
   }

   @Override
   protected final void init() {
      // 356002 becomes the summary, 356003 the item list and 356004 the detail; the pager comes
      // from the list.
      this.summaryPanel = (TextPanel)this.findWidget(356002);
      this.itemListPanel = (TextPanel)this.findWidget(356003);
      this.detailPanel = (TextPanel)this.findWidget(356004);
      this.itemListPanel.addFlags(2);
      this.detailPanel.addFlags(10);
      this.detailPanel.startScroll();
      this.listPager = this.itemListPanel.getPager();
   }

   @Override
   protected final void onChildDetached(Widget widget) {
      // The menu opens only when the selection points at a received row.
      if(this.itemListPanel == widget && this.getSelectedRow() != null) {
         String[] options = new String[]{"\u8d2d\u4e70", "\u67e5\u770b"};
         WindowManager.getInstance().showStrings(options, this);
      }

   }

   @Override
   protected final void onChildSelected(Widget widget) {
      if(this.itemListPanel == widget) {
         this.detailPanel.reset();
         // Closing the list arms a 200-tick delay before onUpdate redraws the detail.
         this.tabs.start(200);
      }

   }

   @Override
   public final void onUpdate() {
      if(this.tabs.isExpired()) {
         // Stopping first makes each start cause a single redraw.
         this.tabs.stop();
         this.showItemDetail();
      }

   }

   @Override
   public final void onConfirm(int action) {
      if(1 == action) {
         Pair[] row = this.getSelectedRow();
         if(row != null) {
            PacketHandler.sendActionRequest((byte)1, Player.getInstance().getId(), row[1].intValue(), (short)1);
         }
      }

   }

   @Override
   protected final void onChildFocused(Widget widget) {
      // Requests a page when the list is empty or the pager reports that more rows are wanted.
      if(widget.index == 356003 && ((this.items.size() == 0)?true:this.listPager.isVisible(this.items.size()))) {
         this.sendListRequest();
      }

   }

   @Override
   public final void setValue(int value) {
      // sendListRequest reads getValue, so it runs after super.setValue; the title changes only
      // when a shop matches the value rounded down to thousands.
      this.refresh();
      super.setValue(value);
      Shop shop = Player.getInstance().findShop(value / 1000 * 1000);
      if(shop != null) {
         this.setTitle((new StringBuffer(shop.getName())).append('(').append("\u8363\u8a89\u5e97\u94fa").append(')').toString());
      }

      this.sendListRequest();
   }
}

/*
 * Lists forge recipes for one category and shows the details of the selected one. setValue splits
 * its argument into a category and a screen value, sets the title and asks the server for a page
 * of recipes. onPacket sub-type 0 appends records not yet loaded to recipes and to the item list,
 * and onChildFocused asks for more rows when the pager reaches the end of the loaded ones. Moving
 * the selection restarts refreshTimer; when it expires, onUpdate calls refreshDetail, which
 * requests missing descriptions through sub-type 1 and stores them in detailEntries. init must run
 * first, because every other path uses the panels and the pager it looks up.
 */
package pmsj.work.panel;

import java.util.Vector;

import core.util.ByteValue;
import core.util.IntValue;
import engine.util.PaintUtil;
import core.util.Pair;
import core.util.ShortValue;
import core.util.Timer;
import pmsj.work.items.Blacklist;
import pmsj.work.data.Category;
import pmsj.work.items.Equipment;
import pmsj.work.items.Item;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import game.work.main.PacketBuilder;
import game.work.main.GameCanvas;
import pmsj.work.data.Colors;
import pmsj.work.data.TextLayout;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class ForgeScreen extends Screen {
   private static final int ID_SILVER_COUNT = 356001;
   private static final int ID_SILVER_LABEL = 356002;
   private static final int ID_ITEM_LIST = 356003;
   private static final int ID_DETAIL_PANEL = 356004;
   private TextPanel silverLabel;
   private TextPanel itemList;
   private TextPanel detailPanel;
   private Pager slotLayout;
   /**
    * Recipe records in arrival order, one Pair[] each. Row i of itemList shows record i, which
    * findFocusable relies on.
    */
   private Vector recipes = new Vector();
   /**
    * Cached descriptions as two-element records, with field 0 the recipe id and field 1 the text.
    * onPacket sub-type 1 fills it and handleKeyAction searches it.
    */
   private Vector detailEntries = new Vector();
   /**
    * Holds refreshDetail back until onUpdate sees it expire, so fast scrolling rebuilds the detail
    * panel only once.
    */
   private Timer refreshTimer = new Timer();
   private static final short LOAD_DELAY = 1;
   private static final short DETAIL_DELAY = 200;
   /**
    * Thousands part of the value passed to setValue; it is sent with every page request.
    */
   private int categoryId = 0;
   private static final byte TAB_MATERIAL = 0;
   private static final byte TAB_DETAIL = 1;
   private static final byte TAB_PREVIEW = 2;
   private static final byte STATE_NORMAL = 0;
   private static final byte STATE_OPEN = 1;

   /**
    * Builds the one-line label for a recipe record. The prefix comes from fields 8 and 1, then field
    * 3 only when includeSlot is set, and field 4, the piece's name. The record must hold at least
    * nine fields.
    */
   private static String describeRecipe(Pair[] recipeData, boolean includeSlot) {
      StringBuffer sb = new StringBuffer(TextLayout.formatPosition(0, recipeData[8].intValue(), Item.getLevel(recipeData[1].intValue()), 0));
      sb.append(' ');
      if(includeSlot) {
         sb.append(recipeData[3].toString());
      }

      return sb.append(recipeData[4].toString()).toString();
   }

   /**
    * Returns the record on the selected row, or null when the selection lies past the loaded
    * records.
    */
   private Pair[] findFocusable() {
      int idx = this.itemList.getSelectedIndex();
      return idx >= this.recipes.size()?null:(Pair[])this.recipes.elementAt(idx);
   }

   /**
    * Page request: sub-type 0, the category, the screen value cut to a short, and the pager's page
    * count and page size. The reply arrives as onPacket sub-type 0, and the screen enters the
    * waiting state until then.
    */
   private void sendForgeRequest() {
      PacketBuilder.sendFiveRefs(1084, new ByteValue((byte)0), new IntValue(this.categoryId), new ShortValue((short)this.getValue()), new ShortValue((short)this.slotLayout.getPageCount()), new ByteValue((byte)this.slotLayout.getPageSize()));
      GameCanvas.setWaiting(true, false);
   }

   /**
    * Rebuilds the detail panel from the selected record: a header with name and type, a quality
    * line for levelled items, a gender line, a level line and the description.
    */
   private void refreshDetail() {
      Pair[] recipeData = this.findFocusable();
      this.detailPanel.reset();
      if(recipeData != null) {
         int id = recipeData[1].intValue();
         StringBuffer sb = new StringBuffer();
         TextPanel detail = this.detailPanel;
         sb.append(describeRecipe(recipeData, false));
         sb.append(' ');
         sb.append("*");
         // the gender requirement is highlighted when it matches the player
         if(recipeData[9].intValue() != 1 || !PlayerData.getInstance().isMale()) {
            if(recipeData[9].intValue() != 2 || PlayerData.getInstance().isMale()) {
               sb.append(Colors.normalColor);
            } else {
               sb.append(Colors.alertColor);
            }
         } else {
            sb.append(Colors.alertColor);
         }

         // The type name index for sub-type items is two digits of id / 100000 and for others two
         // digits of id / 10000000; for id 123456789 these are 34 and 12.
         sb.append(Item.isType((byte)10, recipeData[1].intValue())?Colors.subTypeNames[id / 100000 % 100]:Colors.typeNames[id / 10000000 % 100]);
         detail.addLine(sb.toString());
         if(Item.getLevel(id) > 0) {
            sb.setLength(0);
            sb.append("\u54c1\u8d28:");
            // Equipment whose id / 100000 % 100 is 4 uses the special quality names. The level is
            // clamped to the last name, so level 9 with six names shows index 5.
            String[] levels = Item.isEquipment(id) && id / 100000 % 100 == 4?Colors.specialQualityNames:Colors.qualityNames;
            int quality = Math.min(levels.length - 1, Item.getLevel(id));
            sb.append(Equipment.formatQuality(quality, levels[quality]));
            this.detailPanel.addLine(sb.toString());
         }

         // A new buffer is made only for a constraint above zero. When field 9 is neither 1 nor 2,
         // no gender line is added.
         int constraint = recipeData[9].intValue();
         String constraintStr = null;
         if(constraint > 0) {
            sb = new StringBuffer();
         }

         // Value 1 is highlighted for a male player and value 2 for any other player, the same
         // choice the header colour makes.
         if(constraint == 1) {
            sb.append("\u6027\u522b\u9700\u6c42:");
            if(PlayerData.getInstance().isMale()) {
               sb.append("*");
               sb.append(Colors.alertColor);
            }

            sb.append("\u7537");
            constraintStr = sb.toString();
            detail.addLine(constraintStr);
         } else if(constraint == 2) {
            sb.append("\u6027\u522b\u9700\u6c42:");
            if(!PlayerData.getInstance().isMale()) {
               sb.append("*");
               sb.append(Colors.alertColor);
            }

            sb.append("\u5973");
            constraintStr = sb.toString();
            detail.addLine(constraintStr);
         }

         // The level requirement in field 5 is highlighted when it exceeds the player's level, for
         // example 30 against 25.
         int levelReq = recipeData[5].intValue();
         int playerLevel = PlayerData.getInstance().getLevel();
         constraintStr = null;
         if(levelReq > 0) {
            sb = new StringBuffer();
            sb.append("\u7b49\u7ea7\u9700\u8981:");
            if(levelReq > playerLevel) {
               sb.append("*");
               sb.append(Colors.alertColor);
            }

            sb.append(levelReq);
            constraintStr = sb.toString();
         }

         if(constraintStr != null) {
            // Centered when a quality line precedes it, added as a plain line otherwise.
            if(Item.getLevel(id) > 0) {
               this.detailPanel.addCentered(constraintStr);
            } else {
               this.detailPanel.addLine(constraintStr);
            }
         }

         // the description is requested from the server when it is not cached yet
         constraintStr = this.handleKeyAction(recipeData[0].intValue());
         if(constraintStr == null) {
            // The reply comes back as onPacket sub-type 1, which caches the text and calls this
            // method again so that the description then appears.
            PacketBuilder.sendByteAndInt(1084, (byte)1, recipeData[0].intValue());
         } else {
            this.detailPanel.addSplitLines(constraintStr);
         }

      }
   }

   /**
    * Searches detailEntries linearly by recipe id and returns the text of the first match, or null
    * when there is none.
    */
   private String handleKeyAction(int index) {
      for(int i = 0; i < this.detailEntries.size(); ++i) {
         Pair[] data = (Pair[])this.detailEntries.elementAt(i);
         if(data[0].intValue() == index) {
            return data[1].toString();
         }
      }

      return null;
   }

   public final void onPacket(PacketBuilder packet) {
      switch(packet.getByte(0)) {
      case 0:
         // Field 1 carries the player id, which is updated when it differs.
         int begin = packet.getIntField(1);
         if(Player.getInstance().getId() != begin) {
            Player.getInstance().setId(begin);
         }

         begin = packet.getShort(2);
         int count = packet.getByte(3);
         // Field 2 is the total number of records and field 3 the number in this packet. The
         // packet is skipped when either is zero or when enough records are already loaded.
         if(begin != 0 && count != 0 && this.recipes.size() < begin) {
            // The values after the four header fields split evenly: 34 values holding 3 records
            // give 10 per record, and record 2 starts at 4 + 2 * 10 = 24.
            int dataSize = (packet.values.size() - 4) / count;
            this.slotLayout.setTotal(begin);

            for(byte entryIndex = 0; entryIndex < count; ++entryIndex) {
               int offset = 4 + entryIndex * dataSize;
               Pair[] inst = PaintUtil.readPairs(dataSize, offset, packet);
               int id = inst[0].intValue();
               boolean found = false;

               // Records whose id is already loaded are dropped, so a repeated page adds no
               // duplicate rows.
               for(int i = 0; i < this.recipes.size(); ++i) {
                  if(id == ((Pair[])this.recipes.elementAt(i))[0].intValue()) {
                     found = true;
                     break;
                  }
               }

               if(!found) {
                  this.recipes.addElement(inst);
                  this.itemList.addLine(describeRecipe(inst, true));
                  // The second column shows field 2.
                  this.itemList.replaceLastItem(String.valueOf(inst[2].intValue()));
               }
            }

            // A short delay, so that onUpdate refreshes the detail panel for the new rows.
            this.refreshTimer.start(1);
         }
         break;
      case 1:
         // Only fields 1 and 2 are kept: the recipe id and its description.
         Pair[] entry = new Pair[packet.values.size() - 1];
         entry[0] = packet.getRef(1);
         entry[1] = packet.getRef(2);
         this.detailEntries.addElement(entry);
         this.refreshDetail();
      }

   }

   /**
    * Handles the two commands that onChildDetached offers, which it only does when a record is
    * selected. One command sends sub-type 4 with the record id. The other hands the record to
    * window 355, sends sub-type 2 and waits. Returns true for every command.
    */
   public final boolean onMenuSelect(String command) {
      Pair[] focusable = this.findFocusable();
      if(command.equals("\u67e5\u770b")) {
         PacketBuilder.getInstance();
         PacketBuilder.sendByteAndInt(1084, (byte)4, focusable[0].intValue());
      } else if(command.equals("\u6253\u9020")) {
         ForgeDetailScreen forge = (ForgeDetailScreen)WindowManager.getInstance().getOrCreateWindow(355);
         forge.setRecipe(focusable);
         PacketBuilder.getInstance();
         PacketBuilder.sendByteAndInt(1084, (byte)2, focusable[0].intValue());
         GameCanvas.setWaiting(true, false);
      }

      return true;
   }

   /**
    * Redraws the silver label from the local player's stat and the money panel from PlayerData's
    * text.
    */
   public final void onRefresh() {
      this.silverLabel.reset();
      StringBuffer buf = (new StringBuffer("*9")).append("\u94f6").append(":*0").append(Blacklist.localPlayer.getStat(PlayerData.KEY_SILVER));
      this.silverLabel.addLine(buf.toString());
      ((TextPanel)this.findWidget(ID_SILVER_COUNT)).replaceLine(PlayerData.getMoneyText());
   }

   /**
    * Looks up the panels by id. slotLayout is the item list's pager; its page count, page size and
    * visibility drive the page requests.
    */
   protected final void init() {
      this.silverLabel = (TextPanel)this.findWidget(ID_SILVER_LABEL);
      this.silverLabel.startScroll();
      this.itemList = (TextPanel)this.findWidget(ID_ITEM_LIST);
      this.detailPanel = (TextPanel)this.findWidget(ID_DETAIL_PANEL);
      this.itemList.addFlags(2);
      this.detailPanel.addFlags(10);
      this.detailPanel.startScroll();
      this.slotLayout = this.itemList.getPager();
   }

   protected final void onChildDetached(Widget widget) {
      if(this.itemList == widget) {
         Pair[] data = this.findFocusable();
         if(data != null) {
            String[] tabs = new String[]{"\u6253\u9020", "\u67e5\u770b"};
            WindowManager.getInstance().showStrings(tabs, this);
         }
      }
   }

   /**
    * Each selection change clears the details and restarts the delay at 200, so only the row where
    * the selection stops is rendered.
    */
   protected final void onChildSelected(Widget widget) {
      if(this.itemList == widget) {
         this.detailPanel.reset();
         this.refreshTimer.start(200);
      }
   }

   public final void onUpdate() {
      // The timer is stopped before refreshing, so each expiry gives one refresh.
      if(this.refreshTimer.isExpired()) {
         this.refreshTimer.stop();
         this.refreshDetail();
      }
   }

   protected final void onChildFocused(Widget widget) {
      // Requests a page when the list gets focus while it is empty, or while the pager reports
      // position recipes.size() as visible. onPacket ignores pages once the total is loaded.
      if(widget.index == 356003 && (this.recipes.size() == 0?true:this.slotLayout.isVisible(this.recipes.size()))) {
         this.sendForgeRequest();
      }

   }

   /**
    * Splits the value: 12345 gives category 12 and screen value 345. The title uses the category's
    * name when the player has that category, and a page request follows.
    */
   public final void setValue(int value) {
      this.refresh();
      // the thousands select the category, the rest goes to the screen
      this.categoryId = value / 1000;
      super.setValue(value % 1000);
      Category equip = Player.getInstance().getCategory(this.categoryId);
      if(equip != null) {
         this.setTitle((new StringBuffer(equip.getName())).append('(').append("\u6253\u9020\u88c5\u5907").append(')').toString());
      } else {
         this.setTitle("\u6253\u9020\u88c5\u5907");
      }

      this.sendForgeRequest();
   }
}

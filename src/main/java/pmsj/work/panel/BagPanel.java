/*
 * Shows the player's bag as item lists with a per-item action menu, two money lines and server
 * requests for each action. init binds the widgets, keeps the vector from Inventory.getItems and
 * runs refresh through loadItems; onRefresh splits that vector into the panel's lists and redraws
 * both money lines. Picking an item shows its own menu labels, and onMenuSelect turns the chosen
 * label into a packet, a dialog, a menu or a hand-off to the equipment window. Answers come back
 * through acceptText for the split dialog (input id 0) and onConfirm for the drop confirmation
 * (action 0).
 */
package pmsj.work.panel;

import java.util.Vector;
import game.work.main.GameController;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import game.work.main.GameCanvas;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.PlayerData;
import pmsj.work.data.Colors;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;

public class BagPanel extends ItemInfoBase {
   /**
    * The vector returned by Inventory.getItems, set in init before loadItems so onRefresh has a
    * source to split.
    */
   protected Vector items;
   protected TextPanel moneyPanel;
   protected final int bagId = 5001;
   protected final int bagOptionId = 5002;
   protected final int bagDetailId = 5003;
   protected final int moneyId = 5004;
   protected final int weightId = 5006;
   private final byte defaultKind = 0;
   private final byte defaultFlag = 0;

   @Override
   public boolean acceptText(int inputId, String text) {
      // Starts as true, so when no item is selected the input is accepted and nothing is sent.
      boolean accepted = true;
      switch(inputId) {
      case 0:
         Item item = this.getSelectedItem();
         if(item != null) {
            if(text.length() == 0) {
               return false;
            }
            // Integer.parseInt throws NumberFormatException for non-numeric text, and this method
            // does not catch it.
            int amount = Integer.parseInt(text);
            // Both stacks must keep at least one unit: with count 10, amounts 1 to 9 are sent,
            // while 0 or 10 only show a label and return false.
            if(amount < 1 || amount >= item.count) {
               WindowManager.getInstance().createLabel("\u5f53\u524d\u7269\u54c1\u53ef\u62c6\u5206\u7684\u6570\u91cf\u8981\u5c0f\u4e8e" + item.count);
               accepted = false;
            } else {
               // Opcode 1009 with sub-code 7, the selected item's id and the amount to split off.
               PacketBuilder.sendShortTwoInts(1009, (short)7, item.id, amount);
            }
         }

         return accepted;
      default:
         return true;
      }
   }

   @Override
   public boolean onMenuSelect(String option) {
      Item item = this.getSelectedItem();
      if(option.equals("\u67e5\u770b")) {
         GameCanvas.setWaiting(true, false);
         PacketHandler.viewOwnItem(item.id);
      } else {
         StringBuffer text;
         if(option.equals("\u4e22\u5f03")) {
            // Attribute 128 blocks the drop outright; attribute 4 asks first, and a yes arrives in
            // onConfirm action 0, which sends the same query request the plain branch sends at
            // once.
            if(item.hasAttr(128)) {
               WindowManager.getInstance().createLabel("\u6b64\u7269\u54c1\u4e0d\u5141\u8bb8" + option);
            } else if(item.hasAttr(4)) {
               text = (new StringBuffer("*")).append(Colors.alertColor).append(item.name).append("*0").append("\u4e3a\u8d35\u91cd\u7269\u54c1\uff0c").append("\u786e\u5b9a\u4e22\u5f03\uff1f");
               WindowManager.getInstance().createDialog(text.toString(), 0, this);
            } else {
               PacketHandler.sendQueryRequest(item.id);
            }
         } else if(!option.equals("\u88c5\u5907")) {
            if(option.equals("\u4f7f\u7528")) {
               GameController.showLootResult(item);
            } else if(option.equals("\u6fc0\u6d3b")) {
               PacketBuilder.sendShortAndInt(1009, (short)129, item.id);
            } else {
               Vector candidates;
               int i;
               if(option.equals("\u62c6\u5206")) {
                  // Splitting is refused once the used slots reach the bag capacity, because the
                  // split-off part needs a slot of its own.
                  if(Inventory.getSlotCount() >= PlayerData.getInstance().getBagCapacity()) {
                     WindowManager.getInstance().createLabel("\u80cc\u5305\u5df2\u6ee1");
                  } else {
                     // Dialog id 0 routes the typed amount back to acceptText case 0, with "1" as
                     // the starting text.
                     WindowManager.getInstance().openDialog("\u8f93\u5165\u8981\u62c6\u5206\u7684\u7269\u54c1\u7684\u6570\u91cf:", 0, this, 4, "\u62c6\u5206", 2, "1");
                  }
               } else if(option.equals("\u5408\u5e76")) {
                  candidates = new Vector();
                  Vector allItems = Inventory.getItems();

                  // Other items of the same kind and category, while the selected stack is not full
                  for(i = 0; i < allItems.size(); ++i) {
                     Item other = (Item)allItems.elementAt(i);
                     // The stack test looks only at the selected item, so either every same-kind,
                     // same-category item is offered or none is; with stackSize 20 and count 20,
                     // the menu is empty.
                     if(other.kind == item.kind && other != item && other.category == item.category && (item.hasFlag(8)?false:item.count < item.stackSize)) {
                        candidates.addElement(other);
                     }
                  }

                  WindowManager.getInstance().createMenu(this, candidates);
               } else if(option.equals("\u5408\u6210")) {
                  PacketBuilder.sendShortAndInt(1009, (short)9, item.id);
               } else if(option.equals("\u89e3\u5c01")) {
                  PacketBuilder.sendShortAndInt(1009, (short)76, item.id);
               }
            }
         } else if(item.isEquipment()) {
            // Window 18 is cast to EquipPanel and filled with player data and equipment before the
            // click is forwarded, so it has data when it handles the item.
            EquipPanel equipPanel = (EquipPanel)WindowManager.getInstance().getOrCreateWindow(18);
            equipPanel.setData(PlayerData.getInstance(), Inventory.getEquipment());
            equipPanel.onItemClicked(item);
         }
      }

      return true;
   }

   @Override
   public final boolean acceptItem(Item dropped) {
      Item selected = this.getSelectedItem();
      if(selected != null) {
         PacketBuilder.sendShortTwoInts(1009, (short)8, selected.id, dropped.id);
      }

      return true;
   }

   @Override
   public void onRefresh() {
      Vector[] lists = this.itemLists;

      // Every list but the last gets a fresh vector for distribute to fill; the last slot is then
      // set to Inventory's special items, so this needs at least five lists.
      for(int i = 0; i < lists.length - 1; ++i) {
         lists[i] = new Vector(2);
      }

      Inventory.distribute(this.items, lists[0], lists[1], lists[2], lists[3]);
      lists[4] = Inventory.getSpecialItems();
      this.resetView();
      this.refreshMoney();
      this.selectedIndex();
   }

   public final void refreshMoney() {
      // The shown value comes from PlayerData.getRoleId.
      this.moneyPanel.replaceLine("*9\u4ed9\u6676:*0" + PlayerData.getRoleId());
   }

   @Override
   protected void onItemSelected(Item item) {
      // The panel is passed as the listener for the chosen label.
      WindowManager.getInstance().showStrings(item.getMenuItems(), this);
   }

   @Override
   protected final void init() {
      // The three ids are the option, detail and list widgets, bound before the money panel and
      // items are looked up.
      this.bindComponents(5002, 5003, 5001);
      this.moneyPanel = (TextPanel)this.findWidget(5004);
      this.setTitle("\u7269\u54c1\u80cc\u5305");
      this.items = Inventory.getItems();
      this.loadItems();
   }

   @Override
   public void onConfirm(int action) {
      switch(action) {
      case 0:
         Item item = this.getSelectedItem();
         if(item != null) {
            // Sends the same query request as dropping an item with neither blocking attribute;
            // the empty default means no break is needed.
            PacketHandler.sendQueryRequest(item.id);
         }
      default:
      }
   }

   public final void selectedIndex() {
      ((TextPanel)this.findWidget(5006)).replaceLine("*9\u94f6:*0" + PlayerData.getInstance().getMoney());
   }

   protected void loadItems() {
      this.refresh();
   }

   @Override
   public final void setValue(int value) {
      // Moves the list selection, then clears the title and the optional content view, which may
      // be null, before redrawing and starting the delay timer with 1.
      this.listView.selectIndex(value);
      this.titleView.reset();
      if(this.contentView != null) {
         this.contentView.reset();
      }

      this.resetView();
      this.delayTimer.start(1);
   }
}

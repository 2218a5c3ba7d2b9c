/*
 * Menu level that lists the recipe entries of one category in a grid. setValue either asks the
 * server for the entries and the title, or takes the entries from Blacklist.recipeCache and asks
 * only for the title. onPacket fills recipeEntries, caches them and lays out the grid. Choosing a
 * cell sends the entry's id together with this screen's index. Screens indexed from 340 upward
 * form a stack: opening one hides those below, and back shows the one below again.
 */
package pmsj.work.panel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.util.PaintUtil;
import core.util.Pair;
import engine.graphics.Drawing;
import engine.graphics.Clip;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Player;
import game.work.main.GameController;
import game.work.main.PacketBuilder;
import game.work.main.GameCanvas;
import pmsj.work.data.Colors;
import pmsj.work.data.PairEnumerator;
import pmsj.work.data.Sprite;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class RecipeMenuScreen extends Screen {
   private static final int ID_RECIPE_LIST = 340001;
   private Grid recipeList;
   /**
    * Distance from the screen's top to the grid, measured in init.
    */
   private int listTopOffset;
   /**
    * Grid height at init, which is the most the list may show.
    */
   private int visibleHeight;
   /**
    * Part of the screen height not taken by the grid, kept when the screen is resized.
    */
   private int listBottomMargin;
   private String title2;
   private Vector recipeEntries = new Vector();
   private static final byte MENU_NONE = 0;
   private static final byte MENU_RECIPE = 1;
   private static final byte MAX_VISIBLE_ROWS = 5;
   private static final byte MAX_COLS = 3;
   private Sprite frameSprite = new Sprite(5580004);
   private static final byte OFFSET_LABEL = 74;
   private static final byte PADDING = 6;
   private static final byte LABEL_WIDTH = 75;
   private static final byte LABEL_HEIGHT = 26;

   protected final int getContentTop() {
      return this.posY + this.listTopOffset - 10;
   }

   protected final int getContentBottom() {
      return this.getBottomEdge() - 22;
   }

   /**
    * Shown list height: the grid's height capped at the initial one, so 200 against 150 gives 150.
    */
   private int findFocusable() {
      return Math.min(this.recipeList.height, this.visibleHeight);
   }

   /**
    * Resizes the grid to one labelled slot per entry and fits the screen to it. An empty list
    * leaves the grid as it was.
    */
   private void populateList() {
      int size = this.recipeEntries.size();
      if(size > 0) {
         this.recipeList.clearCells();
         this.recipeList.resize(size);

         for(int i = 0; i < size; ++i) {
            Pair[] data = (Pair[])this.recipeEntries.elementAt(i);
            ItemSlot slot = new ItemSlot(data[1].toString(), Colors.palette[9]);
            this.recipeList.setCell(slot, i);
         }

         // a list shorter than the visible area is centered horizontally
         if(this.recipeList.height < this.visibleHeight) {
            this.recipeList.posX = (short)(this.posX + (this.width - this.recipeList.width) / 2);
         }

         // Fewer rows give a shorter screen, since its height is the bottom margin plus the shown
         // list height.
         this.setHeight(this.listBottomMargin + this.findFocusable());
      }

   }

   public final void onPacket(PacketBuilder packet) {
      switch(packet.getByte(0)) {
      case 0:
         this.title2 = packet.getString(2);
         // Field 2 is the title and field 3 the record count. Records follow the four header
         // values in equal parts, so 34 values with 3 records give 10 values each.
         byte recordCount = packet.getByte(3);
         if(recordCount <= 0) {
            WindowManager.getInstance().createLabel("\u5f53\u524d\u65e0\u6b64\u5206\u7c7b");
         } else {
            int size = (packet.values.size() - 4) / recordCount;

            for(int dataSize = 0; dataSize < recordCount; ++dataSize) {
               int msg = 4 + dataSize * size;
               Pair[] data = PaintUtil.readPairs(size, msg, packet);
               int id = data[0].intValue();
               boolean count = false;

               // Ids already present are skipped. New entries are also registered with the player
               // by id and name.
               for(int i = 0; i < this.recipeEntries.size(); ++i) {
                  if(((Pair[])this.recipeEntries.elementAt(i))[0].intValue() == id) {
                     count = true;
                     break;
                  }
               }

               if(!count) {
                  this.recipeEntries.addElement(data);
                  Player.getInstance().addShop(id, data[1].toString());
               }
            }

            this.populateList();
            if(Blacklist.recipeCache == null) {
               Blacklist.recipeCache = new PairEnumerator();
            }

            // entries are cached per menu index and value
            int key = packet.getIntValue(1) * 10000 + this.getValue();
            // The key comes from field 1, so 341 with value 7 gives 3410007. setValue builds the
            // key from this.index, so a cache hit needs field 1 to equal it.
            Blacklist.recipeCache.put(key, this.recipeEntries);
         }
         break;
      default:
         break;
      // Sub-type 2 only updates the title.
      case 2:
         this.title2 = packet.getString(2);
      }

   }

   protected final void paintBackground(Graphics g) {
      // The border is drawn 5 pixels outside the grid's width and the shown list height.
      Drawing.drawBorder(g, Drawing.getDrawable(5580013), Drawing.getDrawable(5580014), this.recipeList.posX - 5, this.posY + this.listTopOffset - 5, this.recipeList.width + 10, this.findFocusable() + 10);
   }

   public final void paint(Graphics g, int width, int height) {
      GameController.getInstance();
      GameController.drawFrame(g, this.posX, this.posY, this.width, this.listBottomMargin + this.findFocusable() + 15);
      this.frameSprite.draw(g, this.posX + 5, this.posY + 5);
      super.paint(g, width, height);
      if(this.title2 != null) {
         // The title is centered in a label 75 pixels wide and 26 high that sits 74 pixels from
         // the left edge, plus an 8-pixel shift. Anchor 20 is TOP | LEFT.
         int widthText = this.posX + 74 + (75 - Colors.font.stringWidth(this.title2)) / 2 + 3 + 5;
         int h = this.posY + 6 + 5 + (26 - Colors.font.getHeight()) / 2;
         g.drawString(this.title2, widthText, h, 20);
      }

   }

   protected final void onChildAttached(Widget widget) {
      switch(widget.index) {
      case ID_RECIPE_LIST:
         int idx = this.recipeList.getCursorIndex();
         // A cursor past the loaded entries sends nothing.
         if(idx < this.recipeEntries.size()) {
            Pair[] data = (Pair[])this.recipeEntries.elementAt(idx);
            PacketBuilder.sendByteTwoInts(1067, (byte)1, this.index, data[0].intValue());
            GameCanvas.setWaiting(true, false);
         }
      }

   }

   /**
    * The layout is measured once here, before any list is loaded, and the other layout methods
    * depend on it.
    */
   protected final void init() {
      this.addFlag((byte)2);
      this.recipeList = (Grid)this.findWidget(ID_RECIPE_LIST);
      this.recipeList.addFlags(29952);
      this.visibleHeight = this.recipeList.height;
      this.listBottomMargin = this.height - this.visibleHeight;
      this.listTopOffset = this.recipeList.posY - this.posY;
      this.createRightSoftKey();
   }

   /**
    * Left empty, so no default chrome is drawn.
    */
   protected final void paintChrome(Graphics g) {
   }

   protected final void paintChildren(Graphics g, int width, int height) {
      // The clip lies 3 pixels inside the border drawn by paintBackground, so cells outside the
      // shown height are cut at the frame.
      Clip.push(g, this.recipeList.posX - 5 + 3, this.posY + this.listTopOffset - 5 + 3, this.recipeList.width + 10 - 6, this.findFocusable() + 10 - 6);
      super.paintChildren(g, width, height);
      Clip.pop(g);
   }

   /**
    * Shows the parent again and, above index 340, the screen one index lower, then closes.
    */
   protected final void onBackKey() {
      if(this.parent2 != null) {
         this.parent2.setVisible(true);
      }

      if(this.index > 340) {
         Screen sub = WindowManager.getInstance().findById(this.index - 1);
         if(sub != null) {
            sub.setVisible(true);
         }
      }

      this.dismiss();
   }

   /**
    * A handled right touch acts as back.
    */
   public final boolean handleRightTouch(int x, int y) {
      boolean b = super.handleRightTouch(x, y);
      if(b) {
         this.onBackKey();
      }

      return b;
   }

   public final void setValue(int value) {
      super.setValue(value);
      int key = this.index * 10000 + this.getValue();
      // On a miss, both the entries (sub-type 0) and the title (sub-type 2) are requested and the
      // screen waits. On a hit, only the title is requested and the cached entries are shown at
      // once.
      if(Blacklist.recipeCache == null || !Blacklist.recipeCache.containsKey(key)) {
         PacketBuilder.sendByteTwoInts(1067, (byte)0, this.index, value);
         PacketBuilder.sendByteTwoInts(1067, (byte)2, this.index, value);
         GameCanvas.setWaiting(true, false);
      } else {
         PacketBuilder.sendByteTwoInts(1067, (byte)2, this.index, value);
         this.recipeEntries = (Vector)Blacklist.recipeCache.get(key);
         this.populateList();
      }

      // menu levels below this one are hidden while it is open
      int lastIndex = this.index;

      // For example, index 342 hides 340 and 341.
      for(int i = 340; i < lastIndex; ++i) {
         Screen item = WindowManager.getInstance().findById(i);
         if(item != null) {
            item.setVisible(false);
         }
      }

   }
}

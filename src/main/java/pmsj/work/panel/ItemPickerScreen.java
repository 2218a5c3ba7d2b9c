/*
 * Pop-up grid of icon options for a parent screen. openPicker fills the cells; choosing one passes
 * the option name at the cursor to parent2.onMenuSelect, and the picker closes when the parent
 * accepts it. paint draws the frame, the selected icon, and the current option over the first
 * cell. The button closes windows 380 to 382, and back shows the parent again. openPicker must run
 * before paint, which indexes optionIcons.
 */
package pmsj.work.panel;

import javax.microedition.lcdui.Graphics;

import game.work.main.GameController;
import pmsj.work.data.GlowEffect;
import pmsj.work.data.Sprite;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class ItemPickerScreen extends Screen {
   private static final int ID_PICKER_ICONS = 380001;
   private static final int ID_PICKER_BTN = 380002;
   private static final int ID_PICKER_TITLE = 380003;
   private Grid materialPicker;
   private ItemSlot materialSlot;
   private ItemSlot confirmButton;
   private String[] optionNames;
   private Sprite[] optionIcons;
   private Sprite selectedIcon;
   private Sprite badgeSprite = new Sprite(5600001);
   private Sprite highlightSprite = new Sprite(6201012, 0);
   private static final byte PADDING = 4;
   private static final byte ICON_SIZE = 28;

   public final void onShow() {
      this.setVisible(true);
   }

   /**
    * Names and icons are matched by index. Only as many cells as the grid holds are filled, so ten
    * icons in an eight-cell grid show eight.
    */
   public final void openPicker(String[] names, Sprite[] icons, Sprite selected) {
      this.materialPicker.clearCells();
      this.optionNames = names;
      this.optionIcons = icons;
      this.materialPicker.setCursorSprite(new Sprite(5600000));
      this.selectedIcon = selected;
      this.materialPicker.clearCells();
      int size = Math.min(this.optionIcons.length, this.materialPicker.getCellCount());

      for(int i = 0; i < size; ++i) {
         ItemSlot slot = new ItemSlot("", 0);
         slot.setIconWithDefault(this.optionIcons[i]);
         this.materialPicker.setCell(slot, i);
      }

      // the initial cursor position depends on how many options are shown
      if(size == 1) {
         this.materialPicker.setCursorIndex(0);
      } else if(size > 6) {
         this.materialPicker.setCursorIndex(4);
      } else {
         this.materialPicker.setCursorIndex(1);
      }

   }

   /**
    * Forwards the command to parent2 and dismisses the picker when the parent accepts it. Without
    * a parent, nothing is accepted.
    */
   public final boolean onMenuSelect(String command) {
      boolean result = false;
      if(this.parent2 != null) {
         result = this.parent2.onMenuSelect(command);
         if(result) {
            this.dismiss();
         }
      }

      return result;
   }

   public final void paint(Graphics g, int width, int height) {
      GameController.getInstance();
      // The frame starts 4 pixels left of and above the slot. Its right margin past the grid
      // equals its left margin before it, and it ends half a slot height below the grid's bottom,
      // less 4.
      GameController.drawFrame(g, this.materialSlot.posX - 4, this.materialSlot.posY - 4, this.materialPicker.width + (this.materialPicker.posX - this.materialSlot.posX) * 2 + 8, this.materialPicker.getBottomEdge() - this.materialSlot.posY + this.materialSlot.height / 2);
      super.paint(g, width, height);
      if(this.selectedIcon != null) {
         // Drawn 23 pixels (28 - 4 - 1) right of the slot's left edge and centered vertically in
         // the slot.
         this.selectedIcon.draw(g, this.materialSlot.posX + 28 - 4 - 1, this.materialSlot.posY + (this.materialSlot.height - this.selectedIcon.getHeight()) / 2);
      }

      // The badge and the option under the cursor are both centered in the first column's width
      // and the first row's height.
      if(this.badgeSprite != null && this.optionIcons[this.materialPicker.getCursorIndex()] != null) {
         this.badgeSprite.draw(g, this.materialPicker.getX() + (this.materialPicker.getColumnWidth(0) - this.badgeSprite.getWidth()) / 2, this.materialPicker.getY() + (this.materialPicker.getRowHeight(0) - this.badgeSprite.getHeight()) / 2);
         this.optionIcons[this.materialPicker.getCursorIndex()].draw(g, this.materialPicker.getX() + (this.materialPicker.getColumnWidth(0) - this.optionIcons[this.materialPicker.getCursorIndex()].getWidth()) / 2, this.materialPicker.getY() + (this.materialPicker.getRowHeight(0) - this.optionIcons[this.materialPicker.getCursorIndex()].getHeight()) / 2);
      }

      // Applied again after every paint.
      this.materialPicker.addFlags(1024);
   }

   /**
    * Choosing a cell reads optionNames at the cursor, so the names must cover every filled cell.
    */
   protected final void onChildAttached(Widget widget) {
      switch(widget.index) {
      case ID_PICKER_ICONS:
         if(this.parent2 != null && this.parent2.onMenuSelect(this.optionNames[this.materialPicker.getCursorIndex()])) {
            this.dismiss();
         }
         break;
      case ID_PICKER_BTN:
         WindowManager.getInstance().closeWindow(380);
         WindowManager.getInstance().closeWindow(381);
         WindowManager.getInstance().closeWindow(382);
      }

   }

   /**
    * Registers each grid cell as child i + 7, then places the button against the grid's right edge
    * on the slot's row.
    */
   protected final void init() {
      this.addFlag((byte)8);
      this.materialSlot = (ItemSlot)this.findWidget(ID_PICKER_TITLE);
      this.materialSlot.setIconWithDefault(new Sprite(5590004));
      this.confirmButton = (ItemSlot)this.findWidget(ID_PICKER_BTN);
      this.confirmButton.setPendingIcon(new Sprite(6230000));
      this.materialPicker = (Grid)this.findWidget(ID_PICKER_ICONS);
      this.materialPicker.addFlags(1024);

      for(int i = 0; i < this.materialPicker.getCellCount(); ++i) {
         this.addChild(i + 7, this.materialPicker);
      }

      this.confirmButton.posX = (short)(this.materialPicker.getRightEdge() - this.confirmButton.width);
      this.confirmButton.posY = (short)this.materialSlot.posY;
      this.materialPicker.setSelector(new GlowEffect(181011));
   }

   /**
    * Shows the parent again before closing.
    */
   protected final void onBackKey() {
      if(this.parent2 != null) {
         this.parent2.onShow();
      }

      this.dismiss();
   }
}

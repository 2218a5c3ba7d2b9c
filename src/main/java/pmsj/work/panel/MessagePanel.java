/*
 * A text popup with an optional header line above a body panel. showItemInfo fills both from an
 * item reply, which onPacket splits on "_"; showMessage, showLines and showPlainText hide the
 * header and place the body 28 units below the panel's top. After showMessage has added text, a
 * touch that no child handles dismisses the panel. Selecting lines in the body sends the value
 * from getSelectedLines with opcode 1086 when it is positive.
 */
package pmsj.work.panel;

import engine.util.PaintUtil;
import game.work.main.PacketBuilder;
import pmsj.work.items.Equipment;
import pmsj.work.data.TextLayout;
import pmsj.work.widget.Screen;
import pmsj.work.widget.ScrollBar;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;

public final class MessagePanel extends Screen {
   private TextPanel headerPanel;
   private TextPanel bodyPanel;
   private boolean hasMessage;
   private final int headerId = 9002;
   private final int bodyId = 9003;

   // Places the body below a visible header and fits its height to the content
   private void layoutBody() {
      if(this.headerPanel.isVisible()) {
         // Leaves a 5-unit gap under the header; the height always grows by 5 past the content.
         this.bodyPanel.moveTo(this.bodyPanel.posX, this.headerPanel.posY + this.headerPanel.height + 5);
      }

      this.bodyPanel.setHeight(this.bodyPanel.getContentHeight() + 5);
   }

   public final void showItemInfo(int itemId, short position, String[] lines) {
      this.headerPanel.setVisible(true);
      this.headerPanel.reset();
      // The header is the formatted position, a space, the name from Equipment and the first line;
      // lines must hold at least one element, and the rest go to the body.
      StringBuffer header = new StringBuffer(TextLayout.formatPosition(0, position, Equipment.getLevel(itemId), 0));
      header.append(' ');
      header.append(Equipment.getName(itemId));
      header.append(lines[0]);
      this.headerPanel.addLine(header.toString());
      this.bodyPanel.reset();

      for(int i = 1; i < lines.length; ++i) {
         this.bodyPanel.addLine(lines[i]);
      }

      this.layoutBody();
   }

   public final void showMessage(String message, boolean styled) {
      // A null or empty message changes nothing, and hasMessage stays as it was.
      if(message != null && message.length() > 0) {
         if(styled) {
            this.addFlag((byte)8);
            this.bodyPanel.addFlags(256);
         }

         this.headerPanel.setVisible(false);
         // Unlike showLines and showPlainText, the body is not reset here, so each message is
         // appended to what is already shown.
         this.bodyPanel.posY = (short)(this.posY + 28);
         this.bodyPanel.addSplitLines(message);
         this.bodyPanel.appendSpacer();
         this.hasMessage = true;
      }
   }

   @Override
   protected final void onUnhandledTouch(int x, int y) {
      // Dismisses only once a message has been shown; the touch is still passed to the superclass.
      if(this.hasMessage) {
         this.dismiss();
      }

      super.onUnhandledTouch(x, y);
   }

   public final void showLines(String[] lines) {
      this.headerPanel.setVisible(false);
      this.bodyPanel.addFlags(262668);
      this.bodyPanel.posY = (short)(this.posY + 28);
      this.bodyPanel.reset();
      StringBuffer text = new StringBuffer();

      for(int i = 0; i < lines.length; ++i) {
         if(lines[i] != null) {
            // Null entries are skipped and the rest joined with no separator, so {"a", null, "b"}
            // becomes "ab".
            text.append(lines[i]);
         }
      }

      this.bodyPanel.addSplitLines(text.toString());
      this.bodyPanel.appendSpacer();
   }

   @Override
   protected final void init() {
      this.bodyPanel = (TextPanel)this.findWidget(9003);
      this.headerPanel = (TextPanel)this.findWidget(9002);
      // Both panels share one width: the panel width minus the body's left offset minus the scroll
      // bar, e.g. 200 - 10 - 6 = 184.
      this.headerPanel.width = this.width - (this.bodyPanel.posX - this.posX) - ScrollBar.barWidth;
      this.bodyPanel.width = this.width - (this.bodyPanel.posX - this.posX) - ScrollBar.barWidth;
      this.setLeftLabel("");
      // Starts with an empty body so later calls find the panel laid out, and without the blank row
      // showLines adds, which would push a message a row down.
      this.showLines(new String[]{""});
      this.bodyPanel.reset();
   }

   @Override
   protected final void onChildDetached(Widget widget) {
      if(this.bodyPanel == widget) {
         int selected = this.bodyPanel.getSelectedLines();
         if(selected > 0) {
            PacketBuilder.sendInt(1086, selected);
         }
      }

   }

   /** 1032/2 and 1084/4 reply {Byte sub-op, Int template, Short icon, Str lines joined by "_"}: an item's details. */
   @Override
   public final void onPacket(PacketBuilder packet) {
      this.showItemInfo(packet.getIntField(1), packet.getShort(2), PaintUtil.split(packet.getString(3), "_"));
   }

   public final void parseTextLines(String message) {
      // Always uses the styled form of showMessage.
      this.showMessage(message, true);
   }

   public final void showPlainText(String text) {
      this.headerPanel.setVisible(false);
      this.bodyPanel.posY = (short)(this.posY + 28);
      this.bodyPanel.addFlags(262668);
      this.bodyPanel.reset();
      // Unlike showLines, no spacer is appended, and layoutBody refits the body's height; with the
      // header hidden, it only resizes.
      this.bodyPanel.addSplitLines(text);
      this.layoutBody();
   }
}

/*
 * Pages a help-topic list from the server and shows a topic's text on request, caching both in
 * static fields of Blacklist so that reopening the screen can redraw without asking again. init
 * sets up the list and either requests rows or redraws the cached ones, and focusing the list
 * requests more whenever needsMoreRows says so. onPacket sub-op 1 stores and shows one topic's
 * text; any other reply appends a page of rows. Picking a row shows its cached text or requests it
 * with opcode 1167 sub-op 1.
 */
package pmsj.work.panel;

import core.util.OutPacket;
import core.util.Pair;
import java.util.Vector;
import game.work.main.PacketBuilder;
import game.work.main.Connection;
import game.work.main.GameCanvas;
import pmsj.work.items.Blacklist;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class GameHelpPanel extends Screen {
   private TextPanel textPanel;
   private Pager listPager;
   private final int helpButtonId = 301002;
   private final int viewButtonId = 301003;

   private boolean needsMoreRows() {
      // With no rows cached a request is always needed; otherwise the pager decides from the
      // number of rows held.
      return Blacklist.rows == null ? true : this.listPager.isVisible(Blacklist.rows.size());
   }

   private void sendRefresh() {
      // Page number and page size are narrowed to bytes, so a value of 200 would be sent as -56.
      PacketBuilder.sendThreeBytes(1167, (byte)0, (byte)this.listPager.getPageCount(), (byte)this.listPager.getPageSize());
      GameCanvas.setWaiting(true, false);
   }

   @Override
   public final void onPacket(PacketBuilder packet) {
      // Sub-op 1 carries the topic index as a short and its text as a string; the text is cached
      // and shown at once.
      if(packet.getByte(0) == 1) {
         Blacklist.helpEntries.put(packet.getShort(1), packet.getString(2));
         WindowManager.getInstance().setName(packet.getString(2));
         return;
      }
      Blacklist.total = (short)packet.getIntField(1);
      int page = packet.getIntField(2);
      if(Blacklist.rows == null) {
         Blacklist.rows = new Vector(5);
      }

      // Only append rows that belong to a page not loaded yet
      if(Blacklist.rows.size() < Blacklist.total && Blacklist.rows.size() < (page + 1) * this.listPager.getPageSize()) {
         int count = packet.getIntField(3);
         this.listPager.setTotal(Blacklist.total);

         for(int i = 0; i < count; ++i) {
            Pair row = packet.getRef(i + 4);
            Blacklist.rows.addElement(row);
            this.textPanel.addLine(row.toString());
         }

      }
   }

   @Override
   public final void onRefresh() {
      if(Blacklist.rows != null) {
         this.textPanel.clearItems();
         int size = Blacklist.rows.size();
         this.listPager.setTotal(Blacklist.total);

         for(int i = 0; i < size; ++i) {
            Object row = Blacklist.rows.elementAt(i);
            this.textPanel.addLine(row.toString());
         }

      }
   }

   @Override
   protected final void onChildDetached(Widget widget) {
      switch(widget.index) {
      case 301002:
         int selected = this.textPanel.getSelectedIndex();
         if(Blacklist.helpEntries == null || !Blacklist.helpEntries.containsKey(selected)) {
            // Requests the text by index as a short and waits for the sub-op 1 reply, which fills
            // the cache used on the next pick.
            short index = (short)selected;
            OutPacket request = new OutPacket(1167);
            request.writeByte(1);
            request.writeShort(index);
            Connection.send(request.toBytes());
            GameCanvas.setWaiting(true, false);
            break;
         }

         Object entry = Blacklist.helpEntries.get(selected);
         WindowManager.getInstance().setName(entry.toString());
      }

   }

   @Override
   protected final void init() {
      this.textPanel = (TextPanel)this.findWidget(301002);
      // Flag 2 is added to the list before its pager is taken; the view button is hidden.
      this.textPanel.addFlags(2);
      this.listPager = this.textPanel.getPager();
      this.findWidget(301003).setVisible(false);
      this.setTitle("\u6e38\u620f\u5e2e\u52a9");
      this.setLeftLabel("\u67e5\u770b");
      if(this.needsMoreRows()) {
         this.sendRefresh();
      } else {
         this.refresh();
      }

   }

   @Override
   protected final void onChildFocused(Widget widget) {
      if(this.needsMoreRows()) {
         this.sendRefresh();
      }

   }
}

/*
 * Shows a list of players together with dungeon progress text, both filled from server packets,
 * and offers view, add-friend and private-chat actions on a chosen player. init must run first,
 * since it looks up the four text panels by widget id, writes the column header and hides the
 * anchor widget. onPacket fills the title and progress panels (subtype 3) or appends member rows
 * while storing each member's raw values in members (subtype 4). A member's row index in
 * memberList is also its index in members; the menu handlers rely on this to map the selection
 * back to the player's id and name.
 */
package pmsj.work.panel;

import core.util.Pair;
import engine.util.PaintUtil;
import game.work.main.Dispatcher;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import game.work.main.GameCanvas;
import java.util.Vector;
import pmsj.work.items.PlayerData;
import pmsj.work.items.MapUtil;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class FriendList extends Screen {

   private TextPanel titlePanel;
   private TextPanel columnHeader;
   private TextPanel memberList;
   private TextPanel progressList;
   protected final int idAnchor;
   protected final int idProgressList;
   protected final int idColumnHeader;
   protected final int idMemberList;
   protected final int idTitlePanel;
   private Vector members;
   private final byte actionNone;
   private final byte actionView;
   private final byte actionAddFriend;
   private final byte actionChat;


   public FriendList() {
      this.idAnchor = 333001;
      this.idProgressList = 333002;
      this.idColumnHeader = 333003;
      this.idMemberList = 333004;
      this.idTitlePanel = 333005;
      this.members = new Vector();
      this.actionNone = 0;
      this.actionView = 1;
      this.actionAddFriend = 2;
      this.actionChat = 3;
   }

   @Override
   public final void onPacket(PacketBuilder packet) {
      // Subtype 3 carries the title at entry 1 and a line count at entry 2, followed by that many
      // lines from entry 3. progressList is cleared before the lines are appended.
      switch(packet.getByte(0)) {
         case 3:
            this.titlePanel.reset();
            this.progressList.reset();
            this.titlePanel.addLine(packet.getString(1));
            byte lineCount = packet.getByte(2);

            for(int line = 0; line < lineCount; ++line) {
               this.progressList.addLine(packet.getString(line + 3));
            }
            break;
         case 4:
            // Rows and stored values are appended to what is already shown; nothing is cleared
            // here. A member count of zero or below returns before the waiting state is cleared.
            byte memberCount = packet.getByte(1);
            if(memberCount > 0) {
               // the values after the two header values are split evenly among the members
               int valuesPerMember = (packet.values.size() - 2) / memberCount;

               for(int member = 0; member < memberCount; ++member) {
                  Pair[] values = PaintUtil.readPairs(valuesPerMember, member * valuesPerMember + 2, packet);
                  this.memberList.addLine(values[1].toString());
                  this.memberList.addCentered(values[2].toString());
                  this.memberList.replaceLastItem(MapUtil.getSect(values[3].intValue()));
                  this.members.addElement(values);
               }
               break;
            }

            return;
         default:
            break;
      }

      GameCanvas.setWaiting(false, false);
   }

   @Override
   public final boolean onMenuSelect(String item) {
      // The bound check keeps a selection past the stored members, such as a row without data,
      // from reaching elementAt. The method returns true whatever the item.
      int selected = this.memberList.getSelectedIndex();
      if(selected < this.members.size()) {
         Pair[] values = (Pair[])this.members.elementAt(selected);
         if(item.equals("查看")) {
            // Viewing needs the player's id (value 0), while adding a friend and chatting use the
            // name (value 1).
            PacketHandler.sendCheckRequest(values[0].intValue());
         } else if(item.equals("加友")) {
            Dispatcher.prepare();
            Dispatcher.addFriend(0, values[1].toString());
         } else if(item.equals("私聊")) {
            ((ChatScreen)WindowManager.getInstance().getOrCreateWindow(21)).parseTextLines(values[1].toString());
         }
      }

      return true;
   }

   @Override
   protected final void onChildDetached(Widget widget) {
      switch(widget.index) {
         case 333004:
            // Activating the member list opens the three-item menu whose labels onMenuSelect
            // matches.
            int selected = this.memberList.getSelectedIndex();
            if(selected < this.members.size()) {
               Pair[] values = (Pair[])this.members.elementAt(selected);
               // no actions on the player's own entry
               if(values[0].intValue() != PlayerData.getInstance().getId()) {
                  WindowManager.getInstance().showStrings(new String[]{"查看", "加友", "私聊"}, this);
               }
            }
         default:
      }
   }

   @Override
   protected final void init() {
      this.setTitle("副本进度");
      this.titlePanel = (TextPanel)this.findWidget(this.idTitlePanel);
      this.titlePanel.setVisible(true);
      // The title panel takes the anchor's vertical position; the anchor is then hidden at the end
      // of init.
      this.titlePanel.posY = (short)this.findWidget(this.idAnchor).posY;
      this.columnHeader = (TextPanel)this.findWidget(this.idColumnHeader);
      // The header uses the same addLine, addCentered, replaceLastItem sequence as each member
      // row, so its columns line up with the rows.
      this.columnHeader.addLine("名称");
      this.columnHeader.addCentered("等级");
      this.columnHeader.replaceLastItem("门派");
      this.memberList = (TextPanel)this.findWidget(this.idMemberList);
      this.memberList.addFlags(2);
      this.progressList = (TextPanel)this.findWidget(this.idProgressList);
      this.progressList.removeFlags(262144);
      this.progressList.addFlags(2);
      this.progressList.startScroll();
      // The member list gets focus so a selection exists as soon as the screen opens.
      this.selectById(this.idMemberList);
      this.findWidget(this.idAnchor).setVisible(false);
   }
}

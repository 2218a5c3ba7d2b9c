/*
 * Shows the shared friend list with a name column and a level column, and offers actions on the
 * selected friend. onChildDetached opens the action list and onMenuSelect runs the chosen action.
 * Removal goes through a confirmation dialog whose answer reaches onConfirm. Rows are built in the
 * order of Blacklist.friends, so that order decides which record each selection index picks.
 */
package pmsj.work.panel;

import java.util.Vector;

import core.util.ByteValue;
import core.util.IntValue;
import core.util.Pair;
import core.util.StringValue;
import pmsj.work.items.Blacklist;
import pmsj.work.items.ItemPicker;
import pmsj.work.items.PlayerData;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import pmsj.work.data.Colors;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class FriendListScreen extends Screen {
   private static final int ID_FRIEND_LIST = 301002;
   private static final int ID_FRIEND_TITLE = 301003;
   private static final byte MENU_LIST = 2;
   private TextPanel friendList;

   /**
    * Maps the selected row back to its friend record, with field 0 the id and field 1 the name.
    * Removal only opens a dialog with action 2; onConfirm sends the request itself. Returns true
    * for every command.
    */
   public final boolean onMenuSelect(String command) {
      Pair[] data = (Pair[])Blacklist.friends.elementAt(this.friendList.getSelectedIndex());
      if(data != null) {
         String friendName = data[1].toString();
         if(command.equals("\u9080\u8bf7")) {
            ItemPicker.inviteTo(data[0].intValue());
         } else if(command.equals("\u67e5\u770b")) {
            PacketHandler.sendCheckRequest(data[0].intValue());
         } else if(command.equals("\u79c1\u804a")) {
            ChatScreen chat = (ChatScreen)WindowManager.getInstance().getOrCreateWindow(21);
            chat.parseTextLines(friendName);
         } else if(command.equals("\u65ad\u4ea4")) {
            StringBuffer msg = (new StringBuffer()).append("\u60a8\u786e\u5b9a\u8981\u5220\u9664").append(friendName).append("\u8fd9\u4f4d\u597d\u53cb\uff1f");
            WindowManager.getInstance().createDialog(msg.toString(), 2, this);
         }
      }

      return true;
   }

   protected final void onChildDetached(Widget widget) {
      switch(widget.index) {
      case ID_FRIEND_LIST:
         // The list is offered only when the selection points at an existing friend. The invite
         // entry is added only when the player may invite.
         if(Blacklist.friends != null && this.friendList.getSelectedIndex() < Blacklist.friends.size()) {
            Vector list = new Vector();
            list.addElement("\u67e5\u770b");
            list.addElement("\u79c1\u804a");
            list.addElement("\u65ad\u4ea4");
            if(PlayerData.getInstance().canInvite()) {
               list.addElement("\u9080\u8bf7");
            }

            WindowManager.getInstance().showList(list, this);
         }
      }

   }

   /**
    * Builds the header row, then fills the rows. Blacklist.friends must be set before this runs,
    * since its size is read here.
    */
   protected final void init() {
      TextPanel nameList = (TextPanel)this.findWidget(ID_FRIEND_TITLE);
      nameList.addLine("\u540d\u79f0");
      nameList.replaceLastItem("\u7b49\u7ea7");
      this.friendList = (TextPanel)this.findWidget(ID_FRIEND_LIST);
      Pager pager = this.friendList.getPager();
      // Flag 8 is set when every friend fits on one page.
      if(pager.getPageSize() >= Blacklist.friends.size()) {
         this.friendList.addFlags(8);
      }

      this.friendList.addFlags(2);
      this.setTitle("\u597d\u53cb\u5217\u8868");
      this.findFocusable();
   }

   /**
    * Action 2 confirms the removal and sends sub-type 14 with the friend's id and name. Other
    * actions do nothing.
    */
   public final void onConfirm(int action) {
      Pair[] data = (Pair[])Blacklist.friends.elementAt(this.friendList.getSelectedIndex());
      if(data != null) {
         switch(action) {
         case 2:
            PacketBuilder.sendThreeRefs(1019, new ByteValue((byte)14), new IntValue(data[0].intValue()), new StringValue(data[1].toString()));
         default:
         }
      }
   }

   /**
    * Rebuilds every row from Blacklist.friends. A field 2 equal to 1 marks the friend online and
    * shows the name in green; any other value uses the offline colour.
    */
   public final void findFocusable() {
      this.friendList.clearItems();
      int size = Blacklist.friends.size();
      if(size > 0) {
         StringBuffer line = new StringBuffer();

         for(int i = 0; i < size; ++i) {
            Pair[] unit = (Pair[])Blacklist.friends.elementAt(i);
            line.append("*");
            if(unit[2].intValue() == 1) {
               line.append(Colors.greenColor);
            } else {
               line.append(Colors.offlineColor);
            }

            line.append(unit[1].toString());
            this.friendList.addLine(line.toString());
            // The buffer is cleared after each column so that the name is not repeated in the
            // level column.
            line.setLength(0);
            // the level column is only filled for friends that are online
            if(unit[2].intValue() == 1) {
               line.append("*");
               line.append(Colors.greenColor);
               line.append(unit[3].intValue());
            }

            this.friendList.replaceLastItem(line.toString());
            line.setLength(0);
         }
      }

   }
}

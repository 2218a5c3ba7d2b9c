/*
 * Keeps three static tabs of twelve action entries each and turns a chosen entry into a game
 * action. initAllTabs, or the matching init method, must run before getTab returns a usable tab.
 * Each init method creates its tab on first use and then rebuilds its entries with codes 1 to 12,
 * a global id and an icon from the matching Colors icon set. execute reads an entry's kind to
 * decide whether its code names a built-in command, an inventory item or a player skill. fillSlots
 * and indexOf map between codes and entry positions.
 */
package game.work.main;

import java.util.Vector;

import pmsj.work.data.Colors;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.items.Skill;
import pmsj.work.panel.EquipPanel;
import pmsj.work.widget.WindowManager;

public final class ActionMenu {
   /**
    * Slots 0, 1 and 2 are filled by initTabOne, initTabTwo and initTabThree; until then getTab
    * returns null for that slot.
    */
   public static ActionMenu[] tabs = new ActionMenu[3];
   /**
    * Read through lookupIdA by entry code 0 to 12; element 0 holds 0 and is skipped by initTabTwo,
    * whose loop starts at code 1.
    */
   private static final int[] idTableA = new int[]{0, 399242400, 399242401, 398242401, 399242403, 399242404, 399242405, 399242406, 399242407, 399242408, 398242410, 398242415, 399242409};
   /**
    * Read through lookupIdB; codes 7 to 12 map to 0 here, so the last six entries of the third tab
    * get a global id of 0.
    */
   private static final int[] idTableB = new int[]{0, 399242400, 399242401, 398242401, 399242403, 399242404, 399242405, 0, 0, 0, 0, 0, 0};
   /**
    * Holds ActionEntry objects; a position in this vector is the index that getEntry,
    * setEntryValue and execute take.
    */
   public Vector entries = new Vector();

   /**
    * No bounds check: an index outside 0 to 2 throws, and a tab not yet initialised comes back as
    * null.
    */
   public static ActionMenu getTab(byte index) {
      return tabs[index];
   }

   /**
    * The global id here equals what toGlobalId returns for the same code, for example code 3 gets
    * 398242403; Colors.iconSetA needs at least 13 elements because index 12 is read.
    */
   public static void initTabOne() {
      if (tabs[0] == null) {
         tabs[0] = new ActionMenu();
      }

      Vector list = tabs[0].entries;
      // Clearing before refilling keeps the tab at exactly twelve entries however often this runs.
      list.removeAllElements();

      for(int i = 1; i <= 12; ++i) {
         ActionEntry entry = new ActionEntry();
         entry.code = i;
         entry.globalId = 398242400 + i;
         entry.iconId = Colors.iconSetA[i];
         list.addElement(entry);
      }

   }

   /**
    * Same shape as initTabOne, but global ids come from idTableA and icons from Colors.iconSetB.
    */
   public static void initTabTwo() {
      if (tabs[1] == null) {
         tabs[1] = new ActionMenu();
      }

      Vector list = tabs[1].entries;
      list.removeAllElements();

      for(int i = 1; i <= 12; ++i) {
         ActionEntry entry = new ActionEntry();
         entry.code = i;
         entry.globalId = lookupIdA(i);
         entry.iconId = Colors.iconSetB[i];
         list.addElement(entry);
      }

   }

   /**
    * Same shape again, with ids from idTableB and icons from Colors.iconSetC.
    */
   public static void initTabThree() {
      if (tabs[2] == null) {
         tabs[2] = new ActionMenu();
      }

      Vector list = tabs[2].entries;
      list.removeAllElements();

      for(int i = 1; i <= 12; ++i) {
         ActionEntry entry = new ActionEntry();
         entry.code = i;
         entry.globalId = lookupIdB(i);
         entry.iconId = Colors.iconSetC[i];
         list.addElement(entry);
      }

   }

   /**
    * An id whose magnitude is below 1000000000 is added to the 398242400 base, so 7 gives
    * 398242407; any id of larger magnitude gives 0.
    */
   public static int toGlobalId(int id) {
      return id / 1000000000 == 0 ? 398242400 + id % 1000000000 : 0;
   }

   public static void initAllTabs() {
      initTabOne();
      initTabTwo();
      initTabThree();
   }

   /**
    * The guard only screens out ids of magnitude 1000000000 or more; the remaining value indexes
    * idTableA directly, so it must lie in 0 to 12 or the array access throws.
    */
   public static int lookupIdA(int id) {
      return id / 1000000000 == 0 ? idTableA[id % 1000000000] : 0;
   }

   /**
    * Same rule as lookupIdA, applied to idTableB.
    */
   public static int lookupIdB(int id) {
      return id / 1000000000 == 0 ? idTableB[id % 1000000000] : 0;
   }

   /**
    * An index at or past the end gives null rather than throwing.
    */
   public final ActionEntry getEntry(int index) {
      return index < this.entries.size() ? (ActionEntry)this.entries.elementAt(index) : null;
   }

   /**
    * An index past the end is ignored without notice; ActionEntry.setValue decides what the two
    * values mean.
    */
   public final void setEntryValue(byte index, int first, int second) {
      if (index < this.entries.size()) {
         ((ActionEntry)this.entries.elementAt(index)).setValue(first, second);
      }

   }

   /**
    * Builds a reverse map from command code to one-based entry position: only kind-0 entries with
    * a nonzero code are placed, at slots[code - 1]. For example an entry at index 2 with code 5
    * sets slots[4] to 3. Slots no entry claims keep their earlier contents, a later entry with the
    * same code overwrites an earlier one, and codes beyond slots.length are skipped.
    */
   public final void fillSlots(byte[] slots) {
      int size = this.entries.size();

      for(int i = 0; i < size; ++i) {
         ActionEntry entry;
         if ((entry = (ActionEntry)this.entries.elementAt(i)).code != 0 && entry.kind == 0) {
            int slot = entry.code - 1;
            if (slot < slots.length) {
               slots[slot] = (byte)(i + 1);
            }
         }
      }

   }

   /**
    * Returns false for an out-of-range index, a kind-0 entry with code 0 or an unknown kind-0
    * code. Every other path returns true, including a missing item or skill, so the result tells
    * whether the index named an action, not whether anything happened.
    */
   public final boolean execute(int index) {
      if (index >= 0 && index < this.entries.size()) {
         ActionEntry entry = (ActionEntry)this.entries.elementAt(index);
         // Kind 0 codes are built-in commands, kind 1 codes are item ids for Inventory.findItem,
         // and kind 2 codes are skill ids for Blacklist.playerSkills; any other kind does nothing
         // but still reports true.
         switch(entry.kind) {
         case 0:
            switch(entry.code) {
            case 0:
               return false;
            case 1:
               WindowManager.getInstance().getOrCreateWindow(5);
               return true;
            // Codes 2, 4, 6 and 8 each point the canvas target at a different Colors.colorPalette
            // entry and then refresh the navigator.
            case 2:
               GameCanvas.getInstance().target = Colors.colorPalette[4];
               GameCanvas.navigator.refresh();
               return true;
            case 3:
               ((EquipPanel)WindowManager.getInstance().getOrCreateWindow(18)).setData(PlayerData.getInstance(), Inventory.getEquipment());
               return true;
            case 4:
               GameCanvas.getInstance().target = Colors.colorPalette[2];
               GameCanvas.navigator.refresh();
               return true;
            case 5:
               WindowManager.getInstance().getOrCreateWindow(Colors.colorPalette[6]);
               return true;
            case 6:
               GameCanvas.getInstance().target = Colors.colorPalette[3];
               GameCanvas.navigator.refresh();
               return true;
            case 7:
               WindowManager.getInstance().getOrCreateWindow(399);
               return true;
            case 8:
               GameCanvas.getInstance().target = Colors.colorPalette[5];
               GameCanvas.navigator.refresh();
               return true;
            case 9:
               WindowManager.getInstance().getOrCreateWindow(300);
               return true;
            case 10:
               WindowManager.getInstance().getOrCreateWindow(21);
               return true;
            case 11:
               // Steps the display layer through 0 to 4 and wraps, so 4 becomes 0. Each value gets
               // its own label, passed to createLabelAt with 500, before the player's display mode
               // is cycled as well.
               ++MainGameScreen.defaultLayer;
               if (MainGameScreen.defaultLayer > 4) {
                  MainGameScreen.defaultLayer = 0;
               }

               StringBuffer buffer = new StringBuffer();
               if (MainGameScreen.defaultLayer == 0) {
                  buffer.append("显示：");
                  buffer.append(" *2");
                  buffer.append("全部显示");
                  WindowManager.getInstance().createLabelAt(buffer.toString(), 500);
               } else if (MainGameScreen.defaultLayer == 1) {
                  buffer.append("显示：");
                  buffer.append(" *2");
                  buffer.append("不显名字");
                  WindowManager.getInstance().createLabelAt(buffer.toString(), 500);
               } else if (MainGameScreen.defaultLayer == 2) {
                  buffer.append("显示：");
                  buffer.append(" *2");
                  buffer.append("不显宠物");
                  WindowManager.getInstance().createLabelAt(buffer.toString(), 500);
               } else if (MainGameScreen.defaultLayer == 3) {
                  buffer.append("显示：");
                  buffer.append(" *2");
                  buffer.append("全部屏蔽");
                  WindowManager.getInstance().createLabelAt(buffer.toString(), 500);
               } else if (MainGameScreen.defaultLayer == 4) {
                  buffer.append("显示：");
                  buffer.append(" *2");
                  buffer.append("自动屏蔽");
                  WindowManager.getInstance().createLabelAt(buffer.toString(), 500);
               }

               buffer.setLength(0);
               Player.getInstance().cycleDisplayMode();
               return true;
            case 12:
               Player.getInstance().toggleVisibility();
               return true;
            case 13:
               WindowManager.getInstance().getOrCreateWindow(46);
               return true;
            case 14:
               WindowManager.getInstance().createList(Blacklist.pets, null, 0, true, true, null);
               return true;
            case 15:
               // Without a team a message label is shown instead of the window, and the call still
               // counts as handled.
               if (PlayerData.getInstance().hasTeam()) {
                  WindowManager.getInstance().getOrCreateWindow(80);
                  return true;
               }

               WindowManager.getInstance().createLabel("您还没有队伍");
               return true;
            case 16:
               WindowManager.getInstance().getOrCreateWindow(301);
               return true;
            case 17:
               WindowManager.getInstance().getOrCreateWindow(45);
               return true;
            case 18:
               WindowManager.getInstance().setPetState(10);
               return true;
            default:
               return false;
            }
         case 1:
            Item item;
            // A missing item shows a message label rather than failing.
            if ((item = Inventory.findItem(entry.code)) == null) {
               WindowManager.getInstance().createLabel("物品已用完");
               return true;
            }

            GameController.showLootResult(item);
            return true;
         case 2:
            Skill skill;
            // An unknown skill id is skipped without any message.
            if ((skill = Blacklist.playerSkills.findById(entry.code)) != null) {
               GameController.useSkill(skill);
            }

            return true;
         default:
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns the first position whose code matches, or -1. Entries are checked regardless of kind,
    * so an item or skill entry can match a command code.
    */
   public final int indexOf(int code) {
      int size = this.entries.size();

      for(int i = 0; i < size; ++i) {
         if (((ActionEntry)this.entries.elementAt(i)).code == code) {
            return i;
         }
      }

      return -1;
   }
}

/*
 * Runs the main in-game screen as one lazily created instance that is placed as window 3. init
 * binds the child widgets by id, onUpdate advances the countdown, movement, team automation and
 * message expiry each tick, and paint draws the HUD over the map and then the children. Keys go
 * through handleMovement and tryStep, while number keys and quick-bar picks run an actionMenu
 * slot. Taps or the right soft key open the target menu from showTargetMenu. Menu picks come back
 * as strings to onMenuSelect, and dialog answers come back by dialog id to onConfirm, onAltAction
 * or acceptText. nearbyUnits, Blacklist.selectedTarget and dialogData carry context between these
 * calls. init must run before onUpdate, paint or showLevelUp.
 */
package game.work.main;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import engine.geom.Bounds;
import engine.graphics.Drawable;
import engine.graphics.Drawing;
import core.util.ByteValue;
import core.util.IntValue;
import engine.util.PaintUtil;
import core.util.ShortValue;
import core.util.StringValue;
import core.util.Timer;
import core.util.Pair;
import pmsj.work.data.Colors;
import pmsj.work.data.GlowEffect;
import pmsj.work.data.Sprite;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Enemy;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.ItemPicker;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.MapUtil;
import pmsj.work.game.MapView;
import pmsj.work.items.Monster;
import pmsj.work.items.Npc;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.panel.AchievementPanel;
import pmsj.work.panel.ElementForgePanel;
import pmsj.work.panel.EquipPanel;
import pmsj.work.panel.TeamSwapPage;
import pmsj.work.panel.TextDialog;
import pmsj.work.panel.LevelUpScene;
import pmsj.work.panel.ItemPickerScreen;
import pmsj.work.panel.PetFusionScreen;
import pmsj.work.panel.ChatScreen;
import pmsj.work.panel.TeamListPanel;
import pmsj.work.panel.WorldMapPanel;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.NumberItem;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/**
 * Main in-game screen and the only instance of its class. It draws the HUD (portrait, HP/MP bars,
 * pet bars, clock, team list, experience bar, quick bar), turns keys and taps into movement or
 * target menus, and routes menu, dialog and input callbacks to requests. Widget ids 3005 and
 * 3008–3011 must match the ids used by findWidget in init and the switch in onChildSelected.
 */
public final class MainGameScreen extends Screen {
   /**
    * Set by getInstance on first use and cleared by releaseInstance. The next getInstance after a
    * release builds a fresh screen and places it as window 3 again.
    */
   private static MainGameScreen instance;
   /**
    * Read only by onConfirm and onAltAction for dialog id 2. Element 0 must be a decimal integer,
    * because Integer.parseInt throws NumberFormatException otherwise. Element 1 is sent as the
    * name, so the array needs at least two entries before that dialog is answered.
    */
   public static String[] requestArgs;
   /**
    * Shared by paint and paintSoftKeys. Whichever of them runs first after 800 ms have passed
    * resets it, so the private-message icon, the bonus labels and the soft-key label all blink in
    * the same cycle.
    */
   public static long blinkTime = System.currentTimeMillis();
   /**
    * Line capacity that refreshMessageList gives the message panel. addMessage raises the capacity
    * to 2 while this is 1, and onUpdate sets it back through refreshMessageList once more than 3 s
    * have passed since the last message.
    */
   public static int messageLines = 1;
   public static int defaultLayer = 4;
   /**
    * Shared origin passed to the minimap constructor. One instance serves every screen built.
    */
   private static final Bounds ORIGIN = new Bounds(0, 0);
   private TextPanel messagePanel;
   private Grid countdownGrid;
   private Grid quickBar;
   private ItemSlot mapNameSlot;
   private ItemSlot coordSlot;
   /**
    * Map level on which the running countdown is shown. onUpdate hides the countdown as soon as
    * Player reports a different current level, and it stores 0 here when it stops the countdown.
    */
   private int countdownLevel;
   private Sprite headIcon;
   private NumberItem countdownNumber;
   /**
    * Starts at 0, so the first paint with the clock enabled always finds more than 60 000 ms
    * elapsed and refreshes the text. After that the clock is rewritten at most once a minute.
    */
   private long clockUpdateTime;
   private LevelUpScene levelUpScene;
   /**
    * Set by handleKey and consumed by the next onUpdate. The tick that follows a key press
    * therefore skips its idle handleMovement(0) call, so the path is not advanced twice in that
    * tick.
    */
   private boolean keyMoved;
   private GlowEffect playerGlow;
   private GlowEffect petGlow;
   /**
    * Null whenever no wait is shown. startWaitTimer creates it and restarts it, and paint draws
    * its progress bar until it expires. clearWaitTimer then drops it together with waitTarget.
    */
   private Timer waitTimer;
   private int waitTarget;
   /**
    * Created on the first showRequestDialog. onConfirm and onAltAction for id 99, and acceptText
    * and onAltAction for id 100, read its type and four values, so those ids can only be answered
    * after a showRequestDialog call.
    */
   DialogData dialogData;
   /**
    * Widget ids from the layout. init and onChildAttached use the same numbers as literals, so a
    * change here alone does not move any lookup.
    */
   private final int quickBarId;
   private final int messagePanelId;
   private final int countdownGridId;
   private final int coordSlotId;
   private final int mapNameSlotId;
   /**
    * Quick-bar slot picked by the latest input, or -1 for none. handleExtraKey and onChildAttached
    * set it, and paint passes it to the page dots and then resets it to -1 every frame.
    */
   private byte selectedSlot;
   /**
    * Runs the countdown that startCountdown begins. onUpdate turns its remaining milliseconds into
    * whole seconds.
    */
   private Timer countdownTimer;
   private NumberItem levelNumber;
   private NumberItem petLevelNumber;
   private NumberItem clockNumber;
   private Sprite clockIcon;
   /**
    * Action tab 0. Both handleExtraKey and the quick bar index into it by slot, and
    * updatePlayerList fills the bar cells from the entries of the same tab.
    */
   private ActionMenu actionMenu;
   /**
    * Units under the last tap. onMenuSelect reads it to resolve a name chosen from the list of
    * several units. Once a unit is chosen, it also treats element 0 as the target of the next
    * pick.
    */
   private Vector nearbyUnits;
   private Sprite hpBar;
   private Sprite mpBar;
   /**
    * paint passes 32 and 18 as literals to its interpolate calls, so the drawn HP, MP and pet bar
    * widths do not follow these fields.
    */
   private final byte barWidth;
   private final byte petBarWidth;
   private StringBuffer timeBuffer;
   /**
    * Pixel width of the bonus glyph in Colors.font. paint puts one label at screenWidth − width
    * and the other at screenWidth − 2 × width, so the two sit side by side at the right edge.
    */
   private final int doubleLabelWidth;
   /**
    * The constructor hands the minimap the literals 256 and 64 rather than these fields.
    */
   private final short minimapSize;
   private final short minimapViewSize;
   private MapView minimap;
   private Sprite expBarBack;
   private Sprite expBarFill;
   private StringBuffer coordBuffer;
   /**
    * Time of the last message added or the last expiry. onUpdate measures the 3 s and 8 s message
    * steps from it.
    */
   private long lastMessageTime;
   private final byte defaultTab;
   /** When the first line of the horn, GM and top tickers set off (0: not yet). */
   private final long[] tickerTimes = new long[3];

   /**
    * Only getInstance calls this private constructor. Widgets that come from the layout stay null
    * here until init binds them.
    */
   private MainGameScreen() {
      this.quickBarId = 3005;
      this.messagePanelId = 3008;
      this.countdownGridId = 3011;
      this.coordSlotId = 3009;
      this.mapNameSlotId = 3010;
      this.selectedSlot = -1;
      this.countdownTimer = new Timer(900);
      this.levelNumber = new NumberItem(30, 8, 5560710);
      this.petLevelNumber = new NumberItem(30, 8, 5560710);
      this.clockNumber = new NumberItem(30, 8, 5560710);
      this.clockIcon = new Sprite(5870000);
      this.actionMenu = ActionMenu.getTab((byte)0);
      this.nearbyUnits = new Vector();
      this.hpBar = new Sprite(5583105, 0);
      this.mpBar = new Sprite(5583105, 1);
      this.barWidth = 32;
      this.petBarWidth = 18;
      this.timeBuffer = new StringBuffer();
      this.doubleLabelWidth = Colors.font.stringWidth("\u53cc");
      this.minimapSize = 256;
      this.minimapViewSize = 64;
      // The minimap takes the size 256, a 64 × 64 view and the origin bounds.
      this.minimap = new MapView(256, ORIGIN, (short)64, (short)64, false);
      this.expBarBack = new Sprite(538005, 0);
      this.expBarFill = new Sprite(538005, 1);
      this.coordBuffer = new StringBuffer();
      this.lastMessageTime = System.currentTimeMillis();
      this.defaultTab = 1;
   }

   /**
    * The window is placed as window 3 only when the instance is first created. Later calls return
    * the same object without touching the window stack.
    */
   public static MainGameScreen getInstance() {
      if(instance == null) {
         instance = new MainGameScreen();
         WindowManager.getInstance().placeWindow(3, instance);
      }
      return instance;
   }

   /**
    * Sends action 6 for the unit with its tile coordinates cast to short, then turns on the canvas
    * waiting state until a reply arrives. handleMovement uses this to engage a monster once a path
    * ends.
    */
   public static void enterScene(LevelInfo unit) {
      PacketHandler.sendActionRequest(6, unit.getId(), (short)unit.tileX, (short)unit.tileY);
      GameCanvas.setWaiting(true, false);
   }

   /**
    * The old screen is only dropped here. Nothing in this method removes it from the window
    * manager.
    */
   public static void releaseInstance() {
      instance = null;
   }

   // Current local time as HH:MM.
   private String formatTime() {
      // The shared buffer is cleared and reused on every call, and the String returned is a copy
      // of its contents.
      this.timeBuffer.setLength(0);
      // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE. Each is padded to two digits when
      // its decimal text is one character long, so 9 h 5 min gives "09:05" and 14 h 30 min gives
      // "14:30".
      Calendar instance = Calendar.getInstance(TimeZone.getDefault());
      if(String.valueOf(instance.get(11)).length() < 2) {
         this.timeBuffer.append('0');
      }
      this.timeBuffer.append(instance.get(11));
      this.timeBuffer.append(':');
      if(String.valueOf(instance.get(12)).length() < 2) {
         this.timeBuffer.append('0');
      }
      this.timeBuffer.append(instance.get(12));
      return this.timeBuffer.toString();
   }

   /**
    * The map is rebuilt first so that centring measures against the new map data. Centring first
    * would use the old layout.
    */
   private void refreshMinimap() {
      this.minimap.rebuild();
      this.minimap.centerOnPlayer();
   }

   /**
    * Builds the menu for the current target, or acts on it at once. The target is removed from
    * Player's target list before any branch runs. A Monster is engaged immediately with action 0.
    * A MapUtil player gets a list whose picks return to onMenuSelect. An Enemy or Npc gets a
    * one-entry list, and nothing happens when there is no current target.
    */
   private void showTargetMenu() {
      LevelInfo target = Player.getInstance().getCurrentTarget();
      if(target != null) {
         Vector options = new Vector(2);
         int targetId = target.getId();
         // Removal happens before the type checks, so the target goes even when no menu is shown
         // in the end, for example for an Npc whose label string is empty.
         Player.getInstance().removeTarget(targetId);
         if(target instanceof Monster) {
            PacketHandler.sendActionRequest(0, target.getId(), (short)target.tileX, (short)target.tileY);
            GameCanvas.setWaiting(true, false);
         } else if(target instanceof MapUtil) {
            // Stored for the follow-up picks, the gift item picker (acceptItem) and confirm dialog
            // 44, which all read this field instead of the current target.
            Blacklist.selectedTarget = (MapUtil)target;
            // With map flag 524288 set, the player menu shrinks to two fixed entries in list 1.
            // Every other player option is skipped on such maps.
            if(Player.getInstance().hasMapFlag(524288)) {
               options.addElement("\u67e5\u770b");
               options.addElement("\u6218\u6597");
               WindowManager.getInstance().showListAt(options, this, 1, false);
            } else {
               if(target.hasFlag(8)) {
                  options.addElement("\u644a\u4f4d");
               }

               options.addElement("\u67e5\u770b");
               options.addElement("\u79c1\u804a");
               options.addElement("\u4ea4\u6613");
               options.addElement("\u8d60\u9001");
               if(!Blacklist.isFriend(targetId)) {
                  options.addElement("\u52a0\u53cb");
               }

               // Level 30 splits the two mentor options: a local player at 30 or above facing a
               // target below 30 gets the first, and the reverse gets the second. For example,
               // levels 35 and 12 give the first, levels 12 and 35 give the second, and 35 and 40
               // give neither.
               if(Blacklist.localPlayer.getLevel() >= 30 && Blacklist.selectedTarget.getLevel() < 30) {
                  options.addElement("\u6536\u5f92");
               } else if(Blacklist.localPlayer.getLevel() < 30 && Blacklist.selectedTarget.getLevel() >= 30) {
                  options.addElement("\u62dc\u5e08");
               }

               // On maps with flag 4096 only a team leader gets the single extra option. On maps
               // with flag 4194304 or 2097152 none of the duel or team options appear.
               if(Player.getInstance().hasMapFlag(4096)) {
                  if(PlayerData.getInstance().isTeamLeader()) {
                     options.addElement("\u6bd4\u6b66");
                  }
               } else if(!Player.getInstance().hasMapFlag(4194304) && !Player.getInstance().hasMapFlag(2097152)) {
                  // The two duel options are offered only for a target that is not already a team
                  // member.
                  if(!ItemPicker.isMember(targetId)) {
                     options.addElement("\u5207\u78cb");
                     options.addElement("PK");
                  }

                  // A team member sees an option only when the target is the team leader, and
                  // which label it is depends on whether the player is following the team. A
                  // leader may hand over leadership to a member or invite a non-member while the
                  // team is not full. A player without a team can always invite.
                  if(PlayerData.getInstance().isTeamMember()) {
                     if(ItemPicker.getLeaderId() == targetId) {
                        if(PlayerData.getInstance().isFollowingTeam()) {
                           options.addElement("\u6682\u79bb");
                        } else {
                           options.addElement("\u5f52\u961f");
                        }
                     }
                  } else if(PlayerData.getInstance().isTeamLeader()) {
                     if(ItemPicker.isMember(targetId)) {
                        options.addElement("\u4ea4\u961f");
                     } else if(!ItemPicker.isFull()) {
                        options.addElement("\u7ec4\u961f");
                     }
                  } else {
                     options.addElement("\u7ec4\u961f");
                  }
               }

               if(target.hasFlag(131072)) {
                  options.addElement("\u89c2\u6218");
               }

               // The player menu uses list id 2, while the map-flag and NPC variants use list id
               // 1.
               WindowManager.getInstance().showListAt(options, this, 2, false);
            }
         } else {
            // Enemies and NPCs get one entry each. An NPC's entry is its string 9, which
            // onMenuSelect later matches against the focus NPC's string 9. Any other target type
            // leaves the list empty, and no list is shown.
            if(target instanceof Enemy) {
               options.addElement("\u6218\u6597");
            } else if(target instanceof Npc) {
               options.addElement(((Npc)target).getString((byte)9));
            }

            if(options.size() != 0) {
               WindowManager.getInstance().showListAt(options, this, 1, true);
            }
         }
      }
   }

   /**
    * Writes the local player's tile position as "[x, y]", for example "[12, 40]", into the reused
    * buffer and sets it as the caption of the coordinate slot.
    */
   private void updateCoordinates() {
      this.coordBuffer.setLength(0);
      this.coordBuffer.append("[");
      this.coordBuffer.append(Blacklist.localPlayer.tileX);
      this.coordBuffer.append(", ");
      this.coordBuffer.append(Blacklist.localPlayer.tileY);
      this.coordBuffer.append("]");
      this.coordSlot.setCaption(this.coordBuffer.toString());
   }

   private void layoutMessages() {
      // The spacer is appended before the position is computed, so the height used already
      // includes it. The panel's bottom then sits 35 px above the screen bottom, the same band
      // that paintSoftKeys uses for its label.
      this.messagePanel.appendSpacer();
      this.messagePanel.posY = (short)(GameCanvas.screenHeight - this.messagePanel.height - 35);
   }

   /**
    * Makes window 381 the parent of the newly opened screen and hides window 381 when it exists.
    * When it does not exist, the screen's parent is set to null.
    */
   private static void attachNavigation(Screen screen) {
      ItemPickerScreen panel = (ItemPickerScreen)WindowManager.getInstance().findById(381);
      screen.setParent(panel);
      if(panel != null) {
         panel.setVisible(false);
      }
   }

   public static void returnToLogin() {
      // Sends request 1003, resets the dispatcher status and blocks the calling thread for one
      // second before restarting the dispatcher with an empty argument. An interrupt only cuts the
      // wait short, and the restart still runs.
      PacketBuilder.sendInt(1003, 0);
      Dispatcher.status = 0;
      try {
         Thread.sleep(1000L);
      } catch(InterruptedException e) {
      }
      Dispatcher.start("");
   }

   /**
    * key is a raw key code, or 0 for the idle call from onUpdate. Nothing happens while the player
    * follows a team. While a path is active, the next path step is taken first. Only when that
    * step succeeds, the key gives no step and the path has then ended, the pending monster is
    * engaged. Without a path, a key step is tried and the path is advanced only when the step
    * fails.
    */
   private static void handleMovement(int key) {
      PlayerData player = PlayerData.getInstance();
      if(!player.isFollowingTeam()) {
         if(player.isNavigating()) {
            // The && order matters: tryStep runs only after advanceNavigation returns true, and
            // isNavigating is read only after both, so it sees the state those two calls left.
            if(player.advanceNavigation() && !tryStep(key) && !player.isNavigating()) {
               player.finishNavigation();
               // pendingMonsterId is cleared even when the monster is no longer found, while
               // pendingTargetId is cleared only after its monster is found and engaged.
               if(player.pendingMonsterId != 0) {
                  Monster monster = Player.getInstance().findMonster(player.pendingMonsterId);
                  if(monster != null) {
                     Player.getInstance().removeTarget(player.pendingMonsterId);
                     enterScene(monster);
                  }

                  player.pendingMonsterId = 0;
               } else if(player.pendingTargetId != 0) {
                  Monster monster = Player.getInstance().findMonster(player.pendingTargetId);
                  if(monster != null) {
                     Player.getInstance().removeTarget(player.pendingTargetId);
                     enterScene(monster);
                     player.pendingTargetId = 0;
                  }
               }
            }
         } else if(!tryStep(key)) {
            player.advanceNavigation();
         }
      }
   }

   // Tries the diagonal step for the pressed key, falling back to its two axis neighbours.
   private static boolean tryStep(int key) {
      boolean moved;
      // Key 0 is the idle tick and never moves.
      if(key == 0) {
         moved = false;
      } else {
         int x = PlayerData.getInstance().tileX;
         int y = PlayerData.getInstance().tileY;
         // Each of the four key codes tries a diagonal first and then its two axis neighbours in a
         // fixed order. For example, at (10, 10) with KEY_CODES[5], a blocked (11, 11) and a free
         // (11, 10), the move goes to (11, 10). When all three tiles are blocked, x and y are set
         // to -1.
         if(Colors.KEY_CODES[4] == key) {
            if(!Player.getInstance().isBlocked(x - 1, y - 1)) {
               x--;
               y--;
            } else if(!Player.getInstance().isBlocked(x, y - 1)) {
               y--;
            } else if(!Player.getInstance().isBlocked(x - 1, y)) {
               x--;
            } else {
               y = -1;
               x = -1;
            }
         } else if(Colors.KEY_CODES[5] == key) {
            if(!Player.getInstance().isBlocked(x + 1, y + 1)) {
               x++;
               y++;
            } else if(!Player.getInstance().isBlocked(x + 1, y)) {
               x++;
            } else if(!Player.getInstance().isBlocked(x, y + 1)) {
               y++;
            } else {
               y = -1;
               x = -1;
            }
         } else if(Colors.KEY_CODES[3] == key) {
            if(!Player.getInstance().isBlocked(x + 1, y - 1)) {
               x++;
               y--;
            } else if(!Player.getInstance().isBlocked(x, y - 1)) {
               y--;
            } else if(!Player.getInstance().isBlocked(x + 1, y)) {
               x++;
            } else {
               y = -1;
               x = -1;
            }
         } else if(Colors.KEY_CODES[2] == key) {
            if(!Player.getInstance().isBlocked(x - 1, y + 1)) {
               y++;
               x--;
            } else if(!Player.getInstance().isBlocked(x - 1, y)) {
               x--;
            } else if(!Player.getInstance().isBlocked(x, y + 1)) {
               y++;
            } else {
               y = -1;
               x = -1;
            }
         } else {
            // Any key that is not one of the four gets the -1 marker as well.
            y = -1;
            x = -1;
         }

         // Only x is tested for the -1 marker, which works because every branch sets x and y to -1
         // together. tryMoveTo then decides whether the move takes place.
         moved = -1 != x ? PlayerData.getInstance().tryMoveTo(x, y, false) : false;
      }

      return moved;
   }

   /**
    * Stores type and the four values in dialogData for the answer handlers. An empty okLabel or
    * backLabel is replaced by a default label, and both labels must be non-null because their
    * length is read. Kind 0 and kind 1 show a two-button dialog with id 99. Kind 2 shows a text
    * input with id 100. Any other kind only updates dialogData and shows nothing.
    */
   public final void showRequestDialog(byte type, int dialogKind, int value0, int value1, int value2, int value3, String text, String okLabel, String backLabel) {
      if(this.dialogData == null) {
         this.dialogData = new DialogData(this);
      }

      this.dialogData.type = type;
      this.dialogData.values[0] = value0;
      this.dialogData.values[1] = value1;
      this.dialogData.values[2] = value2;
      this.dialogData.values[3] = value3;
      String okText;
      if(okLabel.length() <= 0) {
         okText = "\u786e\u5b9a";
      } else {
         okText = okLabel;
      }

      String backText;
      if(backLabel.length() <= 0) {
         backText = "\u8fd4\u56de";
      } else {
         backText = backLabel;
      }

      switch(dialogKind) {
      case 0:
         WindowManager.getInstance().createNamedDialog(text, 99, getInstance(), okText, backText);
         break;
      case 1:
         WindowManager.getInstance().createLabeledDialog(text, 99, getInstance(), okText, backText);
         break;
      case 2:
         TextDialog input = (TextDialog)WindowManager.getInstance().openDialog(text, 100, getInstance(), 20, "\u8bf7\u8f93\u5165\u6570\u636e\uff1a", 0, "");
         // openDialog may return null, in which case the labels are left at their defaults.
         if(input != null) {
            input.setLabels(okText, backText);
         }
         break;
      default:
         break;
      }
   }

   public final void addMessage(StringBuffer buffer) {
      // While the panel keeps one line, a new message raises its capacity to two so that the
      // previous line stays visible beside it. onUpdate lowers the capacity again once more than 3
      // s pass without a new message.
      if(messageLines == 1) {
         this.messagePanel.setMaxItems(messageLines + 1);
      }

      this.messagePanel.addLine(buffer.toString());
      // Restarts the 3 s and 8 s expiry steps that onUpdate measures from this time.
      this.lastMessageTime = System.currentTimeMillis();
      this.layoutMessages();
   }

   /**
    * The body is empty, so this screen paints no background of its own behind the HUD.
    */
   @Override
   protected final void paintBackground(Graphics graphics) {
   }

   @Override
   public final void paintSoftKeys(Graphics graphics, int x, int y) {
      super.paintSoftKeys(graphics, x, y);
      // The extra label appears only while mail or an unclaimed achievement is flagged.
      // onMenuSelect clears hasMail when a mail option is picked and clears hasAchievement when
      // the reward option is picked.
      if(GameCanvas.hasMail || GameCanvas.hasAchievement) {
         int top = GameCanvas.screenHeight - 35;
         // The label blinks: shown for the first 400 ms of every 800 ms cycle.
         if(System.currentTimeMillis() - blinkTime > 400L) {
            // By the code, the label is drawn only once more than 400 ms have passed since
            // blinkTime, and blinkTime resets after 800 ms, so the label shows in the second half
            // of each cycle. It is right-aligned 7 px from the edge, the background is widened by
            // 5 px on each side, and the text is centred in the 35 px band: with a line height of
            // 15 it sits 10 px below the band top.
            int left = GameCanvas.screenWidth - backLabelWidth - 8 + 1;
            PaintUtil.drawItemBackground(graphics, left - 5, top, backLabelWidth + 10, (byte)1);
            PaintUtil.drawText(graphics, "\u64cd\u4f5c", left, top + (35 - Colors.lineHeight) / 2, 16316576);
         }

         if(System.currentTimeMillis() - blinkTime > 800L) {
            blinkTime = System.currentTimeMillis();
         }
      }
   }

   @Override
   protected final void onChildAttached(Widget widget) {
      // Only the quick bar is handled. Its cursor index becomes selectedSlot, so paint highlights
      // that page dot, and the matching action-menu entry runs.
      switch(widget.index) {
      case 3005:
         this.selectedSlot = (byte)((Grid)widget).getCursorIndex();
         this.actionMenu.execute(this.selectedSlot);
         break;
      default:
         break;
      }
   }

   /**
    * Requires init to have run, because levelUpScene is created there.
    */
   public final void showLevelUp(Pair[] values, byte kind) {
      this.levelUpScene.showLevelUp(values, kind);
      // The scene is shown only after its values are loaded. From then on, onUpdate calls
      // findFocusable on it every tick while it stays visible.
      this.levelUpScene.setVisible(true);
   }

   @Override
   public final boolean acceptText(int id, String text) {
      // Id 1 is the message-to-GM input opened from onMenuSelect. A non-empty text is sent as chat
      // type 2011 with the local player's name, and a confirmation label is shown. Empty text is
      // dropped without any request.
      if(id == 1) {
         if(text.length() > 0) {
            PacketHandler.sendChat((short)2011, new StringBuffer(text), "", Blacklist.localPlayer.getName());
            WindowManager.getInstance().createLabel("*2\u60a8\u7684\u5efa\u8bae\u5df2\u7ecf\u63d0\u4ea4\u5230GM,\u5982\u679c\u60a8\u7684\u5efa\u8bae\u88ab\u91c7\u7eb3\u60a8\u5c06\u4f1a\u5f97\u5230\u4e30\u539a\u7684\u5956\u52b1\u3002");
         }
      } else if(id == 100) {
         PacketBuilder.sendSevenRefs(1509, new ByteValue(this.dialogData.type), new ByteValue((byte)1), new IntValue(this.dialogData.values[0]), new IntValue(this.dialogData.values[1]), new IntValue(this.dialogData.values[2]), new IntValue(this.dialogData.values[3]), new StringValue(text));
      }

      // Every id, including unknown ones, reports true.
      return true;
   }

   /**
    * Receives every string picked from the lists and menus this screen opens, and resolves it by
    * label. Nearby-unit names come first, then the player options for a MapUtil target, then the
    * main menu, its submenus and the back-key list. The method returns true for handled player
    * options and for the labels with an early return, and false for everything else.
    */
   @Override
   public final boolean onMenuSelect(String option) {
      // A name picked from the list of several tapped units is matched against their names, and
      // the first match wins when names repeat. The chosen unit becomes the current target, its
      // menu opens, and nearbyUnits is cut down to that unit so the next pick from the new menu
      // resolves it as element 0.
      if(this.nearbyUnits.size() > 1) {
         for(int index = 0; index < this.nearbyUnits.size(); ++index) {
            LevelInfo unit = (LevelInfo)this.nearbyUnits.elementAt(index);
            if(unit.getName().equals(option)) {
               Player.getInstance().setCurrent(unit);
               this.showTargetMenu();
               this.nearbyUnits.removeAllElements();
               this.nearbyUnits.addElement(unit);
               return true;
            }
         }
      }

      LevelInfo target;
      // A tap leaves its units here, so element 0 takes precedence over Player's current target.
      if(this.nearbyUnits != null && this.nearbyUnits.size() > 0) {
         target = (LevelInfo)this.nearbyUnits.elementAt(0);
      } else {
         target = Player.getInstance().getCurrentTarget();
      }

      int handled;
      if(target == null) {
         handled = 0;
      } else {
         // Player options act on Blacklist.selectedTarget, which showTargetMenu set. The unit type
         // is checked on the resolved target only. Without a MapUtil target the pick falls through
         // to the main-menu labels with handled set to 0.
         if(Blacklist.selectedTarget != null && target instanceof MapUtil) {
            if(option.equals("\u4ea4\u6613")) {
               PacketHandler.requestTrade(Blacklist.selectedTarget.getId());
               handled = 1;
            } else if(option.equals("\u52a0\u53cb")) {
               Dispatcher.prepare();
               Dispatcher.addFriend(Blacklist.selectedTarget.getId(), Blacklist.selectedTarget.getName());
               handled = 1;
            } else if(option.equals("\u67e5\u770b")) {
               // Viewing a player sends two requests for the same id, 1303 with type 1 and 1089
               // with type 2.
               PacketBuilder.sendByteAndInt(1303, (byte)1, Blacklist.selectedTarget.getId());
               PacketBuilder.sendByteAndInt(1089, (byte)2, Blacklist.selectedTarget.getId());
               handled = 1;
            } else if(option.equals("\u79c1\u804a")) {
               ChatScreen chat = (ChatScreen)WindowManager.getInstance().getOrCreateWindow(21);
               chat.whisperTo(Blacklist.selectedTarget.getName());
               handled = 1;
            } else if(option.equals("PK")) {
               PacketBuilder.sendByteTwoInts(1158, (byte)2, Blacklist.localPlayer.getId(), Blacklist.selectedTarget.getId());
               handled = 1;
            } else if(option.equals("\u5207\u78cb")) {
               PacketBuilder.sendByteTwoInts(1157, (byte)2, Blacklist.localPlayer.getId(), Blacklist.selectedTarget.getId());
               handled = 1;
            } else if(option.equals("\u7ec4\u961f")) {
               ItemPicker.inviteTo(Blacklist.selectedTarget.getId());
               handled = 1;
            } else if(option.equals("\u6bd4\u6b66")) {
               PacketBuilder.sendByteAndInt(1518, (byte)7, Blacklist.selectedTarget.getId());
               handled = 1;
            } else if(option.equals("\u89c2\u6218")) {
               PacketBuilder.sendByteAndInt(1040, (byte)5, Blacklist.selectedTarget.getId());
               handled = 1;
            } else if(option.equals("\u6682\u79bb")) {
               PacketBuilder.sendShort(1023, (short)18);
               handled = 1;
            } else if(option.equals("\u5f52\u961f")) {
               PacketBuilder.sendShort(1023, (short)17);
               handled = 1;
            } else if(option.equals("\u4ea4\u961f")) {
               // Leadership handover first asks for confirmation. Dialog 44 returns to onConfirm,
               // which sends the request for the selectedTarget that is current at that moment.
               StringBuffer buffer = PaintUtil.appendString(null, "\u60a8\u786e\u5b9a\u63d0\u5347    ");
               PaintUtil.appendString(buffer, Blacklist.selectedTarget.getName());
               PaintUtil.appendString(buffer, "    \u4e3a\u65b0\u7684\u961f\u957f\u5417\uff1f");
               WindowManager.getInstance().createDialog(buffer.toString(), 44, this);
               handled = 1;
            } else if(option.equals("\u8d60\u9001")) {
               WindowManager.getInstance();
               // The gift picker calls back acceptItem with the chosen item.
               WindowManager.showGiftMenu(Inventory.getGiftItems(), Blacklist.selectedTarget.getName(), this);
               handled = 1;
            } else if(option.equals("\u62dc\u5e08")) {
               PacketBuilder.sendByteAndInt(1082, (byte)4, Blacklist.selectedTarget.getId());
               handled = 1;
            } else if(option.equals("\u6536\u5f92")) {
               PacketBuilder.sendByteAndInt(1082, (byte)3, Blacklist.selectedTarget.getId());
               handled = 1;
            } else if(option.equals("\u6218\u6597")) {
               PacketBuilder.sendByteAndInt(1095, (byte)3, Blacklist.selectedTarget.getId());
               handled = 1;
            } else {
               handled = 0;
            }
         } else {
            handled = 0;
         }

         // Any handled player option clears the current target, so the next right soft key or back
         // key does not reopen the same menu.
         if(handled != 0) {
            Player.getInstance().setCurrent((LevelInfo)null);
         }
      }

      boolean result;
      if(handled != 0) {
         result = true;
      } else {
         Sprite title;
         int[] icons;
         String[] labels;
         // These five ASCII labels appear only in the back-key list while auto-battle is on. Each
         // one dispatches a fixed chat command string as type 2 and opens nothing.
         if(option.equals("BattleTest")) {
            ChatManager.getInstance().dispatchChat(new StringBuffer("/battle2 11400 10"), (byte)2, "");
            title = null;
            icons = null;
            labels = null;
         } else if(option.equals("awardEudemon")) {
            ChatManager.getInstance().dispatchChat(new StringBuffer("/awardEudemon 90100"), (byte)2, "");
            title = null;
            icons = null;
            labels = null;
         } else if(option.equals("ReloadAction")) {
            ChatManager.getInstance().dispatchChat(new StringBuffer("/reloadaction 0"), (byte)2, "");
            title = null;
            icons = null;
            labels = null;
         } else if(option.equals("ReloadScript")) {
            ChatManager.getInstance().dispatchChat(new StringBuffer("/reloadscript"), (byte)2, "");
            title = null;
            icons = null;
            labels = null;
         } else if(option.equals("ReloadQuest")) {
            ChatManager.getInstance().dispatchChat(new StringBuffer("/reloadquest"), (byte)2, "");
            title = null;
            icons = null;
            labels = null;
         } else if(option.equals("\u89d2\u8272\u4fe1\u606f")) {
            // A label that opens a submenu sets labels, icons and title. icons must have the same
            // length as labels, since the sprites are built per entry of icons and shown beside
            // the label with the same index.
            labels = new String[]{"\u6210\u5c31", "\u4eba\u7269\u88c5\u5907", "\u4fee\u771f", "\u4eba\u7269\u6280\u80fd", "\u4eba\u7269\u5c5e\u6027", "\u5750\u9a91", "\u58f0\u671b"};
            icons = new int[]{0, 1, 2, 3, 4, 5, 6};
            title = new Sprite(6215815, 4);
         } else if(option.equals("\u7269\u54c1\u80cc\u5305")) {
            WindowManager.getInstance().getOrCreateWindow(5);
            title = null;
            icons = null;
            labels = null;
         } else if(!option.equals("\u90ae\u7bb1") && !option.equals("\u67e5\u770b\u90ae\u7bb1")) {
            if(option.equals("\u5f53\u524d\u4efb\u52a1")) {
               labels = new String[]{"\u4efb\u52a1", "\u526f\u672c", "\u795e\u70bc\u503c", "\u98d8\u6e3a\u52a9\u624b", "\u6f14\u5175\u699c"};
               icons = new int[]{50, 51, 52, 53, 55};
               title = new Sprite(6215815, 18);
            } else if(option.equals("\u670d\u52a1")) {
               labels = new String[]{"\u4ed3\u5e93", "\u798f\u7f18", "\u5ba0\u7269\u4ed3\u5e93", "\u968f\u8eab\u4fee\u70bc", "\u516c\u544a", "\u5ba0\u7269\u5408\u6210", "\u4e94\u884c\u953b\u9020", "\u8054\u7cfbGM", "\u5ba0\u7269\u70bc\u5316", "\u6253\u9020\u88c5\u5907", "\u6e38\u620f\u5e2e\u52a9"};
               icons = new int[]{10, 8, 12, 13, 11, 7, 15, 14, 48, 9, 16};
               title = new Sprite(6215815, 5);
            } else if(option.equals("\u961f\u4f0d")) {
               // The team submenu depends on the player's role: a leader gets five entries, a
               // member gets three with a middle entry chosen by following state, and a player
               // without a team gets four.
               if(PlayerData.getInstance().isTeamLeader()) {
                  labels = new String[]{"\u961f\u4f0d\u4fe1\u606f", "\u9080\u8bf7\u52a0\u5165", "\u7533\u8bf7\u5217\u8868", "\u81ea\u52a8\u9080\u8bf7", "\u79bb\u5f00\u961f\u4f0d"};
                  icons = new int[]{42, 43, 44, 45, 46};
               } else if(Blacklist.localPlayer.isTeamMember()) {
                  if(Blacklist.localPlayer.isFollowingTeam()) {
                     labels = new String[]{"\u961f\u4f0d\u4fe1\u606f", "\u6682\u79bb\u961f\u4f0d", "\u79bb\u5f00\u961f\u4f0d"};
                     icons = new int[]{42, 40, 46};
                  } else {
                     labels = new String[]{"\u961f\u4f0d\u4fe1\u606f", "\u5f52\u961f", "\u79bb\u5f00\u961f\u4f0d"};
                     icons = new int[]{42, 41, 46};
                  }
               } else {
                  labels = new String[]{"\u521b\u5efa\u961f\u4f0d", "\u7533\u8bf7\u52a0\u5165", "\u81ea\u52a8\u52a0\u5165", "\u81ea\u52a8\u62d2\u7edd"};
                  icons = new int[]{18, 17, 19, 20};
               }
               title = new Sprite(6215815, 6);
            } else if(option.equals("\u4ed9\u6676\u5546\u5e97")) {
               labels = new String[]{"\u4ed9\u77f3\u5546\u5e97", "\u5546\u5e97\u4ed9\u6676", "\u8d26\u53f7\u5145\u503c", "\u9886\u4ed9\u6676", "\u8d26\u53f7\u793c\u5305", "\u9886\u5956", "\u7d2f\u8ba1\u793c\u5305"};
               icons = new int[]{21, 23, 25, 24, 49, 22, 54};
               title = new Sprite(6215815, 7);
            } else if(option.equals("\u804a\u5929")) {
               WindowManager.getInstance().getOrCreateWindow(21);
               title = null;
               icons = null;
               labels = null;
            } else if(option.equals("\u7cfb\u7edf\u8bbe\u7f6e")) {
               labels = new String[]{"\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"};
               icons = new int[]{27, 26};
               title = new Sprite(6215815, 8);
            } else if(option.equals("\u5ba0\u7269\u5217\u8868")) {
               WindowManager.getInstance().createList(Blacklist.pets, null, 0, true, true, null);
               title = null;
               icons = null;
               labels = null;
            } else if(option.equals("\u5730\u56fe\u5bfb\u8def")) {
               labels = new String[]{"\u81ea\u52a8\u5bfb\u8def", "\u5f53\u524d\u5730\u56fe", "\u4e16\u754c\u5730\u56fe"};
               icons = new int[]{36, 47, 37};
               title = new Sprite(6215815, 9);
            } else if(option.equals("\u793e\u4ea4\u5173\u7cfb")) {
               labels = new String[]{"\u6dfb\u52a0\u597d\u53cb", "\u597d\u53cb\u5217\u8868", "\u4ec7\u4eba\u5217\u8868", "\u5e08\u5f92", "\u6392\u884c\u699c", "\u73a9\u5bb6\u4ea4\u6613", "\u9ed1\u540d\u5355", "\u5e2e\u6d3e"};
               icons = new int[]{33, 32, 31, 29, 35, 30, 34, 28};
               title = new Sprite(6215815, 10);
            } else if(option.equals("\u67e5\u770b\u644a\u4f4d")) {
               WindowManager.getInstance().getOrCreateWindow(205);
               title = null;
               icons = null;
               labels = null;
            } else {
               // Closing the stall sends its request and returns true without reaching the submenu
               // code.
               if(option.equals("\u5173\u95ed\u644a\u4f4d")) {
                  PacketBuilder.sendByte(1731, (byte)7);
                  return true;
               }

               if(option.equals("\u644a\u4f4d")) {
                  WindowManager.getInstance().getOrCreateWindow(210);
                  title = null;
                  icons = null;
                  labels = null;
               } else {
                  if(option.equals("\u8fd4\u56de")) {
                     return true;
                  }

                  // One label is accepted and does nothing.
                  if(!option.equals("\u4e45\u6e38")) {
                     // This battle label reaches here only when the pick was not already handled
                     // as a player option, which is the case for the one-entry Enemy menu.
                     if(option.equals("\u6218\u6597")) {
                        GameCanvas.setWaiting(true, false);
                        PacketBuilder.sendByteAndInt(2029, (byte)1, Player.getInstance().getPlayerId());
                        title = null;
                        icons = null;
                        labels = null;
                     } else {
                        // The NPC entry is recognised by comparing the label with the focus NPC's
                        // string 9, the same text showTargetMenu placed in the list. Movement
                        // stops before the request so that the player stays in place while
                        // waiting.
                        Npc npc = Player.getInstance().getFocusNpc();
                        if(npc != null && option.equals(npc.getString((byte)9))) {
                           PlayerData.getInstance().stopMoving();
                           GameCanvas.setWaiting(true, false);
                           PacketBuilder.sendByteAndInt(2027, (byte)1, Player.getInstance().getPlayerId());
                        }
                        title = null;
                        icons = null;
                        labels = null;
                     }
                  } else {
                     title = null;
                     icons = null;
                     labels = null;
                  }
               }
            }
         } else {
            GameCanvas.hasMail = false;
            WindowManager.getInstance().getOrCreateWindow(406);
            title = null;
            icons = null;
            labels = null;
         }

         // Submenu icons are frames of sprite 6206018 taken from the icons array, and the
         // submenu's picks come back to this method as new labels.
         if(labels != null) {
            Sprite[] iconSprites = new Sprite[icons.length];
            for(int index = 0; index < icons.length; ++index) {
               iconSprites[index] = new Sprite(6206018, icons[index]);
            }

            WindowManager.getInstance().showDualMenu(labels, iconSprites, this, title);
         } else if(option.equals("\u4efb\u52a1")) {
            WindowManager.getInstance().getOrCreateWindow(399);
         } else if(option.equals("\u526f\u672c")) {
            WindowManager.getInstance().getOrCreateWindow(396);
         } else if(option.equals("\u795e\u70bc\u503c")) {
            WindowManager.getInstance().getOrCreateWindow(408);
         } else if(option.equals("\u98d8\u6e3a\u52a9\u624b")) {
            ((TeamListPanel)WindowManager.getInstance().getOrCreateWindow(501)).setValue(0);
         } else if(option.equals("\u6f14\u5175\u699c")) {
            WindowManager.getInstance().getOrCreateWindow(411);
         } else if(option.equals("\u6d3b\u52a8")) {
            WindowManager.getInstance().getOrCreateWindow(322).setValue(4);
         } else if(option.equals("\u6307\u5f15")) {
            WindowManager.getInstance().getOrCreateWindow(322).setValue(5);
         } else if(option.equals("\u6210\u5c31")) {
            WindowManager.getInstance().getOrCreateWindow(334);
         } else if(option.equals("\u9886\u6210\u5c31\u5956")) {
            GameCanvas.hasAchievement = false;
            ((AchievementPanel)WindowManager.getInstance().getOrCreateWindow(334)).openRewardTab();
         } else if(option.equals("\u4eba\u7269\u88c5\u5907")) {
            ((EquipPanel)WindowManager.getInstance().getOrCreateWindow(18)).setData(PlayerData.getInstance(), Inventory.getEquipment());
         } else if(option.equals("\u4fee\u771f")) {
            WindowManager.getInstance().getOrCreateWindow(331);
         } else if(option.equals("\u4eba\u7269\u5c5e\u6027")) {
            WindowManager.getInstance();
            WindowManager.openCharacterPanel();
         } else if(option.equals("\u4eba\u7269\u6280\u80fd")) {
            WindowManager.getInstance().getOrCreateWindow(203);
         } else if(option.equals("\u5750\u9a91")) {
            WindowManager.getInstance().getOrCreateWindow(352);
         } else if(option.equals("\u58f0\u671b")) {
            WindowManager.getInstance().getOrCreateWindow(322).setValue(1);
         } else if(!option.equals("\u798f\u7f18") && !option.equals("\u798f\u7f18\u7cfb\u7edf")) {
            if(option.equals("\u5468\u56f4\u73a9\u5bb6")) {
               WindowManager.getInstance().setPetState(12);
            } else if(option.equals("\u6253\u9020\u88c5\u5907")) {
               // Several service and shop labels share window 340 and differ only in the value
               // passed: 2200, 2400, 2100, 2000 and 1000 in this method. attachNavigation then
               // links the window to window 381.
               Screen screen = WindowManager.getInstance().getOrCreateWindow(340);
               screen.setValue(2200);
               attachNavigation(screen);
            } else if(option.equals("\u4ed3\u5e93")) {
               GameCanvas.setWaiting(true, false);
               PacketBuilder.sendByte(1085, (byte)2);
            } else if(option.equals("\u516c\u544a")) {
               Screen screen = WindowManager.getInstance().getOrCreateWindow(385);
               screen.setValue(2400);
               attachNavigation(screen);
            } else if(option.equals("\u5ba0\u7269\u5408\u6210")) {
               ((PetFusionScreen)WindowManager.getInstance().getOrCreateWindow(105)).setValue(0);
            } else if(option.equals("\u5ba0\u7269\u4ed3\u5e93")) {
               Screen screen = WindowManager.getInstance().getOrCreateWindow(340);
               screen.setValue(2400);
               attachNavigation(screen);
            } else if(option.equals("\u968f\u8eab\u4fee\u70bc")) {
               GameCanvas.setWaiting(true, false);
               PacketBuilder.sendByte(1085, (byte)1);
            } else if(option.equals("\u8054\u7cfbGM")) {
               WindowManager.getInstance().openDialog("*3\u5411GM\u7559\u8a00\uff08\u6b21\u65e5\u5904\u7406\u53cd\u9988\uff09", 1, this, 255, "", 0, "");
            } else if(option.equals("\u5ba0\u7269\u70bc\u5316")) {
               ((PetFusionScreen)WindowManager.getInstance().getOrCreateWindow(105)).setValue(1);
            } else if(option.equals("\u4e94\u884c\u953b\u9020")) {
               ((ElementForgePanel)WindowManager.getInstance().getOrCreateWindow(103)).setValue(1);
            } else if(option.equals("\u6e38\u620f\u5e2e\u52a9")) {
               WindowManager.getInstance().getOrCreateWindow(12);
            } else {
               if(option.equals("\u521b\u5efa\u961f\u4f0d")) {
                  ItemPicker.createTeam();
                  return true;
               }

               if(option.equals("\u7533\u8bf7\u52a0\u5165")) {
                  // The join request and its window are sent only while the player has no team.
                  if(!Blacklist.localPlayer.hasTeam()) {
                     PacketBuilder.sendShortAndInt(1023, (short)50, Blacklist.localPlayer.getId());
                     WindowManager.getInstance().getOrCreateWindow(305);
                  }
               } else if(option.equals("\u81ea\u52a8\u52a0\u5165")) {
                  if(!Blacklist.localPlayer.hasTeam()) {
                     boolean enabled;
                     // The auto-join toggle also works only without a team. The new state is
                     // reported in a label and sent to the server as 15 to enable or 16 to
                     // disable. onUpdate flushes pending joins while the toggle is on.
                     if(!ItemPicker.autoJoin) {
                        enabled = true;
                     } else {
                        enabled = false;
                     }
                     ItemPicker.autoJoin = enabled;
                     if(enabled) {
                        WindowManager.getInstance().createLabelAt("\u60a8\u5df2\u5f00\u542f\u4e86\u961f\u4f0d\u7684\u81ea\u52a8\u52a0\u5165\u529f\u80fd\uff01", 1000);
                        PacketBuilder.sendShort(1023, (short)15);
                     } else {
                        WindowManager.getInstance().createLabelAt("\u60a8\u5df2\u5173\u95ed\u4e86\u961f\u4f0d\u7684\u81ea\u52a8\u52a0\u5165\u529f\u80fd\uff01", 1000);
                        PacketBuilder.sendShort(1023, (short)16);
                     }
                  }
               } else if(option.equals("\u81ea\u52a8\u62d2\u7edd")) {
                  // Auto-reject and auto-invite are only flipped locally and reported in a label.
                  // onUpdate sends invites while auto-invite is on.
                  ItemPicker.autoReject = !ItemPicker.autoReject;
                  WindowManager.getInstance().createLabelAt(ItemPicker.autoReject ? "\u60a8\u5df2\u5f00\u542f\u4e86\u961f\u4f0d\u7684\u62d2\u7ec4\u529f\u80fd" : "\u60a8\u5df2\u5173\u95ed\u4e86\u961f\u4f0d\u7684\u62d2\u7ec4\u529f\u80fd", 1000);
               } else if(option.equals("\u7533\u8bf7\u5217\u8868")) {
                  WindowManager.getInstance().getOrCreateWindow(81);
               } else if(option.equals("\u961f\u4f0d\u4fe1\u606f")) {
                  WindowManager.getInstance().getOrCreateWindow(80);
               } else if(option.equals("\u9080\u8bf7\u52a0\u5165")) {
                  WindowManager.getInstance().setPetState(1);
               } else if(option.equals("\u81ea\u52a8\u9080\u8bf7")) {
                  ItemPicker.autoInvite = !ItemPicker.autoInvite;
                  WindowManager.getInstance().createLabelAt(ItemPicker.autoInvite ? "\u60a8\u5df2\u5f00\u542f\u4e86\u961f\u4f0d\u7684\u81ea\u52a8\u9080\u8bf7\u529f\u80fd\uff01" : "\u60a8\u5df2\u5173\u95ed\u4e86\u961f\u4f0d\u7684\u81ea\u52a8\u9080\u8bf7\u529f\u80fd\uff01", 1000);
               } else {
                  if(option.equals("\u6682\u79bb\u961f\u4f0d")) {
                     PacketBuilder.sendShort(1023, (short)18);
                     return true;
                  }

                  if(option.equals("\u5f52\u961f")) {
                     PacketBuilder.sendShort(1023, (short)17);
                     return true;
                  }

                  if(option.equals("\u79bb\u5f00\u961f\u4f0d")) {
                     // A leader with more than one member must confirm in dialog 14, which
                     // onConfirm turns into a leave. A lone leader or a plain member leaves at
                     // once.
                     if(PlayerData.getInstance().isTeamLeader() && ItemPicker.teamMembers.size() > 1) {
                        WindowManager.getInstance().createDialog("\u662f\u5426\u786e\u8ba4\u79bb\u5f00\u961f\u4f0d\uff1f", 14, this);
                     } else {
                        ItemPicker.leaveTeam();
                     }
                     return true;
                  }

                  if(option.equals("\u4ed9\u77f3\u5546\u5e97")) {
                     Screen screen = WindowManager.getInstance().getOrCreateWindow(340);
                     screen.setValue(2100);
                     attachNavigation(screen);
                  } else if(option.equals("\u5546\u5e97\u4ed9\u6676")) {
                     Screen screen = WindowManager.getInstance().getOrCreateWindow(340);
                     screen.setValue(2000);
                     attachNavigation(screen);
                  } else if(option.equals("\u8d26\u53f7\u5145\u503c")) {
                     // The top-up window depends on the channel: channels 62 to 69, 197 and 198
                     // open window 422, and every other channel opens window 420. For example,
                     // channel 65 opens 422 and channel 70 opens 420.
                     if(Colors.channel >= 62 && Colors.channel <= 69 || Colors.channel == 197 || Colors.channel == 198) {
                        WindowManager.getInstance().getOrCreateWindow(422);
                     } else {
                        WindowManager.getInstance().getOrCreateWindow(420);
                     }
                  } else if(option.equals("\u9886\u5956")) {
                     PacketBuilder.sendByte(1534, (byte)0);
                  } else if(option.equals("\u8d26\u53f7\u793c\u5305")) {
                     PacketBuilder.sendByte(1534, (byte)1);
                  } else if(option.equals("\u9886\u4ed9\u6676")) {
                     PacketBuilder.sendByte(1534, (byte)2);
                  } else if(option.equals("\u7d2f\u8ba1\u793c\u5305")) {
                     WindowManager.getInstance().getOrCreateWindow(375);
                  } else if(option.equals("\u8bbe\u7f6e")) {
                     WindowManager.getInstance().getOrCreateWindow(23);
                  } else {
                     if(option.equals("\u9000\u51fa\u6e38\u620f")) {
                        // On exit, window 395 is opened and linked before request 1054 is sent,
                        // and waiting is switched on with its second flag set to true.
                        attachNavigation((TeamSwapPage)WindowManager.getInstance().getOrCreateWindow(395));
                        PacketBuilder.sendByte(1054, (byte)8);
                        GameCanvas.setWaiting(true, true);
                        return true;
                     }

                     // Two labels open window 300 through the else branch further down.
                     if(!option.equals("\u81ea\u52a8\u5bfb\u8def") && !option.equals("\u5468\u56f4NPC")) {
                        if(option.equals("\u5f53\u524d\u5730\u56fe")) {
                           WindowManager.getInstance().getOrCreateWindow(46);
                        } else if(option.equals("\u4e16\u754c\u5730\u56fe")) {
                           Screen screen = (WorldMapPanel)WindowManager.getInstance().getOrCreateWindow(45);
                           screen.setValue(1000);
                           attachNavigation(screen);
                        } else if(option.equals("\u5e2e\u6d3e")) {
                           // A guild id of 0 opens window 306. Otherwise the guild data is
                           // requested with 1107/11 and window 318 opens.
                           if(Blacklist.localPlayer.getGuildId() == 0) {
                              WindowManager.getInstance().getOrCreateWindow(306);
                           } else {
                              PacketBuilder.sendShortAndInt(1107, (short)11, 0);
                              WindowManager.getInstance().getOrCreateWindow(318);
                           }
                        } else if(option.equals("\u5e08\u5f92")) {
                           WindowManager.getInstance().getOrCreateWindow(336);
                        } else if(option.equals("\u73a9\u5bb6\u4ea4\u6613")) {
                           WindowManager.getInstance().setPetState(9);
                        } else if(option.equals("\u6dfb\u52a0\u597d\u53cb")) {
                           WindowManager.getInstance().setPetState(11);
                        } else if(option.equals("\u597d\u53cb\u5217\u8868")) {
                           // The friends window is removed before the list is sorted, so the
                           // window built again afterwards shows the new order.
                           WindowManager.getInstance().removeById(301);
                           GameController.sortPriorityFirst(Blacklist.friends);
                           WindowManager.getInstance().getOrCreateWindow(301);
                        } else if(option.equals("\u67e5\u8be2\u73a9\u5bb6")) {
                           WindowManager.getInstance().setPetState(10);
                        } else if(option.equals("\u9ed1\u540d\u5355")) {
                           WindowManager.getInstance().getOrCreateWindow(303);
                        } else if(option.equals("\u4ec7\u4eba\u5217\u8868")) {
                           WindowManager.getInstance().getOrCreateWindow(302);
                           PacketBuilder.sendByte(1019, (byte)28);
                        } else if(option.equals("\u6392\u884c\u699c")) {
                           Screen screen = WindowManager.getInstance().getOrCreateWindow(340);
                           screen.setValue(1000);
                           attachNavigation(screen);
                        } else {
                           // These two labels only send request 1010 with different values and
                           // return true.
                           if(option.equals("\u81ea\u52a8\u8865\u836f")) {
                              PacketBuilder.sendShort(1010, (short)62);
                              return true;
                           }

                           if(option.equals("\u81ea\u52a8\u6302\u673a")) {
                              PacketBuilder.sendShort(1010, (short)280);
                              return true;
                           }
                        }
                     } else {
                        WindowManager.getInstance().getOrCreateWindow(300);
                     }
                  }
               }
            }
         } else {
            WindowManager.getInstance().getOrCreateWindow(338);
         }

         // Every pick that reaches this point reports false, whether or not a label matched.
         result = false;
      }

      return result;
   }

   @Override
   public final boolean acceptItem(Item item) {
      // Requires Blacklist.selectedTarget to be set, as it is by showTargetMenu before the gift
      // option can be picked. The item id and the target id go out as request 1009/81.
      PacketBuilder.sendShortTwoInts(1009, (short)81, item.id, Blacklist.selectedTarget.getId());
      return false;
   }

   public final void startCountdown(int duration, int level) {
      // duration is in milliseconds and level is the map level the countdown belongs to. The
      // number shows whole seconds, so 15 500 shows 15. The number widget is created once and
      // reused by later countdowns.
      this.countdownLevel = level;
      this.countdownTimer.start(duration);
      if(this.countdownNumber == null) {
         this.countdownNumber = new NumberItem(16, 15, 5560815);
      }

      this.countdownGrid.setVisible(true);
      this.countdownNumber.setValue(duration / 1000);
      this.countdownGrid.setCell(this.countdownNumber, 0);
   }

   @Override
   public final boolean handleKey(int key) {
      // Movement runs before the key reaches onAction, so a direction key moves the player even
      // when onAction also handles it.
      handleMovement(key);
      // The map view is centred only for the four direction codes that tryStep knows.
      if(Colors.KEY_CODES[4] == key || Colors.KEY_CODES[5] == key || Colors.KEY_CODES[2] == key || Colors.KEY_CODES[3] == key) {
         GameCanvas.mapDrawable.centerOnPlayer();
      }

      // Tells the next onUpdate to skip its idle movement call.
      this.keyMoved = true;
      return this.onAction(key);
   }

   @Override
   protected final void onUnhandledTouch(int x, int y) {
      byte index = 0;
      // Taps are ignored while a hunt target is set. With one unit under the tap its menu opens.
      // With several units a list of their names (list id 1) goes to onMenuSelect. With none the
      // player walks towards the tapped tile.
      if(PlayerData.getInstance().huntTarget == null) {
         this.nearbyUnits = Player.getInstance().findNearbyUnits(x, y);
         if(this.nearbyUnits.size() == 1) {
            Player.getInstance().setCurrent((LevelInfo)this.nearbyUnits.elementAt(0));
            this.showTargetMenu();
         } else if(this.nearbyUnits.size() > 1) {
            Vector names = new Vector();
            for(; index < this.nearbyUnits.size(); index++) {
               names.addElement(((LevelInfo)this.nearbyUnits.elementAt(index)).getName());
            }

            WindowManager.getInstance().showListAt(names, this, 1, true);
         } else {
            Bounds tile = Player.getInstance().getTileBounds(x, y);
            GameController.moveTowards(tile.x, tile.y, false);
         }
      }
   }

   @Override
   public final void paint(Graphics graphics, int x, int y) {
      try {
         // The status icons share the blink cycle with paintSoftKeys and appear only in its second
         // half. They start at y 55, or 65 when the clock shows, and the private-message icon
         // pushes the bonus labels 14 px lower.
         if(Blacklist.localPlayer != null && System.currentTimeMillis() - blinkTime > 400L) {
            int iconY = 55;
            if(GameSettings.showClock) {
               iconY = 65;
            }

            if(ChatManager.getInstance().hasPrivateMsg) {
               Drawable icon = Drawing.getDrawable(5850000);
               if(icon != null) {
                  icon.draw(graphics, GameCanvas.screenWidth - 20, iconY);
               }
               iconY += 14;
               iconY = (short)iconY;
            }

            if(System.currentTimeMillis() - blinkTime > 800L) {
               blinkTime = System.currentTimeMillis();
            }

            if(Blacklist.localPlayer.hasFlag(67108864)) {
               PaintUtil.drawOutlinedText(graphics, "\u53cc", GameCanvas.screenWidth - (this.doubleLabelWidth << 1), iconY, Colors.font, Colors.outlineColor, Colors.primaryBonusColor);
            }

            if(Blacklist.localPlayer.hasFlag(134217728)) {
               PaintUtil.drawOutlinedText(graphics, "\u53cc", GameCanvas.screenWidth - this.doubleLabelWidth, iconY, Colors.font, Colors.outlineColor, Colors.secondaryBonusColor);
            }
         }

         PlayerData player = Blacklist.localPlayer;
         if(player != null) {
            // Level text comes from stat 11. The portrait frame is drawn at the origin and both
            // bars start 38 px left of its right edge. HP sits 41 px and MP 33 px above the frame
            // bottom, and each width is scaled from a stat and the current value into 32 px by
            // PaintUtil.interpolate.
            this.levelNumber.setValue(player.getStat((byte)11));
            Drawable frame = Drawing.getDrawable(5580000);
            frame.draw(graphics, 0, 0, 0);
            int barX = frame.getWidth() - 38;
            this.hpBar.drawStretched(barX, frame.getHeight() - 41, PaintUtil.interpolate(32, player.getStat((byte)41), player.getHp()), graphics);
            this.mpBar.drawStretched(barX, frame.getHeight() - 33, PaintUtil.interpolate(32, player.getStat((byte)43), player.getMp()), graphics);
            if(this.headIcon != null) {
               this.headIcon.draw(graphics, frame.getWidth() - 66, frame.getHeight() - 40, 0);
            }

            this.levelNumber.paint(graphics, -1, -1);
            // The glow uses headIcon's height, which init sets from the portrait stat. Any
            // exception here is caught by the handler at the end of paint.
            if(player.getStat((byte)38) > 0) {
               if(this.playerGlow == null) {
                  this.playerGlow = new GlowEffect(5860606);
               }
               this.playerGlow.draw(graphics, frame.getWidth() - 66, this.headIcon.getHeight());
            }

            // Pet bars are drawn only when a pet is out. HP, MP and experience share an 18 px
            // width and stack 5 px apart, starting 25 px above the frame bottom.
            if(Blacklist.currentPet != null) {
               int petBarX = frame.getWidth() - 25;
               MapUtil.smallHpBar.drawStretched(petBarX, frame.getHeight() - 25, PaintUtil.interpolate(18, Blacklist.currentPet.getStat((byte)39), Blacklist.currentPet.getStat((byte)38)), graphics);
               MapUtil.smallMpBar.drawStretched(petBarX, frame.getHeight() - 20, PaintUtil.interpolate(18, Blacklist.currentPet.getStat((byte)41), Blacklist.currentPet.getStat((byte)40)), graphics);
               int first = Blacklist.currentPet.getStat((byte)30);
               int second = Blacklist.currentPet.getStat((byte)31);
               // Experience fills the whole 18 px once stat 30 reaches stat 31. Otherwise the
               // width is scaled, so 50 of 200 gives interpolate(18, 200, 50).
               int thirdWidth = first >= second ? 18 : PaintUtil.interpolate(18, second, first);
               MapUtil.smallExpBar.drawStretched(petBarX, frame.getHeight() - 15, thirdWidth, graphics);
               this.petLevelNumber.setValue(Blacklist.currentPet.getStat((byte)7));
               this.petLevelNumber.paint(graphics, -1, -1);
               if(Blacklist.currentPet.getStat((byte)37) > 0) {
                  if(this.petGlow == null) {
                     this.petGlow = new GlowEffect(5860606);
                  }
                  this.petGlow.draw(graphics, 30, 25);
               }
            }
         }

         if(GameSettings.showClock) {
            // The clock text is refreshed at most once every 60 000 ms. The icon is drawn against
            // the number's left edge, so it follows whatever position init gave the number.
            if(System.currentTimeMillis() - this.clockUpdateTime > 60000L) {
               this.clockNumber.setText(this.formatTime());
               this.clockUpdateTime = System.currentTimeMillis();
            }

            this.clockIcon.draw(graphics, this.clockNumber.posX - this.clockIcon.getWidth(), 1, 0);
            this.clockNumber.paint(graphics, -1, -1);
         }

         // The progress bar is 100 × 20 px, centred horizontally and 60 px above the bottom. Once
         // the timer has expired, the next paint clears it and also resets waitTarget to 0.
         if(this.waitTimer != null) {
            if(this.waitTimer.isExpired()) {
               this.clearWaitTimer();
            } else {
               PaintUtil.drawProgressFill(graphics, GameCanvas.screenWidth - 100 >> 1, GameCanvas.screenHeight - 60, 100, 20, this.waitTimer.elapsed(), this.waitTimer.getDuration(), 16056167, Colors.palette[10]);
            }
         }

         int size;
         int memberCount = size = ItemPicker.teamMembers.size();
         // The team panel is drawn only when the team has more than one member. The bars start
         // after three glyph widths plus 2 px, and each bar is half the glyph height, capped at 3
         // px.
         if(size > 1) {
            Font font = Colors.font;
            int barLeft = PaintUtil.glyphs.getCharWidth() * 3 + 2;
            int leaderBarY = font.getHeight() + 60 - 4;
            int barHeight;
            if((PaintUtil.glyphs.getHeight() + 0) / 2 > 3) {
               barHeight = 3;
            } else {
               barHeight = (PaintUtil.glyphs.getHeight() + 0) / 2;
            }

            // Each name has the level digits under it before the next name.
            int firstNameY = leaderBarY + this.levelNumber.getHeight();
            int firstBarY = font.getHeight() + firstNameY - 4;
            // Worked layout with a font height of 16 and a level number height of 8: leaderBarY is
            // 72, firstNameY 80, firstBarY 92 and rowHeight 20, so the second non-leader name is
            // drawn at y 100.
            int rowHeight = font.getHeight() + this.levelNumber.getHeight() - 4;
            int leaderId = ItemPicker.getLeaderId();
            int row = 0;
            for(int member = 0; member < memberCount; member++) {
               Pair[] values = (Pair[])ItemPicker.teamMembers.elementAt(member);
               int memberId = ItemPicker.getMemberId(values);
               // Member entries are read by position: 0 holds the name, 2 the max HP, 3 the HP, 5
               // the level, 6 the MP and 7 the max MP. HP is capped at its maximum before drawing,
               // while MP is passed as it is.
               String name = ((StringValue)values[0]).getText();
               int hp = values[3].intValue();
               int maxHp = values[2].intValue();
               if(hp > maxHp) {
                  hp = maxHp;
               }

               short level = ((ShortValue)values[5]).value;
               int mp = values[6].intValue();
               int maxMp = values[7].intValue();
               // The leader is always drawn at the fixed top slot at y 60, whatever its place in
               // the list. row counts only the other members, so they fill the rows below in list
               // order without a gap where the leader sits.
               if(memberId == leaderId) {
                  graphics.setColor(Colors.palette[3]);
                  graphics.drawString(PaintUtil.fitName(name), 2, 60, 20);
                  // A new level number is built for each member on every frame.
                  NumberItem levelItem = new NumberItem(30, 8, 5560710);
                  levelItem.setValue(level);
                  levelItem.moveTo(2, leaderBarY);
                  levelItem.paint(graphics, -1, -1);
                  PaintUtil.drawProgressFill(graphics, barLeft, leaderBarY, 25, barHeight, hp, maxHp, Colors.palette[2], 4079166);
                  PaintUtil.drawProgressFill(graphics, barLeft, leaderBarY + barHeight, 25, barHeight, mp, maxMp, Colors.palette[8], 4079166);
               } else {
                  graphics.setColor(Colors.palette[0]);
                  graphics.drawString(PaintUtil.fitName(name), 2, rowHeight * row + firstNameY, 20);
                  NumberItem levelItem = new NumberItem(30, 8, 5560710);
                  levelItem.setValue(level);
                  levelItem.moveTo(2, rowHeight * row + firstBarY);
                  levelItem.paint(graphics, -1, -1);
                  PaintUtil.drawProgressFill(graphics, barLeft, firstBarY + rowHeight * row, 25, barHeight, hp, maxHp, Colors.palette[2], 4079166);
                  PaintUtil.drawProgressFill(graphics, barLeft, rowHeight * row + firstBarY + barHeight, 25, barHeight, mp, maxMp, Colors.palette[8], 4079166);
                  row++;
               }
            }
         }

         // The horn, GM and top lines run one under another below the map name and position: each list's first
         // line comes in at the right edge, moves 1 px every 10 ms and leaves its list once past the left edge.
         Vector[] tickers = {Blacklist.hornMessages, Blacklist.gmMessages, Blacklist.upMessages};
         int tickerY = 44;
         for(int i = 0; i < tickers.length; i++) {
            if(!tickers[i].isEmpty()) {
               if(this.tickerTimes[i] == 0L) {
                  this.tickerTimes[i] = System.currentTimeMillis();
               }
               TextLayout line = (TextLayout)tickers[i].firstElement();
               int left = GameCanvas.screenWidth - (int)((System.currentTimeMillis() - this.tickerTimes[i]) / 10L);
               if(left + line.getWidth() < 0) {
                  tickers[i].removeElementAt(0);
                  this.tickerTimes[i] = 0L;
               } else {
                  PaintUtil.fillRect(graphics, left - 4, tickerY, line.getWidth() + 8, Colors.lineHeight, 2105376);
                  line.paint(graphics, left, tickerY + 1, false);
                  tickerY += Colors.lineHeight;
               }
            }
         }

         // The navigation hint follows the player's screen position while an auto path is being
         // walked and the player is not following a team. The hunting hint is drawn at 0, 0
         // instead.
         if(PlayerData.getInstance().autoPathing) {
            if(PlayerData.getInstance().isNavigating() && !PlayerData.getInstance().isFollowingTeam()) {
               HintText.draw(graphics, "\u5bfc\u822a\u4e2d...", PlayerData.getInstance().getScreenX(), PlayerData.getInstance().getScreenY());
            }
         } else if(PlayerData.getInstance().huntTarget != null) {
            HintText.draw(graphics, "\u5bfb\u602a\u4e2d...", 0, 0);
         }

         // Children such as the quick bar and message panel are painted after the HUD, so they
         // draw over it.
         super.paint(graphics, x, y);
         if(GameSettings.outerShortcuts && this.quickBar.isVisible()) {
            if(Blacklist.localPlayer != null) {
               int exp = Blacklist.localPlayer.getStat((byte)31);
               int nextExp = Blacklist.localPlayer.getStat((byte)32);
               // The product is taken in long, so a large experience value times the bar width
               // cannot overflow int. When exp reaches nextExp the bar is full, which also covers
               // a nextExp of 0 with exp at 0 or above. For example, exp 300 of 1200 on a 120 px
               // bar fills 30 px.
               int fill = exp >= nextExp ? this.quickBar.width : (int)((long)exp * this.quickBar.width / nextExp);
               this.expBarBack.drawStretched(this.quickBar.posX, this.quickBar.posY + 1 - this.expBarBack.getHeight(), this.quickBar.width, graphics);
               this.expBarFill.drawStretched(this.quickBar.posX, this.quickBar.posY + 1 - this.expBarFill.getHeight(), fill, graphics);
            }

            // The page dots get selectedSlot before it is reset below, so a slot picked since the
            // last frame is highlighted in exactly one frame.
            GameController.drawPageDots(graphics, this.quickBar, this.selectedSlot);
         }

         this.selectedSlot = -1;
      } catch(Exception e) {
      }
   }

   @Override
   public final boolean onSecondary(int key) {
      // Always reports the key as not handled.
      return false;
   }

   public final TextPanel getMessagePanel() {
      return this.messagePanel;
   }

   /**
    * A raw key code's index (keyIndex) 10 to 18 maps to slot index − 10, so digit 3 (index 12)
    * selects slot 2. Indexes 7 (star), 9 (zero) and 8 (pound) map to slots 9, 10 and 11. Any
    * other key selects nothing and reports false.
    */
   @Override
   protected final boolean handleExtraKey(int key) {
      key = keyIndex(key);
      this.selectedSlot = -1;
      if(key >= 10 && key <= 18) {
         this.selectedSlot = (byte)(key - 10);
      } else if(7 == key) {
         this.selectedSlot = 9;
      } else if(9 == key) {
         this.selectedSlot = 10;
      } else if(8 == key) {
         this.selectedSlot = 11;
      }

      // With no slot matched, false is returned without running any entry.
      return -1 != this.selectedSlot ? this.actionMenu.execute(this.selectedSlot) : false;
   }

   @Override
   protected final void init() {
      // Each findWidget id must exist in the loaded layout with the cast type. A missing widget or
      // a different type throws here, and later code relies on all five being set.
      this.countdownGrid = (Grid)this.findWidget(3011);
      this.countdownGrid.setVisible(false);
      this.countdownGrid.addFlags(256);
      this.setLeftLabel("\u83dc\u5355");
      this.setRightLabel("\u64cd\u4f5c");
      this.messagePanel = (TextPanel)this.findWidget(3008);
      this.messagePanel.addFlags(256);
      this.messagePanel.resize(GameCanvas.screenWidth - 10, this.messagePanel.height);
      // messagePanel is bound just above, before refreshMessageList uses it.
      this.refreshMessageList();
      this.addFlag((byte)8);
      Drawable frame = Drawing.getDrawable(5580000);
      // Requires Blacklist.localPlayer to be set. The portrait sprite id is stat 6 plus 11100, so
      // stat 3 gives sprite 11103.
      int portrait = Blacklist.localPlayer.getStat((byte)6);
      this.headIcon = new Sprite(portrait + 11100);
      // Without the frame drawable, the level numbers keep their constructor position.
      if(frame != null) {
         this.levelNumber.moveTo(frame.getWidth() - 59, frame.getHeight() - 14);
         this.petLevelNumber.moveTo(frame.getWidth() - 40, frame.getHeight() - 12);
      }

      this.quickBar = (Grid)this.findWidget(3005);
      this.quickBar.addFlags(1572864);
      this.mapNameSlot = (ItemSlot)this.findWidget(3010);
      this.mapNameSlot.addFlags(8388608);
      this.mapNameSlot.color = Colors.fieldColor;
      // The map name and coordinate slots are centred horizontally once, using the screen width
      // and their width at init. layoutAll moves only the quick bar later.
      this.mapNameSlot.posX = (short)(GameCanvas.screenWidth - this.mapNameSlot.width >> 1);
      this.coordSlot = (ItemSlot)this.findWidget(3009);
      this.coordSlot.addFlags(8388608);
      this.coordSlot.posX = (short)(GameCanvas.screenWidth - this.coordSlot.width >> 1);
      this.clockNumber.moveTo(GameCanvas.screenWidth - 35, 3);
      // With the clock disabled at init, the text is first set by paint once the clock is turned
      // on.
      if(GameSettings.showClock) {
         this.clockNumber.setText(this.formatTime());
      }

      WindowManager.getInstance();
      // The level-up scene is built from layout 309, registered as a child of this screen and
      // hidden. showLevelUp later fills it and makes it visible, so this must run before
      // showLevelUp or onUpdate.
      this.levelUpScene = (LevelUpScene)WindowManager.createWindow(309);
      this.levelUpScene.loadLayout(309);
      this.levelUpScene.selectById(-1);
      this.levelUpScene.addFlag((byte)1);
      this.registerChild(this.levelUpScene);
      this.levelUpScene.setVisible(false);
   }

   /**
    * seconds is converted to milliseconds, and a call while a wait is running restarts the same
    * timer and replaces the target. getWaitTarget reports the target until the timer expires or
    * clearWaitTimer runs.
    */
   public final void startWaitTimer(int seconds, int waitTarget) {
      if(this.waitTimer == null) {
         this.waitTimer = new Timer();
      }

      this.waitTimer.start(seconds * 1000);
      this.waitTarget = waitTarget;
   }

   @Override
   protected final void onUpdate() {
      // The countdown is updated only after startCountdown has built its number. While the timer
      // runs, has not expired and the player stays on its level, the shown value is the remaining
      // time in whole seconds, so 2999 ms shows 2. A value of 0 is never written, so the last
      // second keeps the previous number. Otherwise the timer stops and the grid is hidden.
      if(this.countdownNumber != null) {
         if(this.countdownTimer.isRunning() && !this.countdownTimer.isExpired() && Player.getInstance().getCurrentLevel() == this.countdownLevel) {
            int seconds = this.countdownTimer.getRemaining() / 1000;
            if(seconds > 0) {
               this.countdownGrid.clearCells();
               this.countdownNumber.addFlags(4194304);
               this.countdownNumber.setValue(seconds);
               this.countdownGrid.setCell(this.countdownNumber, 0);
            }
         } else {
            this.countdownTimer.stop();
            this.countdownGrid.setVisible(false);
            this.countdownLevel = 0;
         }
      }

      // levelUpScene is created in init, so onUpdate must not run before init.
      if(this.levelUpScene.isVisible()) {
         this.levelUpScene.findFocusable();
      }

      PlayerData player = PlayerData.getInstance();
      // Units, effects, movement and position are skipped while Player is loading.
      if(player != null && !Player.isLoading()) {
         if(player.huntTarget != null) {
            player.updateNavTarget();
         }

         Player.getInstance().updateUnits();
         Player.getInstance().updateEffects();
         // The idle path step runs only in ticks that had no key press since the previous tick.
         if(!this.keyMoved) {
            handleMovement(0);
         } else {
            this.keyMoved = false;
         }

         player.updatePosition();
      }

      // Reads Blacklist.localPlayer without a null check, so it must already be set.
      if(ItemPicker.autoJoin && !Blacklist.localPlayer.hasTeam()) {
         ItemPicker.flushAutoJoin();
      }

      // Invites are sent only while the leader's team has fewer than 5 members.
      if(PlayerData.getInstance().isTeamLeader() && ItemPicker.autoInvite && ItemPicker.teamMembers.size() < 5) {
         ItemPicker.sendAutoInvites();
      }

      // After more than 3 s without a message the capacity drops back to messageLines on every
      // tick. After more than 8 s one line is removed and the time restarts, so the lines leave
      // one every 8 s.
      long sinceMessage = System.currentTimeMillis() - this.lastMessageTime;
      if(sinceMessage > 8000L) {
         this.lastMessageTime = System.currentTimeMillis();
         if(this.messagePanel.removeFirst()) {
            this.layoutMessages();
         }
      } else if(sinceMessage > 3000L) {
         this.refreshMessageList();
      }

      Player.getInstance().update();
   }

   /**
    * Positive answers, keyed by the id the dialog was opened with. Several ids share a request
    * code with onAltAction and differ only in one byte: for id 2 it is 11 here and 20 there, for 3
    * it is 2 versus 3, for 35 it is 1 versus 0, for 43 it is 3 versus 4, and for 99 it is flag 1
    * versus 0. For 25 the short is 30 here and 25 there. Ids 14, 31 and 44 have no negative
    * counterpart.
    */
   @Override
   public final void onConfirm(int id) {
      switch(id) {
      case 2:
         int targetId = Integer.parseInt(requestArgs[0]);
         String name = requestArgs[1];
         PacketBuilder.sendThreeRefs(1019, new ByteValue((byte)11), new IntValue(targetId), new StringValue(name));
         break;
      case 3:
         PacketBuilder.sendByteAndInt(1056, (byte)2, Blacklist.targetId);
         break;
      case 14:
         ItemPicker.leaveTeam();
         break;
      case 25:
         PacketBuilder.sendShortAndInt(1107, (short)30, Blacklist.pendingId);
         break;
      case 31:
         PacketBuilder.sendByteTwoInts(1158, (byte)6, Blacklist.localPlayer.getId(), PacketHandler.challengerId);
         break;
      case 35:
         PacketBuilder.sendTwoBytes(1049, (byte)1, (byte)1);
         break;
      case 43:
         PacketBuilder.sendByte(1030, (byte)3);
         break;
      case 44:
         // Uses the selectedTarget at the moment of the answer, which a later player menu may have
         // replaced.
         PacketBuilder.sendShortAndInt(1023, (short)20, Blacklist.selectedTarget.getId());
         break;
      case 99:
         PacketBuilder.sendSixRefs(1509, new ByteValue(this.dialogData.type), new ByteValue((byte)1), new IntValue(this.dialogData.values[0]), new IntValue(this.dialogData.values[1]), new IntValue(this.dialogData.values[2]), new IntValue(this.dialogData.values[3]));
         break;
      default:
         break;
      }
   }

   @Override
   public final void onAltAction(int id) {
      // Negative answers for the same dialog ids. Id 100 also sends an empty text, so the request
      // has the same shape as the text reply from acceptText.
      switch(id) {
      case 2:
         int targetId = Integer.parseInt(requestArgs[0]);
         String name = requestArgs[1];
         PacketBuilder.sendThreeRefs(1019, new ByteValue((byte)20), new IntValue(targetId), new StringValue(name));
         break;
      case 3:
         PacketBuilder.sendByteAndInt(1056, (byte)3, Blacklist.targetId);
         break;
      case 25:
         PacketBuilder.sendShortAndInt(1107, (short)25, Blacklist.pendingId);
         break;
      case 35:
         PacketBuilder.sendTwoBytes(1049, (byte)1, (byte)0);
         break;
      case 43:
         PacketBuilder.sendByte(1030, (byte)4);
         break;
      case 99:
         PacketBuilder.sendSixRefs(1509, new ByteValue(this.dialogData.type), new ByteValue((byte)0), new IntValue(this.dialogData.values[0]), new IntValue(this.dialogData.values[1]), new IntValue(this.dialogData.values[2]), new IntValue(this.dialogData.values[3]));
         break;
      case 100:
         PacketBuilder.sendSevenRefs(1509, new ByteValue(this.dialogData.type), new ByteValue((byte)0), new IntValue(this.dialogData.values[0]), new IntValue(this.dialogData.values[1]), new IntValue(this.dialogData.values[2]), new IntValue(this.dialogData.values[3]), new StringValue(""));
         break;
      default:
         break;
      }
   }

   @Override
   protected final boolean focusFirst() {
      // Always false.
      return false;
   }

   @Override
   protected final void onBackKey() {
      // Back first cancels a hunt, then an active path while the player is not following a team.
      // With no current target it opens the main option list, and with a target it reopens the
      // target menu.
      if(PlayerData.getInstance().huntTarget != null) {
         PlayerData.getInstance().huntTarget = null;
         PlayerData.getInstance().resetNavigation();
         PlayerData.getInstance().pendingTargetId = 0;
      } else if(!Blacklist.localPlayer.isFollowingTeam() && Blacklist.localPlayer.isNavigating()) {
         PlayerData.getInstance().resetNavigation();
         PlayerData.getInstance().stopNavigation();
         PlayerData.getInstance().pendingTargetId = 0;
      } else if(Player.getInstance().getCurrentTarget() == null) {
         WindowManager manager = WindowManager.getInstance();
         Vector options = new Vector();
         // Both lists hold the same entries, except that the auto-battle list appends the five
         // ASCII command labels after the return entry.
         if(PlayerData.getInstance().isAutoBattle()) {
            if(GameCanvas.hasAchievement) {
               options.addElement("\u9886\u6210\u5c31\u5956");
            }

            if(GameCanvas.hasMail) {
               options.addElement("\u67e5\u770b\u90ae\u7bb1");
            }

            if(Blacklist.localPlayer.hasFlag(8)) {
               options.addElement("\u67e5\u770b\u644a\u4f4d");
               options.addElement("\u5173\u95ed\u644a\u4f4d");
            }

            options.addElement("\u81ea\u52a8\u6302\u673a");
            options.addElement("\u5468\u56f4NPC");
            options.addElement("\u5468\u56f4\u73a9\u5bb6");
            options.addElement("\u81ea\u52a8\u8865\u836f");
            options.addElement("\u798f\u7f18\u7cfb\u7edf");
            options.addElement("\u8fd4\u56de");
            options.addElement("BattleTest");
            options.addElement("awardEudemon");
            options.addElement("ReloadAction");
            options.addElement("ReloadScript");
            options.addElement("ReloadQuest");
         } else {
            if(GameCanvas.hasAchievement) {
               options.addElement("\u9886\u6210\u5c31\u5956");
            }

            if(GameCanvas.hasMail) {
               options.addElement("\u67e5\u770b\u90ae\u7bb1");
            }

            if(Blacklist.localPlayer.hasFlag(8)) {
               options.addElement("\u67e5\u770b\u644a\u4f4d");
               options.addElement("\u5173\u95ed\u644a\u4f4d");
            }

            options.addElement("\u81ea\u52a8\u6302\u673a");
            options.addElement("\u5468\u56f4NPC");
            options.addElement("\u5468\u56f4\u73a9\u5bb6");
            options.addElement("\u81ea\u52a8\u8865\u836f");
            options.addElement("\u798f\u7f18\u7cfb\u7edf");
            options.addElement("\u8fd4\u56de");
         }

         manager.showList(options, this);
      } else {
         this.showTargetMenu();
      }
   }

   @Override
   public final void onIndexChanged(int index) {
   }

   /**
    * Enters the map once it has loaded: the loading window (61) goes, this screen is placed as
    * window 3 unless it is open already (so a window opened while the map loaded, such as the talk
    * with the target travelled to, stays above it), and the map name, position, minimap and quick
    * bar are refreshed.
    */
   public final void findFocusable() {
      WindowManager.getInstance().removeById(61);
      if (WindowManager.getInstance().findById(3) == null) {
         WindowManager.getInstance().placeWindow(3, this);
      }
      this.refreshMapInfo();
      // updatePlayerList shows or hides the quick bar by setting and refills its cells.
      this.updatePlayerList();
   }

   public final void refreshMapInfo() {
      this.mapNameSlot.setCaption(Player.getInstance().getMapName());
      this.updateCoordinates();
      this.refreshMinimap();
   }

   public final void showMinimap() {
      this.minimap.show();
   }

   public final void hideMinimap() {
      this.minimap.hide();
   }

   @Override
   protected final boolean handleLeftAction() {
      // The twelve main-menu labels pair with icon frames by index, and the frames are not in
      // label order. This menu takes its icons from sprite 6204218 and its title from frame 17 of
      // sprite 6215815, while submenus take their icons from sprite 6206018. Picks return to
      // onMenuSelect.
      int[] icons = {0, 1, 2, 3, 4, 5, 8, 9, 6, 7, 10, 11};
      String[] labels = {"\u89d2\u8272\u4fe1\u606f", "\u7269\u54c1\u80cc\u5305", "\u90ae\u7bb1", "\u5f53\u524d\u4efb\u52a1", "\u670d\u52a1", "\u804a\u5929", "\u5ba0\u7269\u5217\u8868", "\u4ed9\u6676\u5546\u5e97", "\u961f\u4f0d", "\u7cfb\u7edf\u8bbe\u7f6e", "\u5730\u56fe\u5bfb\u8def", "\u793e\u4ea4\u5173\u7cfb"};
      Sprite[] iconSprites = new Sprite[icons.length];

      for(int index = 0; index < icons.length; ++index) {
         iconSprites[index] = new Sprite(6204218, icons[index]);
      }

      WindowManager.getInstance().showDualMenu(labels, iconSprites, this, new Sprite(6215815, 17));
      return true;
   }

   @Override
   protected final boolean handleRightAction() {
      // Returns true even when there is no current target and nothing is shown.
      this.showTargetMenu();
      return true;
   }

   public final void refreshPosition() {
      this.updateCoordinates();
      this.refreshMinimap();
   }

   public final void updatePlayerList() {
      // With outer shortcuts off the bar is only hidden. Otherwise cells are filled up to the
      // smaller of the cell count and the number of entries in tab 0: empty cells get a new slot
      // and every filled cell takes its entry's action id. Cells beyond the entry count keep what
      // they held.
      if(!GameSettings.outerShortcuts) {
         this.quickBar.setVisible(false);
      } else {
         this.quickBar.setVisible(true);
         ActionMenu menu = ActionMenu.getTab((byte)0);
         int cellCount = this.quickBar.getCellCount();

         for(int index = 0; index < cellCount && index < menu.entries.size(); ++index) {
            ItemSlot slot = (ItemSlot)this.quickBar.getCell(index);
            if(slot == null) {
               slot = new ItemSlot("", 0);
               this.quickBar.setCell(slot, index);
            }

            slot.setActionId(((ActionEntry)menu.entries.elementAt(index)).getActionId());
         }
      }
   }

   public final void refreshMessageList() {
      // Puts the capacity back to messageLines and repositions the panel, undoing the extra line
      // that addMessage allows.
      this.messagePanel.setMaxItems(messageLines);
      this.layoutMessages();
   }

   public final int getWaitTarget() {
      return this.waitTarget;
   }

   public final void clearWaitTimer() {
      // Also called from paint once the timer expires, so getWaitTarget reports 0 from then on.
      this.waitTimer = null;
      this.waitTarget = 0;
   }

   @Override
   protected final void layoutAll() {
      // Each dimension is adjusted only when the screen size differs from this screen's size. The
      // quick bar sits 2 px above the bottom and is centred horizontally: a 200 px bar on a 240 px
      // screen gets posX 20.
      if(GameCanvas.screenHeight != this.height) {
         this.setHeight(GameCanvas.screenHeight);
         this.quickBar.posY = (short)(GameCanvas.screenHeight - this.quickBar.height - 2);
      }

      if(GameCanvas.screenWidth != this.width) {
         this.width = GameCanvas.screenWidth;
         this.quickBar.posX = (short)(GameCanvas.screenWidth - this.quickBar.width >> 1);
      }
   }
}

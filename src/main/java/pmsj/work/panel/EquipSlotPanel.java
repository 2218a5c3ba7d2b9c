/*
 * Shows six skill slots in two sets of three: set A uses player skills (KIND_FIRST) and set B uses
 * pet skills (KIND_THIRD), which need a current pet. The rank arrays are static, so every instance
 * shares them. When an array is null, the server is asked for it with request 1094 (subtype 4 or
 * 5), and the slots stay on the pending icon until it arrives. Equipping or removing a skill sets
 * dirty, which leads onClose to save the player snapshot. The sync buttons send an array back with
 * the same subtype.
 */
package pmsj.work.panel;

import pmsj.work.data.Sprite;
import pmsj.work.items.Blacklist;
import pmsj.work.items.PlayerData;
import pmsj.work.items.Skill;
import game.work.main.AutoPlayState;
import game.work.main.PacketBuilder;
import game.work.main.SaveManager;
import game.work.main.GameCanvas;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;

/**
 * A panel for managing equipped skills.
 *
 */
public final class EquipSlotPanel extends Screen {

  /**
   * Slots 1-3.
   * <p> Rank IDs. */
  public static int[] slotSetA;
  /**
   * Slots 4-6.
   * <p> Rank IDs. */
  public static int[] slotSetB;

  /**
   * Set by any equip or unequip. onClose reads it to decide whether to save.
   */
  private boolean dirty;
  /**
   * The slot ids are consecutive, so init can address a slot as slot1Id + i or slot4Id + i.
   */
  private final int slot1Id = 511001;
  private final int slot2Id = 511002;
  private final int slot3Id = 511003;
  private final int slot4Id = 511004;
  private final int slot5Id = 511005;
  private final int slot6Id = 511006;
  /**
   * Ids of the two sync buttons that send slotSetA and slotSetB back to the server.
   */
  private final int syncAId = 511015;
  private final int syncBId = 511016;
  /**
   * A single sprite shared by all six slots as their pending icon.
   */
  private Sprite cache = new Sprite(250000);

  /**
   * Default constructor.
   */
  public EquipSlotPanel() {
  }

  /**
   * Returns true only when slotSetA is loaded. Otherwise it requests the array and puts the canvas
   * into waiting, so callers just return and retry later.
   */
  private static boolean findFocusable() {
    boolean ready;
    if (slotSetA == null) {
      PacketBuilder.sendByte(1094, (byte) 4);
      GameCanvas.setWaiting(true, false);
      ready = false;
    } else {
      ready = true;
    }
    return ready;
  }

  private static boolean isSlotSetBReady() {
    boolean ready;
    // Without a current pet, nothing is requested and set B stays unavailable.
    if (Blacklist.currentPet == null)
      ready = false;
    else if (slotSetB == null) {
      PacketBuilder.sendByte(1094, (byte) 5);
      GameCanvas.setWaiting(true, false);
      ready = false;
    } else
      ready = true;
    return ready;
  }

  @Override
  public final boolean acceptSkill(int kind, Skill skill) {
    // The focused widget is the slot being filled. Its id gives the array index: 511002 % 511001 =
    // 1, and 511006 % 511004 = 2.
    int focusIndex = getFocusIndex();
    ItemSlot slot = (ItemSlot) findWidget(focusIndex);
    slot.setFromSkill(skill);
    dirty = true;
    // The widget always shows the new skill, but the array is only written when the kind matches
    // the slot set and the array is loaded.
    if (kind == AutoPlayState.KIND_FIRST && slotSetA != null) {
      if (focusIndex >= slot1Id && focusIndex <= slot3Id)
        slotSetA[focusIndex % slot1Id] = slot.getRank();
    } else if (kind == AutoPlayState.KIND_THIRD && slotSetB != null) {
      if (focusIndex >= slot4Id && focusIndex <= slot6Id)
        slotSetB[focusIndex % slot4Id] = slot.getRank();
    }
    return true;
  }

  @Override
  public final boolean onMenuSelect(String s) {
    int focusIndex = getFocusIndex();
    ItemSlot slot = (ItemSlot) findWidget(focusIndex);
    // Each branch handles "卸下" (unequip) and "更换" (replace) for the set that owns the focused
    // slot.
    if (focusIndex == slot1Id || focusIndex == slot2Id || focusIndex == slot3Id) {
      if (s.equals("卸下")) {
        // Rank 0 marks an empty slot. onChildDetached then opens the picker directly instead of the
        // two-entry menu.
        slotSetA[focusIndex % slot1Id] = 0;
        slot.resetState();
        dirty = true;
      } else if (s.equals("更换")) {
        WindowManager.getInstance().createBarPanel(this, AutoPlayState.KIND_FIRST, slotSetA);
      }
    } else if (focusIndex == slot4Id || focusIndex == slot5Id || focusIndex == slot6Id) {
      if (s.equals("卸下")) {
        // Same unequip rule for set B, with the index taken relative to slot4Id.
        slotSetB[focusIndex % slot4Id] = 0;
        slot.resetState();
        dirty = true;
      } else if (s.equals("更换") && Blacklist.currentPet != null && slotSetB != null) {
        WindowManager.getInstance().createBarPanel(this, AutoPlayState.KIND_THIRD, slotSetB);
      }
    }
    return true;
  }

  @Override
  public final void onShow() {
  }

  @Override
  protected final void onChildDetached(Widget event) {
    switch (event.index) {
      // Sync button for set A. It sends only once the array has arrived.
      case 511015:
        if (slotSetA != null) {
          PacketBuilder.sendByteIntArray(1094, (byte) 4, slotSetA);
          GameCanvas.setWaiting(true, true);
        }
        break;
      case 511016:
        if (Blacklist.currentPet != null && slotSetB != null) {
          PacketBuilder.sendByteIntArray(1094, (byte) 5, slotSetB);
          GameCanvas.setWaiting(true, true);
        }
        break;
      case 511001:
      case 511002:
      case 511003:
        if (findFocusable()) {
          // An empty slot (rank 0) goes straight to the picker. A filled one first offers "更换" or
          // "卸下", which are handled in onMenuSelect.
          if (((ItemSlot) findWidget(event.index)).getRank() == 0)
            WindowManager.getInstance().createBarPanel(this, AutoPlayState.KIND_FIRST, slotSetA);
          else
            WindowManager.getInstance().showStrings(new String[]{"更换", "卸下"}, this);
        }
        break;
      case 511004:
      case 511005:
      case 511006:
        // May send the set B request and return false, in which case the click does nothing
        // further.
        if (isSlotSetBReady()) {
          if (((ItemSlot) findWidget(event.index)).getRank() == 0)
            WindowManager.getInstance().createBarPanel(this, AutoPlayState.KIND_THIRD, slotSetB);
          else
            WindowManager.getInstance().showStrings(new String[]{"更换", "卸下"}, this);
        }
        break;
    }
  }

  @Override
  protected final void init() {
    ((ItemSlot) findWidget(slot1Id)).setPendingIcon(cache);
    ((ItemSlot) findWidget(slot2Id)).setPendingIcon(cache);
    ((ItemSlot) findWidget(slot3Id)).setPendingIcon(cache);
    ((ItemSlot) findWidget(slot4Id)).setPendingIcon(cache);
    ((ItemSlot) findWidget(slot5Id)).setPendingIcon(cache);
    ((ItemSlot) findWidget(slot6Id)).setPendingIcon(cache);
    // Icons go in first so every slot has a placeholder before any skill data is known.
    addFlag((byte) 1);
    int i;
    // If set A is not loaded yet, this sends the request and the slots keep the pending icon.
    if (findFocusable()) {
      for (i = 0; i < slotSetA.length; ++i) {
        ItemSlot slot = (ItemSlot) findWidget(slot1Id + i);
        // Without a player skill list there is nothing to look ids up in, so filling stops.
        if (Blacklist.playerSkills == null) break;
        // Array values are looked up as skill ids. An unknown id, including 0 for an empty slot,
        // leaves the slot unchanged.
        Skill skill = Blacklist.playerSkills.findById(slotSetA[i]);
        if (skill != null)
          slot.setFromSkill(skill);
      }
    }
    if (isSlotSetBReady()) {
      for (i = 0; i < slotSetB.length; ++i) {
        ItemSlot slot = (ItemSlot) findWidget(slot4Id + i);
        // Same fill for set B, using the current pet's skill list.
        if (Blacklist.currentPet.skills == null) break;
        Skill skill = Blacklist.currentPet.skills.findById(slotSetB[i]);
        if (skill != null)
          slot.setFromSkill(skill);
      }
    }
  }

  @Override
  protected final void onClose() {
    // Saves only when something changed while the panel was open.
    if (dirty)
      SaveManager.save(PlayerData.getInstance().getSnapshot());
    super.onClose();
  }

}

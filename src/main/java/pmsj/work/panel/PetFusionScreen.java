/*
 * Runs a pet screen in one of three modes picked by setValue: 0 combines a main and an assist pet
 * (titled 宠物合成), 1 turns one pet into essence (宠物精华), 2 refines a pair (宠物炼化). The player fills
 * the main slot, the assist slot and, in mode 0, an optional item slot. acceptLevel checks and
 * stores copies of the pets, acceptItem stores the item, and onChildDetached opens the choice
 * lists, menus and confirmation dialogs whose answers come back through onMenuSelect and
 * onConfirm. onConfirm sends request 1506 with sub-type 5, 3 or 4, while sub-type 6 asks for a
 * preview that onPacket writes into previewList. setValue works on widgets that init looks up, so
 * init has to have run first.
 */
package pmsj.work.panel;

import engine.util.PaintUtil;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.PlayerStats;
import game.work.main.GameController;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import game.work.main.PetDetails;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PetFusionScreen extends Screen {
  /**
   * Copies of the pets in the main and assist slots, made in acceptLevel; null while a slot is
   * empty. Every check and request reads these copies rather than the slot widgets.
   */
  private PlayerStats mainPet;
  private PlayerStats assistPet;
  private Item selectedItem;
  private ItemSlot mainSlot;
  private ItemSlot assistSlot;
  private ItemSlot itemSlot;
  private TextPanel detailPanel;
  private TextPanel infoList;
  private TextPanel previewList;
  private ItemSlot fuseButton;
  
  /**
   * Widget ids passed to findWidget or matched against button.index in onChildDetached; the main
   * pet slot is the widget with fuseSlotId.
   */
  private final int petImageSlotId = 105_001;
  private final int mainSlotId = 105_002;
  private final int fuseSlotId = 105_003;
  private final int assistSlotId = 105_004;
  private final int fuseActionId = 105_008;
  private final int fuseButtonId = 105_012;
  private final int infoListId = 105_013;
  private final int previewListId = 105_014;
  private final int detailPanelId = 105_015;
  private final int itemSlotId = 105_016;
  private final int assistLabelId = 105_017;
  private final int previewToggleId = 105_018;
  
  /**
   * True while the preview list is shown. It is turned on and off by the preview toggle and turned
   * off whenever a pet is accepted in mode 0 or removed from a slot, because the old preview no
   * longer fits the pair.
   */
  private boolean previewing = false;
  
  /**
   * The mode values are compared with getValue() and used as case labels, so they must stay final
   * fields with constant initializers.
   */
  private final byte fuseMode = 0;
  private final byte essenceMode = 1;
  private final byte refineMode = 2;
  
  /**
   * Species value that waives the same-species rule for the assist pet in mode 0; acceptLevel
   * refuses it as the main pet in modes 0 and 1.
   */
  private int specialSpeciesId = 99_900;
  /**
   * Minimum value of stat 7, which onRefresh shows as the level, for modes 2 and 0.
   */
  private final byte minRefineLevel = 30;
  private final byte minFuseLevel = 10;
  
  /**
   * Indexed by calcQuality: a highest aptitude of 4500 gives 4, so the main pet needs level 20 and
   * the assist pet 10. With 11 entries the index must stay in 0–10, which means the highest
   * aptitude stat has to be below 11000.
   */
  private short[] mainLevelRequired = new short[]{10, 10, 10, 10, 20, 30, 40, 50, 60, 70, 70};
  private short[] assistLevelRequired = new short[]{10, 10, 10, 10, 10, 10, 20, 30, 30, 30, 30};
  
  private final byte qualityTiers = 6;
  private final byte minLifespan = 10;
  private final byte refineConfirmId = 2;
  private final byte essenceConfirmId = 1;
  private final byte fuseConfirmId = 0;

  public PetFusionScreen() {}

  @Override
  public final boolean acceptLevel(LevelInfo petSlot) {
    PlayerStats stats = (PlayerStats)petSlot;
    if(getValue() == refineMode) {
      if(stats.getStat((byte)7) < minRefineLevel) {
         WindowManager.getInstance().createLabel("炼化的宠物等级至少需要30级！");
         return false;
      }
    } else if(getValue() == fuseMode) {
      if(stats.getStat((byte)7) < minFuseLevel) {
         WindowManager.getInstance().createLabel("宠物等级需要大于10级");
         return false;
      }
      if(mainSlot.isSelected()) {
         if(assistSlot.getOverlay() != null && specialSpeciesId != assistPet.getStat((byte)10) && assistPet.getStat((byte)10) != stats.getStat((byte)10)) {
            WindowManager.getInstance().createLabel("种类不同的宠物不能进行合成，请重新选择");
            return false;
         }
      } else if(assistSlot.isSelected()) {
         if(mainSlot.getOverlay() != null && specialSpeciesId != stats.getStat((byte)10) && mainPet.getStat((byte)10) != stats.getStat((byte)10)) {
            WindowManager.getInstance().createLabel("种类不同的宠物不能进行合成，请重新选择");
            return false;
         }
      }
      previewing = false;
      Widget previewLabel = findWidget(previewToggleId);
      previewLabel.setCaption("预览");
      previewList.setVisible(false);
    }
    // A pet of specialSpeciesId offered as main pet in modes 0 or 1 gets a label and is not
    // stored, yet the method still returns true.
    if(mainSlot.isSelected()) {
      int breed = stats.getStat((byte)10);
      if(breed == specialSpeciesId) {
        if(getValue() == fuseMode) {
          WindowManager.getInstance().createLabel("珍宠无法作为主宠合成！");
          return true;
        }
        if(getValue() == essenceMode) {
          WindowManager.getInstance().createLabel("珍宠不能炼化成精华");
          return true;
        }
      }
      mainPet = stats.copy();
      mainSlot.setOverlay(stats.getIcon());
    } else if(assistSlot.isSelected()) {
      assistPet = stats.copy();
      assistSlot.setOverlay(stats.getIcon());
    }

    PacketBuilder.getInstance();
    // Sent after the slot update, with sub-type 1 and the pet's uid.
    PacketBuilder.sendByteAndInt(1134, (byte)1, stats.getUid());
    return true;
  }

  /**
   * Finds a slotted pet by uid. The main pet is checked first, so if both copies carry the same
   * uid the main one wins; null when neither matches.
   */
  public final PlayerStats handleKeyAction(int key) {
    if(mainPet != null && key == mainPet.getUid()) {
      return mainPet;
    } else {
      return assistPet != null && key == assistPet.getUid() ? assistPet : null;
    }
  }

  @Override
  public final boolean acceptItem(Item item) {
    if(itemSlotId == getFocusIndex()) {
      selectedItem = item;
      itemSlot.setFromJob(item);
      if(mainPet != null && assistPet != null && previewing) {
        previewList.setVisible(true);
        PacketBuilder.sendByteThreeInts(1506, (byte)6, mainPet.getUid(), assistPet.getUid(), selectedItem.id);
      }
    }
    return true;
  }

  @Override
  public final void onConfirm(int action) {
    // Action ids match the dialog ids passed in onChildDetached: 0 is fuse, 1 is essence, 2 is
    // refine. The uids are read before selectById(-1) is called.
    if(action == 0) {
      // Item id 0 is sent when no item is slotted, the same value the preview requests use.
      int itemId = 0;
      if(selectedItem != null) {
        itemId = selectedItem.id;
      }
      PacketBuilder.sendByteThreeInts(1506, (byte)5, mainPet.getUid(), assistPet.getUid(), itemId);
      selectById(-1);
      // Window 139 is cast to PetCompareScreen and handed the main pet copy, which still holds the
      // values from before the request.
      PetCompareScreen compareScreen = (PetCompareScreen)WindowManager.getInstance().getOrCreateWindow(139);
      if(compareScreen != null) {
        compareScreen.setPet(mainPet);
      }
    } else if(1 == action) {
      PacketBuilder.sendByteAndInt(1506, (byte)3, mainPet.getUid());
      // The essence text shown in onOpen says the pet disappears whether or not the step succeeds,
      // so the main slot is cleared locally right away.
      mainPet = null;
      mainSlot.resetState();
    } else if(2 == action) {
      PacketBuilder.sendByteTwoInts(1506, (byte)4, mainPet.getUid(), assistPet.getUid());
      selectById(-1);
      PetCompareScreen compareScreen = (PetCompareScreen)WindowManager.getInstance().getOrCreateWindow(139);
      if(compareScreen != null) {
        compareScreen.setPet(mainPet);
      }
    }
    // Reached for every action value, including ones other than 0–2.
    game.work.main.GameCanvas.setWaiting(true, false);
  }

  @Override
  public final boolean onMenuSelect(String option) {
    if(option.equals("查看")) {
      if(mainSlot.isSelected()) {
        PetDetails.show(mainPet);
      } else if(assistSlot.isSelected()) {
        PetDetails.show(assistPet);
      } else if(itemSlot.isSelected()) {
        // A rank of 0 means the item slot is empty, the same test onChildDetached uses.
        int itemSlotSelectedIndex = itemSlot.getRank();
        if(itemSlotSelectedIndex != 0) {
          PacketHandler.viewOwnItem(itemSlotSelectedIndex);
        }
      }
    } else if(option.equals("更换")) {
      if(!mainSlot.isSelected() && !assistSlot.isSelected()) {
        if(itemSlot.isSelected()) {
          openSelectList();
        }
      } else {
        WindowManager.getInstance().createSimpleList(findFocusable(), new String[]{"放入", "查看"}, this);
      }
    } else if(option.equals("卸下")) {
      // Removing the main pet clears the assist pet too, since onChildDetached only lets the
      // assist slot be filled once a main pet is present, and the species check compares against
      // it. The infoList is cleared as well.
      if(mainSlot.isSelected()) {
        mainSlot.resetState();
        mainPet = null;
        assistSlot.resetState();
        assistPet = null;
        previewing = false;
        Widget previewLabel = findWidget(previewToggleId);
        previewLabel.setCaption("预览");
        if(previewList.isVisible()) {
          previewList.reset();
          previewList.setVisible(false);
        }
        // mainPet is null at this point, so showPetStats hides the detail panel.
        showPetStats(mainPet);
        infoList.clearItems();
      } else if(assistSlot.isSelected()) {
        assistSlot.resetState();
        assistPet = null;
        previewing = false;
        Widget previewLabel = findWidget(previewToggleId);
        previewLabel.setCaption("预览");
        if(previewList.isVisible()) {
          previewList.reset();
          previewList.setVisible(false);
        }
        showPetStats(assistPet);
      } else if(itemSlot.isSelected()) {
        itemSlot.resetState();
        selectedItem = null;
        if(previewing) {
          // Asks for a fresh preview with item id 0 so the shown ranges no longer include the
          // removed item.
          PacketBuilder.sendByteThreeInts(1506, (byte)6, mainPet.getUid(), assistPet.getUid(), 0);
        }
      }
    }

    return true;
  }

  @Override
  public final void onOpen() {
    switch(getValue()) {
    case fuseMode:
      WindowManager.getInstance().setName("*4【宠物资质合成】_*9找长安的*5宠物仙子*9进行*5宠物资质合成*9，以提高主宠的资质。_*91、用于资质合成的副宠需与主宠种类一致或是珍宠。_*92、每次合成，主宠会有随机1-3项资质成长，资质种类为副宠资质最高的1-3项。_*93、合成时，如放入*5宠物精华*9，则有可能突破主宠的资质上限，品质越高，效果越明显。_*94、未顿悟状态的主宠无法进行合成。");
      break;
    case essenceMode:
      WindowManager.getInstance().setName("*4【宠物精华炼化】_*9找长安的*5宠物仙子*9进行*5宠物精华炼化*9，以获得*5宠物精华*9。_*91、不同资质的宠物，炼化所获得的宠物精华也不同，资质越高，精华品质越高。_*92、炼化有一定几率失败，无论成功与否，用于炼化的宠物都会消失。");
    }

  }

  @Override
  public final void onPacket(PacketBuilder packet) {
    byte packetType = packet.getByte(0);
    switch(packetType) {
    case 6:
      // Preview of the aptitude ranges after fusing
      if(previewList.isVisible() && mainPet != null) {
        previewList.reset();
        StringBuffer statText = new StringBuffer();
        statText.append(Colors.attrNames[1]);
        statText.append(":");
        statText.append(PaintUtil.formatFloat(mainPet.getStat((byte)49) / 100.0F));
        statText.append(" -> ");
        statText.append("*2");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(1) / 100.0F));
        statText.append("~");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(2) / 100.0F));
        previewList.addLine(statText.toString());
        // The buffer is emptied after each line so that it can be reused for the next attribute.
        statText.setLength(0);
        statText.append(Colors.attrNames[0]);
        statText.append(":");
        statText.append(PaintUtil.formatFloat(mainPet.getStat((byte)47) / 100.0F));
        statText.append(" -> ");
        statText.append("*2");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(3) / 100.0F));
        statText.append("~");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(4) / 100.0F));
        previewList.addLine(statText.toString());
        statText.setLength(0);
        statText.append(Colors.attrNames[4]);
        statText.append(":");
        statText.append(PaintUtil.formatFloat(mainPet.getStat((byte)55) / 100.0F));
        statText.append(" -> ");
        statText.append("*2");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(5) / 100.0F));
        statText.append("~");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(6) / 100.0F));
        previewList.addLine(statText.toString());
        statText.setLength(0);
        statText.append(Colors.attrNames[3]);
        statText.append(":");
        statText.append(PaintUtil.formatFloat(mainPet.getStat((byte)53) / 100.0F));
        statText.append(" -> ");
        statText.append("*2");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(7) / 100.0F));
        statText.append("~");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(8) / 100.0F));
        previewList.addLine(statText.toString());
        statText.setLength(0);
        statText.append(Colors.attrNames[2]);
        statText.append(":");
        statText.append(PaintUtil.formatFloat(mainPet.getStat((byte)51) / 100.0F));
        statText.append(" -> ");
        statText.append("*2");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(9) / 100.0F));
        statText.append("~");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(10) / 100.0F));
        previewList.addLine(statText.toString());
        statText.setLength(0);
        statText.append(Colors.attrNames[5]);
        statText.append(":");
        statText.append(PaintUtil.formatFloat(mainPet.getStat((byte)57) / 100.0F));
        statText.append(" -> ");
        statText.append("*2");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(11) / 100.0F));
        statText.append("~");
        statText.append(PaintUtil.formatFloat(packet.getIntValue(12) / 100.0F));
        previewList.addLine(statText.toString());
        statText.setLength(0);
      }
      break;
    default:
    }
  }

  @Override
  public final void paint(Graphics g, int x, int y) {
    super.paint(g, x, y);
    PlayerStats displayPet = null;
    if(mainSlot != null && mainSlot.isSelected()) {
      displayPet = mainPet;
    } else if(assistSlot != null && assistSlot.isSelected()) {
      displayPet = assistPet;
    }
    if(!previewing) {
      GameController.getInstance().drawStatsPanel(g, infoList.posX + 15, infoList.getBottomEdge() + 2, displayPet);
    }
  }

  // Highest of the six aptitude stats, in thousands
  private static int calcQuality(PlayerStats pet) {
    int highestQuality = 0;
    // Stats 47, 49, … 57 are read by stepping the id by 2. Integer division turns a highest value
    // of 4500 into 4, and all zeros into 0.
    for(byte i = 0; i < 6; i = (byte)(i + 1)) {
      int attr = pet.getStat((byte)(47 + i * 2));
      if(highestQuality < attr) {
        highestQuality = attr;
      }
    }
    return highestQuality / 1000;
  }

  /**
   * Fills the detail panel with the six aptitude stats in id order, each divided by 100 for
   * display. A null pet hides the panel instead.
   */
  private void showPetStats(PlayerStats pet) {
    detailPanel.clearItems();
    if(pet == null) {
      detailPanel.setVisible(false);
    } else {
      detailPanel.setVisible(true);
      StringBuffer qualityText = new StringBuffer();
      qualityText.append("*9");
      qualityText.append(PaintUtil.formatFloat(pet.getStat((byte)47) / 100.0F));
      detailPanel.addItem(qualityText.toString());
      qualityText.setLength(0);
      qualityText.append("*9");
      qualityText.append(PaintUtil.formatFloat(pet.getStat((byte)49) / 100.0F));
      detailPanel.addItem(qualityText.toString());
      qualityText.setLength(0);
      qualityText.append("*9");
      qualityText.append(PaintUtil.formatFloat(pet.getStat((byte)51) / 100.0F));
      detailPanel.addItem(qualityText.toString());
      qualityText.setLength(0);
      qualityText.append("*9");
      qualityText.append(PaintUtil.formatFloat(pet.getStat((byte)53) / 100.0F));
      detailPanel.addItem(qualityText.toString());
      qualityText.setLength(0);
      qualityText.append("*9");
      qualityText.append(PaintUtil.formatFloat(pet.getStat((byte)55) / 100.0F));
      detailPanel.addItem(qualityText.toString());
      qualityText.setLength(0);
      qualityText.append("*9");
      qualityText.append(PaintUtil.formatFloat(pet.getStat((byte)57) / 100.0F));
      detailPanel.addItem(qualityText.toString());
      qualityText.setLength(0);
    }
  }

  // Pets not already placed in the main or assist slot
  private Vector findFocusable() {
    Vector result = new Vector(2);
    int size = Blacklist.pets.size();
    for(int i = 0; i < size; i++) {
      PlayerStats pet = (PlayerStats)Blacklist.pets.elementAt(i);
      // Pets are matched by uid rather than by reference, because the slots hold copies made in
      // acceptLevel.
      if((mainPet == null || mainPet.getUid() != pet.getUid()) && (assistPet == null || assistPet.getUid() != pet.getUid())) {
        result.addElement(pet);
      }
    }
    return result;
  }

  @Override
  protected final void onChildDetached(Widget button) {
    switch(button.index) {
    case fuseSlotId:
      if(mainSlot.getOverlay() == null) {
        WindowManager.getInstance().createSimpleList(findFocusable(), new String[]{"放入", "查看"}, this);
      } else {
        String[] options = new String[] {"查看", "更换", "卸下"};
        WindowManager.getInstance().showStrings(options, this);
      }
      break;
    case itemSlotId:
      if(itemSlot.getRank() == 0) {
        openSelectList();
      } else {
        String[] options = new String[] {"更换", "查看", "卸下"};
        WindowManager.getInstance().showStrings(options, this);
      }
      break;
    case assistSlotId:
      if(mainPet == null) {
        WindowManager.getInstance().createLabel("请在主宠栏中放入宠物");
      } else if(assistSlot.getOverlay() == null) {
        WindowManager.getInstance().createSimpleList(findFocusable(), new String[]{"放入", "查看"}, this);
      } else {
        String[] options = new String[] {"查看", "更换", "卸下"};
        WindowManager.getInstance().showStrings(options, this);
      }
      break;
    // Each mode checks its slots before opening a dialog with id 1, 2 or 0, which comes back to
    // onConfirm. Modes 2 and 0 require stat 59, named lifespan in the message, to be above 10 for
    // both pets, so 10 is refused and 11 passes.
    case fuseActionId:
      int currentMode = getValue();
      if(currentMode == essenceMode) {
        if(mainPet == null) {
          WindowManager.getInstance().createLabel("请把宠物放入宠物栏中");
        } else {
          WindowManager.getInstance().createDialog("炼化后宠物将消失，是否确认炼化？", essenceMode, this);
        }
      } else if(currentMode == refineMode) {
        if(mainPet != null && assistPet != null) {
          if(mainPet.getStat((byte)59) > 10 && assistPet.getStat((byte)59) > 10) {
            WindowManager.getInstance().createDialog("是否确认炼化？", 2, this);
          } else {
            WindowManager.getInstance().createLabel("对不起，放入的主副宠寿命都必须大于10");
          }
        } else {
          WindowManager.getInstance().createLabel("请把宠物放入宠物栏中");
        }
      } else if(currentMode == fuseMode) {
        if(mainPet != null && assistPet != null) {
          if(mainPet.getStat((byte)59) > 10 && assistPet.getStat((byte)59) > 10) {
            // This check is repeated here because acceptLevel lets the slots be filled in either
            // order. A main pet of specialSpeciesId never reaches this point in fuse mode.
            if(assistPet.getStat((byte)10) != specialSpeciesId && mainPet.getStat((byte)10) != assistPet.getStat((byte)10)) {
              WindowManager.getInstance().createLabel("*2宠物种类不一致，请重新放入！");
            } else {
              WindowManager.getInstance().createDialog("是否确认合成？", 0, this);
            }
          } else {
            WindowManager.getInstance().createLabel("对不起，放入的主副宠寿命都必须大于10");
          }
        } else {
          WindowManager.getInstance().createLabel("请把宠物放入宠物栏中");
        }
      }
      break;
    case previewToggleId:
      if(mainPet == null || mainPet == null || mainSlot.getOverlay() == null || assistSlot.getOverlay() == null) {
        WindowManager.getInstance().createLabel("请把宠物放入宠物栏中");
        return;
      }
      // Turning the preview on requests ranges for the current pair and item. Turning it off hides
      // the list and moves selection back to the main pet slot.
      previewing = !previewing;
      if(previewing) {
        previewList.setVisible(true);
        Widget previewLabel = findWidget(previewToggleId);
        previewLabel.setCaption("取消");
        PacketBuilder.sendByteThreeInts(1506, (byte)6, mainPet.getUid(), assistPet.getUid(), selectedItem == null ? 0 : selectedItem.id);
      } else {
        selectById(fuseSlotId);
        Widget previewLabel = findWidget(previewToggleId);
        previewLabel.setCaption("预览");
        previewList.setVisible(false);
      }
    }

  }

  @Override
  public final void onRefresh() {
    PlayerStats pet = null;
    infoList.reset();
    StringBuffer text = new StringBuffer();
    if(mainPet != null && mainSlot.isSelected()) {
      pet = mainPet;
      text.append("主宠：");
      if(!previewing) {
        showPetStats(mainPet);
      }
    } else if(assistPet != null && assistSlot.isSelected()) {
      pet = assistPet;
      text.append("副宠：");
      if(!previewing) {
        showPetStats(assistPet);
      }
    } else {
      detailPanel.setVisible(false);
      if(mainPet != null) {
        if(mainPet != null && assistPet == null) {
          // Level requirements for the main and assist pet
          PlayerStats basePet = mainPet;
          StringBuffer requirementText = new StringBuffer();
          requirementText.append("主宠：");
          int quality = calcQuality(basePet);
          requirementText.append("需要");
          requirementText.append("等级");
          requirementText.append(" >= ");
          requirementText.append(mainLevelRequired[quality]);
          infoList.addLine(requirementText.toString());
          requirementText.setLength(0);
          requirementText.append("副宠：");
          requirementText.append("需要");
          requirementText.append("等级");
          requirementText.append(" >= ");
          requirementText.append(assistLevelRequired[quality]);
          infoList.addLine(requirementText.toString());
        } else {
          pet = mainPet;
          text.append("主宠：");
        }
      }
    }

    // Writes the name, stat 7 as level and the calcQuality tier for the chosen pet; nothing is
    // written when no pet was chosen.
    if(pet != null) {
      text.append(pet.getString((byte)3));
      infoList.addLine(text.toString());
      text.setLength(0);
      text.append("*9");
      text.append("等级：");
      text.append("*0");
      text.append(pet.getStat((byte)7));
      infoList.addLine(text.toString());
      text.setLength(0);
      text.append("*9");
      text.append("品阶");
      text.append("：");
      text.append(calcQuality(pet));
      infoList.appendText(text.toString());
      text.setLength(0);
    }

  }

  @Override
  protected final void init() {
    mainSlot = (ItemSlot)findWidget(fuseSlotId);
    itemSlot = (ItemSlot)findWidget(itemSlotId);
    itemSlot.setPendingIcon(new Sprite(250000));
    assistSlot = (ItemSlot)findWidget(assistSlotId);
    mainSlot.addFlags(2);
    assistSlot.addFlags(2);
    infoList = (TextPanel)findWidget(infoListId);
    infoList.addFlags(2);
    detailPanel = (TextPanel)findWidget(detailPanelId);
    detailPanel.posY = (short)(infoList.getBottomEdge() + 2);
    detailPanel.setVisible(false);
    previewList = (TextPanel)findWidget(previewListId);
    previewList.startScroll();
    fuseButton = (ItemSlot)findWidget(fuseActionId);
    this.createLeftSoftKey();
  }

  /**
   * Offers inventory items that are not the one already slotted (compared by reference), are not
   * locked and carry flag 4.
   */
  private void openSelectList() {
    Vector items = Inventory.getItems();
    Vector filtered = new Vector(2);
    int size = items.size();
    for(int i = 0; i < size; i++) {
      Item item = (Item)items.elementAt(i);
      if(item != selectedItem && !item.isLocked() && item.hasFlag((byte)4)) {
        filtered.addElement(item);
      }
    }
    WindowManager.getInstance().createMenu(this, filtered);
  }

  @Override
  protected final void onChildSelected(Widget widget) {
    refresh();
  }

  @Override
  public final void setValue(int mode) {
    super.setValue(mode);
    switch(getValue()) {
    case fuseMode:
      this.setTitle("宠物合成");
      findWidget(fuseButtonId).addFlags(2);
      findWidget(previewToggleId).setVisible(true);
      fuseButton.setCaption("合成");
      break;
    case essenceMode:
      this.setTitle("宠物精华");
      ItemSlot petImage = (ItemSlot)findWidget(petImageSlotId);
      petImage.setCaption("宠物");
      // Essence mode uses a single slot, so the slot is centred: (width - w) / 2, e.g. a 240
      // screen and a 60 slot give 90. The fuse button goes 10 pixels under the picture and its caption.
      petImage.posX = (short)((game.work.main.GameCanvas.screenWidth - petImage.width) / 2);
      mainSlot.posX = (short)((game.work.main.GameCanvas.screenWidth - mainSlot.width) / 2);
      findWidget(mainSlotId).setVisible(false);
      findWidget(assistLabelId).setVisible(false);
      itemSlot.setVisible(false);
      assistSlot.setVisible(false);
      findWidget(fuseButtonId).setVisible(false);
      infoList.setVisible(false);
      fuseButton.posX = (short)((game.work.main.GameCanvas.screenWidth - fuseButton.width) / 2);
      fuseButton.posY = (short)(petImage.getBottomEdge() + 10);
      fuseButton.setCaption("炼化");
      break;
    case refineMode:
      this.setTitle("宠物炼化");
      findWidget(fuseButtonId).addFlags(2);
      fuseButton.setCaption("炼化");
      itemSlot.setVisible(false);
      break;
    }
    refresh();
  }
}

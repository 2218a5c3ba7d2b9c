/*
 * Lists pets, or the player's own record, in a grid where each row is an icon slot followed by a
 * text panel, and routes a picked row to one of several actions. setData stores the list and mode
 * flags and rebuilds the grid through refresh. Selecting a row in onChildAttached either uses a
 * held item on it, shows caller-supplied options, opens a pet menu or hands it to parent2. Menu
 * choices return through onMenuSelect, typed text through acceptText and confirmations through
 * onConfirm, and these mostly send PacketBuilder packets for the entry under the grid cursor.
 * paintChildren draws two value bars per row and glow badges over the icons after the grid paints.
 */
package pmsj.work.panel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.graphics.Icon;
import core.util.Pair;
import core.util.ByteValue;
import core.util.IntValue;
import engine.util.PaintUtil;
import core.util.StringValue;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.ItemPicker;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.items.PlayerStats;
import game.work.main.GameController;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import game.work.main.PetDetails;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.data.TextLayout;
import pmsj.work.data.GlowEffect;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.NumberItem;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class PetListScreen extends Screen {
    private Grid petList;
    private Vector pets;
    private int itemId;
    private boolean showStats;
    private boolean menuMode;
    private String[] options;
    private final int listId = 47003;
    private final byte typeNone = 0;
    private final byte typeWait = 1;
    private final byte typeFight = 2;
    private final byte typeSpare = 0;
    /**
     * Glow badges, indexed like pets. paintChildren grows this array but never shrinks it, and
     * creates each element the first time its row needs one.
     */
    private GlowEffect[] bars = null;
    /**
     * Three frames of one image. The A pair fills the first bar of a row, the B pair fills the
     * second, and the C pair draws the full-width track under both.
     */
    private Sprite barColorA = new Sprite(2400506, 0);
    private Sprite barColorB = new Sprite(2400506, 1);
    private Sprite barColorC = new Sprite(2400506, 2);

    private Sprite barBgA = new Sprite(2400406, 0);
    private Sprite barBgB = new Sprite(2400406, 1);
    private Sprite barBgC = new Sprite(2400406, 2);

    /**
     * Bar length in pixels; the value labels start 5 pixels past the bar's end.
     */
    private final byte barWidth = 80;
    private final byte barHeight = 10;

    /**
     * refresh runs at once, so initialize must already have bound petList. pets must not be
     * null.
     */
    public final void setData(Vector paramVector, String[] paramArrayOfString, int paramInt, boolean paramBoolean1, boolean paramBoolean2)
    {
        this.pets = paramVector;
        this.options = paramArrayOfString;
        this.itemId = paramInt;
        this.showStats = paramBoolean1;
        this.menuMode = paramBoolean2;
        refresh();
    }

    @Override
    public final boolean acceptText(int paramInt, String paramString)
    {
        PlayerStats localp = (PlayerStats)this.pets.elementAt(this.petList.getCursorRow());
        if (paramInt == 0)
        {
            // An empty name returns false and sends nothing. The screen stays open here, and it
            // also stays open after a rename is sent.
            if (paramString.equals(""))
                return false;
            PacketBuilder.sendThreeRefs(1130, new ByteValue((byte)15), new IntValue(localp.getId()), new StringValue(paramString));
        }
        else if ((1 == paramInt) || (2 == paramInt)) {
            if (paramString.length() == 0)
                return false;
            // Integer.parseInt throws NumberFormatException for text that is not a whole number;
            // it is not caught here, so nothing is sent. Both sale routes dismiss the screen after
            // sending.
            int i = Integer.parseInt(paramString);
            if (1 == paramInt) {
                PacketBuilder.sendSixRefs(1138, new ByteValue((byte)9), new IntValue(localp.getId()), new ByteValue((byte)3), new IntValue(Player.getInstance().getId()), new ByteValue((byte)1), new IntValue(i));
            }
            else if (2 == paramInt)
                PacketBuilder.sendByteTwoIntsByte(1731, (byte)5, localp.getId(), i, (byte)1);
            dismiss();
        }
        // Ids other than 0, 1 and 2 fall through and still return true.
        return true;
    }

    @Override
    protected final void onChildAttached(Widget paramWidget)
    {
        // Only the grid (index 47003) is handled. A cursor past the last entry, as on an empty
        // list, does nothing.
        switch (paramWidget.index)
        {
        case 47003:
            if (this.petList.getCursorRow() >= this.pets.size())
                break;
            LevelInfo localp = (LevelInfo)this.pets.elementAt(this.petList.getCursorRow());
            int i = localp.getId();
            // Branches are tried in order: a non-zero itemId wins over options, options win over
            // menuMode, and the parent2 hand-off runs only when all three are unset. The held item
            // is looked up in the inventory on each pick. If it is gone, the screen announces that
            // and closes instead of sending packet 1009.
            if (this.itemId != 0)
                if (Inventory.findItem(this.itemId) == null) {
                    WindowManager.getInstance().createLabel("物品已用完");
                    dismiss();
                }
                else {
                    PacketBuilder.sendShortTwoInts(1009, (short)4, this.itemId, i);
                }
            else if (this.options != null) {
                WindowManager.getInstance().showStrings(this.options, this);
            }
            else if (this.menuMode) {
                WindowManager localWindowManager = WindowManager.getInstance();
                // The menu holds four or five labels. The fight/standby entry is added only when
                // stat key 11 is 0 or 1, and the last label depends on whether stat key 12 is 0.
                // These labels are the strings onMenuSelect compares against.
                Vector localVector = new Vector(5);
                PlayerStats localPet = (PlayerStats)this.pets.elementAt(this.petList.getCursorRow());
                localVector.addElement("属性");
                int state = localPet.getStat((byte)11);
                if (state == 0)
                    localVector.addElement("出战");
                else if (state == 1)
                    localVector.addElement("待命");
                localVector.addElement("改名");
                localVector.addElement("放生");
                if (localPet.getStat((byte)12) == 0)
                    localVector.addElement("溜宠");
                else
                    localVector.addElement("隐藏");
                localWindowManager.showList(localVector, this);
            }
            else if ((this.parent2 != null) && (this.parent2.acceptLevel(localp))) {
                dismiss();
            }
            break;
        }
    }

    @Override
    public final boolean onMenuSelect(String paramString)
    {
        if (this.petList.getCursorRow() < this.pets.size())
        {
            LevelInfo localj = (LevelInfo)this.pets.elementAt(this.petList.getCursorRow());
            if ("属性".equals(paramString))
                PetDetails.show((PlayerStats)localj);
            else if ("待命".equals(paramString))
                PacketBuilder.sendByteIntByte(1130, (byte)10, localj.getId(), (byte)0);
            else if ("出战".equals(paramString)) {
                // Fighting is refused if the pet's required level (stat key 9) exceeds the
                // player's, or if the pet is more than 5 levels above the player. With the player
                // at level 20, a level-25 pet may fight and a level-26 pet may not.
                int i = PlayerData.getInstance().getLevel();
                if (localj.getStat((byte)9) > i)
                    WindowManager.getInstance().createLabel("出战该宠物需要等级达到" + localj.getStat((byte)9));
                else if (localj.getLevel() - i > 5)
                    WindowManager.getInstance().createLabel("该宠物等级高于您5级以上,不可出战.");
                else
                    PacketBuilder.sendByteIntByte(1130, (byte)10, localj.getId(), (byte)1);
            }
            else if ("改名".equals(paramString))
                WindowManager.getInstance().openDialog("请输入一个新的名字：", 0, this, 7, "宠物改名", 0, localj.getName());
            else if ("放生".equals(paramString)) {
                // Release does not send a packet directly. It opens the class's only createDialog,
                // and onConfirm sends packet 1130 with sub-code 1 when called with 0.
                StringBuffer localStringBuffer = PaintUtil.appendString(null, "您确定要放弃");
                PaintUtil.appendString(localStringBuffer, localj.getName());
                PaintUtil.appendString(localStringBuffer, "？");
                WindowManager.getInstance().createDialog(localStringBuffer.toString(), 0, this);
            }
            else if ("溜宠".equals(paramString)) {
                // Sub-code 48 with 1 or 0 matches the menu built in onChildAttached, which offers
                // 溜宠 when stat key 12 is 0 and 隐藏 otherwise.
                PacketBuilder.sendByteIntByte(1130, (byte)48, localj.getId(), (byte)1);
            }
            else if ("隐藏".equals(paramString)) {
                PacketBuilder.sendByteIntByte(1130, (byte)48, localj.getId(), (byte)0);
            }
            else if (paramString.equals("放入")) {
                // Same hand-off as the last branch of onChildAttached: the screen closes only if
                // parent2 accepts the entry.
                if ((this.parent2 != null) && (this.parent2.acceptLevel(localj))) {
                    dismiss();
                }
            }
            else if (paramString.equals("查看")) {
                // Blacklist.localPlayer must be set when 查看 is chosen.
                if (localj.getId() == Blacklist.localPlayer.getId()) {
                    WindowManager.getInstance();
                    WindowManager.openCharacterPanel();
                }
                else {
                    PetDetails.show((PlayerStats)localj);
                }
            }
            else if ((paramString.equals("寄售")) || (paramString.equals("摆摊"))) {
                int j;
                // j is passed as the dialog id and comes back as acceptText's first argument: 1 sends
                // packet 1138 and 2 sends packet 1731.
                if (paramString.equals("寄售"))
                    j = 1;
                else
                    j = 2;
                // Dialog id j selects the branch in acceptText. The prompt includes the pet's name
                // and the input starts empty.
                WindowManager.getInstance().openDialog("请输入售价 " + localj.getName(), j, this, 9, "请输入售价", 2, "");
            }
            else if (paramString.equals("寄存")) {
                // This sends stat key 1 of the entry, not getId(). A getValue() of 1 picks
                // sub-code 6; any other value picks sub-code 3 and adds the player's id.
                // setWaiting(true, false) follows either send.
                if (getValue() == 1)
                    PacketBuilder.sendByteAndInt(1130, (byte)6, localj.getStat((byte)1));
                else
                    PacketBuilder.sendByteTwoInts(1130, (byte)3, localj.getStat((byte)1), Player.getInstance().getId());
                GameCanvas.setWaiting(true, false);
            }
        }
        return true;
    }

    @Override
    public final void setValue(int paramInt)
    {
        super.setValue(paramInt);
    }

    @Override
    public final void onConfirm(int paramInt)
    {
        // Only a call with 0 sends anything: the release of the entry under the cursor, asked for
        // by the 放生 menu item.
        if (paramInt == 0)
            PacketBuilder.sendByteAndInt(1130, (byte)1, ((PlayerStats)this.pets.elementAt(this.petList.getCursorRow())).getId());
    }

    @Override
    protected final void init() {
        // Binds the grid that refresh, paintChildren and every handler read through petList.
        this.petList = ((Grid)findWidget(47003));
        this.petList.addFlags(260);
    }
    private StringBuffer drawBuffer = new StringBuffer();

    @Override
    public final void paintChildren(Graphics paramGraphics, int paramInt1, int paramInt2) {
        Pair[] localObject1 = null;
        int i5 = 0;
        int i4 = 0;
        int i3 = 0;
        int i2 = 0;
        // Children are painted first so the bars, labels and badges land on top of the grid.
        super.paintChildren(paramGraphics, paramInt1, paramInt2);
        // two value bars with numbers under each entry's text
        if ((this.showStats) && (this.pets != null) && (this.pets.size() > 0)) {
            for (int i1 = 0; i1 < this.pets.size(); i1++) {
                LevelInfo localp = (LevelInfo)this.pets.elementAt(i1);
                TextPanel localTextPanel = (TextPanel)this.petList.getCell(i1 * 2 + 1);
                if (localTextPanel == null)
                    break;
                // The player's own record reads stat keys 40 to 43 and a pet reads 38 to 41. Any
                // other entry reads template attributes 3, 2, 6 and 7, or zeros when the template
                // has none. Every branch sets all four values, so nothing carries over from the
                // previous row.
                if (localp == PlayerData.getInstance()) {
                    i5 = localp.getStat((byte)40);
                    i2 = localp.getStat((byte)41);
                    i4 = localp.getStat((byte)42);
                    i3 = localp.getStat((byte)43);
                } else {
                    if ((localp instanceof PlayerStats))
                    {
                        i5 = localp.getStat((byte)38);
                        i2 = localp.getStat((byte)39);
                        i4 = localp.getStat((byte)40);
                        i3 = localp.getStat((byte)41);
                    } else {
                        localObject1 = ItemPicker.getAttributes(localp.templateId);
                        if (localObject1 != null) {
                            i5 = localObject1[3].intValue();
                            i2 = localObject1[2].intValue();
                            i4 = localObject1[6].intValue();
                            i3 = localObject1[7].intValue();
                        } else {
                            i5 = 0;
                            i3 = 0;
                            i4 = 0;
                            i2 = 0;
                        }
                    }

                }

                int i = localTextPanel.posX;
                // A text cell at x 0 or less ends the whole loop, not just this row.
                if (i <= 0) break;
                int j = localTextPanel.posY + localTextPanel.getContentHeight();
                j += 4;
                int k = i + this.barWidth + 5;
                // Labels are centred on a 10-pixel row against the fill sprite's height; with a
                // 14-pixel sprite, m = j + 2.
                int m = j + (this.barColorA.getHeight() - 10) / 2;
                // Fill length comes from interpolate over the 80-pixel bar using i2 and i5, the
                // same pair printed as i5/i2 in the label.
                int n = PaintUtil.interpolate(this.barWidth, i2, i5);
                PaintUtil.drawSegment(paramGraphics, this.barBgC, this.barColorC, i, j, this.barWidth);
                PaintUtil.drawSegmentFill(paramGraphics, this.barBgA, this.barColorA, i, j, n, this.barWidth);
                // A new label widget is built for each bar on every paint; only drawBuffer is
                // reused.
                Object localObject2 = new NumberItem(26, 8, 5560710);
                ((Widget)localObject2).moveTo(k, m);
                this.drawBuffer.setLength(0);
                this.drawBuffer.append(i5);
                this.drawBuffer.append('/');
                this.drawBuffer.append(i2);
                ((NumberItem)localObject2).setText(this.drawBuffer.toString());
                ((NumberItem)localObject2).paint(paramGraphics, paramInt1, paramInt2);
                // The second bar sits 10 pixels below the first and uses i4/i3 with the B sprites.
                j += 10;
                n = PaintUtil.interpolate(this.barWidth, i3, i4);
                PaintUtil.drawSegment(paramGraphics, this.barBgC, this.barColorC, i, j, this.barWidth);
                PaintUtil.drawSegmentFill(paramGraphics, this.barBgB, this.barColorB, i, j, n, this.barWidth);
                localObject2 = new NumberItem(26, 8, 5560710);
                ((Widget)localObject2).moveTo(k, m + 10);
                this.drawBuffer.setLength(0);
                this.drawBuffer.append(i4);
                this.drawBuffer.append('/');
                this.drawBuffer.append(i3);
                ((NumberItem)localObject2).setText(this.drawBuffer.toString());
                ((NumberItem)localObject2).paint(paramGraphics, paramInt1, paramInt2);
            }
        }

        if ((this.pets != null) && (this.pets.size() > 0)) {
            // The badge array is sized from the entry count and is rebuilt when the list grows.
            if ((this.bars == null) || (this.bars.length < this.pets.size())) {
                this.bars = new GlowEffect[this.pets.size()];
            }
            for (int i1 = 0; i1 < this.pets.size(); i1++) {
                LevelInfo localp = (LevelInfo)this.pets.elementAt(i1);
                ItemSlot localItemSlot = (ItemSlot)this.petList.getCell(i1 * 2);
                // Badge value: stat key 38 for the player's own record, 37 for a pet and 0
                // otherwise. Only a positive value draws.
                int i6 = 0;
                if (localp == PlayerData.getInstance())
                    i6 = localp.getStat((byte)38);
                else if ((localp instanceof PlayerStats))
                    i6 = localp.getStat((byte)37);
                if (i6 > 0) {
                    if (this.bars[i1] == null) {
                        this.bars[i1] = new GlowEffect(5860606);
                    }
                    // The badge is drawn 2 pixels inside the grid's left edge, with its bottom 1
                    // pixel above the icon slot's bottom. It is skipped when the slot's y is 0 or
                    // less.
                    if (localItemSlot.posY > 0)
                        this.bars[i1].draw(paramGraphics, this.petList.posX + 2, localItemSlot.getBottomEdge() - this.bars[i1].getHeight() - 1);
                }
            }
        }
    }

    @Override
    public final void onRefresh()
    {
        StringBuffer localStringBuffer = new StringBuffer();

        // With a held item, the title shows the item's name and, when there is more than one, its
        // count, as in name:3个. Without an item it shows the pet count over the player's maximum,
        // as in 宠物列表3/5.
        if (this.itemId != 0)
        {
            Item localk;
            if ((localk = Inventory.findItem(this.itemId)) == null) {
                setTitle("物品已用完"); } else {
                localStringBuffer.setLength(0);
                localStringBuffer.append(localk.name);
                if (localk.count > 1)
                {
                    localStringBuffer.append(":");
                    localStringBuffer.append(localk.count);
                    localStringBuffer.append("个");
                }
                setTitle(localStringBuffer.toString());
            }
        }
        else
        {
            localStringBuffer.setLength(0);
            localStringBuffer.append("宠物列表");
            localStringBuffer.append(Blacklist.count());
            localStringBuffer.append("/");
            localStringBuffer.append(PlayerData.getInstance().getMaxPets());
            setTitle(localStringBuffer.toString());
        }
        // An empty list only hides the grid; its old cells are not cleared.
        if (this.pets.size() == 0) {
            this.petList.setVisible(false);
        } else {
            this.petList.setVisible(true);
            this.petList.clearCells();
            int j = this.pets.size();
            // Each entry takes one icon cell at k*2 and one text cell at k*2+1, and paintChildren
            // reads the same indices.
            this.petList.resize(j * this.petList.getColumnCount());
            for (int k = 0; k < j; k++) {
                LevelInfo localj1 = (LevelInfo)this.pets.elementAt(k);
                Icon localIcon = localj1.getIcon();
                ItemSlot localItemSlot = new ItemSlot("", 0, 0);
                localItemSlot.setOverlay(localIcon);
                this.petList.setCell(localItemSlot, k * 2);
                TextPanel localTextPanel = new TextPanel(this.petList.getColumnWidth(1), this.petList.getRowHeight(1));
                localTextPanel.addLine(localj1.getName());
                localStringBuffer.setLength(0);
                // The level text goes through replaceLastItem on the item that addLine just
                // created for the name.
                localStringBuffer.append("*9");
                localStringBuffer.append(localj1.getLevel());
                localStringBuffer.append("级");
                localTextPanel.replaceLastItem(localStringBuffer.toString());
                PlayerStats localp;
                // Status lines appear only for pets and only when no item is in use. The line
                // reads 出战 when stat key 11 is 1 and 待命 for any other value, with /溜宠 added when
                // stat key 12 is 1.
                if ((this.itemId == 0) && ((localj1 instanceof PlayerStats))) {
                    localp = (PlayerStats)localj1;
                    localStringBuffer.setLength(0);
                    localStringBuffer.append("*9状态：");
                    if (localp.getStat((byte)11) == 1)
                        localStringBuffer.append("出战");
                    else
                        localStringBuffer.append("待命");
                    if (localp.getStat((byte)12) == 1) {
                        localStringBuffer.append("/");
                        localStringBuffer.append("溜宠");
                    }
                    localTextPanel.addLine(localStringBuffer.toString());
                    localStringBuffer.setLength(0);
                    int m = localp.getStat((byte)60);
                    // A stat key 60 of 1 or 0 swaps in one of two formatted texts; other values
                    // leave the status line as it is.
                    if (m == 1) {
                        localTextPanel.replaceLastItem(TextLayout.formatId(234224, 2));
                    } else if (m == 0) {
                        localTextPanel.replaceLastItem(TextLayout.formatId(234224, 3));
                    }
                    if (localp.getStat((byte)6) > 0) {
                        // The tile count rounds stat key 6 × 15 / 100 to the nearest whole number:
                        // 7 gives (105 + 50) / 100 = 1, and 100 gives 15.
                        localTextPanel.addLine(GameController.buildTileRow(5650513, (localp.getStat((byte)6) * 15 + 50) / 100, 15, 3, true));
                    }
                }

                // Row height is the content height plus 25 or the entry's minimum, whichever is
                // larger; content 40 with a minimum of 50 gives 65. The icon slot, text panel and
                // grid row all take this height.
                int n = Math.max(localj1.getMinHeight(), localTextPanel.getContentHeight() + 25);
                localItemSlot.resize(50, n);
                localTextPanel.setHeight(n);
                this.petList.setCell(localTextPanel, k * 2 + 1);
                this.petList.setRowHeight(k, n);
            }

            // The left command label is set only when normalizeCursor returns true.
            if (this.petList.normalizeCursor())
                setLeftLabel(Colors.commandLabels[4]);
        }
    }
}

/*
 * Shows one role's equipped items as slot widgets beside a text summary, for either the local
 * player or another player. Data comes from setData or onPacket, which fill info and parse an
 * equipment block into slots; onHistoryData appends entries to a history grid. onRefresh rebuilds
 * the summary text, then the slot icons and detail text, then the vertical layout and the history
 * cells. Selection and activation callbacks open menus whose command strings onMenuSelect turns
 * into outgoing packets. Whether info is the PlayerData instance decides between stats and profile
 * text, and which menus and actions are offered.
 */
package pmsj.work.panel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.util.PaintUtil;
import core.util.Pair;
import core.util.Timer;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Equipment;
import pmsj.work.items.Inventory;
import pmsj.work.items.ItemPicker;
import pmsj.work.items.Item;
import pmsj.work.items.MapUtil;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import game.work.main.Dispatcher;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.NumberItem;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class EquipPanel extends Screen {

    private ItemSlot titleCell;
    private TextPanel infoText;
    private TextPanel detailText;
    private ItemList actionButton;
    /**
     * Vector of Equipment; each element's slot number is added to 18100 to find its widget, for
     * example slot 7 goes to widget 18107.
     */
    private Vector slots;
    private Grid historyList;
    /**
     * The role being shown; findFocusable compares it by reference with PlayerData.getInstance()
     * to tell the local player from another role.
     */
    private MapUtil info;
    /**
     * Vector of Pair[] entries, created lazily and only appended to. Index 0 is an icon frame,
     * index 1 is a number that picks the sprite, sets the badge value and gates the popup, and
     * index 2 is popup text joined by underscores.
     */
    private Vector history;
    /**
     * A single number widget reused by paint, which moves it onto each history cell in turn before
     * drawing.
     */
    private NumberItem avatar = new NumberItem(30, 8, 0x54d986);

    private final int detailPanelId = 18001;
    private final int actionButtonId = 18005;
    private final int titleCellId = 18009;
    private final int detailTextId = 18032;
    private final int slotBaseId = 18101;
    private final int slotWeaponId = 18102;
    private final int slotHelmetId = 18103;
    private final int slotArmorId = 18104;
    private final int slotBeltId = 18105;
    private final int slotLegId = 18106;
    private final int slotNecklaceId = 18107;
    private final int slotCapeId = 18108;
    private final int slotBootsId = 18109;
    private final int slotBracerId = 18110;
    private final int slotRingId = 18111;
    private final int outerId = 18116;
    private final int mountId = 18117;
    private final int redSealId = 18120;
    private final int yellowSealId = 18121;
    private final int historyListId = 18122;
    /**
     * Slot widget ids are this base plus a slot number, so the valid slot ids run from just above
     * it up to lastSlotId.
     */
    private final int slotMaxId = 18100;
    private final int lastSlotId = 18121;

    // Each slot entry takes six packet fields after the count.
    private int parseSlots(PacketBuilder vector, int offset) {
        int count = vector.getIntField(offset++);
        // slots is replaced on every call, so a count of zero leaves an empty vector rather than
        // the previous equipment.
        slots = new Vector();
        if (count > 0) {
            int size = 7;
            int stride = offset;

            for (int t = 0; t < count; stride += size, t++) {
                // Each entry actually reads seven consecutive fields at stride + 0 to stride + 6.
                // The constructor takes field 4 and field 0, and the remaining fields fill slot,
                // craftedBy, level, status and iconName.
                Equipment slot = new Equipment(vector.getIntField(stride + 4), vector
                        .getIntField(stride));
                slot.slot = vector.getByte(stride + 1);
                slot.craftedBy = vector.getString(stride + 2);
                slot.level = (byte) vector.getIntField(stride + 3);
                slot.status = vector.getShort(stride + 5);
                slot.iconName = vector.getIntField(stride + 6);
                slots.addElement(slot);
            }
        }
        // The returned index is the first field after the slot block. For example, with offset 4
        // the count is read at 4 and the entries start at 5, so a count of 3 returns 5 + 3 * 7 =
        // 26.
        int totalSize = offset + count * 7;
        return totalSize;
    }

    private boolean findFocusable()
    {
        // This is a reference comparison, so it is true only when info is that exact singleton and
        // not an equal copy. setData and case 1 of onPacket can set it that way, while cases 2 and
        // 3 always build a new MapUtil, which makes this false.
        return info == PlayerData.getInstance();
    }

    private void refreshSlots()
    {
        int t;
        int size;
        // This resets the eleven regular slots, 18101 to 18111, and gives slot t the default frame
        // t, before any equipped item overwrites it.
        for (t = 0; t < 11; t++) {
            ItemSlot slot = (ItemSlot) findWidget(18101 + t);
            slot.resetState();
            slot.setIconWithDefault(new Sprite(0x5889b8, t));
        }

        {
            ItemSlot slot = (ItemSlot) findWidget(18116);
            slot.resetState();
            slot.setIconWithDefault(new Sprite(0x5889b8, 2));
        }
        {
            ItemSlot slot = (ItemSlot) findWidget(18117);
            slot.resetState();
            slot.setIconWithDefault(new Sprite(0x5889b8, 14));
        }
        // When a role has no seal slots, this code hides them.
        if (info.hasSealSlots()) {
            findWidget(18120).setVisible(true);
            findWidget(18121).setVisible(true);
            for (t = 0; t < 2; t++) {
                ItemSlot slot = (ItemSlot) findWidget(18120 + t);
                slot.resetState();
                slot.setIconWithDefault(new Sprite(0x5889b8, 11 + t));
            }
        } else {
            findWidget(18120).setVisible(false);
            findWidget(18121).setVisible(false);
        }

        // Equipment is applied after every default is set, so empty slots keep their placeholder
        // icon. Slot numbers with no matching widget are skipped by the null check.
        size = slots.size();
        for (t = 0; t < size; t++) {
            Equipment slot = (Equipment) slots.elementAt(t);
            ItemSlot self = (ItemSlot) findWidget(18100 + slot.slot);
            if (self != null) {
                self.setFromJob(slot);
            }
        }
        // The detail text depends on the slot contents just rebuilt, so it is refreshed last.
        refreshDetail();
    }

    private void refreshDetail()
    {
        detailText.reset();
        setText("");
        // focused can be null here. Only ids from 18101 to 18121 count as slots.
        if (focused != null && focused.index > 18100 && focused.index <= 18121) {
            // The remainder gives the slot number, for example 18107 % 18100 = 7.
            int index = focused.index % 18100;
            Equipment job = scrollUp(index);
            if (job == null) {
                String str = null;
                String[] names = {
                        "头盔",
                        "肩甲",
                        "铠甲",
                        "腰带",
                        "腿甲",
                        "项链",
                        "披风",
                        "护腕",
                        "鞋子",
                        "武器",
                        "戒指"
                };
                // Regular slot ids map to names[index - 1], for example 18103 gives index 3 and
                // the third name. Ids 18112 to 18115, 18118 and 18119 match no branch, so str
                // stays null and no line is added.
                if (focused.index <= 18111) {
                    str = names[index - 1];
                } else if (18116 == focused.index) {
                    str = "外套";
                } else if (18117 == focused.index) {
                    str = "坐骑";
                } else if (18120 == focused.index) {
                    str = "红符";
                } else if (18121 == focused.index) {
                    str = "黄符";
                }
                if (str != null) {
                    detailText.addLine(str);
                }
            } else {
                // The local player gets the full own-item tip. Other roles get only the name and a
                // level hint measured against the local player's level.
                if (findFocusable()) {
                    Tips.showOwnItem(detailText, job, this);
                } else {
                    detailText.addLine(job.getDisplayName());
                    String text = job.getLevelHint(PlayerData.getInstance().getLevel());
                    if (text != null) {
                        detailText.addLine(text);
                    }
                }
            }
        }
    }

    private Equipment selectedItem()
    {
        // Uses the same id range and remainder as refreshDetail, but reads focused without a null
        // check, so callers need a focused child. Returns null for non-slot widgets and for empty
        // slots.
        return (focused.index > 18100 && focused.index <= 18121) ? scrollUp(focused.index % 18100) : null;
    }

    public final void setData(MapUtil obj, Vector vector)
    {
        this.info = obj;
        // The caller's vector is stored directly and becomes the slots that scrollUp searches.
        this.slots = vector;
        refresh();
    }

    private void refreshHistory()
    {
        // A null history leaves the grid untouched. The grid is made visible only here and in
        // onHistoryData, and both happen only once history exists.
        if (history != null) {
            historyList.setVisible(true);
            historyList.clearCells();
            historyList.addFlags(256);

            for (int t = 0; t < history.size(); t++) {
                Pair[] objs = (Pair[]) history.elementAt(t);
                ItemSlot button = new ItemSlot("", 0, 0);
                int c = 0x38c990;
                // A positive count picks the second sprite sheet, while zero or less keeps the
                // first. The frame always comes from the entry's first pair.
                if (objs[1].intValue() > 0) {
                    c = 0x38a280;
                }
                button.setIconWithDefault(new Sprite(c, objs[0].intValue()));
                historyList.setCell(button, t);
            }
        }
    }

    @Override
    public final void onPacket(PacketBuilder cmd)
    {
        // The subtype byte picks the layout. Case 1 looks up a role already known to Player; cases
        // 2 and 3 build a full role from fields 1 to 19. Any other subtype keeps the current info
        // and slots but still runs the layout steps after the switch.
        switch (cmd.getByte(0)) {
            case 1 :
                info = Player.getInstance().findRole(cmd.getIntField(1));
                if (info == null) {
                    // Dismissing and returning skips the layout and refresh below, which would
                    // otherwise dereference a null info.
                    dismiss();
                    return;
                }
                info.setRefAttr((byte) 54, cmd.getRef(2));
                info.setRefAttr((byte) 75, cmd.getRef(3));
                // Attributes 79 and 84 follow the variable-length slot block, so their positions
                // come from the index parseSlots returns.
                int index = parseSlots(cmd, 4);
                info.setRefAttr((byte) 79, cmd.getRef(index));
                info.setRefAttr((byte) 84, cmd.getRef(index + 1));
                break;
            case 2 :
            case 3 :
                // Cases 2 and 3 share one handler, and the index variable declared in case 1 is
                // reused, since all switch cases share one block scope.
                int level = cmd.getIntField(2);
                int cls = MapUtil.classOf(cmd.getIntField(17));
                info = new MapUtil(cmd.getIntField(1), (byte) 0, cls, level, false);
                info.setRefAttr((byte) 1, cmd.getRef(1));
                info.setStat((byte) 6, level);
                info.setRefAttr((byte) 7, cmd.getRef(3));
                info.setRefAttr((byte) 3, cmd.getRef(4));
                info.setRefAttr((byte) 2, cmd.getRef(5));
                info.setRefAttr((byte) 10, cmd.getRef(6));
                info.setRefAttr((byte) 11, cmd.getRef(7));
                info.setRefAttr((byte) 12, cmd.getRef(8));
                info.setRefAttr((byte) 14, cmd.getRef(9));
                info.setRefAttr((byte) 15, cmd.getRef(10));
                info.setRefAttr((byte) 16, cmd.getRef(11));
                info.setRefAttr((byte) 17, cmd.getRef(12));
                info.setRefAttr((byte) 18, cmd.getRef(13));
                info.setRefAttr((byte) 19, cmd.getRef(14));
                info.setRefAttr((byte) 20, cmd.getRef(15));
                info.setRefAttr((byte) 21, cmd.getRef(16));
                info.setRefAttr((byte) 22, cmd.getRef(17));
                info.setRefAttr((byte) 54, cmd.getRef(18));
                info.setRefAttr((byte) 75, cmd.getRef(19));
                // The class is set again from stat 22, which was just filled from field 17, before
                // recalc derives the remaining values.
                info.setClass(info.getStat((byte) 22));
                info.recalc();
                index = parseSlots(cmd, 20);
                info.setRefAttr((byte) 79, cmd.getRef(index));
                info.setRefAttr((byte) 84, cmd.getRef(index + 1));
        }
        // Sizes the detail box to two text lines plus 3 pixels of padding each, for example a line
        // height of 12 gives (12 + 3) * 2 = 30.
        detailText.setHeight((Colors.lineHeight + 3) * 2);
        // Showing the action button here enables the layout branch in onRefresh, because init
        // hides the button and only a packet reveals it.
        actionButton.setVisible(true);
        detailText.setFocusable(false);
        refresh();
    }

    @Override
    public final boolean onMenuSelect(String command)
    {
        // These strings must match the menu entries that onChildDetached builds. Every path
        // returns true, even when no item is selected.
        if (command.equals("查看")) {
            Equipment job = selectedItem();
            if (job != null) {
                if (findFocusable()) {
                    PacketHandler.viewOwnItem(job.id);
                } else {
                    PacketHandler.viewPlayerItem(job.id, info.getId());
                }
                return true;
            }
        } else if (command.equals("卸下")) {
            Equipment job2 = selectedItem();
            if (job2 != null) {
                // Subcommand 6 of request 1009 removes the selected item. Subcommand 76 below is
                // sent for the unseal entry.
                PacketBuilder.sendShortAndInt(1009, (short) 6, job2.id);
                return true;
            }
        } else if (command.equals("更换")) {
            handleKeyAction(0);
            return true;
        } else if (command.equals("解封")) {
            Item item = selectedItem();
            if (item != null) {
                PacketBuilder.sendShortAndInt(1009, (short) 76, item.id);
                return true;
            }
        } else if (command.equals("传送")) {
            PacketBuilder.sendShort(1009, (short) 65);
            WindowManager.getInstance().closeForTravel();
            return true;
        }
        return true;
    }

    private void handleKeyAction(int type)
    {
        Vector data = Inventory.getItems();
        Vector alternatives = new Vector(2);
        // The focus id modulo 100 gives the slot number, for example 18103 gives 3. Only inventory
        // equipment whose type maps to that slot is offered.
        int key = getFocusIndex() % 100;
        int size = data.size();
        for (int t = 0; t < size; t++) {
            Item item = (Item) data.elementAt(t);
            if (item.isEquipment()) {
                Equipment job = (Equipment) item;
                if (Item.slotOf(job.type) == key && job.isEquipment()) {
                    alternatives.addElement(job);
                }
            }
        }

        Equipment current = selectedItem();
        // The currently equipped item is passed to the menu only when it reports canSwap, and null
        // otherwise.
        if (current == null || !current.canSwap()) {
            current = null;
        }
        // type is passed through unchanged: onItemClicked passes the clicked item's id, and the
        // menu and key paths pass 0.
        WindowManager.getInstance().createTargetMenu(this, alternatives, (byte) 0, null, type, current, 1, false);
    }

    @Override
    public final boolean acceptItem(Item item)
    {
        // For the local player, equipping is gated on the item level not exceeding the role level.
        // For another role, request 81 is sent with both ids and the method still returns false,
        // so only an accepted own equip returns true.
        if (findFocusable()) {
            if (item.level <= info.getLevel()) {
                PacketBuilder.sendShortAndInt(1009, (short) 5, item.id);
                return true;
            } else {
                WindowManager.getInstance().createLabel("等级不足，无法装备。");
            }
        } else {
            PacketBuilder.sendShortTwoInts(1009, (short) 81, item.id, info.getId());
        }
        return false;
    }

    @Override
    public final void onRefresh() {
        StringBuffer buf = new StringBuffer();
        setTitle(info.getName());
        buf.setLength(0);
        titleCell.setOverlay(info.getIcon());
        infoText.reset();
        // The local player gets seven stat lines from stats 41 and 43 to 48, with 42 skipped, each
        // paired with one totalNames entry.
        if (findFocusable()) {
            infoText.addLine("*9" + Colors.totalNames[0] + "：");
            infoText.addNumberLine(info.getStat((byte) 41));
            infoText.addLine("*9" + Colors.totalNames[1] + "：");
            infoText.addNumberLine(info.getStat((byte) 43));
            infoText.addLine("*9" + Colors.totalNames[2] + "：");
            infoText.addNumberLine(info.getStat((byte) 44));
            infoText.addLine("*9" + Colors.totalNames[3] + "：");
            infoText.addNumberLine(info.getStat((byte) 45));
            infoText.addLine("*9" + Colors.totalNames[4] + "：");
            infoText.addNumberLine(info.getStat((byte) 46));
            infoText.addLine("*9" + Colors.totalNames[5] + "：");
            infoText.addNumberLine(info.getStat((byte) 47));
            infoText.addLine("*9" + Colors.totalNames[6] + "：");
            infoText.addNumberLine(info.getStat((byte) 48));
        } else {
            buf.append("*9");
            buf.append("斗法：");
            int inv = info.getStat((byte) 84);
            // A rank of 0 shows the unranked text; any other value shows as "第" followed by that
            // value and "名".
            if (inv == 0) {
                buf.append("未上榜");
            } else {
                buf.append("第");
                buf.append(inv + "名");
            }
            infoText.addLine(buf.toString());
            buf.setLength(0);

            buf.append("*9等级：");
            buf.append(info.getLevel());
            infoText.addLine(buf.toString());
            buf.setLength(0);

            buf.append("*9配偶：");
            buf.append(info.getString((byte) 54));
            infoText.addLine(buf.toString());
            buf.setLength(0);

            buf.append("*9门派：");
            buf.append(info.getSect());
            infoText.addLine(buf.toString());
            buf.setLength(0);

            String factionName = info.getGuildName();
            if (factionName.length() > 0) {
                buf.append("*9帮派：");
                buf.append(factionName);
                infoText.addLine(buf.toString());
                buf.setLength(0);
            }

            // A positive stat 24 picks a formatted text entry one below it, for example stat 3
            // picks entry 2. Zero or less adds no line.
            if (info.getStat((byte) 24) > 0) {
                buf.append("*9");
                buf.append("福缘");
                buf.append("：");
                buf.append(TextLayout.formatId(5751112, info.getStat((byte) 24) - 1));
                infoText.addLine(buf.toString());
                buf.setLength(0);

            }

            buf.append("*9人气：");
            buf.append(info.getPopularity());
            infoText.addLine(buf.toString());
            buf.setLength(0);

            String teacher = info.getString((byte) 79);
            // The teacher line is left out both when the string is empty and when it equals the
            // placeholder "无".
            if (teacher.length() > 0 && !teacher.equals("无")) {
                buf.append("*9师傅：");
                buf.append(teacher);
                infoText.addLine(buf.toString());
                buf.setLength(0);
            }
        }
        // Slots are rebuilt before the layout because the layout measures the bottom edge of seal
        // widget 18121. That widget is measured even when hidden.
        refreshSlots();

        if (actionButton.isVisible()) {
            infoText.appendSpacer();
            int offset = 44;
            // The detail box goes below whichever is lower, the text or the slot column. For
            // example, with a bottom edge of 200 it sits at 244 when the history grid shows and at
            // 203 otherwise, and the button sits directly beneath it.
            int max = Math.max(infoText.getBottomEdge(), findWidget(18121).getBottomEdge());
            if (historyList.isVisible()) {
                detailText.posY = (short) (max + offset);
                actionButton.posY = (short) detailText.getBottomEdge();
            } else {
                offset = 3;
                detailText.posY = (short) (max + offset);
                actionButton.posY = (short) detailText.getBottomEdge();
            }
        }
        // The cells are cleared here so the grid is emptied even when history is null and
        // refreshHistory does nothing.
        historyList.clearCells();
        refreshHistory();
    }

    private Equipment scrollUp(int idx) {
        if (slots != null) {
            int index;
            int totalCount = slots.size();
            // This is a linear search that returns the first element whose slot matches. It
            // returns null when slots was never set or nothing matches.
            for (index = 0; index < totalCount; index++) {
                Equipment job = (Equipment) slots.elementAt(index);
                if (job.slot == idx) {
                    return job;
                }
            }
        }
        return null;
    }

    @Override
    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
        titleCell.paint(g, x, y);
        if (history != null) {
            for (int i = 0; i < history.size(); i++) {
                Pair[] objs = (Pair[]) history.elementAt(i);
                // Places the badge at the bottom-right corner of cell i. Every row uses the height
                // of row 0.
                int px = historyList.columnLeft(i, false) + historyList.getColumnWidth(i) - avatar.getWidth();
                int py = historyList.rowTop(i, false) + historyList.getRowHeight(0) - avatar.getHeight();
                avatar.setValue(objs[1].intValue());
                avatar.moveTo(px, py);
                avatar.paint(g, -1, -1);
            }
        }
    }

    public final void onItemClicked(Item common)
    {
        // Focuses the clicked item's slot widget first, so the focus index that handleKeyAction
        // reads points to that item's slot.
        selectById(Item.slotOf(common.type) + 18100);
        handleKeyAction(common.id);
    }

    @Override
    protected final void onChildAttached(Widget self)
    {
        switch (self.index) {
            case 18005 :
                // The action list cursor picks one of eight actions on the shown role. A cursor
                // outside 0 to 7 does nothing.
                switch (actionButton.getCursor()) {
                    case 0 :
                        PacketBuilder.sendByteAndInt(1127, (byte) 12, this.info.getId());
                        WindowManager.getInstance();
                        WindowManager.openPetPanel(0);
                        break;
                    case 1 :
                        WindowManager.getInstance();
                        WindowManager.showGiftMenu(Inventory.getItems(), info.getName(), this);
                        break;
                    case 2 :
                        ItemPicker.inviteTo(info.getId());
                        break;
                    case 3 :
                        Dispatcher.addFriend(info.getId(), info.getName());
                        break;
                    case 4 :
                        // The blacklist entry is added only when the name is not already on the
                        // list; otherwise the failure label is shown.
                        if (!Blacklist.isBlacklisted(info.getName())) {
                            Blacklist.addToBlacklist(info.getName());
                        } else {
                            WindowManager.getInstance().createLabel("添加失败！对方已在黑名单中，黑名单数量不超过二十个");
                        }
                        break;
                    case 5 :
                        ((ChatScreen) WindowManager.getInstance().getOrCreateWindow(21)).whisperTo(info.getName());
                        break;
                    case 6 :
                        ((DivinePowerPanel) WindowManager.getInstance().getOrCreateWindow(358)).showPlayer(info);
                        PacketBuilder.sendByteAndInt(1039, (byte) 2, info.getId());
                        break;
                    case 7 :
                        PacketBuilder.sendByteAndInt(1087, (byte) 1, info.getId());
                }

                break;
            case 18032 :
                // Selecting the detail text shows tips for the item in the focused slot.
                Equipment job = selectedItem();
                Tips.showItem(detailText, job);
                break;
            default :
                break;
        }
    }

    public final void onHistoryData(PacketBuilder cmd) {
        if(history == null){
            history = new Vector();
        }
        historyList.setVisible(true);
        byte count = cmd.getByte(2);
        int stride = 0;
        // A count of zero skips the division, and a negative byte count skips both the division
        // and the loop.
        if(count > 0){
            // Every field after the first three is split evenly among the entries. For example, 15
            // values with a count of 4 give (15 - 3) / 4 = 3 fields each, so entry t starts at
            // field 3 + 3t.
            stride = (cmd.values.size() - 3) / count;
        }

        for (int t = 0; t < count; t++) {
            Pair[] r = PaintUtil.readPairs(stride, 3 + t * stride, cmd);
            // Entries are appended, so several history packets add up instead of replacing each
            // other.
            history.addElement(r);
        }
        refresh();
    }

    @Override
    protected final void init()
    {
        detailText = (TextPanel) findWidget(18032);
        detailText.addFlags(524298);
        detailText.startScroll();

        actionButton = (ItemList) findWidget(18005);
        // The button, the history grid and the title cell start hidden until onPacket and
        // onHistoryData reveal them.
        actionButton.setVisible(false);
        actionButton.addFlags(8388640);
        this.infoText = (TextPanel) findWidget(detailPanelId);
        this.infoText.startScroll();

        addChildById(7, this.detailTextId);

        titleCell = (ItemSlot) findWidget(titleCellId);
        historyList = (Grid) findWidget(historyListId);
        historyList.setVisible(false);
        titleCell.setVisible(false);
        // The first regular slot, 18101, gets focus at start.
        selectById(slotBaseId);
    }

    @Override
    protected final void onChildDetached(Widget self)
    {
        // Activating a slot gives the local player a full menu, or the swap menu when the slot is
        // empty. Another role's filled slot offers only the view entry, and its empty slot does
        // nothing.
        if (self.index > slotMaxId && self.index <= 18121) {
            Equipment job = selectedItem();
            if (findFocusable()) {
                if (job != null) {
                    Vector choices = new Vector();
                    // Entry order is teleport (only with flag 64), then view, swap, remove, and
                    // unseal (only with flag 32).
                    if (job.hasFlag(64)) {
                        choices.addElement("传送");
                    }
                    choices.addElement("查看");
                    choices.addElement("更换");
                    choices.addElement("卸下");
                    if (job.hasFlag(32)) {
                        choices.addElement("解封");
                    }
                    WindowManager.getInstance().showList(choices, this);
                    return;
                }
                handleKeyAction(0);
            } else if (job != null) {
                String[] temp = {"查看"};
                WindowManager.getInstance().showStrings(temp, this);
            }
        }
    }

    @Override
    protected final void onChildSelected(Widget self) {
        this.refreshDetail();
        // The popup is cleared first, so it shows only while a history cell with a non-negative
        // count is selected.
        showPopupDefault((String[]) null);

        // Reading history.size() is guarded because the grid can only be visible after
        // onHistoryData creates history. The cursor check skips cells beyond the stored entries.
        if (self.index == historyListId && historyList.getCursorIndex() < history.size()) {
            Pair[] objs = ((Pair[]) history.elementAt(historyList.getCursorIndex()));
            if (objs[1].intValue() >= 0) {
                timer.start(3000);
                // The third pair's text is split on underscores into the popup lines, and the
                // timer is started with a value of 3000 at the same time.
                showPopupDefault(PaintUtil.split(objs[2].toString(), "_"));
            }
        }
    }

    private Timer timer = new Timer();
}

/*
 * Drives a screen of nine slots, each drawn locked or unlocked, plus an optional item cell, for
 * the level the server reports. init builds the two slot sprites, sets up the widgets and asks for
 * state with packet 1093 byte 0. onPacket type 0 stores the level, free count, cost, item fields,
 * toggle flag and slot bitmask, and every packet then reaches refresh, which rebuilds all widgets
 * from those fields. Activating a widget either sends 1093 with byte 2, 3 or 4, or opens a
 * one-entry menu. The choice returns through onMenuSelect and sends 1093 byte 1 with the cursor
 * slot, or 1032 with the source id.
 */
package pmsj.work.panel;

import engine.util.PaintUtil;
import pmsj.work.data.Sprite;
import pmsj.work.data.TextTables;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class SecretPavilionScreen extends Screen {
    private Grid slotList;
    private Grid tradeSlotList;
    private ItemSlot lockPanel;
    private ItemSlot unlockPanel;
    private ItemSlot toggleButton;
    private TextPanel itemInfoText;
    /**
     * The level from the server picks the title numeral and the sprite frame (level - 1); refresh
     * draws nothing while it is 0 or less.
     */
    private byte pavilionLevel;
    private byte toggleFlag;
    private byte freeCount;
    /**
     * Nonzero only when the server supplied an item. It gates the trade cell, the focus of the
     * lock and unlock panels, and both item requests.
     */
    private int sourceId;
    private int cost;
    private short itemIconId;
    private String itemName;
    private int itemPrice;
    private Sprite lockedIcon;
    private Sprite unlockedIcon;
    private TextPanel titleText;
    private final int titleEventId = 510001;
    private final int slotEventId = 510002;
    private final int viewEventId = 510003;
    private final int cutEventId = 510004;
    private final int cut2EventId = 510005;
    private final int cut3EventId = 510006;
    private final int itemInfoEventId = 510007;
    /**
     * Nine slots, so onPacket reads only mask bits 0 through 8.
     */
    private byte slotCount = 9;
    /**
     * Field initializers run in declaration order, so slotCount is already 9 when this array is
     * sized. An entry of 1 marks a slot whose mask bit was set and 0 marks any other.
     */
    private int[] slotUnlocked = new int[this.slotCount];

    public SecretPavilionScreen() {
    }

    @Override
    protected final void init() {
        this.unlockedIcon = new Sprite(5824848, 0);
        this.lockedIcon = new Sprite(5814848, 0);
        this.titleText = (TextPanel) this.findWidget(510001);
        this.slotList = (Grid) this.findWidget(510002);
        this.slotList.addFlags(320);
        this.tradeSlotList = (Grid) this.findWidget(510003);
        // The trade cell and the lock and unlock panels start without focus; refresh gives them
        // focus only when both itemIconId and sourceId are nonzero.
        this.tradeSlotList.setFocusable(false);
        this.lockPanel = (ItemSlot) this.findWidget(510004);
        this.lockPanel.setFocusable(false);
        this.unlockPanel = (ItemSlot) this.findWidget(510005);
        this.unlockPanel.setFocusable(false);
        this.toggleButton = (ItemSlot) this.findWidget(510006);
        // Stays hidden until a packet sets toggleFlag to 1.
        this.toggleButton.setVisible(false);
        this.itemInfoText = (TextPanel) this.findWidget(510007);
        this.itemInfoText.addFlags(2);
        game.work.main.GameCanvas.setWaiting(true, false);
        PacketBuilder.sendByte(1093, (byte) 0);
    }

    @Override
    protected final void onChildSelected(Widget widget) {
        // Selecting the trade cell sends 1009 with 82 and the source id; with no item present
        // nothing is sent.
        if (widget.index == 510003 && this.sourceId != 0) {
            PacketBuilder.sendShortAndInt(1009, (short) 82, this.sourceId);
        }

    }

    @Override
    public final boolean onMenuSelect(String command) {
        // The first command is the one offered for a locked slot in onChildAttached. It sends the
        // cursor index as a byte, so slot 4 sends (1, 4).
        if (command.equals("\u5207\u5f00")) {
            game.work.main.GameCanvas.setWaiting(true, false);
            PacketBuilder.sendTwoBytes(1093, (byte) 1, (byte) this.slotList.getCursorIndex());
        } else if (command.equals("\u67e5\u770b") && this.sourceId != 0) {
            game.work.main.GameCanvas.setWaiting(true, false);
            PacketBuilder.sendByteAndInt(1032, (byte) 2, this.sourceId);
        }

        // True is returned for every command, whether it matched or not.
        return true;
    }

    @Override
    public final void refresh() {
        // Grids and both text panels are cleared first, so a level of 0 or less leaves them empty.
        this.slotList.clearCells();
        this.tradeSlotList.clearCells();
        this.itemInfoText.reset();
        this.titleText.reset();
        if (this.pavilionLevel > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("\u79d8\u77f3\u9601");
            // chineseNumerals is indexed directly by the level, so it must have an entry for every
            // level the server sends.
            buffer.append(TextTables.chineseNumerals[this.pavilionLevel]);
            buffer.append("\u5c42");
            this.setTitle(buffer.toString());
            buffer.setLength(0);
            buffer.append("\u514d\u8d39\u6b21\u6570\uff1a");
            buffer.append(this.freeCount);
            this.titleText.addLine(buffer.toString());
            buffer.setLength(0);
            buffer.append("\u8d39\u7528:");
            buffer.append(this.cost);
            this.titleText.addCentered(buffer.toString());
            buffer.setLength(0);

            int i;
            ItemSlot slot;
            for (i = 0; i < this.slotCount; ++i) {
                slot = new ItemSlot("", 0, 0);
                // Slots marked 1 get the unlocked sprite, slots marked 0 the locked one; all take
                // focus.
                if (this.slotUnlocked[i] == 1) {
                    // One sprite object serves all slots of a kind, and its frame is set just
                    // before each use; level 3 uses frame 2.
                    this.unlockedIcon.setFrame(this.pavilionLevel - 1);
                    slot.setIconWithDefault(this.unlockedIcon);
                } else {
                    this.lockedIcon.setFrame(this.pavilionLevel - 1);
                    slot.setIconWithDefault(this.lockedIcon);
                }

                this.slotList.setCell(slot, i);
            }

            // The item cell appears, and the lock, unlock and trade widgets take focus, only when
            // both the icon id and the source id are nonzero.
            if (this.itemIconId != 0 && this.sourceId != 0) {
                this.lockPanel.setFocusable(true);
                this.unlockPanel.setFocusable(true);
                slot = new ItemSlot("", 0, 0);
                Sprite icon = PaintUtil.loadSprite(this.itemIconId);
                slot.setIconWithDefault(icon);
                this.tradeSlotList.setCell(slot, 0);
                this.tradeSlotList.setFocusable(true);
            } else {
                this.lockPanel.setFocusable(false);
                this.unlockPanel.setFocusable(false);
                this.tradeSlotList.setFocusable(false);
            }

            // The toggle button is visible only when the flag is exactly 1.
            if (this.toggleFlag == 1) {
                this.toggleButton.setVisible(true);
            } else {
                this.toggleButton.setVisible(false);
            }

            // The item name and price lines depend only on a present name and a nonzero price, not
            // on the icon check above.
            if (this.itemName != null && this.itemPrice != 0) {
                buffer.append("\u7269\u54c1");
                buffer.append(":");
                buffer.append(this.itemName);
                this.itemInfoText.addLine(buffer.toString());
                buffer.setLength(0);
                buffer.append("\u4ef7\u683c");
                buffer.append(":");
                buffer.append(this.itemPrice);
                this.itemInfoText.addLine(buffer.toString());
                buffer.setLength(0);
            }
        }

    }

    @Override
    public final void onPacket(PacketBuilder packet) {
        byte type = packet.getByte(0);
        short mask;
        int i;
        switch (type) {
            case 0:
                // Fields are read by index: 1 level, 2 free count, 3 source id, 4 icon id, 5 name,
                // 6 price, 7 slot mask, 8 toggle flag, 9 cost. Level, free count and flag are
                // narrowed to byte, and the icon id to short.
                this.pavilionLevel = (byte) packet.getIntField(1);
                this.freeCount = (byte) packet.getIntField(2);
                this.toggleFlag = (byte) packet.getIntField(8);
                this.sourceId = packet.getIntField(3);
                this.itemIconId = (short) packet.getIntField(4);
                this.itemName = packet.getString(5);
                this.itemPrice = packet.getIntField(6);
                this.cost = packet.getIntField(9);
                mask = packet.getShort(7);

                // bit i of the mask is set when slot i has already been cut open
                for (i = 0; i < this.slotCount; ++i) {
                    // For example, mask 5 (binary 101) marks slots 0 and 2 unlocked and the other
                    // seven locked.
                    if ((1 << i & mask) != 0) {
                        this.slotUnlocked[i] = 1;
                    } else {
                        this.slotUnlocked[i] = 0;
                    }
                }
            // Case 0 falls through, so refresh runs after every packet, whatever its type.
            default:
                this.refresh();
        }
    }

    @Override
    protected final void onChildAttached(Widget widget) {
        // Any earlier popup is cleared before the activated widget is handled.
        this.showPopupDefault((String[]) null);
        switch (widget.index) {
            case 510002:
                // The cursor index goes straight into slotUnlocked, so the grid cursor must stay
                // within the nine slots. An unlocked slot shows a message popup, and a locked one
                // offers the command that onMenuSelect handles first.
                if (this.slotUnlocked[this.slotList.getCursorIndex()] == 1) {
                    this.showPopupDefault(new String[] {"\u8be5\u79d8\u77f3\u5df2\u88ab\u5207\u5f00"});
                } else {
                    String[] options = new String[] {"\u5207\u5f00"};
                    WindowManager.getInstance().showStrings(options, this);
                }
                break;
            case 510003:
                String[] viewOptions = new String[] {"\u67e5\u770b"};
                WindowManager.getInstance().showStrings(viewOptions, this);
                break;
            // The three buttons each set waiting and send 1093 with their own second byte;
            // refresh, run from onPacket, then shows the new state.
            case 510004:
                game.work.main.GameCanvas.setWaiting(true, false);
                PacketBuilder.sendByte(1093, (byte) 2);
                break;
            case 510005:
                game.work.main.GameCanvas.setWaiting(true, false);
                PacketBuilder.sendByte(1093, (byte) 3);
                break;
            case 510006:
                game.work.main.GameCanvas.setWaiting(true, false);
                PacketBuilder.sendByte(1093, (byte) 4);
        }
    }
}

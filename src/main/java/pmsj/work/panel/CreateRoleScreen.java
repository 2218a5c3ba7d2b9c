/*
 * Runs the role-creation screen. Three selector rows pick a group, a sub-list and a value out of
 * dataTable. Each change goes through refreshSelection, which derives an index from the chosen
 * value and copies that index's entries from the seven stat tables into the MapUtil preview. The
 * arrow buttons, handled in onChildDetached, and the keys checked in shouldSuppressKey call the
 * same step methods, so both inputs keep groupIndex, subIndex and itemIndex in the same ranges.
 * init must run before any selection change, because it fetches the selector widgets that
 * refreshSelection and the step methods write to.
 */
package pmsj.work.panel;

import javax.microedition.lcdui.Graphics;
import pmsj.work.data.Sprite;
import pmsj.work.data.Colors;
import pmsj.work.items.MapUtil;
import game.work.main.Dispatcher;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextEditor;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;
import core.util.ByteValue;
import engine.util.PaintUtil;
import core.util.ShortValue;
import core.util.StringValue;
import core.util.Timer;

public final class CreateRoleScreen extends Screen {
    /**
     * Raw value from dataTable for the current choice; its remainder by 11100 indexes the stat
     * tables and is sent as the role byte on confirm.
     */
    private int selectedSlot;
    private ItemSlot groupSelector;
    private ItemSlot subSelector;
    private ItemSlot itemSelector;
    private TextEditor nameField;
    /**
     * Per-sub-list names from the last kind-4 packet, null before one arrives and after close;
     * when set, refreshSelection shows names[subIndex] in the name field.
     */
    private String[] names;
    private final int idTitleBg = 354001;
    private final int idTitleLabel = 354002;
    private final int idRaceLabel = 354003;
    private final int idPrevGroup = 354004;
    private final int idNextGroup = 354005;
    private final int idGroupLabel = 354006;
    private final int idPrevSub = 354007;
    private final int idNextSub = 354008;
    private final int idSubLabel = 354009;
    private final int idPrevItem = 354010;
    private final int idNextItem = 354011;
    private final int idItemLabel = 354012;
    private final int idInfoLabel = 354013;
    private final int idInfoPanel = 354014;
    private final int idNameInput = 354015;
    private final int idConfirm = 354016;
    private final int idCancel = 354017;
    private final int idExit = 354018;
    /**
     * Preview model that receives the stat values and the animation frame; init overlays its icon
     * on widget 354013.
     */
    private MapUtil info;
    /**
     * Cursor into dataTable: groupIndex picks the outer array, subIndex the middle one and
     * itemIndex the value; subIndex starts at 1, the second sub-list.
     */
    private int groupIndex;
    private int subIndex;
    private int itemIndex;
    /**
     * Drives the preview frame changes in onUpdate.
     */
    private Timer anim;
    private final byte MAX = 5;
    /**
     * Seven parallel tables of 24 entries each, indexed by selectedSlot % 11100; every value in
     * dataTable lies between 11100 and 11123, so the index stays within 0 to 23.
     */
    private byte[] statA;
    private byte[] statB;
    private byte[] statC;
    private byte[] statD;
    private byte[] statE;
    private byte[] statF;
    private byte[] statG;
    /**
     * Image id per group, applied to the preview only while groupIndex is below
     * Colors.groupNames.length.
     */
    private final int[] idTable;
    /**
     * Three groups with two sub-lists each; the first group's second sub-list holds five values
     * and every other sub-list holds three.
     */
    private int[][][] dataTable;

    public CreateRoleScreen() {
        this.info = new MapUtil(0, (byte)1, 100000, 0, false);
        this.groupIndex = 0;
        this.subIndex = 1;
        this.itemIndex = 0;
        this.anim = new Timer(1000);
        this.statA = new byte[] { 2, 16, 7, 28, 7, 18, 3, 15, 2, 15, 7, 14, 8, 15, 3, 11, 17, 28, 2, 16, 7, 28, 7, 18 };
        this.statB = new byte[] { 7, 7, 3, 25, 3, 25, 4, 22, 2, 22, 3, 23, 2, 22, 4, 1, 5, 25, 7, 7, 3, 25, 3, 25 };
        this.statC = new byte[] { 16, 14, 17, 41, 2, 9, 4, 13, 17, 7, 17, 9, 5, 13, 4, 9, 6, 41, 16, 14, 17, 41, 2, 9 };
        this.statD = new byte[] { 3, 0, 10, 49, 4, 6, 8, 10, 9, 4, 10, 0, 5, 10, 8, 0, 6, 49, 3, 0, 10, 49, 4, 6 };
        this.statE = new byte[] { 3, 6, 4, 16, 7, 5, 0, 4, 9, 7, 4, 1, 9, 4, 9, 6, 1, 16, 3, 6, 4, 16, 7, 5 };
        this.statF = new byte[] { 4, 21, 1, 46, 1, 9, 7, 1, 27, 1, 1, 5, 4, 1, 7, 22, 8, 46, 4, 21, 1, 46, 1, 9 };
        this.statG = new byte[] { 2, 1, 7, 3, 5, 3, 4, 7, 9, 5, 7, 6, 6, 7, 4, 9, 3, 3, 2, 1, 7, 3, 5, 3 };
        this.idTable = new int[] { 240004, 260004, 250004 };
        this.dataTable = new int[][][] { { { 11100, 11102, 11104 }, { 11119, 11123, 11101, 11103, 11105 } }, { { 11106, 11108, 11110 }, { 11107, 11109, 11111 } }, { { 11112, 11114, 11116 }, { 11113, 11115, 11117 } } };
    }

    // Rejects names containing a reserved marker and tells the user why
    private static boolean isNameAllowed(final String text, final String key) {
        // Plain substring search, so the marker is refused anywhere in the name; each failed check
        // shows its own label.
        if (text.indexOf(key) != -1) {
            WindowManager.getInstance().createLabel("名字不能含 " + key);
            return false;
        }
        return true;
    }

    /**
     * Steps the group cursor back one, wrapping from 0 to the last group (0 becomes 2 with three
     * groups), resets itemIndex, swaps the group icon frame and refreshes. subIndex is kept as is,
     * which stays valid because every group has two sub-lists.
     */
    private void findFocusable() {
        final int length = this.dataTable.length;
        if (--this.groupIndex < 0) {
            this.groupIndex = length - 1;
        }
        // Keeps the result in range even if groupIndex started past the end: 5 minus one gives 4,
        // and 4 % 3 gives 1.
        this.groupIndex %= length;
        this.itemIndex = 0;
        this.groupSelector.setIconWithDefault(new Sprite(823225, this.groupIndex));
        this.refreshSelection();
    }

    /**
     * Steps the sub-list cursor back inside the current group with wrap-around; itemIndex is kept
     * and refreshSelection clamps it if the new sub-list is shorter.
     */
    private void selectPrevSub() {
        final int length = this.dataTable[this.groupIndex].length;
        if (--this.subIndex < 0) {
            this.subIndex = length - 1;
        }
        this.subIndex %= length;
        this.subSelector.setIconWithDefault(new Sprite(753325, this.subIndex));
        this.refreshSelection();
    }

    /**
     * Steps the value cursor back, wrapping from 0 to the last value of the current sub-list.
     */
    private void selectPrevItem() {
        final int length = this.dataTable[this.groupIndex][this.subIndex].length;
        if (--this.itemIndex < 0) {
            this.itemIndex = length - 1;
        }
        this.itemIndex %= length;
        this.refreshSelection();
    }

    /**
     * Forward counterpart of findFocusable: wraps past the last group to 0 and resets itemIndex,
     * so the first value of the new group's sub-list is shown.
     */
    private void selectNextGroup() {
        final int length = this.dataTable.length;
        if (++this.groupIndex >= length) {
            this.groupIndex = 0;
        }
        this.itemIndex = 0;
        this.groupSelector.setIconWithDefault(new Sprite(823225, this.groupIndex));
        this.refreshSelection();
    }

    /**
     * Moves to the next sub-list, wrapping to 0, and updates the sub-list icon frame.
     */
    private void selectNextSub() {
        final int length = this.dataTable[this.groupIndex].length;
        if (++this.subIndex >= length) {
            this.subIndex = 0;
        }
        this.subSelector.setIconWithDefault(new Sprite(753325, this.subIndex));
        this.refreshSelection();
    }

    /**
     * Moves to the next value in the current sub-list, wrapping to 0 after the last.
     */
    private void selectNextItem() {
        final int length = this.dataTable[this.groupIndex][this.subIndex].length;
        if (++this.itemIndex >= length) {
            this.itemIndex = 0;
        }
        this.refreshSelection();
    }

    /**
     * Central update after any cursor change: clamps itemIndex, reads the chosen value, and pushes
     * its derived index, stats, group image and captions into the preview and widgets.
     */
    private void refreshSelection() {
        final int length = this.dataTable[this.groupIndex][this.subIndex].length;
        // A sub-list switch can leave itemIndex past the end, for example value 4 in the
        // five-value list followed by a move to a three-value list; the index is pulled back to 2
        // here.
        if (length <= this.itemIndex) {
            this.itemIndex = length - 1;
        }
        this.selectedSlot = this.dataTable[this.groupIndex][this.subIndex][this.itemIndex];
        // Index into the per-role stat tables
        final int n = this.selectedSlot % 11100;
        // Rebuilds the value from the index for the icon: 11119 gives n = 19 and Sprite(11119).
        this.itemSelector.setIconWithDefault(new Sprite(n + 11100));
        this.info.setCharType(n);
        this.info.setCharIndex(n);
        this.info.setStatA(this.statA[n]);
        this.info.setStatB(this.statB[n]);
        this.info.setStatC(this.statC[n]);
        this.info.setStatD(this.statD[n]);
        this.info.setStatE(this.statE[n]);
        this.info.setStatF(this.statF[n]);
        this.info.setStatG(this.statG[n]);
        // Both guards compare against Colors.groupNames.length, so a group beyond that list keeps
        // the previous image and caption.
        if (this.groupIndex < Colors.groupNames.length) {
            this.info.setImageId(this.idTable[this.groupIndex]);
        }
        if (this.groupIndex < Colors.groupNames.length) {
            this.findWidget(354017).setCaption(Colors.groupNames[this.groupIndex]);
        }
        // Until a kind-4 packet has filled names, the name field keeps whatever text it already
        // has.
        if (this.names != null) {
            this.nameField.setCaption(this.names[this.subIndex]);
        }
    }

    @Override
    protected final void onClose() {
        // Dropping the names means a later opening does not overwrite the name field until a fresh
        // kind-4 packet arrives.
        this.names = null;
    }

    @Override
    public final void onPacket(final PacketBuilder packetBuilder) {
        // The entry count comes from the current group's sub-list count, so the message is read as
        // one string per sub-list.
        final int length = this.dataTable[this.groupIndex].length;
        switch (packetBuilder.getShort(0)) {
            case 4: {
                this.names = new String[length];
                // Strings start at field 1 because field 0 holds the message kind; with two
                // sub-lists, fields 1 and 2 fill names[0] and names[1].
                int n = 1;
                for (byte b = 0; b < length; b = (byte)(b + 1), ++n) {
                    this.names[b] = packetBuilder.getString(n);
                }
                // subIndex is below length here because both come from the same group.
                this.nameField.setCaption(this.names[this.subIndex]);
                break;
            }
        }
    }

    @Override
    protected final void onChildDetached(final Widget widget) {
        // Arrow widgets step the cursors, 354016 confirms and 354018 sends a kind-4 request; any
        // other id is ignored.
        switch (widget.index) {
            case 354004: {
                this.findFocusable();
                break;
            }
            case 354005: {
                this.selectNextGroup();
                break;
            }
            case 354007: {
                this.selectPrevSub();
                break;
            }
            case 354008: {
                this.selectNextSub();
                break;
            }
            case 354010: {
                this.selectPrevItem();
                break;
            }
            case 354011: {
                this.selectNextItem();
                break;
            }
            case 354016: {
                final String b = this.nameField.getCaption();
                // An empty name shows a prompt label instead of sending anything.
                if (b.length() > 0) {
                    // The markers are checked in turn, and the first one found shows its label and
                    // stops the remaining checks.
                    if (isNameAllowed(b, "[PM]")) {
                        if (isNameAllowed(b, "[GM]")) {
                            if (isNameAllowed(b, "|")) {
                                if (isNameAllowed(b, "*")) {
                                    if (isNameAllowed(b, "#")) {
                                        // The page under id 14 supplies the slot byte. Without
                                        // that page, the request goes out with slot 0 only when
                                        // Dispatcher reports the pending flag; otherwise nothing
                                        // is sent.
                                        final RoleSelectPage roleSelectPage = (RoleSelectPage)WindowManager.getInstance().findById(14);
                                        if (roleSelectPage != null) {
                                            final byte i = roleSelectPage.getSelectedIndex();
                                            // Fields sent: kind 2, the name, the derived role
                                            // index from 0 to 23, the selected slot, then fixed
                                            // values and Colors.clientCode.
                                            PacketBuilder.sendEightRefs(1080, new ShortValue((short)2), new StringValue(b), new ByteValue((byte)(this.selectedSlot % 11100)), new ByteValue(i), new ByteValue((byte)0), new ByteValue((byte)53), new ShortValue((short)1406), new ShortValue(Colors.clientCode));
                                            GameCanvas.setWaiting(false, true);
                                        }
                                        else if (Dispatcher.isPending(Dispatcher.pendingFlag)) {
                                            PacketBuilder.sendEightRefs(1080, new ShortValue((short)2), new StringValue(b), new ByteValue((byte)(this.selectedSlot % 11100)), new ByteValue((byte)0), new ByteValue((byte)0), new ByteValue((byte)53), new ShortValue((short)1406), new ShortValue(Colors.clientCode));
                                            GameCanvas.setWaiting(false, true);
                                            // The pending flag is cleared only on this path, after
                                            // the request has been sent.
                                            Dispatcher.clearPending(Dispatcher.pendingFlag);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    WindowManager.getInstance().createLabel("请输入昵称：");
                }
                break;
            }
            case 354018: {
                // Sends kind 4 on channel 1080 and puts the canvas into its waiting state.
                PacketBuilder.sendShort(1080, (short)4);
                GameCanvas.setWaiting(true, false);
                break;
            }
        }
    }

    @Override
    protected final void init() {
        this.setTitle("创建角色");
        this.setText("OK键/左键选择角色");
        // Sets up the three arrow pairs, three ids apart: 354004, 354007 and 354010 step backward
        // and 354005, 354008 and 354011 step forward, matching the cases in onChildDetached.
        for (byte b = 0; b < 3; ++b) {
            final ItemSlot itemSlot = (ItemSlot)this.findWidget(354004 + b * 3);
            itemSlot.setIconWithDefault(new Sprite(762835, 0));
            itemSlot.addFlags(1 << 19);
            final ItemSlot itemSlot2 = (ItemSlot)this.findWidget(354005 + b * 3);
            itemSlot2.addFlags(1 << 19);
            // The forward arrow gets the same sprite through setEquipped with mode 2 instead of a
            // plain icon.
            itemSlot2.setEquipped(new Sprite(762835, 0), (byte)2);
        }
        (this.nameField = (TextEditor)this.findWidget(354015)).setMaxLength(5);
        (this.groupSelector = (ItemSlot)this.findWidget(354006)).setIconWithDefault(new Sprite(823225, this.groupIndex));
        // Flag 2048 is set on all three selector slots, the same ids that shouldSuppressKey and
        // paintChildren treat as selector rows.
        this.groupSelector.addFlags(2048);
        (this.subSelector = (ItemSlot)this.findWidget(354009)).setIconWithDefault(new Sprite(753325, this.subIndex));
        this.subSelector.addFlags(2048);
        (this.itemSelector = (ItemSlot)this.findWidget(354012)).addFlags(2048);
        ((ItemSlot)this.findWidget(354018)).setAltIcon(new Sprite(6053535, 0), (byte)0);
        ((ItemSlot)this.findWidget(354013)).setOverlay(this.info.getIcon());
        // Fills the preview and captions for the starting cursor (group 0, sub-list 1, value 0)
        // once the widgets above are fetched.
        this.refreshSelection();
        // Focus starts on the confirm button.
        this.selectById(354016);
    }

    @Override
    protected final void paintChildren(final Graphics graphics, final int n, final int n2) {
        // The border runs from x = 5 to the right edge of 354005 and is that widget's height plus
        // 10; only its top depends on the focused row.
        final Widget widget = this.findWidget(354005);
        final int n3 = widget.posY - 5;
        final int n4 = widget.height + 10;
        final int rightEdge = widget.getRightEdge();
        final int focusIndex = this.getFocusIndex();
        // Drawn before super.paintChildren so the children paint on top of the border.
        if (focusIndex == 354006) {
            PaintUtil.drawBorder(graphics, 5, n3, rightEdge, n4, Colors.BORDER_COLOR, 16777215, 16777215);
        }
        else if (focusIndex == 354009) {
            PaintUtil.drawBorder(graphics, 5, this.findWidget(354002).posY - 5, rightEdge, n4, Colors.BORDER_COLOR, 16777215, 16777215);
        }
        else if (focusIndex == 354012) {
            PaintUtil.drawBorder(graphics, 5, this.findWidget(354003).posY - 5, rightEdge, n4, Colors.BORDER_COLOR, 16777215, 16777215);
        }
        super.paintChildren(graphics, n, n2);
    }

    @Override
    protected final void onUpdate() {
        // Advances the preview frame through 0 to 3 each time the timer reports expiry.
        if (this.anim.isExpired()) {
            this.info.setFrame((this.info.frame + 1) % 4);
            this.info.refreshFrame();
        }
    }

    @Override
    protected final void onBackKey() {
        // When the parent is the main menu, backing out resets Dispatcher.status, blocks the
        // calling thread for one second and restarts the dispatcher; an interrupt during the pause
        // is ignored. Other parents get the default back handling.
        if (this.parent2 instanceof MainMenuPage) {
            Dispatcher.status = 0;
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException ex) {}
            Dispatcher.start("");
        }
        else {
            super.onBackKey();
        }
    }

    @Override
    protected final boolean shouldSuppressKey(final int n) {
        // Only the three selector rows take the keys at Colors.KEY_CODES[2] and [3]: index 2 steps
        // the focused row's cursor backward and index 3 steps it forward. Returning true marks the
        // key as handled, and any other focus or key returns false.
        final int focusIndex = this.getFocusIndex();
        if (focusIndex == 354006 || focusIndex == 354009 || focusIndex == 354012) {
            if (Colors.KEY_CODES[2] == n) {
                if (focusIndex == 354006) {
                    this.findFocusable();
                }
                else if (focusIndex == 354009) {
                    this.selectPrevSub();
                }
                else if (focusIndex == 354012) {
                    this.selectPrevItem();
                }
                return true;
            }
            if (Colors.KEY_CODES[3] == n) {
                if (focusIndex == 354006) {
                    this.selectNextGroup();
                }
                else if (focusIndex == 354009) {
                    this.selectNextSub();
                }
                else if (focusIndex == 354012) {
                    this.selectNextItem();
                }
                return true;
            }
        }
        return false;
    }
}

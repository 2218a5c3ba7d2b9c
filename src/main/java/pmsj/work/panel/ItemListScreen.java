/*
 * Shows a list screen filled from server messages. onPacket reads eight-field records into a text
 * panel, a left entry list and an optional input field, and a record of type 100 lays them out.
 * updateEntries later fills a second list and numbers its shortcut keys after the left list's.
 * Entries are three-Pair arrays whose first Pair holds the id sent back when the entry is chosen
 * in onChildDetached.
 */
package pmsj.work.panel;

import java.util.Vector;
import pmsj.work.data.TextLayout;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.Player;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextEditor;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import core.util.ByteValue;
import core.util.Pair;
import engine.util.PaintUtil;
import core.util.StringValue;

public final class ItemListScreen extends Screen {
    private TextPanel leftList;
    private TextPanel rightList;
    private TextEditor inputField;
    /**
     * Map id from field 0 of the last onPacket call; 0 skips the title lookup, and the value is
     * sent along with right-list choices.
     */
    private int mapId;
    /**
     * Makes the title panel widening run only once.
     */
    private boolean initialized;
    private final int idLeftList = 6001;
    private final int idTitle = 6004;
    private final int idInputField = 6005;
    private final int idLeftBtn = 6006;
    private final int idRightBtn = 6007;
    private final int idLeftSub = 6008;
    private final int idRightSub = 6009;
    /**
     * Left-list entries from record types 2 and 3, kept in arrival order so a list selection index
     * maps straight to its entry.
     */
    private Vector entries;
    /**
     * Right-list entries appended by updateEntries; nothing here clears them, so repeated calls
     * add to the list.
     */
    private Vector newEntries;

    public ItemListScreen() {
        this.entries = new Vector(5);
        this.newEntries = new Vector();
    }

    /**
     * Returns the id in the first Pair of entry n, or -1 when n is past the end; the selection
     * handler treats -1 as no choice.
     */
    private static int getIdAt(final Vector vector, final int n) {
        if (n >= vector.size()) {
            return -1;
        }
        return ((Pair[])vector.elementAt(n))[0].intValue();
    }

    /**
     * Writes one line per entry, made of the icon from array[2] and the text from array[1]; an
     * empty vector hides the panel instead.
     */
    private void fillList(final TextPanel textPanel, final Vector vector, final int n) {
        final int size = vector.size();
        if (size <= 0) {
            textPanel.setVisible(false);
        }
        else {
            for (int i = 0; i < size; ++i) {
                final Pair[] array = (Pair[])vector.elementAt(i);
                final StringBuffer sb = new StringBuffer();
                // Only the first entries get a numbered shortcut key
                if (n + i <= 18) {
                    // Keys run from n and numbers from n - 9: with base 10, entry 0 gets number 1
                    // and key 10, entry 8 gets number 9 and key 18, and entry 9 gets no shortcut.
                    sb.append(TextLayout.formatId(5880912, n + i - 10 + 1));
                    this.addChild(n + i, textPanel);
                }
                sb.append(TextLayout.formatId(911613, array[2].intValue())).append(array[1].toString());
                textPanel.addLine(sb.toString());
            }
            // A single spacer follows the last line.
            textPanel.appendSpacer();
        }
    }

    @Override
    public final void onPacket(final PacketBuilder packetBuilder) {
        this.mapId = packetBuilder.getIntField(0);
        // On the first packet with map id 0, the title panel takes the space to its left: its left
        // edge moves to widget 6001's x and its width grows by the same amount, so its right edge
        // stays put.
        if (this.mapId == 0 && !this.initialized) {
            this.initialized = true;
            final short left = this.findWidget(6001).posX;
            final Widget widget = this.findWidget(6004);
            final int n = widget.posX - left;
            widget.posX = left;
            widget.width += n;
        }
        // Record count; record i starts at field i * 8 + 2 and keeps its type at offset 5, so the
        // type of record 1 is field 15.
        final byte value = packetBuilder.getByte(1);
        for (int i = 0; i < value; ++i) {
            switch (packetBuilder.getByte(i * 8 + 2 + 5)) {
                case 1: {
                    final StringBuffer formatText = PaintUtil.formatText((StringValue)packetBuilder.getRef(i * 8 + 2 + 6), null);
                    ((TextPanel)this.findWidget(6004)).addLine(formatText.toString());
                    break;
                }
                case 2: {
                    // Entries keep the id from offset 4, the text from offset 6 and the icon index
                    // from offset 7, the layout that fillList and getIdAt read.
                    final Pair[] array = { packetBuilder.getRef(i * 8 + 2 + 4), packetBuilder.getRef(i * 8 + 2 + 6), packetBuilder.getRef(i * 8 + 2 + 7) };
                    this.entries.addElement(array);
                    break;
                }
                case 3: {
                    this.inputField.setVisible(true);
                    final short maxLength = packetBuilder.getShort(i * 8 + 2 + 3);
                    // A limit of zero or less keeps the field's current maximum length.
                    if (maxLength > 0) {
                        this.inputField.setMaxLength(maxLength);
                    }
                    final Pair[] array2 = { packetBuilder.getRef(i * 8 + 2 + 4), packetBuilder.getRef(i * 8 + 2 + 6), packetBuilder.getRef(i * 8 + 2 + 7) };
                    this.entries.addElement(array2);
                    break;
                }
                // Type 100 lays out every entry gathered so far, including those from earlier
                // packets.
                case 100: {
                    if (this.mapId != 0) {
                        final LevelInfo levelInfo = Player.getInstance().getLevelInfo(this.mapId);
                        if (levelInfo != null) {
                            this.setTitle(levelInfo.getName());
                            ((ItemSlot)this.findWidget(6001)).setIconWithDefault(levelInfo.getPortrait());
                        }
                    }
                    // Left-list shortcut keys start at 10.
                    this.fillList(this.leftList, this.entries, 10);
                    final TextPanel textPanel = (TextPanel)this.findWidget(6004);
                    textPanel.appendSpacer();
                    final Widget widget3 = this.findWidget(6008);
                    // Widget 6008 is placed two pixels below whichever is lower, the text panel or
                    // widget 6001.
                    int bottomEdge = textPanel.getBottomEdge();
                    final int n = this.findWidget(6001).getBottomEdge();
                    if (bottomEdge < n) {
                        bottomEdge = n;
                    }
                    widget3.posY = (short)(bottomEdge + 2);
                    this.relayoutItems();
                    this.fitToContent();
                    break;
                }
            }
        }
    }

    public final void updateEntries(final PacketBuilder packetBuilder) {
        // Entry count sits at int field 2; each entry is three Pairs read from field i * 3 + 3, so
        // entry 1 starts at field 6.
        final int intField = packetBuilder.getIntField(2);
        if (intField > 0) {
            this.rightList.setVisible(true);
            for (int i = 0; i < intField; ++i) {
                final Pair[] pairs = PaintUtil.readPairs(3, i * 3 + 3, packetBuilder);
                this.newEntries.addElement(pairs);
            }
            if (this.newEntries.size() > 0) {
                // Keys continue after the left list. With four left entries the right list starts
                // at key 14, so its first five entries get numbers 5 to 9 and the rest get none.
                this.rightList.setKeyBase(this.entries.size() + 10);
                this.fillList(this.rightList, this.newEntries, this.entries.size() + 10);
                // With no left entries, focus moves straight to the right list.
                if (this.entries.size() == 0) {
                    this.selectById(6007);
                }
            }
            int n = this.findWidget(6009).posY;
            // The right list is placed 10 pixels below widget 6009 only while it is visible.
            if (this.rightList.isVisible()) {
                this.rightList.posY = (short)(n + 10);
            }
            this.fitToContent();
        }
    }

    @Override
    protected final void init() {
        this.addFlag((byte)4);
        this.leftList = (TextPanel)this.findWidget(6006);
        this.rightList = (TextPanel)this.findWidget(6007);
        this.leftList.addFlags(8);
        this.rightList.addFlags(8);
        this.inputField = (TextEditor)this.findWidget(6005);
        // Widgets 6008 and 6009 are flagged and placed in the focus order ahead of their lists:
        // 6008, input field, left list, 6009, right list.
        this.findWidget(6008).addFlags(2);
        this.findWidget(6009).addFlags(2);
        this.addFocusable(this.findWidget(6008));
        this.addFocusable(this.inputField);
        this.addFocusable(this.leftList);
        this.addFocusable(this.findWidget(6009));
        this.addFocusable(this.rightList);
    }

    @Override
    protected final void onChildDetached(final Widget widget) {
        switch (widget.index) {
            case 6006: {
                // The left list sends the entry id, the byte 101 and the input text, which stays
                // empty while the field is hidden.
                final int n = getIdAt(this.entries, this.leftList.getSelectedIndex());
                if (n >= 0) {
                    String s = "";
                    if (this.inputField.isVisible()) {
                        s = this.inputField.getCaption().toString();
                    }
                    PacketBuilder.sendThreeRefs(2032, new ByteValue((byte)n), new ByteValue((byte)101), new StringValue(s));
                    GameCanvas.setWaiting(true, false);
                    break;
                }
                break;
            }
            default: {
                return;
            }
            case 6007: {
                // The right list sends kind 11 with the entry id and the current map id.
                final int n2 = getIdAt(this.newEntries, this.rightList.getSelectedIndex());
                if (n2 >= 0) {
                    PacketBuilder.sendByteTwoInts(1403, (byte)11, n2, this.mapId);
                    GameCanvas.setWaiting(true, false);
                }
                break;
            }
        }
        // Both list cases reach this point even when no entry was chosen; other widgets return
        // above without closing the screen.
        this.dismiss();
    }

    @Override
    public final void onShow() {
        // Children are laid out side by side each time the screen is shown.
        this.layoutHorizontally();
    }
}

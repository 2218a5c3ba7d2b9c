/*
 * Shows server-defined activity tabs, each with a two-column list, plus a details menu. setValue
 * sends sub-code 0 and a first page request on opcode 1061. The sub-code 0 reply names the tabs
 * and allocates the per-tab arrays. Sub-code 1 merges page rows by field 0, and sub-code 2 caches
 * detail text by row id and opens it in window 9. Once a tab has had a page reply, tab switches
 * redraw it from the cache, and focusing the list asks for more rows.
 */
package pmsj.work.panel;

import core.util.ServerInfo;
import java.util.Vector;
import pmsj.work.data.PairEnumerator;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class ActivityPanel extends Screen {
    /**
     * Per-tab value from byte 2 of a page reply; findFocusable passes it to pager.setTotal when it
     * is above zero.
     */
    private int[] requiredScores;
    /**
     * Set once a tab has received a page; onChildAttached then redraws from rowLists instead of
     * requesting.
     */
    private boolean[] claimedFlags;
    /**
     * Created on the first detail reply; maps a row's field 0 to its text so later menu picks need
     * no request.
     */
    private PairEnumerator detailCache;
    private TextPanel detailList;
    private ItemList tabSelector;
    private Vector[] rowLists;
    private Pager pager;

    private final int idTabSelector = 322001;
    private final int idRowLists = 322002;
    private final int idDetailList = 322003;
    private final int idPager = 322004;

    private final byte tabZero = 0;
    private final byte tabOne = 1;
    private final byte tabTwo = 2;

    private void addRow(ServerInfo info) {
        this.detailList.addLine(info.getString(1));
        this.detailList.replaceLastItem(info.getString(2));
    }

    /**
     * Matches rows by field 0 only; a row that differs in other fields still counts as present.
     */
    private static boolean containsRow(Vector vector, ServerInfo info) {
        int size = vector.size();
        boolean found;
        for (int i = 0; i < size; i++) {
            ServerInfo existing = (ServerInfo) vector.elementAt(i);
            if (info.getInt(0) == existing.getInt(0)) {
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }

    /**
     * Opens window 9 with the text as one line; nothing is shown if the window manager returns
     * null.
     */
    private static void parseTextLines(String s) {
        MessagePanel messagePanel = (MessagePanel) WindowManager.getInstance().getOrCreateWindow(9);
        if (messagePanel != null) {
            messagePanel.setTitle("详情内容");
            messagePanel.showLines(new String[]{s});
        }
    }

    private void findFocusable() {
        int i = this.requiredScores[currentTab()];
        if (i > 0) {
            this.pager.setTotal(i);
        }
    }

    private boolean needsMoreRows() {
        int size = currentRows().size();
        return size == 0 ? true : this.pager.isVisible(size);
    }

    private int currentTab() {
        return this.tabSelector == null ? 0 : this.tabSelector.getCursor();
    }

    private Vector currentRows() {
        return this.rowLists[currentTab()];
    }

    private void requestPage() {
        // Sub-code 1 followed by tab, page count and page size, each cast to byte.
        PacketBuilder.sendFourBytes(1061, (byte) 1, (byte) currentTab(),
                (byte) this.pager.getPageCount(), (byte) this.pager.getPageSize());
        GameCanvas.setWaiting(true, false);
    }

    @Override
    public final void onPacket(PacketBuilder packet) {
        switch (packet.getByte(0)) {
            // Tab list: string 1 is the title, byte 2 is the tab count and the names follow from
            // index 3, so a count of 3 reads strings 3, 4 and 5. The per-tab arrays are allocated
            // anew here, so a repeated reply drops earlier rows.
            case 0: {
                setTitle(packet.getString(1));
                byte count = packet.getByte(2);
                String[] names = new String[count];
                int i1 = 3;
                for (int i2 = 0; i2 < count; i1++) {
                    names[i2] = packet.getString(i1);
                    i2++;
                }
                this.tabSelector.setItems(names);
                this.tabSelector.setItemSize(this.tabSelector.width / names.length, this.tabSelector.height);
                this.tabSelector.enableBadges();
                this.detailList.setListener(this.tabSelector);
                for (int i3 = 0; i3 < this.tabSelector.getItemCount(); i3++) {
                    addChild(i3 + 10, this.tabSelector);
                }
                int tabCount;
                if (this.tabSelector == null) {
                    tabCount = 1;
                } else {
                    tabCount = this.tabSelector.getItemCount();
                }
                this.rowLists = new Vector[tabCount];
                for (int i4 = 0; i4 < this.rowLists.length; i4++) {
                    this.rowLists[i4] = new Vector();
                }
                this.claimedFlags = new boolean[tabCount];
                this.requiredScores = new int[tabCount];
                break;
            }
            case 1: {
                byte tab = packet.getByte(1);
                byte required = packet.getByte(2);
                byte count = packet.getByte(3);
                int rowSize;
                if (count > 0) {
                    // Four header values, then count rows of equal length; 25 values with 3 rows
                    // gives rows of 7.
                    rowSize = (packet.values.size() - 4) / count;
                } else {
                    rowSize = 0;
                }
                Vector vector = this.rowLists[tab];
                int active = currentTab();
                for (int i = 0; i < count; i++) {
                    ServerInfo info = packet.copyRange(rowSize, 4 + i * rowSize);
                    // Known rows are skipped, and only the visible tab's rows are drawn now; the
                    // others wait for a tab switch.
                    if (!containsRow(vector, info)) {
                        vector.addElement(info);
                        if (active == tab) {
                            addRow(info);
                        }
                    }
                }
                this.requiredScores[tab] = required;
                findFocusable();
                this.claimedFlags[tab] = true;
                break;
            }
            case 2: {
                // Detail reply: int 1 is the row id and string 2 is the text, which is cached
                // before it is shown.
                if (this.detailCache == null) {
                    this.detailCache = new PairEnumerator();
                }
                this.detailCache.put(packet.getIntValue(1), packet.getString(2));
                parseTextLines(packet.getString(2));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final boolean onMenuSelect(String s) {
        if (s.equals("详情内容")) {
            Vector vector = currentRows();
            int selected = this.detailList.getSelectedIndex();
            if (selected < vector.size()) {
                int key = ((ServerInfo) vector.elementAt(selected)).getInt(0);
                // Uses the cache when the id is in it; otherwise sends sub-code 2 with the id, and
                // the reply arrives in onPacket.
                if (this.detailCache == null || !this.detailCache.containsKey(key)) {
                    PacketBuilder.sendByteAndInt(1061, (byte) 2, key);
                    GameCanvas.setWaiting(false, true);
                } else {
                    parseTextLines((String) this.detailCache.get(key));
                }
            }
        }
        return true;
    }

    @Override
    protected final void onChildAttached(Widget widget) {
        if (widget.index == 322001) {
            this.detailList.reset();
            findFocusable();
            // A tab that has never had a reply is requested when needsMoreRows agrees; otherwise
            // its cached rows are redrawn.
            if (needsMoreRows() && !this.claimedFlags[currentTab()]) {
                requestPage();
            } else {
                this.detailList.reset();
                Vector vector = currentRows();
                for (int i = 0; i < vector.size(); i++) {
                    addRow((ServerInfo) vector.elementAt(i));
                }
                findFocusable();
            }
        }
    }

    @Override
    protected final void init() {
        this.detailList = (TextPanel) findWidget(idDetailList);
        this.detailList.addFlags(2);
        // The widget at idPager is hidden and its height is given to the list.
        TextPanel hidden = (TextPanel) findWidget(idPager);
        hidden.setVisible(false);
        this.detailList.setHeight(this.detailList.height + hidden.height);
        TextPanel titleLabel = (TextPanel) findWidget(idRowLists);
        titleLabel.addLine("活动名称");
        titleLabel.replaceLastItem("时间");
        this.tabSelector = (ItemList) findWidget(idTabSelector);
        this.tabSelector.addFlags(8912912);
        this.pager = this.detailList.getPager();
    }

    @Override
    protected final void onChildDetached(Widget widget) {
        // A list event opens the details menu only when the selection points at a cached row.
        if (idDetailList == widget.index) {
            Vector vector = currentRows();
            if (this.detailList.getSelectedIndex() < vector.size()) {
                WindowManager.getInstance().showStrings(new String[]{"详情内容"}, this);
            }
        }
    }

    @Override
    protected final void onChildFocused(Widget widget) {
        if (this.detailList == widget) {
            if (needsMoreRows()) {
                requestPage();
            }
        }
    }

    @Override
    public final void setValue(int idx) {
        super.setValue(idx);
        // Asks for the tab list, then sends a first page request before that list has arrived.
        PacketBuilder.sendByte(1061, (byte) 0);
        requestPage();
    }
}

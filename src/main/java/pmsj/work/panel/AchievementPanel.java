/*
 * Shows two tabs of server-sent rows, progress rows and reward rows, with a detail area for the
 * selected row and a claim action on reward rows. init sizes the per-tab caches and sends the
 * first page request. onPacket merges rows into tabRows by their field 0 and appends them to
 * listView only while their tab is showing; other sub-codes set the progress value, fill detail
 * text or change a row's field 4. A tab switch rebuilds listView from the cache, or requests a
 * page if the tab has never loaded. pageTimer delays the detail lookup in onUpdate after a
 * selection or reply.
 */
package pmsj.work.panel;

import core.util.ServerInfo;
import core.util.StringValue;
import core.util.Timer;
import java.util.Vector;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class AchievementPanel extends Screen {
    /**
     * Rows cached per tab index, each a ServerInfo copied from a page reply; sized to the tab
     * count in init and only ever added to, so tab switches can redraw without asking the server
     * again.
     */
    private Vector[] tabRows;
    private Pager pager;
    /**
     * Per-tab value from byte 2 of a page reply, passed to pager.setTotal by restorePage only when
     * it is above zero.
     */
    private int[] rowScroll;
    /**
     * Set once a page reply for that tab arrives; reloadTab then rebuilds from the cache instead
     * of requesting.
     */
    private boolean[] rowLoaded;
    /**
     * Set by sub-code 1; reward rows and the claim check compare it with a row's field 3.
     */
    private short progressValue;
    private TextPanel titleLabel;
    private TextPanel listView;
    private TextPanel detailLabel;
    private ItemList tabSelector;

    private final int idTabSelector = 322001;
    private final int idTitleLabel = 322002;
    private final int idListView = 322003;
    private final int idDetailLabel = 322004;

    private Timer pageTimer = new Timer();

    private final short pageSize = 200;

    private final byte modeBase = 0;
    private final byte modeActive = 1;
    private final byte modeIdle = 0;
    private final byte modeReady = 1;
    private final byte modeLocked = 0;
    private final byte modeAwarded = 1;
    private final byte modeSpecial = 2;
    private final byte modeAltA = 3;
    private final byte modeAltB = 4;
    private final byte modeAltC = 5;
    private final byte modeAltD = 6;

    private final byte stepZero = 0;
    private final byte stepOne = 1;
    private final byte stepTwo = 2;
    private final byte stepThree = 3;
    private final byte stepFour = 4;
    private final byte stepFive = 5;

    private final byte stepOneAlt = 1;
    private final byte stepZeroAlt = 0;

    /**
     * Adds one two-column progress row. The marker digit after '*' compares field 3 (current) with
     * field 4 (max). The first column holds the name and the count, and the second column holds
     * field 5. For current 3 and max 10 the marker is 9 and the first column reads '*9' + name +
     * three spaces + '3/10'; current 10 gives 5; zero, or above max, gives 0.
     */
    private void addProgressRow(ServerInfo info) {
        StringBuffer buffer = new StringBuffer();
        int current = info.getInt(3);
        int max = info.getInt(4);
        int marker;
        if(current == 0){
            marker = 0;
        }else if(current < max){
            marker = 9;
        }else if(current == max){
             marker = 5;
        }else{
             marker = 0;
        }
        buffer.append("*");
        buffer.append(marker);
        buffer.append(info.getString(2));
        buffer.append(' ');
        buffer.append(' ');
        buffer.append(' ');
        buffer.append(info.getInt(3));
        buffer.append("/");
        buffer.append(info.getInt(4));
        this.listView.addLine(buffer.toString());
        // The buffer is reused for the second column, so it has to be emptied first.
        buffer.setLength(0);
        StringBuffer text = buffer.append("*").append(marker)
                .append(info.getInt(5));
        this.listView.replaceLastItem(text.toString());
    }

    /**
     * Adds one reward row. The marker is 1 when field 4 equals 1; otherwise it is 3 when
     * progressValue reaches the field 3 requirement and 2 when it does not. With requirement 50,
     * progress 60 gives 3 and progress 40 gives 2; the second column shows the requirement.
     */
    private void addRewardRow(ServerInfo info) {
        StringBuffer buffer = new StringBuffer();
        int required = info.getInt(3);
        int marker;
        if (info.getInt(4) != 1) {
            if (this.progressValue >= required) {
                marker = 3;
            } else {
                marker = 2;
            }
        } else {
            marker = 1;
        }
        buffer.append("*");
        buffer.append(marker);
        buffer.append(info.getString(2));
        this.listView.addLine(buffer.toString());
        buffer.setLength(0);
        StringBuffer text = buffer.append("*").append(marker)
                .append(info.getInt(3));
        this.listView.replaceLastItem(text.toString());
    }

    /**
     * Writes the two column headings for the current tab; any tab other than 0 and 1 leaves the
     * header empty after the reset.
     */
    private void refreshHeader() {
        this.titleLabel.reset();
        int tab = this.tabSelector.getCursor();
        if (tab == 0) {
            StringBuffer buffer = new StringBuffer("成就类型").append(' ')
                    .append("(").append("次数").append(")");
            this.titleLabel.addLine(buffer.toString());
            this.titleLabel.replaceLastItem("单次成就");
        } else if (tab == 1) {
            this.titleLabel.addLine("奖励品");
            this.titleLabel.replaceLastItem("达到成就");
        }
    }

    /**
     * Clears listView and re-adds every cached row of the current tab with that tab's row builder;
     * used after a tab switch and after a row changes.
     */
    private void rebuildList() {
        this.listView.reset();
        int tab = this.tabSelector.getCursor();
        Vector rows = this.tabRows[tab];
        restorePage();
        for (int i = 0; i < rows.size(); i++) {
            ServerInfo info = (ServerInfo) rows.elementAt(i);
            if (tab == 0) {
                addProgressRow(info);
            } else if (tab == 1) {
                addRewardRow(info);
            }
        }
    }

    private void restorePage() {
        int scroll = this.rowScroll[this.tabSelector.getCursor()];
        if (scroll > 0) {
            this.pager.setTotal(scroll);
        }
    }

    /**
     * An empty tab always needs rows; otherwise pager.isVisible decides from the cached row count.
     */
    private boolean needsMoreRows() {
        int count = this.tabRows[currentTab()].size();
        return count == 0 ? true : this.pager.isVisible(count);
    }

    /**
     * Returns 0 while tabSelector is still null.
     */
    private int currentTab() {
        return this.tabSelector == null ? 0 : this.tabSelector.getCursor();
    }

    /**
     * Requests a page only when the tab has had no reply yet and needsMoreRows agrees; otherwise
     * it redraws from the cache. restorePage runs before and after, so the pager total follows the
     * tab being shown.
     */
    private void reloadTab() {
        restorePage();
        if (needsMoreRows() && !this.rowLoaded[this.tabSelector.getCursor()]) {
            requestPage();
        } else {
            rebuildList();
        }
        restorePage();
    }

    /**
     * Tab 0 uses sub-code 0 and tab 1 uses sub-code 3, each followed by page count, page size and
     * tab, all cast to byte. The reply returns under the same sub-code in onPacket. Waiting is set
     * even for a tab that sends nothing.
     */
    private void requestPage() {
        int tab = this.tabSelector.getCursor();
        if (tab == 0) {
            PacketBuilder.sendFourBytes(1073, (byte) 0,
                    (byte) this.pager.getPageCount(), (byte) this.pager.getPageSize(), (byte) tab);
        } else if (tab == 1) {
            PacketBuilder.sendFourBytes(1073, (byte) 3,
                    (byte) this.pager.getPageCount(), (byte) this.pager.getPageSize(), (byte) tab);
        }
        GameCanvas.setWaiting(true, false);
    }

    @Override
    public final void onPacket(PacketBuilder packet) {
        // Every branch ends by clearing the waiting state after the switch.
        switch (packet.getByte(0)) {
            case 0:
            // Page reply: byte 1 is the tab, byte 2 goes into rowScroll and byte 3 is the row
            // count, followed by count rows of equal length after four header values.
            case 3: {
                byte tab = packet.getByte(1);
                byte scroll = packet.getByte(2);
                byte count = packet.getByte(3);
                this.rowScroll[tab] = scroll;
                restorePage();
                int rowSize;
                if (count > 0) {
                    // Row length is the value count after the header, divided evenly. 25 values
                    // with 3 rows gives (25 - 4) / 3 = 7, so the rows start at 4, 11 and 18.
                    rowSize = (packet.values.size() - 4) / count;
                } else {
                    rowSize = 0;
                }
                Vector rows = this.tabRows[tab];
                int currentTab = currentTab();
                for (int j = 0; j < count; j++) {
                    ServerInfo info = packet.copyRange(rowSize, 4 + j * rowSize);
                    int size = rows.size();
                    int k = 0;
                    boolean found;
                    // Linear search for a cached row with the same field 0; a match means the row
                    // is already known and it is skipped, so repeated pages add no duplicates.
                    while (true) {
                        if (k >= size) {
                            found = false;
                            break;
                        }
                        ServerInfo existing = (ServerInfo) rows.elementAt(k);
                        if (info.getInt(0) == existing.getInt(0)) {
                            found = true;
                            break;
                        }
                        k++;
                    }
                    if (!found) {
                        rows.addElement(info);
                        // Rows for a tab that is not on screen are only cached; rebuildList shows
                        // them when that tab is opened.
                        if (currentTab == tab) {
                            if (currentTab == 0) {
                                addProgressRow(info);
                            } else if (currentTab == 1) {
                                addRewardRow(info);
                            }
                        }
                    }
                }
                // Marks the tab loaded and restarts the timer so onUpdate shows the detail for the
                // selected row.
                this.rowLoaded[tab] = true;
                this.pageTimer.start(200);
                break;
            }
            case 1:
                // Sub-code 1 carries the achievement value as a short and puts it into the title.
                this.progressValue = packet.getShort(1);
                setTitle("成就值：" + this.progressValue);
                break;
            case 2:
            // Detail reply: finds rows whose field 0 equals int 2 and stores string 3 in slot 6 on
            // tab 0 or slot 5 on tab 1, the same slots onUpdate reads. Restarting the timer lets
            // onUpdate show the newly filled text.
            case 5: {
                byte tab = packet.getByte(1);
                Vector rows = this.tabRows[tab];
                for (int i = 0; i < rows.size(); i++) {
                    ServerInfo info = (ServerInfo) rows.elementAt(i);
                    if (tab == 0) {
                        if (info.getInt(0) == packet.getIntValue(2)) {
                            ((StringValue) info.pairs[6]).setText(packet.getString(3));
                        }
                    } else if (tab == 1) {
                        if (info.getInt(0) == packet.getIntValue(2)) {
                            ((StringValue) info.pairs[5]).setText(packet.getString(3));
                        }
                    }
                }
                this.pageTimer.start(200);
                break;
            }
            case 4: {
                // Claim reply: sets field 4 of the matching row to byte 3 and rebuilds the list so
                // the reward markers are recomputed.
                byte tab = packet.getByte(1);
                Vector rows = this.tabRows[tab];
                for (int i = 0; i < rows.size(); i++) {
                    ServerInfo info = (ServerInfo) rows.elementAt(i);
                    if (info.getInt(0) == packet.getIntValue(2)) {
                        info.pairs[4].setValue(packet.getByte(3));
                    }
                }
                rebuildList();
                this.listView.validateSelection();
                break;
            }
            default:
                break;
        }
        GameCanvas.setWaiting(false, false);
    }

    @Override
    public final boolean onMenuSelect(String s) {
        // Reads the reward tab at the list selection; onChildAttached opens this menu only on tab
        // 1 with the selection in range.
        ServerInfo info = (ServerInfo) this.tabRows[1].elementAt(this.listView.getSelectedIndex());
        if (s.equals("领取")) {
            // Refuses when the row's requirement exceeds progressValue. When field 4 is not 1, it
            // sends sub-code 4 with the row id and 1; otherwise it reports the reward as already
            // taken.
            if (info.getInt(3) > this.progressValue) {
                WindowManager.getInstance().createLabel("礼包所需的成就值不足，不能领取！");
            } else if (info.getInt(4) != 1) {
                PacketBuilder.sendByteIntByte(1073, (byte) 4, ((ServerInfo) this.tabRows[1].elementAt(this.listView.getSelectedIndex())).getInt(0), (byte) 1);
                GameCanvas.setWaiting(true, true);
            } else {
                WindowManager.getInstance().createLabel("礼包已领取！当日不可再领");
            }
        }
        // Every menu string is reported as handled.
        return true;
    }

    @Override
    protected final void onChildAttached(Widget widget) {
        // Tab selector events mean a tab change: clear both panels, redraw the header, reload the
        // tab and restart the detail timer.
        if (widget.index == 322001) {
            this.listView.reset();
            this.detailLabel.reset();
            refreshHeader();
            reloadTab();
            this.pageTimer.start(this.pageSize);
        } else if (widget.index == 322003) {
            if (this.tabSelector.getCursor() == 1) {
                if (this.listView.getSelectedIndex() < this.tabRows[1].size() && ((ServerInfo) this.tabRows[1].elementAt(this.listView.getSelectedIndex())).getInt(4) != 1) {
                    WindowManager.getInstance().showStrings(new String[]{"领取"}, this);
                }
            }
        }
    }

    @Override
    protected final void init() {
        this.tabSelector = (ItemList) findWidget(idTabSelector);
        this.tabSelector.addFlags(8912912);
        this.titleLabel = (TextPanel) findWidget(idTitleLabel);
        // Narrows the header by a twentieth of its width, so a width of 200 becomes 190.
        this.titleLabel.resize(this.titleLabel.width - (this.titleLabel.width / 20), 0);
        this.listView = (TextPanel) findWidget(idListView);
        this.listView.addFlags(2);
        this.detailLabel = (TextPanel) findWidget(idDetailLabel);
        this.detailLabel.addFlags(524298);
        this.detailLabel.startScroll();
        this.pager = this.listView.getPager();
        int tabCount;
        String[] tabNames = new String[]{"成就类型", "奖励品"};
        this.tabSelector.setItems(tabNames);
        this.tabSelector.setItemSize(this.tabSelector.width / tabNames.length, this.tabSelector.height);
        this.tabSelector.enableBadges();
        // The per-tab arrays below are sized from the same item count, two here, so tab indexes 0
        // and 1 from the server fit them.
        this.listView.setListener(this.tabSelector);
        for (int i = 0; i < this.tabSelector.getItemCount(); i++) {
            addChild(i + 10, this.tabSelector);
        }
        if (this.tabSelector == null) {
            tabCount = 1;
        } else {
            tabCount = this.tabSelector.getItemCount();
        }
        this.tabRows = new Vector[tabCount];
        for (int i = 0; i < this.tabRows.length; i++) {
            this.tabRows[i] = new Vector();
        }
        this.rowLoaded = new boolean[tabCount];
        this.rowScroll = new int[tabCount];
        refreshHeader();
        // The first page request comes last, after every per-tab array exists for the reply to
        // fill.
        requestPage();
    }

    @Override
    protected final void onChildSelected(Widget widget) {
        // A selection change in the list restarts the 200 delay, so only a row that stays selected
        // reaches onUpdate.
        if (this.listView == widget) {
            this.pageTimer.start(200);
        }
    }

    @Override
    public final void onUpdate() {
        // The timer is stopped straight away, so this runs once per expiry. It shows the cached
        // detail of the selected row or asks the server for it.
        if (this.pageTimer.isExpired()) {
            this.pageTimer.stop();
            this.detailLabel.reset();
            int tab = this.tabSelector.getCursor();
            Vector rows = this.tabRows[tab];
            int selected = this.listView.getSelectedIndex();
            if (selected < rows.size()) {
                ServerInfo info = (ServerInfo) rows.elementAt(selected);
                if (tab == 1) {
                    StringValue value = (StringValue) info.pairs[6 - 1];
                    if (value.getText() != null && value.getText().length() > 0) {
                        this.detailLabel.addSplitLines(value.getText());
                    } else {
                        // No text yet: reward rows ask with sub-code 5 and field 0; the reply
                        // fills slot 5 and restarts the timer.
                        PacketBuilder.sendByteIntByte(1073, (byte) 5, info.getInt(0), (byte) tab);
                    }
                } else if (tab == 0) {
                    StringValue value = (StringValue) info.pairs[7 - 1];
                    if (value.getText() != null && value.getText().length() > 0) {
                        this.detailLabel.addSplitLines(value.getText());
                    } else {
                        // Progress rows ask with sub-code 2 and field 1 rather than field 0.
                        PacketBuilder.sendByteIntByte(1073, (byte) 2, info.getInt(1), (byte) tab);
                    }
                }
            }
        }
    }

    @Override
    public final void onConfirm(int i) {
        // Confirm index 0 sends the same claim request as the menu, without the checks in
        // onMenuSelect.
        if (i == 0) {
            PacketBuilder.sendByteIntByte(1073, (byte) 4, ((ServerInfo) this.tabRows[1].elementAt(this.listView.getSelectedIndex())).getInt(0), (byte) 1);
            GameCanvas.setWaiting(true, true);
        }
    }

    @Override
    protected final void onChildFocused(Widget widget) {
        // Focusing the list asks for another page when needsMoreRows says so, without checking
        // rowLoaded.
        if (this.listView == widget) {
            if (needsMoreRows()) {
                requestPage();
            }
        }
    }

    /**
     * Switches to the reward tab from outside and repeats the steps of a tab change in
     * onChildAttached.
     */
    public final void openRewardTab() {
        this.tabSelector.selectIndex(1);
        refreshHeader();
        reloadTab();
        this.pageTimer.start(this.pageSize);
    }
}

/*
 * Shows the player's tasks in five category tabs. Each tab is backed by a shared vector in
 * Blacklist.taskLists and a count in the static taskProgress array. Switching tabs or focusing the
 * list either requests a page on channel 1403 with subtype 6 or renders the cached vector,
 * depending on isListReady and on the per-tab taskDone marks set through handleKeyAction. Choosing
 * a task opens a menu that requests its description, starts abandoning it through a dialog
 * answered in onConfirm, or moves toward the location given in its fields 5 to 8.
 */
package pmsj.work.panel;

import java.util.Vector;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.data.TextLayout;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;
import core.util.ServerInfo;

public final class TaskScreen extends Screen {
    /**
     * Per-tab counts shared by every instance and created once in init; applyProgress turns a
     * positive count into the pager total.
     */
    public static int[] taskProgress;
    private ItemList categoryTabs;
    private TextPanel taskList;
    private Pager taskPager;
    /**
     * Per-instance marks, one per tab; a marked tab renders its cached vector on selection instead
     * of sending a request.
     */
    private boolean[] taskDone;
    private final int idTabs = 313001;
    private final int idTaskList = 313002;
    final byte mode = 0;

    private void applyProgress() {
        // A count of zero or less leaves the pager total unchanged.
        final int n = TaskScreen.taskProgress[this.categoryTabs.getCursor()];
        if (n > 0) {
            this.taskPager.setTotal(n);
        }
    }

    private Vector currentTasks() {
        // Falls back to tab 0 before the tabs widget has been fetched.
        return Blacklist.taskLists[(this.categoryTabs == null) ? 0 : this.categoryTabs.getCursor()];
    }

    /**
     * True when the current vector is empty or when the pager's isVisible reports true for its
     * size; refresh and onChildFocused send a request in that case.
     */
    private boolean isListReady() {
        final int size = this.currentTasks().size();
        return size == 0 || this.taskPager.isVisible(size);
    }

    private ServerInfo selectedTask() {
        final Vector currentTasks = this.currentTasks();
        // A selection past the end of the vector yields null.
        if (this.taskList.getSelectedIndex() >= currentTasks.size()) {
            return null;
        }
        return (ServerInfo)currentTasks.elementAt(this.taskList.getSelectedIndex());
    }

    private void sendTaskDetail() {
        // The category byte is one-based, so the first tab sends 1.
        final int n = this.categoryTabs.getCursor() + 1;
        PacketBuilder.sendFourBytes(1403, (byte)6, (byte)this.taskPager.getPageCount(), (byte)this.taskPager.getPageSize(), (byte)n);
        GameCanvas.setWaiting(true, false);
    }

    @Override
    public final boolean onMenuSelect(final String s) {
        final ServerInfo selectedTask = this.selectedTask();
        if (s.equals("任务说明")) {
            // Field 4 is the task status: status 4 asks for the description with subtype 22 and
            // every other status with 15. Window 74 is opened while the reply is awaited.
            if (4 == selectedTask.getInt(4)) {
                PacketBuilder.sendByteAndInt(1403, (byte)22, selectedTask.getInt(0));
            }
            else {
                PacketBuilder.sendByteAndInt(1403, (byte)15, selectedTask.getInt(0));
            }
            WindowManager.getInstance().getOrCreateWindow(74);
            GameCanvas.setWaiting(true, false);
        }
        else if (s.equals("放弃任务")) {
            // The answer comes back through onConfirm, where choice 0 sends the request.
            WindowManager.getInstance().createDialog("*2是否放弃该任务？", 0, this);
        }
        else if (s.equals("提交任务") && 2 == selectedTask.getInt(4)) {
            // Submitting applies only to status 2, and field 5 is a map id. A value of 0 or the
            // current map moves in place toward fields 6 and 7 and stores field 8 as the pending
            // target. Any other map sends the map id, fields 6 and 7 as bytes and field 8, then
            // closes the screen and closes windows for travel.
            final int value = selectedTask.getInt(5);
            if (value == 0 || Player.getInstance().getMapId() == value) {
                PlayerData.getInstance().pendingTarget = selectedTask.getInt(8);
                PlayerData.getInstance().travelTo(selectedTask.getInt(6), selectedTask.getInt(7), true);
                // The screen closes only when PlayerData reports the task ready after travelTo.
                if (PlayerData.getInstance().isTaskReady()) {
                    this.dismiss();
                }
            }
            else {
                PacketBuilder.sendTwoBytesAndInt(value, (byte)selectedTask.getInt(6), (byte)selectedTask.getInt(7), selectedTask.getInt(8));
                this.dismiss();
                WindowManager.getInstance().closeForTravel();
                GameCanvas.setWaiting(true, false);
            }
        }
        // Returns true for every label, including ones not matched above.
        return true;
    }

    /**
     * Rebuilds the list from the current tab's vector. Each task adds a line with field 3 after an
     * asterisk, the name and an optional level, then a status line passed to replaceLastItem.
     */
    public final void renderTasks() {
        this.taskList.clearItems();
        final Vector currentTasks = this.currentTasks();
        if (currentTasks.size() > 0) {
            for (int i = 0; i < currentTasks.size(); ++i) {
                final ServerInfo serverInfo = (ServerInfo)currentTasks.elementAt(i);
                final StringBuffer sb = new StringBuffer();
                final int value = serverInfo.getInt(4);
                // Status 2 tasks get an extra formatted prefix.
                if (value == 2) {
                    sb.append(TextLayout.formatId(911613, 1));
                }
                final short n = (short)serverInfo.getInt(2);
                // A positive field 2 is appended as a level after the name; zero or less omits it.
                if (n > 0) {
                    sb.append("*");
                    sb.append(serverInfo.getInt(3));
                    sb.append(serverInfo.getString(1));
                    sb.append(",");
                    sb.append(n);
                    sb.append("级");
                    this.taskList.addLine(sb.toString());
                }
                else {
                    sb.append("*");
                    sb.append(serverInfo.getInt(3));
                    sb.append(serverInfo.getString(1));
                    this.taskList.addLine(sb.toString());
                }
                // The buffer is reused for the status line, which repeats the field-3 prefix and
                // adds a label for statuses 1 to 4; any other status gets only the prefix.
                sb.setLength(0);
                sb.append("*");
                sb.append(serverInfo.getInt(3));
                if (value == 2) {
                    sb.append("完成");
                }
                else if (value == 3) {
                    sb.append("失败");
                }
                else if (value == 1) {
                    sb.append("未完");
                }
                else if (value == 4) {
                    sb.append("放弃");
                }
                this.taskList.replaceLastItem(sb.toString());
            }
            // An empty vector skips validation and progress and leaves the list cleared.
            this.taskList.validateSelection();
            this.applyProgress();
        }
    }

    @Override
    protected final void onChildAttached(final Widget widget) {
        switch (widget.index) {
            // On a tab change, a tab already marked in taskDone always renders from its cache,
            // even when isListReady would request.
            case 313001: {
                this.applyProgress();
                this.taskList.reset();
                if (this.isListReady() && !this.taskDone[this.categoryTabs.getCursor()]) {
                    this.sendTaskDetail();
                    break;
                }
                this.renderTasks();
                break;
            }
            case 313002: {
                // Builds the menu for the selected task: submit only for status 2, description
                // always, abandon unless status 4.
                if (this.taskList.getSelectedIndex() >= this.currentTasks().size()) {
                    break;
                }
                final ServerInfo serverInfo = (ServerInfo)this.currentTasks().elementAt(this.taskList.getSelectedIndex());
                if (serverInfo == null) {
                    break;
                }
                final Vector<String> list = new Vector<String>();
                if (serverInfo.getInt(4) == 2) {
                    list.addElement("提交任务");
                }
                list.addElement("任务说明");
                if (serverInfo.getInt(4) != 4) {
                    list.addElement("放弃任务");
                }
                WindowManager.getInstance().showList(list, this);
                break;
            }
        }
    }

    @Override
    protected final void init() {
        this.setTitle("当前任务");
        (this.taskList = (TextPanel)this.findWidget(313002)).addFlags(1 | 1 << 1);
        (this.categoryTabs = (ItemList)this.findWidget(313001)).addFlags(8912912);
        final String[] setItems = { "主线", "支线", "副本", "活动", "指引" };
        this.categoryTabs.setItems(setItems);
        // Each of the five tabs gets an equal share of the widget width.
        this.categoryTabs.setItemSize(this.categoryTabs.width / setItems.length, this.categoryTabs.height);
        this.categoryTabs.enableBadges();
        // One done mark per tab, all false at start.
        this.taskDone = new boolean[this.categoryTabs.getItemCount()];
        this.taskList.setListener(this.categoryTabs);
        // The tabs are registered as children under keys 10 to 14.
        for (int i = 0; i < this.categoryTabs.getItemCount(); ++i) {
            this.addChild(i + 10, this.categoryTabs);
        }
        int n2;
        // categoryTabs was dereferenced just above, so this always picks 5, matching the tab
        // count.
        if (this.categoryTabs == null) {
            n2 = 1;
        }
        else {
            n2 = 5;
        }
        // Creates the shared vectors once and fills only missing slots, so lists left by an
        // earlier instance stay in place.
        if (Blacklist.taskLists == null) {
            Blacklist.taskLists = new Vector[n2];
        }
        for (byte b = 0; b < n2; b = (byte)(b + 1)) {
            if (Blacklist.taskLists[b] == null) {
                Blacklist.taskLists[b] = new Vector();
            }
        }
        this.taskPager = this.taskList.getPager();
        if (TaskScreen.taskProgress == null) {
            TaskScreen.taskProgress = new int[this.categoryTabs.getItemCount()];
        }
        this.applyProgress();
        // Requests the first page or renders the cached tasks right away.
        this.refresh();
    }

    @Override
    public final void onConfirm(final int n) {
        if (n == 0) {
            this.sendReward();
        }
    }

    @Override
    protected final void onChildFocused(final Widget widget) {
        // Only focus on the task list triggers a request, and only when isListReady is true.
        if (this.taskList != widget) {
            return;
        }
        if (this.isListReady()) {
            this.sendTaskDetail();
        }
    }

    public final void refresh() {
        if (this.isListReady()) {
            this.sendTaskDetail();
        }
        else {
            this.renderTasks();
        }
    }

    public final void sendReward() {
        // The selected task is read again at send time, so the first pair value sent belongs to
        // whatever is selected when the dialog is confirmed.
        PacketBuilder.sendByteTwoIntsTwoBytes(1403, (byte)7, 0, this.selectedTask().pairs[0].intValue(), (byte)this.taskPager.getPageCount(), (byte)this.taskPager.getPageSize());
        GameCanvas.setWaiting(true, false);
    }

    /**
     * Marks tab n as done so later tab switches render its cache; n must be below the tab count of
     * five.
     */
    public final void handleKeyAction(final int n) {
        this.taskDone[n] = true;
    }
}

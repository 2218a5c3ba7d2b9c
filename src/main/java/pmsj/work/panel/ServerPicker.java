/*
 * Lists game servers received in a packet, each as a name cell and a coloured status cell in a
 * two-column grid, and sends the login request for the server the player confirms. setTarget must
 * supply a non-empty name before a confirm sends anything. Confirming a server with more than one
 * line first shows a line menu; onMenuSelect stores the chosen line and re-enters onChildAttached,
 * which then sends. Servers accumulate in servers across packets, and the grid cursor row indexes
 * that vector. Closing the picker returns Dispatcher to idle and clears the nickname.
 */
package pmsj.work.panel;

import java.util.Vector;

import core.util.OutPacket;
import core.util.ServerInfo;
import pmsj.work.data.Colors;
import game.work.main.Dispatcher;
import game.work.main.GameCanvas;
import game.work.main.GameController;
import game.work.main.MyMidlet;
import game.work.main.PacketBuilder;
import game.work.main.LoginInfo;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/**
 * 选服窗
 *
 */
public final class ServerPicker extends Screen {

    /** 待连接角色名 */
    private String pendingName;
    /** 待连接密码 */
    private String pendingInfo;
    /** 后续是否保存登录信息 */
    private boolean nameVisible;
    /**
     * Like nameVisible, decides whether pendingInfo is handed to LoginInfo.remember or replaced by
     * an empty string with flag 0.
     */
    private boolean infoVisible;

    private final int screenId = 10016;
    /** 状态说明 */
    private String[] statusLabels;
    private Grid list;

    /**
     * Only ever appended to. Each packet rebuilds the grid from the whole vector, so grid row i
     * stays matched to element i.
     */
    private Vector servers = new Vector();
    /** The line chosen from the list of a server with several lines (一线 is 1), 0 until one is. */
    private int line;

    public ServerPicker() {
        // This array is indexed by the server's status field, getInt(2), so that field must be 0
        // to 3. Its order must match the colour array in onPacket.
        statusLabels = new String[] { "( \u7ef4\u62a4 )", "( \u826f\u597d )", "( \u7e41\u5fd9 )", "( \u7206\u6ee1 )" };
    }

    /**
     * 设置待连接角色名与密码
     */
    public final void setTarget(String name, String info, boolean showName, boolean showInfo) {
        pendingName = name;
        pendingInfo = info;
        nameVisible = showName;
        infoVisible = showInfo;
    }

    /**
     * 接收服务器列表数据
     * @param packet 收到的协议对象
     */
    @Override
    public final void onPacket(PacketBuilder packet) {
        // Byte 2 is the server count, and values from index 3 on are split into count records of
        // equal length. For example, 23 values with count 4 give 5-value records starting at 3, 8,
        // 13 and 18.
        byte count = packet.getByte(2);
        //刷新数据
        if (count > 0) {
            //每个服务器数据长度
            int serverSize = (packet.values.size() - 3) / count;
            for (int i = 0; i < count; i++) {
                ServerInfo server = packet.copyRange(serverSize, i * serverSize + 3);
                servers.addElement(server);
            }
            list.clearCells();
            final int len = servers.size();
            // Two cells per server: the name goes at 2*i and the status at 2*i+1.
            list.resize(len * 2);
            byte[] colors = new byte[] { 10, 3, 6, 2 };
            for (int i = 0; i < len; i++) {
                ServerInfo server = (ServerInfo) servers.elementAt(i);
                ItemSlot serverName = new ItemSlot(server.getString(0), list.getColumnWidth(0), list.getRowHeight(0));
                serverName.removeFlags(8388608);
                serverName.color = Colors.palette[9];
                list.setCell(serverName, 2 * i);
                //状态
                ItemSlot stateImage = new ItemSlot(statusLabels[server.getInt(2)], Colors.palette[colors[server.getInt(2)]]);
                list.setCell(stateImage, 2 * i + 1);
                // The cursor moves to the server whose field 1 equals the remembered server. That
                // is the only part of a one-part LoginInfo.serverParts, or the second part of a
                // four-part one; any other length leaves the cursor where it is.
                if (LoginInfo.serverParts != null) {
                    if (LoginInfo.serverParts.length == 1) {
                        if (server.getString(1).equals(LoginInfo.serverParts[0])) {
                            list.setCursorRow(i);
                        }
                    } else if (LoginInfo.serverParts.length == 4) {
                        if (server.getString(1).equals(LoginInfo.serverParts[1])) {
                            list.setCursorRow(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 事件处理实现
     */
    @Override
    protected final void onChildAttached(Widget event) {
        if (10016 == event.index) {
            int row = list.getCursorRow();
            if (row < servers.size()) {
                ServerInfo server = (ServerInfo) servers.elementAt(row);
                // getInt(3) is the server's line count. A server with at most one line, or one
                // whose line was already chosen, goes on to log in; any other server gets the line
                // menu.
                if (server.getInt(3) <= 1 || line > 0) {
                    if (pendingName != null && pendingName.length() > 0) {
                        row = list.getCursorRow();
                        ServerInfo info = (ServerInfo) servers.elementAt(row);
                        // 如果选中服务器有效
                        if (info != null) {
                            Dispatcher.errorCount = 0;

                            // The field order is name, info, server field 1, the line (1 on a
                            // server of one line), then the fast-mode flag.
                            OutPacket out = new OutPacket();
                            // 登录请求
                            out.begin(0x41b);
                            out.writeString(pendingName);
                            out.writeString(pendingInfo);
                            out.writeString(info.getString(1));
                            // 1 is sent when no line was chosen, which is the case for a
                            // single-line server.
                            out.writeByte(line > 0 ? line : 1);

                            if (Dispatcher.useSavedAccount) {
                                out.writeByte(1);
                            } else {
                                out.writeByte(0);
                            }
                            // 保存登录名与验证密码
                            LoginInfo.remember((nameVisible) ? pendingName : "", (infoVisible) ? pendingInfo : "", (nameVisible) ? 1 : 0, (infoVisible) ? 1 : 0);
                            // 保存登录的服务器地址
                            GameController.getInstance();
                            GameController.saveServerAddress(info);
                            game.work.main.Connection.send(out.toBytes());

                            WindowManager.getInstance().clear();
                            GameCanvas.setWaiting(false, true);
                        }
                    }
                } else {
                    //显示线数目
                    String[] lineName = new String[server.getInt(3)];
                    String[] linePrefix = new String[] { "\u4e00\u7ebf", "\u4e8c\u7ebf", "\u4e09\u7ebf", "\u56db\u7ebf", "\u4e94\u7ebf",
                            "\u516d\u7ebf", "\u4e03\u7ebf", "\u516b\u7ebf", "\u4e5d\u7ebf" };
                    for (int i = 0; i < server.getInt(3); i++) {
                        lineName[i] = linePrefix[i];
                    }
                    WindowManager.getInstance().showStrings(lineName, this);
                }
            }
        }
    }

    /** A line chosen from the list goes on to the role list on that line. */
    @Override
    public final boolean onMenuSelect(String command) {
        // The first character of the chosen entry is found among the nine numerals, giving 1 for
        // the first entry up to 9 for the ninth. Re-running onChildAttached then takes the send
        // branch because line > 0.
        line = "一二三四五六七八九".indexOf(command.charAt(0)) + 1;
        onChildAttached(list);
        return true;
    }

    @Override
    protected final void init() {
        setTitle("\u9009\u62e9\u670d\u52a1\u5668");
        this.list = (Grid) findWidget(10016);
        list.addFlags(260);
    }

    @Override
    public final void onConfirm(int state) {
        if (state == 0) {
            // State 0 opens the pending URL and exits the MIDlet; other states do nothing.
            MyMidlet.instance.openPendingUrlAndExit();
        }
    }

    @Override
    protected final void onClose() {
        // 重置游戏状态
        Dispatcher.setState(Dispatcher.STATE_IDLE);
        Dispatcher.getInstance();
        Dispatcher.setNickname("");
        super.onClose();
    }

    /**
     * 显示正在连接服务器的提示
     */
    public final void findFocusable() {
        // Replaces the list with one placeholder cell. resize(getColumnCount()) leaves room for
        // one row, as onPacket sizes the grid at two cells per server.
        list.clearCells();
        list.resize(list.getColumnCount());
        ItemSlot serverName = new ItemSlot("\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668...", Colors.palette[9]);
        list.setCell(serverName, 0);
    }
}

/*
 * Shows the arena ranking list and routes the server's replies for it. init sends the first
 * request through requestRank, which reads its page state from the list's pager, and sets the
 * waiting state. onPacket picks a reply type from byte 0. Type 0 stores the rank, win count, total
 * and new entries, then calls refresh. Types 1 and 2 go to window 413, which is created if it is
 * not open. onRefresh rebuilds the rank panel, the list and the detail text from the stored
 * fields. Child callbacks turn list detaches, the three buttons and list focus into menus or new
 * requests.
 */
package pmsj.work.panel;

import core.util.ServerInfo;
import java.util.Vector;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class ArenaRankScene extends Screen
{
    /**
     * Read from packet int index 2 in a type 0 reply. onRefresh shows it after "可获斗胜:".
     */
    private int winCount;
    private TextPanel rankPanel;
    private TextPanel scorePanel;
    private TextPanel listPanel;
    private TextPanel detailPanel;
    private Pager     rangeView;
    /**
     * Read from packet short index 1. Zero or a negative value makes onRefresh show "未上榜" instead
     * of "排名:n".
     */
    private short rank;
    private final int  rankPanelId       = 411001;
    private final int  scorePanelId      = 411002;
    private final int  listPanelId       = 411003;
    private final int  detailPanelId     = 411004;
    private final int  refreshButtonId   = 411005;
    private final int  battleButtonId    = 411006;
    private final int  transferButtonId  = 411007;
    /**
     * Holds every entry received so far. The list's selected index is used directly as an index
     * into this vector, so the two must stay in step. An index past the end is ignored.
     */
    private Vector entries          = new Vector<ServerInfo>();
    private final byte kindNone          = 0;
    private final byte kindFirst         = 1;
    private final byte kindSecond        = 2;
    private final byte kindThird         = 3;
    private final byte kindFourth        = 4;

    public ArenaRankScene()
    {
    }

    /**
     * Empties the detail panel first, so a selection past the end, such as before the first reply
     * when entries is empty, leaves it blank. Otherwise it shows string 4 of the selected entry.
     */
    private void updateDetail()
    {
        detailPanel.reset();
        int selected = listPanel.getSelectedIndex();
        if (selected < entries.size())
        {
            String detail = ((ServerInfo)entries.elementAt(selected)).getString(4);
            detailPanel.addSplitLines(detail);
        }
    }

    /**
     * Rebuilds the list from entries. For each entry it adds int 1 as a new line and string 2
     * wrapped at width 30. It then replaces the last item with int 3 in brackets, so a value of
     * 120 gives " [120]".
     */
    private void populateList()
    {
        ServerInfo entry;
        listPanel.clearItems();
        for (int i = 0; i < entries.size(); i++)
        {
            entry = (ServerInfo)entries.elementAt(i);
            listPanel.addLine(String.valueOf(entry.getInt(1)));
            listPanel.appendWrapped(entry.getString(2), 30);

            StringBuffer buffer = new StringBuffer();
            buffer.append(' ');
            buffer.append('[');
            buffer.append(entry.getInt(3));
            buffer.append(']');

            listPanel.replaceLastItem(buffer.toString());
        }
    }

    private void requestRank()
    {
        // Sends 1095 with sub-byte 0 and the pager's page count and page size, each cast to a
        // byte. The waiting state set here is cleared at the end of onPacket.
        PacketBuilder.sendThreeBytes(1095, (byte)0, (byte)rangeView.getPageCount(), (byte)rangeView.getPageSize());
        GameCanvas.setWaiting(true, false);
    }

    @Override
    public final void onOpen()
    {
        WindowManager.getInstance().setName(
                "*5【演兵规则】_*91、演兵时间为周一至周五20:00-21:00_*92、演兵分2个等级段，18~39级一个段，大于等于40级一个段_*93、倒计时：在演兵时间中，玩家在演兵场被击败到备战区时，将开始30秒倒计时，时间到0秒时就会自动传送到演兵场中。_*94、自身排名就是自己当前演兵场的排名，可获得斗胜值就是自己当前排名可获得的斗胜值_*95、刷新按钮功能为：刷新后马上更新排名_*96、战况按钮功能为：点击后跳转个人战况界面，在战况界面可以查看到自己排名、战斗等情况_*97、传送按钮功能为：在演兵时间中，玩家在演兵场被击败到备战区时，点击该按钮花费5仙晶即可传送到演兵场");
    }

    @Override
    public final void onPacket(PacketBuilder packet)
    {
        Object personalRecordScene;
        // Every reply type, including an unknown one, falls through to the waiting-state reset
        // after the switch.
        switch (packet.getByte(0))
        {
            case 0:
                // Entries are appended and never replaced here, so each page extends the list. The
                // refresh button empties the list before it asks again.
                rank = packet.getShort(1);
                winCount = packet.getIntValue(2);
                byte count = packet.getByte(4);
                rangeView.setTotal(packet.getShort(3));
                for (int i = 0; i < count; i++)
                {
                    ServerInfo entry = packet.copyRange(5, i * 5 + 5);
                    entries.addElement(entry);
                }

                rangeView.setTotal(packet.getShort(3));
                refresh();
                break;
            case 1:
                // An empty string 1 is ignored. Otherwise the text goes to window 413's
                // parseTextLines, and the window is created first if findById does not find it.
                if (packet.getString(1).length() > 0)
                {
                    String teamInfo = packet.getString(1).toString();
                    personalRecordScene = (PersonalRecordScene)WindowManager.getInstance().findById(413);
                    if (personalRecordScene == null)
                        personalRecordScene = (PersonalRecordScene)WindowManager.getInstance().getOrCreateWindow(413);
                    ((PersonalRecordScene)personalRecordScene).parseTextLines(teamInfo);
                }
                break;
            case 2:
                // Uses the same find-or-create lookup as type 1, but hands the whole packet to
                // applyRecord.
                personalRecordScene = (PersonalRecordScene)WindowManager.getInstance().findById(413);
                if (personalRecordScene == null)
                    personalRecordScene = (PersonalRecordScene)WindowManager.getInstance().getOrCreateWindow(413);
                ((PersonalRecordScene)personalRecordScene).applyRecord(packet);
                break;
        }

        GameCanvas.setWaiting(false, false);
    }

    @Override
    public final boolean onMenuSelect(String command)
    {
        // Only "查看" is acted on. It sends 1303 with byte 2 and int 0 of the selected entry. The
        // method returns true for any command.
        if (command.equals("查看"))
        {
            int selected = listPanel.getSelectedIndex();
            if (selected < entries.size())
            {
                ServerInfo entry = (ServerInfo)entries.elementAt(selected);
                PacketBuilder.sendByteAndInt(1303, (byte)2, entry.getInt(0));
                GameCanvas.setWaiting(true, true);
            }
        }
        return true;
    }

    @Override
    public final void onRefresh()
    {
        // Builds two lines in one reused buffer. With rank 5 and winCount 30 the panel gets "排名:5"
        // and then "可获斗胜:30" wrapped at width 10.
        rankPanel.clearItems();
        StringBuffer buffer = new StringBuffer();

        if (rank > 0)
        {
            buffer.append("排名");
            buffer.append(":");
            buffer.append(rank);
        }
        else
        {
            buffer.append("未上榜");
        }

        rankPanel.addLine(buffer.toString());
        buffer.setLength(0);
        buffer.append("可获斗胜");
        buffer.append(":");
        buffer.append(winCount);

        rankPanel.appendWrapped(buffer.toString(), 10);
        buffer.setLength(0);
        populateList();
        updateDetail();
    }

    @Override
    protected final void onChildDetached(Widget thisWidget)
    {
        // Widget indices here match the id constants declared above.
        switch (thisWidget.index)
        {
            // Detaching from the list opens a one-item menu, and the choice comes back through
            // onMenuSelect.
            case 411003:
                WindowManager.getInstance().showStrings(new String[]{"查看"}, this);
                break;
            // Drops the cached entries and the list's scroll, and requests the ranking again.
            case 411005:
                entries.removeAllElements();
                listPanel.reset();
                requestRank();
                break;
            // Sends sub-byte 1 and waits for the reply.
            case 411006:
                PacketBuilder.sendByte(1095, (byte)1);
                GameCanvas.setWaiting(true, false);
                break;
            // Unlike the other requests, this one sends sub-byte 8 without setting the waiting
            // state.
            case 411007:
                PacketBuilder.sendByte(1095, (byte)8);
                break;
        }
    }

    @Override
    protected final void init()
    {
        // The pager must be taken from the list before requestRank runs, because that call reads
        // the page count and size from it.
        rankPanel = (TextPanel)findWidget(411001);
        scorePanel = (TextPanel)findWidget(411002);
        listPanel = (TextPanel)findWidget(411003);
        listPanel.addFlags(2);
        rangeView = listPanel.getPager();
        detailPanel = (TextPanel)findWidget(411004);
        detailPanel.addFlags(10);
        detailPanel.startScroll();
        // Uses the same addLine then replaceLastItem pattern as populateList to build the header
        // row.
        scorePanel.addLine("排名");
        scorePanel.replaceLastItem("积分");
        setTitle("演兵榜");
        requestRank();
        selectById(411003);
    }

    @Override
    protected final void onChildSelected(Widget thisWidget)
    {
        // Moving the selection in the list updates the detail text for the new entry.
        if (thisWidget.index == 411003)
            updateDetail();
    }

    /**
     * An empty entries vector always triggers a request. Otherwise a request is sent only when the
     * pager reports entries.size() as visible.
     */
    @Override
    protected final void onChildFocused(Widget otherWidget)
    {
        // load the next page when the list runs out
        if (listPanel == otherWidget)
            if (entries.size() == 0 ? true : rangeView.isVisible(entries.size()))
                requestRank();
    }
}

/*
 * Lists six chat channels, each followed by an on/off marker, and flips one when its line is
 * activated. The state is kept as bits 2 to 7 of the player's settings stat and reported to
 * ChatManager. onRefresh rebuilds the whole list from that stat, so each toggle ends with refresh.
 */
package pmsj.work.panel;

import pmsj.work.data.Colors;
import pmsj.work.items.PlayerData;
import game.work.main.ChatManager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;

//频道菜单
public final class ChannelMenu extends Screen
{
    private TextPanel channelList;
    private final int channelMenuId = 307001;
    private ChatManager chatState = ChatManager.getInstance();

    public ChannelMenu()
    {
    }

    @Override
    public final void onRefresh()
    {
        channelList.clearItems();
        String names[] = {
            "世界频道", "私聊频道", "公聊频道", "帮派频道", "队伍频道", "活动频道"
        };
        // A set bit means the channel is off: channel i uses bit i+2, so channel 0 uses mask 4.
        int mask = PlayerData.getInstance().getStat(PlayerData.KEY_SETTINGS);
        for(int i = 0; i < 6; i++)
        {
            StringBuffer buffer = (new StringBuffer()).append("*").append(ChatManager.typeCodes[i]).append("[").append(names[i]).append("]");
            channelList.addLine(buffer.toString());
            if((mask & 1 << i + 2) != 0)
                channelList.replaceLastItem((new StringBuffer()).append("*").append((int)Colors.offColorCode).append("[关]").toString());
            else
                channelList.replaceLastItem((new StringBuffer()).append("*").append((int)Colors.onColorCode).append("[开]").toString());
        }

    }

    @Override
    protected final void init()
    {
        addFlag((byte)8);
        channelList = (TextPanel)findWidget(307001);
        channelList.addFlags(2);
        refresh();
    }

    @Override
    protected final void onChildDetached(Widget widget)
    {
        switch(widget.index)
        {
        case 307001:
            int selected = channelList.getSelectedIndex();
            int mask = 1 << selected + 2;
            int rawMask = PlayerData.getInstance().getStat(PlayerData.KEY_SETTINGS);
            boolean wasSet = (rawMask & mask) != 0;
            if(wasSet)
                rawMask &= ~mask;
            else
                rawMask |= mask;
            PlayerData.getInstance().setStat(PlayerData.KEY_SETTINGS, rawMask);
            // Passes whether the bit is now clear, i.e. true when the channel has just been
            // switched on.
            ChatManager.sendToggle(selected, !wasSet);
            refresh();
            return;
        }
    }
}

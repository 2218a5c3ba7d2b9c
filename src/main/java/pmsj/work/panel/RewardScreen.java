/*
 * Shows a paged list of login rewards fetched from the server through request 1069, and lets the
 * player claim one. init lays out the widgets and sends the first page request. onPacket fills
 * rewardItems and the list from reply 0, stores descriptions from reply 2, and rebuilds the list
 * after a state change in reply 3. Rows and rewardItems stay in the same order, so the list's
 * selected index picks the reward. refreshTimer delays the description refresh in onUpdate, and
 * claiming runs from onChildDetached through onMenuSelect to onConfirm.
 */
package pmsj.work.panel;

import java.util.Vector;
import core.util.ServerInfo;
import core.util.StringValue;
import core.util.Timer;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class RewardScreen extends Screen
{
    private Pager pager;
    private TextPanel titleLabel;
    private TextPanel itemList;
    private TextPanel descLabel;
    private final int panelId;
    private final int titleId;
    private final int listId;
    private final int descId;
    /**
     * Rewards received so far, one ServerInfo each. Slot 0 holds the id, 1 the name, 2 the state
     * and 3 the description text.
     */
    private Vector rewardItems;
    private Timer refreshTimer;
    private final short refreshDelay;
    /**
     * Reward states kept in slot 2 of each reward; updateItem turns them into the status text.
     */
    private final byte stateLocked;
    private final byte stateClaimable;
    private final byte stateClaimed;
    private final byte stateExpired;
    private final byte typeNone;
    private final byte typeGift;
    private final byte typeCoupon;
    private final byte typeDefault;

    public RewardScreen()
    {
        this.panelId = 322001;
        this.titleId = 322002;
        this.listId = 322003;
        this.descId = 322004;
        this.rewardItems = new Vector();
        this.refreshTimer = new Timer();
        this.refreshDelay = 200;
        this.stateLocked = 0;
        this.stateClaimable = 1;
        this.stateClaimed = 2;
        this.stateExpired = 3;
        this.typeNone = 0;
        this.typeGift = 1;
        this.typeCoupon = 2;
        this.typeDefault = 0;
    }

    /**
     * Adds the reward name as a row, then replaces that last item with a status text chosen by
     * state. Claimable and claimed get a prefix marker plus text, locked gets plain text, and any
     * other state, such as 3, gets an empty string.
     */
    private void updateItem(ServerInfo reward)
    {
        this.itemList.addLine(reward.getString(1));
        StringBuffer statusText = new StringBuffer();
        if (reward.getInt(2) == this.stateClaimable)
        {

            statusText.append("*3");
            statusText.append("可领取");
        }
        else if (reward.getInt(2) == this.stateClaimed)
        {
            statusText.append("*1");
            statusText.append("已领取");
        }
        else if (reward.getInt(2) == this.stateLocked)
        {
            statusText.append("不可领取");
        }
        this.itemList.replaceLastItem(statusText.toString());
    }

    private void requestRewards()
    {
        // Sub-op 0 asks for a page, sending the pager's page count and page size as bytes, and
        // turns on the waiting state.
        PacketBuilder.sendByteTwoInts(1069, (byte)0, (byte)this.pager.getPageCount(), (byte)this.pager.getPageSize());
        GameCanvas.setWaiting(true, false);
    }

    @Override
    public final void onPacket(PacketBuilder packet)
    {
        // The first byte selects the reply kind: 0 is a page of rewards, 2 is one reward's
        // description, and 3 is one reward's new state.
        switch (packet.getByte(0))
        {
        case 0:
            this.titleLabel.reset();
            this.titleLabel.addLine(packet.getString(1));
            byte totalPages = packet.getByte(2);
            byte itemCount = packet.getByte(3);
            // Each reward occupies an equal share of the values after the 4-value header
            int stride = itemCount > 0 ? (packet.values.size() - 4) / itemCount : 0;
            // Example: 25 values with itemCount 5 give stride 4, and the remainder is dropped;
            // reward 1 is then copied with offset 8. An itemCount of 0 gives stride 0, and the
            // loop does not run.
            this.pager.setTotal(totalPages);
            for (int i = 0; i < itemCount; ++i)
            {
                ServerInfo reward = packet.copyRange(stride, i * stride + 4);
                int rewardId = reward.getInt(0);
                // A reward whose id is already held is skipped, so a page received twice adds no
                // duplicate rows.
                boolean alreadyTracked = false;
                for (int j = 0, n = this.rewardItems.size(); j < n; ++j)
                {
                    ServerInfo tracked = (ServerInfo)this.rewardItems.elementAt(j);
                    if (tracked.getInt(0) == rewardId)
                    {
                        alreadyTracked = true;
                        break;
                    }
                }
                if (!alreadyTracked)
                {
                    updateItem(reward);
                    this.rewardItems.addElement(reward);
                }
            }
            // Restarting the timer lets onUpdate refresh the description for the current selection
            // once the new rows are in.
            this.refreshTimer.start(200);
            break;
        case 2:
            // Stores the text into slot 3 of each reward whose id matches, then restarts the timer
            // so that onUpdate shows it.
            for (int i = 0; i < this.rewardItems.size(); ++i)
            {
                ServerInfo reward = (ServerInfo)this.rewardItems.elementAt(i);
                if (reward.getInt(0) == packet.getIntValue(1))
                {
                    ((StringValue)reward.pairs[3]).setText(packet.getString(2));
                }
            }
            this.refreshTimer.start(200);
            break;
        case 3:
            for (int i = 0; i < this.rewardItems.size(); ++i)
            {
                ServerInfo reward = (ServerInfo)this.rewardItems.elementAt(i);
                if (reward.getInt(0) == packet.getIntValue(1))
                {
                    // The new state goes into slot 2, then the whole list is rebuilt from
                    // rewardItems so the status texts follow the vector.
                    reward.pairs[2].setValue(packet.getByte(2));
                }
            }
            this.itemList.reset();
            for (int i = 0; i < this.rewardItems.size(); ++i)
            {
                ServerInfo reward = (ServerInfo)this.rewardItems.elementAt(i);
                updateItem(reward);
            }
            this.itemList.validateSelection();
            break;
        default:
            break;
        }
    }

    @Override
    public final boolean onMenuSelect(String command)
    {
        // Only the claim command opens the confirm dialog; every command is reported as handled.
        if (command.equals("领取"))
        {
            WindowManager.getInstance().createDialog("*3确认领取该礼包？", 0, this);
        }
        return true;
    }

    @Override
    protected final void onChildDetached(Widget widgetEvent)
    {
        // The action menu appears only when the reward at the list's selected index is claimable.
        if (widgetEvent.index == 322003 && ((ServerInfo)this.rewardItems.elementAt(this.itemList.getSelectedIndex())).getInt(2) == this.stateClaimable)
        {
            WindowManager.getInstance().showStrings(new String[]{"领取"}, this);
        }
    }

    @Override
    protected final void init()
    {
        this.itemList = (TextPanel)findWidget(322003);
        this.itemList.addFlags(2);
        this.titleLabel = (TextPanel)findWidget(322002);
        this.descLabel = (TextPanel)findWidget(322004);
        this.descLabel.addFlags(524298);
        this.descLabel.startScroll();
        // The list moves up to the title's y and grows by the title's height. The title takes the
        // hidden panel's y and loses a twentieth of its width, so 200 becomes 190.
        this.itemList.posY = (short)this.titleLabel.posY;
        this.itemList.setHeight(this.itemList.height + this.titleLabel.height);
        Widget panel = findWidget(this.panelId);
        panel.setVisible(false);
        this.titleLabel.resize(this.titleLabel.width - this.titleLabel.width / 20, 0);
        this.titleLabel.posY = (short)panel.posY;
        this.pager = this.itemList.getPager();
        requestRewards();
        setTitle("\u767b\u5f55\u5956\u52b1");
    }

    @Override
    protected final void onChildSelected(Widget widgetEvent)
    {
        if (this.itemList == widgetEvent)
        {
            this.refreshTimer.start(200);
        }
    }

    @Override
    public final void onUpdate()
    {
        // The timer is stopped before the work, so later updates do nothing until a selection or
        // packet starts it again.
        if (this.refreshTimer.isExpired())
        {
            this.refreshTimer.stop();
            this.descLabel.reset();
            int selectedIndex = this.itemList.getSelectedIndex();
            // If the index is past the rewards held, the description stays empty.
            if (selectedIndex < this.rewardItems.size())
            {
                ServerInfo reward = (ServerInfo)this.rewardItems.elementAt(selectedIndex);
                StringValue descValue = (StringValue)reward.pairs[3];
                // Ask the server for the description when it has not been received yet
                if (descValue.getText() == null || descValue.getText().length() <= 0)
                {
                    // Sub-op 2 asks for this reward's description. The reply in onPacket case 2
                    // restarts the timer, so this method then shows the text.
                    PacketBuilder.sendByteAndInt(1069, (byte)2, reward.getInt(0));
                }
                else
                {
                    this.descLabel.addSplitLines(descValue.getText());
                }
            }
        }
    }

    @Override
    public final void onConfirm(int selected)
    {
        // Button 0 of the confirm dialog sends sub-op 1 with the selected reward's id to claim it.
        if (selected == 0 && this.itemList.getSelectedIndex() < this.rewardItems.size())
        {
            PacketBuilder.sendByteAndInt(1069, (byte)1, ((ServerInfo)this.rewardItems.elementAt(this.itemList.getSelectedIndex())).getInt(0));
            GameCanvas.setWaiting(true, true);
        }
    }

    @Override
    protected final void onChildFocused(Widget widgetEvent)
    {
        if (this.itemList == widgetEvent)
        {
            int rewardCount = this.rewardItems.size();
            // Another page is requested when no rewards are held yet, or when pager.isVisible
            // returns true for the current count.
            if (rewardCount == 0 ? true : this.pager.isVisible(rewardCount))
            {
                requestRewards();
            }
        }
    }
}

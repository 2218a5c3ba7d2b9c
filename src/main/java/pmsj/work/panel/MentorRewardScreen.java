/*
 * Shows mentorship reward text sent by the server and reveals one of two claim buttons, chosen by
 * the packet's first byte. init finds the widgets by id, hides both buttons and the close widget,
 * and stacks the text panel under the apprentice button. onPacket then refills the panel and
 * unhides at most one button. Tapping a visible button sends subcode 12 or 13 on message 1082.
 * onOpen only sets the help text through the window manager.
 */
package pmsj.work.panel;

import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class MentorRewardScreen extends Screen {
    private TextPanel rewardList;
    private ItemSlot masterRewardButton;
    private ItemSlot apprenticeRewardButton;
    private final int masterRewardId = 104001;
    private final int apprenticeRewardId = 104002;
    private final int rewardListId = 104003;
    private final int rewardCloseId = 104004;

    @Override
    public final void onOpen() {
        WindowManager.getInstance().setName("*7【为师信息】_" + "*5为师奖励：_" + "*9徒弟出师后，作为导师也会有相应的奖励。点击*3为师奖励*9可以查询/领取当前所有的为师奖励。_" + "*7【为徒信息】_" + "*5出师奖励：_" + "*930级后的徒弟可以出师，出师后，会自动获得大量*3经验*9和*3福缘*9的奖励，出师前可以点击*3出师奖励*9，查询看看当前出师，可以获得的奖励的具体数值。");
    }

    @Override
    public final void onPacket(PacketBuilder packet) {
        // Reset first so each packet replaces the earlier text instead of adding to it.
        this.rewardList.reset();
        this.rewardList.addSplitLines(packet.getString(1));

        // Subcode 10 shows the master button and 11 the apprentice button; any other value leaves
        // both as init set them, hidden, and nothing here hides a button again once shown.
        switch(packet.getByte(0)) {
        case 10:
            this.masterRewardButton.setVisible(true);
            break;
        case 11:
            this.apprenticeRewardButton.setVisible(true);
            break;
        default:
            break;
        }

    }

    @Override
    protected final void onChildDetached(Widget trigger) {
        // The literal ids match masterRewardId and apprenticeRewardId.
        switch(trigger.index) {
        case 104001:
            PacketBuilder.sendByte(1082, (byte)12);
            break;
        case 104002:
            PacketBuilder.sendByte(1082, (byte)13);
            break;
        default:
            break;
        }

    }

    @Override
    protected final void init() {
        this.setTitle("师徒奖励");
        this.rewardList = (TextPanel)this.findWidget(104003);
        this.findWidget(104004).setVisible(false);
        this.masterRewardButton = (ItemSlot)this.findWidget(104001);
        this.masterRewardButton.setCaption("为师奖励");
        this.masterRewardButton.setVisible(false);
        this.apprenticeRewardButton = (ItemSlot)this.findWidget(104002);
        this.apprenticeRewardButton.setCaption("出师奖励");
        this.apprenticeRewardButton.setVisible(false);
        // The list starts 2 pixels below the apprentice button and takes the rest of the screen
        // height, less 35 and 10 pixels at the bottom.
        this.rewardList.posY = (short)(this.apprenticeRewardButton.getBottomEdge() + 2);
        this.rewardList.setHeight(GameCanvas.screenHeight - this.rewardList.posY - 35 - 10);
        this.createLeftSoftKey();
    }
}

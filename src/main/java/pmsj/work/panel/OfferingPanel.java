/*
 * Holds two costs, a title, a description and reward rows from the sub-code 5 reply on opcode
 * 1095, and refresh redraws every label after each reply. The two send widgets post the stored
 * costs back with typeA and typeB.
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

/**
 * Offering screen. Everything it shows comes from the server: init sends the request and
 * onPacket fills the fields.
 */
public final class OfferingPanel extends Screen {

    private TextPanel titleLabel;
    private TextPanel rewardGrid;
    private TextPanel costLabel;
    private TextPanel bonusLabel;
    private TextPanel nameLabel;
    private TextPanel descLabel;
    private Pager rewardSlots;

    // 当前花费钱币 / 仙晶
    private short level;
    private short bonusLevel;
    private String titleText;
    private String descText;

    // 控件索引
    private final int idTitle = 412001;
    private final int idRewardGrid = 412002;
    private final int idCostLabel = 412005;
    private final int idBonusLabel = 412006;
    private final int idNameLabel = 412007;
    private final int idDescLabel = 412008;
    private final int idSendA = 412003;
    private final int idSendB = 412004;

    // 当前奖励列表
    private Vector rewards = new Vector();

    // 发送类型
    private byte typeA = 1;
    private byte typeB = 0;

    private final byte defaultFlagA = 0;
    private final byte defaultFlagB = 1;

    /**
     * Redraws the reward grid from rewards, using string 0 and string 1 of each row as its two
     * columns.
     */
    private void findFocusable() {
        rewardGrid.reset();
        for (int i = 0; i < rewards.size(); i++) {
            ServerInfo info = (ServerInfo) rewards.elementAt(i);
            rewardGrid.addLine(info.getString(0));
            rewardGrid.replaceLastItem(info.getString(1));
        }
    }

    @Override
    protected final void onChildDetached(Widget widget) {
        switch (widget.index) {
            case idSendA:
                PacketBuilder.sendByteAndShort(typeA, this.level);
                break;
            case idSendB:
                PacketBuilder.sendByteAndShort(typeB, this.bonusLevel);
                break;
        }
    }

    @Override
    protected final void init() {
        this.titleLabel = (TextPanel) findWidget(idTitle);
        this.rewardGrid = (TextPanel) findWidget(idRewardGrid);
        this.rewardGrid.addFlags(2);
        this.costLabel = (TextPanel) findWidget(idCostLabel);
        this.bonusLabel = (TextPanel) findWidget(idBonusLabel);
        this.nameLabel = (TextPanel) findWidget(idNameLabel);
        this.nameLabel.addFlags(2);
        this.descLabel = (TextPanel) findWidget(idDescLabel);
        this.descLabel.addFlags(2);
        this.titleLabel.addLine("拜祭等级");
        this.titleLabel.addCentered("效果");
        setTitle("上古大帝拜祭");
        this.rewardSlots = this.rewardGrid.getPager();
        // Sub-code 5 request carrying the pager's page count and page size. Both are cast to byte,
        // so each must fit in one. The loading screen stays up until onPacket runs.
        PacketBuilder.sendThreeBytes(1095, (byte) 5, (byte) this.rewardSlots.getPageCount(), (byte) this.rewardSlots.getPageSize());
        GameCanvas.setWaiting(true, false);
    }

    @Override
    public final void onPacket(PacketBuilder packet) {
        switch (packet.getByte(0)) {
            case 5:
                // Layout: shorts 1 and 2 are the two costs, strings 3 and 4 are the name and
                // description, byte 5 is the pager total and byte 6 is the reward count.
                this.level = packet.getShort(1);
                this.bonusLevel = packet.getShort(2);
                this.titleText = packet.getString(3);
                this.descText = packet.getString(4);
                byte rewardType = packet.getByte(5);
                byte rewardCount = packet.getByte(6);
                this.rewardSlots.setTotal(rewardType);
                // Each reward is two values starting at index 7, so three rewards sit at 7, 9 and
                // 11; each is appended to rewards.
                for (int i = 0; i < rewardCount; i++) {
                    ServerInfo info = packet.copyRange(2, 7 + i * 2);
                    rewards.addElement(info);
                }
                break;
            case 7:
                // Sub-code 7 replaces only the text that refresh puts into nameLabel.
                this.titleText = packet.getString(1);
                break;
            default:
                break;
        }
        // Runs for every sub-code, including unknown ones, so the loading screen started in initialize
        // is always cleared.
        refresh();
        GameCanvas.setWaiting(false, false);
    }

    @Override
    public final void refresh() {
        // Captions are rebuilt from the stored fields, so a level of 500 reads 花费500银两 in
        // costLabel.
        this.costLabel.reset();
        this.bonusLabel.reset();
        this.nameLabel.reset();
        this.descLabel.reset();
        StringBuffer buffer = new StringBuffer();
        buffer.append("花费");
        buffer.append(this.level);
        buffer.append("银两");
        this.costLabel.setCaption(buffer.toString());
        // The buffer is emptied and reused for the bonus caption.
        buffer.setLength(0);
        StringBuffer bonusText = buffer.append("花费").append(this.bonusLevel).append("仙晶");
        this.bonusLabel.setCaption(bonusText.toString());
        this.nameLabel.setCaption(this.titleText);
        this.descLabel.setCaption(this.descText);
        findFocusable();
    }
}

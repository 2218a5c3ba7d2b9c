/*
 * Shows the pill details of the pet held by the parent TabPanel and offers two actions on it.
 * onRefresh fills the pill icon, the level, the progress pair and the non-zero effects, and shows
 * both buttons only when Blacklist.findPet knows the pet. The upgrade button sends its packet at
 * once after level and progress checks. The refine button needs at least 1000 progress and goes
 * through a confirm dialog whose answer reaches onConfirm.
 */
package pmsj.work.panel;

import pmsj.work.items.Blacklist;
import pmsj.work.items.PlayerStats;
import game.work.main.PacketBuilder;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class PillUpgradeScreen extends Screen {
    final int levelIcon;
    final int upgradeButton;
    final int refineButton;
    final int detailText;
    final int effectText;
    private final byte flag;

    public PillUpgradeScreen()
    {
        this.levelIcon = 134001;
        this.upgradeButton = 134002;
        this.refineButton = 134003;
        this.detailText = 134004;
        this.effectText = 134005;
        this.flag = 0;
    }

    private PlayerStats findFocusable() {
        // Every handler reads the pet again through this method, so without a parent or a
        // character each one does nothing.
        TabPanel localTabPanel = (TabPanel)this.parent;
        return localTabPanel == null ? null : localTabPanel.character;
    }

    @Override
    public final void onOpen() {
        WindowManager.getInstance().setName("*4【宠物内丹】_*9共有五种内丹：*3金木水火土。_*9内丹初始等级为*31*9，随着等级的提升，内丹效果越明显。_*5内丹修炼值：_*9显示内丹当前修炼值和升级所需修炼值，当前修炼值可超过升级所需修炼值。内丹修炼值随在线时长*5累积*9，每小时获得一点修炼值。_*5内丹效果：_*9内丹会影响宠物的*5资质*9，每种内丹最多影响三种资质。内丹种类不同，效果也不同：_*3金内丹*9主要影响*5攻击*9资质；_*3木内丹*9主要影响*5体力*9资质；_*3水内丹*9主要影响*5精神*9资质；_*3火内丹*9主要影响*5法力*9资质；_*3土内丹*9主要影响*5防御*9资质。_*5内丹升级：_*9点击*5内丹升级*9按钮，可以提升内丹的等级。内丹等级越高，升级所需修炼值越高。_*5内丹炼化_*9内丹炼化可以重置内丹的列别和内丹的效果，每次内丹炼化需要*31000点*9修炼值。");
    }

    @Override
    public final void onRefresh()
    {
        PlayerStats localp = findFocusable();
        if (localp == null)
            return;
        int i = localp.getStat((byte)62);
        // A stat key 62 from 1 to 5 selects frame value minus 1, so 3 gives frame 2; other values
        // keep the current icon.
        if ((i > 0) && (i <= 5)) {
            ((ItemSlot)findWidget(134001)).setIconWithDefault(new Sprite(903232, i - 1));
        }
        TextPanel localTextPanel = (TextPanel)findWidget(134004);
        localTextPanel.reset();
        localTextPanel.appendText(localp.getString((byte)61));
        localTextPanel.addNumberLine(localp.getStat((byte)63));
        // Progress shows as current/needed, such as 120/300, the same pair the upgrade check
        // compares.
        localTextPanel.appendText(localp.getStat((byte)64) + "/" + localp.getStat((byte)65));

        // non-zero effects are listed two per line
        StringBuffer localStringBuffer = new StringBuffer();
        int count = 0;
        for (int j = 0; j < Colors.pillEffectNames.length; j++)
        {
            // Effect j reads stat key 66 + j and prints it in hundredths after the prefixFor text,
            // so -250 shows as -2.5. A line is flushed after every second non-zero effect, and a
            // single leftover is flushed after the loop.
            int k = localp.getStat((byte)(j + 66));
            if (k != 0)
            {
                count++;
                localStringBuffer.append(" *0");
                localStringBuffer.append(Colors.pillEffectNames[j]);
                localStringBuffer.append(Colors.prefixFor(k));
                localStringBuffer.append(k / 100.0F);
            }
            if (2 == count) {
                localTextPanel.addLine(localStringBuffer.toString());
                localStringBuffer.setLength(0);
                count = 0;
            }
        }
        if (localStringBuffer.length() > 0) {
            localTextPanel.addLine(localStringBuffer.toString());
        }
        // Both buttons are hidden when Blacklist.findPet has no entry for this id, and shown
        // otherwise.
        if (Blacklist.findPet(localp.getId()) == null)
        {
            findWidget(134002).setVisible(false);
            findWidget(134003).setVisible(false);
        }
        else
        {
            findWidget(134002).setVisible(true);
            findWidget(134003).setVisible(true);
        }
    }

    @Override
    protected final void onChildDetached(Widget paramWidget)
    {
        PlayerStats localp = findFocusable();
        if (localp == null)
            return;
        switch (paramWidget.index)
        {
        case 134002:
            // Upgrade is refused at level 10 or above, or while progress (stat key 64) is below
            // the requirement (stat key 65). Equal values pass, as with 300 of 300.
            if (localp.getStat((byte)63) >= 10)
            {
                WindowManager.getInstance().createLabel("当前内丹等级已满，不可再升级");
            }
            else
            {
                if (localp.getStat((byte)64) < localp.getStat((byte)65))
                {
                    WindowManager.getInstance().createLabel("对不起，您当前内丹修炼值还未达到下级所需经验。");
                    break;
                }
                if (localp != null)
                    PacketBuilder.sendByteAndInt(1130, (byte)12, localp.getId());
                WindowManager.getInstance().getOrCreateWindow(140);
            }
            break;
        case 134003:
            // Refine needs 1000 progress; its packet is sent only from onConfirm.
            if (localp.getStat((byte)64) < 1000)
            {
                WindowManager.getInstance().createLabel("对不起,炼化需要内丹修炼值1000");
            }
            else
            {
                WindowManager.getInstance().createDialog("内丹炼化需要效果内丹修炼值1000,阁下确定要炼化?", 0, this);
            }

            break;
        }
    }

    @Override
    public final void onConfirm(int paramInt) {
        // The pet is looked up again, so a confirmation that arrives after the pet is gone sends
        // nothing.
        if ((paramInt == 0) && (findFocusable() != null))
        {
            PacketBuilder.sendByteAndInt(1130, (byte)9, findFocusable().getId());
        }
    }
}

/*
 * Shows a pet before and after a refine. setPet takes the pet and keeps its getRefined() result,
 * and onRefresh fills the portrait slot and the name/number panel from that result. It then lists
 * each aptitude the result holds as the passed pet's value, an arrow and the result's value, in a
 * color chosen by comparing the two. findFocusable hands out the result, and init sets the title
 * and a flag on the comparison panel.
 */
package pmsj.work.panel;

import pmsj.work.items.PlayerStats;
import pmsj.work.data.Colors;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

public final class PetCompareScreen extends Screen {
    private PlayerStats currentPet;
    private PlayerStats newPet;
    private final int portrait;
    private final int infoText;
    private final int compareText;

    public PetCompareScreen()
    {
        this.portrait = 139001;
        this.infoText = 139002;
        this.compareText = 139004;
    }

    public final void setPet(PlayerStats paramp)
    {
        this.newPet = paramp;
        // onRefresh draws nothing until this is non-null, so a pet whose getRefined() returns null
        // leaves the screen empty.
        this.currentPet = paramp.getRefined();
    }

    @Override
    public final void onRefresh()
    {
        if (this.currentPet == null)
            return;
        ((ItemSlot)findWidget(139001)).setOverlay(this.currentPet.getIcon());
        TextPanel localTextPanel = (TextPanel)findWidget(139002);
        localTextPanel.reset();
        localTextPanel.appendText(this.currentPet.getString((byte)3));
        localTextPanel.appendText(" \u7b49\u7ea7:");
        localTextPanel.addNumberLine(this.currentPet.getStat((byte)7));
        localTextPanel.appendText(" \u5bff\u547d:");
        localTextPanel.addNumberLine(this.currentPet.getStat((byte)59));
        if (this.currentPet != null)
        {
            localTextPanel = (TextPanel)findWidget(139004);
            localTextPanel.reset();
            // six aptitudes, stored at every second key from 47
            for (int b = 0; b < 6; b++)
            {
                byte c = (byte)(b * 2 + 47);
                if (this.currentPet.hasValue(c))
                {
                    // Raw values are hundredths, so 1250 shows as 12.5. A refined 13.0 against an
                    // old 12.5 takes colorHigher, a lower one takes colorLower and an equal one
                    // colorSame. Keys the result lacks are skipped.
                    float f1 = this.currentPet.getStat(c) / 100.0F;
                    float f2 = this.newPet.getStat(c) / 100.0F;
                    localTextPanel.addLine(new StringBuffer().append(Colors.aptitudeNames[b]).append("：").append(f2).append(" -> ").append('*').append(f1 < f2 ? Colors.colorLower : f1 > f2 ? Colors.colorHigher : Colors.colorSame).append(f1).toString());
                }
            }
        }
    }

    @Override
    protected final void init()
    {
        setTitle("炼化结果");
        findWidget(139004).addFlags(2);
    }

    public final PlayerStats findFocusable() {
        return this.currentPet;
    }
}

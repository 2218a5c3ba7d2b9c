/*
 * Shows a breakdown of a character's divine-power stats in three text panels, built from a Pair
 * array passed to applyStats. showPlayer lays the screen out for the viewed character. applyStats
 * stores the values, then either titles the screen with that character's name or closes it when
 * the ids differ. onRefresh rebuilds every line from the stored values, and onOpen supplies the
 * explanatory text shown through WindowManager. init must run before showPlayer and onRefresh,
 * since both use the panels it binds.
 */
package pmsj.work.panel;

import core.util.Pair;
import pmsj.work.items.MapUtil;
import pmsj.work.items.PlayerData;
import game.work.main.GameCanvas;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;

// 属性 - 神通界面
public final class DivinePowerPanel extends Screen {

    /**
     * Holds the single total line; its bottom edge sets where detailPanel starts in showPlayer.
     */
    private TextPanel powerPanel;
    private TextPanel combatPanel;
    private TextPanel detailPanel;

    @Override
    protected final void init() {
        // The casts assume the widgets registered under these ids are TextPanels; any other widget
        // type fails here with ClassCastException.
        powerPanel = (TextPanel) findWidget(mainPanelId);
        combatPanel = (TextPanel) findWidget(combatPanelId);
        detailPanel = (TextPanel) findWidget(detailPanelId);
        detailPanel.startScroll();
    }

    @Override
    public final void onOpen() {
        WindowManager.getInstance().setName(
                "*4【人物神通】_*91、神通高低影响攻防属性，等级越高，神通值越高，可以在*5人物属性*9中查看神通值。_*92、装备的品质会影响人物神通值的高低，身上有*38件*5灵器（或以上品质）*9可增加*51点*9神通，*38件*5仙器（或以上品质）*9可增加*52点*9省通，以此类推。*5耐久为0*9的装备对此无效。"
                        + "_*4【宠物神通】_*9宠物也有神通值，并且*5出战的宠物*9会提高人物的神通值。宠物的*5等级、资质、排行和亲密度*9都会影响宠物的神通值，具体宠物神通对人物的加成可在*5人物属性*9中查看。"
                        + "_*4【神通计算】_*5人物附加神通*9指的是装备，*5宠物附件神通*9指的是品阶和排行。_*5人物神通*9=人物等级+人物附加神通+宠物附加神通*宠物亲密度系数；"
                        + "_*5宠物神通*9=宠物等级+人物附加神通*宠物亲密度系数+宠物附加神通。");
    }

    /**
     * Values read by fixed position. Entry 0 is the id of the character they describe, and entries
     * 1 to 10 are always drawn. Entries 11 and 12 are read only when that id is not the local
     * player's, so the array needs 11 or 13 entries accordingly.
     */
    private Pair[] statValues;
    private final int mainPanelId = 358001;
    private final int detailPanelId = 358002;
    private final int combatPanelId = 358003;

    /**
     * Character passed to showPlayer; while it is null, applyStats stores any values without an id
     * check.
     */
    private MapUtil player;

    public DivinePowerPanel() {
    }

    /**
     * Margin in pixels taken off panel widths and off the bottom of the detail area.
     */
    private final byte spacing = 35;

    public final void showPlayer(MapUtil mapUtil) {
        player = mapUtil;
        posX = 0;
        posY = 0;
        resize(GameCanvas.screenWidth, GameCanvas.screenHeight);

        powerPanel.posY = 30;
        combatPanel.width = combatPanel.width - spacing;
        combatPanel.posY = 30;
        // Example: if powerPanel's bottom edge is 60, detailPanel starts at 64, and on a
        // 320-pixel-high screen its height becomes 320 - 64 - 35 - 5 = 216.
        detailPanel.posY = (short) (powerPanel.getBottomEdge() + 4);
        // 剩余高度
        detailPanel.resize(detailPanel.width - spacing, GameCanvas.screenHeight - detailPanel.posY - spacing - 5);

        createLeftSoftKey();
    }

    public final void applyStats(Pair[] stats) {
        statValues = stats;
        // Ids are compared only after showPlayer has set a character; a mismatch closes the screen
        // instead of setting the title.
        if (player != null) {
            if (statValues[0].intValue() == player.getId()) {
                setTitle(player.getName());
            } else {
                dismiss();
            }
        }
    }

    @Override
    public final void onRefresh() {
        // All three panels are cleared first, so with no values yet the screen stays empty rather
        // than keeping lines from an earlier refresh.
        combatPanel.reset();
        powerPanel.reset();
        detailPanel.reset();
        if (statValues == null) {
            return;
        }
        // One buffer is reused for every label and emptied with setLength(0) between labels. Each
        // Pair is appended through its toString, and the *digit codes inside the strings are
        // passed to TextPanel unchanged.
        StringBuffer labelBuffer = new StringBuffer();
        labelBuffer.append("*3");
        labelBuffer.append("人物");
        labelBuffer.append("神通");
        labelBuffer.append(' ');
        labelBuffer.append("*0");
        labelBuffer.append('+');
        labelBuffer.append(statValues[1]);
        powerPanel.addLine(labelBuffer.toString());

        labelBuffer.setLength(0); // 清空标签
        labelBuffer.append("人物");
        labelBuffer.append("等级");
        labelBuffer.append(' ');
        labelBuffer.append("*3");
        labelBuffer.append('+');
        labelBuffer.append(statValues[2]);
        detailPanel.addLine(labelBuffer.toString());

        labelBuffer.setLength(0); // 清空标签
        labelBuffer.append("人物");
        labelBuffer.append("装备");
        labelBuffer.append(' ');
        labelBuffer.append("*3");
        labelBuffer.append('+');
        labelBuffer.append(statValues[3]);
        detailPanel.addCentered(labelBuffer.toString());

        labelBuffer.setLength(0); // 清空标签
        labelBuffer.append("宠物");
        labelBuffer.append("加成");
        labelBuffer.append(' ');
        labelBuffer.append("*3");
        labelBuffer.append('+');
        labelBuffer.append(statValues[4]);
        detailPanel.addLine(labelBuffer.toString());

        // Empty lines separate three groups: the character's sources above, the fighting pet's
        // total next, and the pet's own sources below.
        labelBuffer.setLength(0); // 清空标签
        detailPanel.addLine("");

        labelBuffer.append("*3");
        labelBuffer.append("出战");
        labelBuffer.append("宠物");
        labelBuffer.append("神通");
        labelBuffer.append(' ');
        labelBuffer.append("*0");
        labelBuffer.append('+');
        labelBuffer.append(statValues[5]);
        detailPanel.addLine(labelBuffer.toString());

        labelBuffer.setLength(0); // 清空标签
        detailPanel.addLine("");

        labelBuffer.append("宠物");
        labelBuffer.append("等级");
        labelBuffer.append(' ');
        labelBuffer.append("*3");
        labelBuffer.append('+');
        labelBuffer.append(statValues[6]);
        detailPanel.addLine(labelBuffer.toString());

        labelBuffer.setLength(0); // 清空标签
        labelBuffer.append("宠物");
        labelBuffer.append("品阶");
        labelBuffer.append(' ');
        labelBuffer.append("*3");
        labelBuffer.append('+');
        labelBuffer.append(statValues[7]);
        detailPanel.addCentered(labelBuffer.toString());

        labelBuffer.setLength(0); // 清空标签
        labelBuffer.append("宠物");
        labelBuffer.append("排行");
        labelBuffer.append(' ');
        labelBuffer.append("*3");
        labelBuffer.append('+');
        labelBuffer.append(statValues[8]);
        detailPanel.addLine(labelBuffer.toString());

        labelBuffer.setLength(0); // 清空标签
        labelBuffer.append("人物");
        labelBuffer.append("加成");
        labelBuffer.append(' ');
        labelBuffer.append("*3");
        labelBuffer.append('+');
        labelBuffer.append(statValues[9]);
        detailPanel.addCentered(labelBuffer.toString());

        labelBuffer.setLength(0); // 清空标签
        labelBuffer.append("亲密度");
        labelBuffer.append("发挥");
        labelBuffer.append(' ');
        labelBuffer.append("*3");
        // Entry 10 is printed with a percent sign and without the plus sign that the other entries
        // get.
        labelBuffer.append(statValues[10]);
        labelBuffer.append('%');
        detailPanel.addLine(labelBuffer.toString());

        labelBuffer.setLength(0); // 清空标签
        // Combat percentages appear only when viewing another character; for the local player,
        // combatPanel stays empty after the reset above and entries 11 and 12 are never read.
        if (statValues[0].intValue() != PlayerData.getInstance().getId()) {
            labelBuffer.append("*3对其伤害");
            labelBuffer.append(' ');
            labelBuffer.append("*0");
            labelBuffer.append(statValues[11]);
            labelBuffer.append('%');
            combatPanel.addLine(labelBuffer.toString());

            labelBuffer.setLength(0); // 清空标签
            labelBuffer.append("*3对其防御");
            labelBuffer.append(' ');
            labelBuffer.append("*0");
            labelBuffer.append(statValues[12]);
            labelBuffer.append('%');
            combatPanel.addLine(labelBuffer.toString());

            labelBuffer.setLength(0); // 清空标签
        }
    }
}

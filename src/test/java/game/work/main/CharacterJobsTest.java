/*
 * Runs character-menu jobs end to end through the MapJobs helpers: each test starts on the map,
 * drives menus, taps and keys through host, then checks the requests recorded by host.server and
 * the client state the replies changed. Requests are compared as text, an opcode then a bracketed
 * argument list, so any change in argument order or count breaks the match. Screenshots are
 * written under target/ and take no part in the assertions.
 */
package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import pmsj.work.data.Colors;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Equipment;
import pmsj.work.items.Inventory;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** The character jobs as a user does them, from the map, against the stand-in server. */
public class CharacterJobsTest extends MapJobs {
    @Before
    public void onTheMap() throws Exception {
        enterTheMap();
    }

    /**
     * Follows one sword through take off, wear, unseal, view and the teleport op; each step
     * settles first so the reply is applied before Inventory is checked.
     */
    @Test
    public void theWornSwordIsTakenOffWornAgainAndUnsealed() throws Exception {
        menu(0, 1); // 角色信息 → 人物装备
        Screen gear = host.waitForWindow(18);
        host.settle();
        tap(gear.findWidget(18110)); // slot 10, the sword
        gear.onMenuSelect("卸下");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [6, 8001]"));
        // After taking it off, the worn list is empty while the same id 8001 is found in the bag
        // as an Equipment.
        assertEquals(0, Inventory.getEquipment().size());
        assertTrue(Inventory.findItem(8001) instanceof Equipment);
        host.screenshot("gear-empty");
        tap(gear.findWidget(18110)); // the empty slot opens the picker with the sword
        host.screenshot("gear-picker");
        // ENTER picks the sword highlighted in the picker, which sends the wear request.
        host.key("ENTER");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [5, 8001]"));
        // The piece worn again keeps slot 10, the slot that was tapped.
        assertEquals(10, ((Equipment) Inventory.getEquipment().elementAt(0)).slot);
        tap(gear.findWidget(18110));
        gear.onMenuSelect("解封");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [76, 8001]"));
        // canSwap reads true once the unseal reply has been applied.
        assertTrue(((Equipment) Inventory.getEquipment().elementAt(0)).canSwap());
        host.key("BACK");
        host.screenshot("gear");
        gear.onMenuSelect("查看"); // the item detail (window 9)
        host.waitForWindow(9);
        assertTrue(host.server.requests().contains("1032 [2, 8001]"));
        host.key("BACK");
        gear.onMenuSelect("传送"); // flag 64: back to the map's start
        host.settle();
        assertTrue(host.server.requests().contains("1009 [65]"));
        host.waitForWindow(61); // the map is loaded again
        // The loading window 61 is polled for up to 100 settles until it closes, so the map's
        // units are in place before their level info is read.
        for (int i = 0; i < 100 && WindowManager.getInstance().findById(61) != null; i++) {
            host.settle();
        }
        host.screenshot("gear-teleported");
        assertNotNull(Player.getInstance().getLevelInfo(20001)); // 村长 and the other units stand there again
        menu(0, 1); // the main menu acts on it
        // Window 18 on top shows the menu path still opens the gear window after the teleport.
        assertEquals(18, WindowManager.getInstance().getTop().index);
    }

    @Test
    public void anotherRolesGearIsViewedFromTheMap() throws Exception {
        Player map = Player.getInstance();
        // Turns tile (2, 6) into screen pixels: tile size times index plus 12 to land inside the
        // tile, minus the map's scroll offset.
        host.tap(2 * Player.TILE_WIDTH + 12 - map.viewX, 6 * Player.TILE_HEIGHT + 12 - map.viewY); // 明月
        host.waitForWindow(28).onMenuSelect("查看");
        Screen gear = host.waitForWindow(18);
        host.settle();
        assertTrue(host.server.requests().contains("1303 [1, 10004]"));
        assertEquals("佛宗", map.findRole(10004).getSect()); // 门派 and 人气, carried by the map's unit push
        assertEquals(120, map.findRole(10004).getPopularity());
        assertTrue(shows(gear.findWidget(18103), 0x6EAABE)); // the worn 云纹甲's picture
        assertFalse(gear.findWidget(18120).isVisible()); // 明月 has no seal slots: neither is shown
        assertFalse(gear.findWidget(18121).isVisible());
        ItemList actions = (ItemList) gear.findWidget(18005);
        assertTrue(actions.isVisible());
        host.screenshot("gear-other");
        tap(gear.findWidget(18103)); // slot 3, 云纹甲
        gear.onMenuSelect("查看");
        TextPanel header = (TextPanel) host.waitForWindow(9).findWidget(9002);
        assertTrue(host.server.requests().contains("1032 [3, 8101, 10004]"));
        // The selected line's width must equal the font width of the name with its leading space,
        // which ties the header to this piece.
        assertEquals(Colors.font.stringWidth(" 云纹甲"), header.getSelectedItem().getWidth()); // the piece's name
        host.key("BACK");
        // Action cells are 75 px wide and +26 moves to the second row, with 37 and 13 aiming
        // inside the cell; index 3 is 其他 and index 2 is 神通.
        host.tap(actions.posX + 3 * 75 + 37, actions.posY + 26 + 13); // 其他: the role's titles
        assertTrue(host.server.requests().contains("1087 [1, 10004]"));
        assertTrue(gear.findWidget(18122).isVisible());
        host.screenshot("gear-other-titles");
        host.tap(actions.posX + 2 * 75 + 37, actions.posY + 26 + 13); // 神通
        host.waitForWindow(358);
        host.settle();
        assertTrue(host.server.requests().contains("1039 [2, 10004]"));
        host.screenshot("divine-other");
    }

    /** A tab of window 31 (基础 属性 神通 状态) is tapped. */
    private Screen tab(Screen panel, int index, int page) throws Exception {
        ItemList tabs = (ItemList) panel.findWidget(31001);
        // Tabs are 77 px apart and +38 aims inside one, so index 2 is tapped at posX + 192.
        host.tap(tabs.posX + 77 * index + 38, tabs.posY + 13);
        // The tab's page is a Screen inside the panel, found by id rather than waited for as a
        // window.
        return (Screen) panel.findWidget(page);
    }

    @Test
    public void pointsAreAddedByTapTheRoleLevelsUpAndAStatusIsCancelled() throws Exception {
        menu(0, 4); // 角色信息 → 人物属性
        Screen panel = host.waitForWindow(31);
        host.settle();
        PlayerData role = PlayerData.getInstance();
        assertEquals("仙族道宗", role.getRace() + role.getSect()); // 基础's 种族 and 门派, as on the role list
        assertEquals(320, role.getHp()); // 生命 320/320
        assertEquals(80, role.getMp()); // 法力 80/80
        Screen points = tab(panel, 1, 133);
        Grid grid = (Grid) points.findWidget(133019);
        // Cell (0, 0) of the points grid is the 力量 plus.
        host.tap(grid.columnLeft(0, true), grid.rowTop(0, true)); // + 力量
        host.screenshot("attributes-added");
        press(points, 133009); // 确定
        host.settle();
        assertTrue(host.server.requests().contains("1128 [10001, 1, 1, 0, 0, 0, 0]"));
        assertEquals(21, PlayerData.getInstance().getStat((byte) 33));
        assertEquals(4, PlayerData.getInstance().getStat((byte) 38));
        assertFalse(GameCanvas.getInstance().active);
        host.screenshot("attributes");
        press(points, 133020); // 重置: the points come back, the totals stay
        // 重置 takes stat 38 from 4 back to 9 while stat 41 stays at 320.
        assertEquals(9, role.getStat((byte) 38));
        assertEquals(320, role.getStat((byte) 41));
        host.screenshot("attributes-reset");
        Screen basics = tab(panel, 0, 8);
        press(basics, 8030); // 升级, then the dialog's OK
        // The level-up request is only sent once ENTER confirms the dialog.
        host.key("ENTER");
        assertTrue(host.server.requests().contains("1129 [3]"));
        assertEquals(13, PlayerData.getInstance().getStat((byte) 11));
        assertFalse(basics.findWidget(8030).isSelected()); // 基础 is redrawn on the stats push: too little experience now
        host.screenshot("basics-role");
        press(basics, 8033); // 称号
        press(basics, 8031); // 其他信息 shows them
        // 称号 and then 其他信息 leave two entries in Blacklist.titleCells.
        assertEquals(2, Blacklist.titleCells.size());
        host.screenshot("basics");
        tab(panel, 2, 358);
        host.screenshot("divine");
        Screen states = tab(panel, 3, 321);
        host.screenshot("states");
        assertEquals(2, ((TextPanel) states.findWidget(321001)).getItemCount());
        // Cancelling asks for confirmation; after ENTER the state list drops from 2 rows to 1.
        states.onMenuSelect("取消状态");
        host.key("ENTER");
        assertTrue(host.server.requests().contains("1065 [3, 601]"));
        assertEquals(1, ((TextPanel) states.findWidget(321001)).getItemCount());
    }

    @Test
    public void aSkillIsReadUsedAndPutOnTheQuickBar() throws Exception {
        menu(0, 3); // 角色信息 → 人物技能
        Screen skills = host.waitForWindow(203);
        host.settle();
        assertEquals(3, ((TextPanel) skills.findWidget(203001)).getItemCount());
        assertTrue(host.server.requests().contains("1103 [1, 501, 1]"));
        assertEquals("以剑气伤敌，造成物理伤害。", Blacklist.playerSkills.findById(501).extraText);
        host.screenshot("skills");
        press(skills, 203003); // 使用
        assertTrue(host.server.requests().contains("1031 [0, 0, 2, 501, 0]"));
        // Skill 501 costs 20 MP: 80 falls to 60 here, then to 40 from the bar and 20 from the
        // digit key.
        assertEquals(60, PlayerData.getInstance().getMp());
        assertFalse(GameCanvas.getInstance().active);
        press(skills, 203004); // 设为快捷
        Screen keys = host.waitForWindow(314);
        Grid entries = (Grid) keys.findWidget(314002);
        // Cell (1, 1) of window 314's grid is the map bar's second entry.
        host.tap(entries.columnLeft(1, true), entries.rowTop(1, true)); // the map bar's second entry
        press(keys, 314004); // 设定
        host.screenshot("quick-keys");
        // BACK is pressed until the map screen is on top, closing each window opened on the way.
        while (WindowManager.getInstance().getTop() != MainGameScreen.getInstance()) {
            host.key("BACK"); // 314, 203 and the menus close
        }
        Grid bar = (Grid) MainGameScreen.getInstance().findWidget(3005);
        host.tap(bar.columnLeft(1, true), bar.rowTop(1, true));
        host.screenshot("quick-bar");
        assertEquals(40, PlayerData.getInstance().getMp()); // the skill ran from the bar
        host.key("2"); // the digit uses the bar's second cell, once per press
        assertEquals(20, PlayerData.getInstance().getMp());
    }

    @Test
    public void aSkillBeyondTheRolesManaIsRefused() throws Exception {
        menu(0, 3); // 角色信息 → 人物技能
        Screen skills = host.waitForWindow(203);
        host.settle();
        ((TextPanel) skills.findWidget(203001)).setSelectedIndex(2); // 天雷破 costs 500
        press(skills, 203003); // 使用
        // With 80 MP against a cost of 500 nothing with opcode 1031 is sent and MP is unchanged.
        assertFalse(host.server.requests().toString().contains("1031"));
        assertEquals(80, PlayerData.getInstance().getMp());
    }

    @Test
    public void theAutoSkillIsChosenAndComesBackAfterARestart() throws Exception {
        menu(9, 0); // 系统设置 → 设置
        ((TextPanel) host.waitForWindow(23).findWidget(23003)).setSelectedIndex(8); // 自动战斗设置
        host.key("ENTER");
        Screen settings = host.waitForWindow(107);
        Widget rows = settings.findWidget(107011);
        // lineHeight * 3 / 2 aims at the middle of the second row (y + 30 for a 20 px line); two
        // taps on it are needed before window 26 opens.
        host.tap(rows.posX + 40, rows.posY + Colors.lineHeight * 3 / 2); // the role's 技能 row
        host.tap(rows.posX + 40, rows.posY + Colors.lineHeight * 3 / 2);
        Screen list = host.waitForWindow(26);
        host.settle();
        assertEquals(3, ((TextPanel) list.findWidget(26003)).getItemCount());
        host.key("ENTER"); // 剑气
        host.key("BACK");
        host.screenshot("auto-battle");
        host.key("BACK"); // 107 closes and saves
        // destroy and a fresh activity act as a restart, so the values read back come from what
        // window 107 saved on close.
        GameCanvas.destroy(); // the game starts again
        host.activity = org.robolectric.Robolectric.buildActivity(MyMidlet.class).setup().get();
        host.waitForWindow(310);
        // The first kind reads back skill 501 with a ratio of 99.
        assertEquals(501, AutoPlayState.getInstance().getValue(AutoPlayState.KIND_FIRST));
        assertEquals(99, AutoPlayState.getInstance().getRatio(AutoPlayState.KIND_FIRST));
    }

    @Test
    public void theArenaSlotsComeFromTheServerAndAreSavedBack() throws Exception {
        menu(5); // 聊天: the GM command opens window 511
        Screen chat = host.waitForWindow(21);
        // Button 21010 opens the chat edit box, type enters the /open command, and the tap on
        // 21002 sends the line.
        press(chat, 21010);
        host.type("/open 511", true);
        tap(chat.findWidget(21002));
        Screen slots = host.waitForWindow(511);
        host.settle();
        // The message form prints all recorded requests when 1094 [4] is missing.
        assertTrue(host.server.requests().toString(), host.server.requests().contains("1094 [4]"));
        // The reply builds window 511 again, so the reference is fetched anew before it is read.
        slots = host.waitForWindow(511); // built again from the reply
        assertEquals(501, ((ItemSlot) slots.findWidget(511001)).getRank());
        press(slots, 511003); // the empty slot: the role's skills
        Screen list = host.waitForWindow(26);
        host.settle();
        assertEquals(1, ((TextPanel) list.findWidget(26003)).getItemCount()); // 天雷破: the slotted skills are left out
        host.key("ENTER");
        host.key("BACK");
        host.screenshot("arena-slots");
        slots = host.waitForWindow(511);
        press(slots, 511015); // 保存
        assertTrue(host.server.requests().contains("1094 [4, 3, 501, 502, 503]"));
        assertFalse(GameCanvas.getInstance().active);
    }

    /** The widget as the display draws it now. */
    private int[] pixels(Widget w) {
        return pixels(w.posX, w.posY, w.width, w.height);
    }

    /**
     * Closes windows one BACK at a time until the main map screen is on top.
     */
    private void backToTheMap() throws Exception {
        while (WindowManager.getInstance().getTop() != MainGameScreen.getInstance()) {
            host.key("BACK");
        }
    }

    @Test
    public void cultivationReputationAndBlessingAreAnswered() throws Exception {
        menu(0, 2); // 角色信息 → 修真
        Screen spirit = host.waitForWindow(331);
        host.settle();
        host.screenshot("spirit");
        Widget gold = spirit.findWidget(331003);
        // The popup region is sampled 500 ms after the tap, then showPopupDefault draws 金30/50
        // over it; equal pixels show the tap's popup already read 金30/50.
        tap(gold); // its popup, drawn left above it after 500 ms (its focus corners blink)
        Thread.sleep(500);
        int[] popup = pixels(gold.posX - 100, gold.posY - 40, 96, 36);
        spirit.showPopupDefault(new String[] {"金30/50"});
        Thread.sleep(500);
        assertTrue(java.util.Arrays.equals(popup, pixels(gold.posX - 100, gold.posY - 40, 96, 36)));
        Grid skills = (Grid) spirit.findWidget(331001);
        host.tap(skills.columnLeft(0, true), skills.rowTop(0, true)); // 金刚诀
        spirit.onMenuSelect("使用");
        host.settle();
        assertTrue(host.server.requests().contains("1071 [2, 901, 0]"));
        assertEquals(20, PlayerData.getInstance().getStat((byte) 64));
        for (int i = 0; i < 3; i++) { // 10, 0, then too little: refused
            spirit.onMenuSelect("使用");
            host.settle();
        }
        assertEquals(0, PlayerData.getInstance().getStat((byte) 64));
        // The refused use leaves window 50 open; it is removed by id so the following taps reach
        // window 331.
        assertNotNull(WindowManager.getInstance().findById(50));
        WindowManager.getInstance().removeById(50);
        host.key("BACK"); // 金刚诀's menu
        host.tap(skills.columnLeft(1, true), skills.rowTop(1, true)); // 五行遁, 8 or, for 水 from 金 (相生), 4
        spirit.onMenuSelect("水");
        host.settle();
        assertEquals(6, PlayerData.getInstance().getStat((byte) 68));
        spirit.onMenuSelect("查看");
        host.waitForWindow(9);
        host.screenshot("spirit-text");
        backToTheMap();
        menu(0, 6); // 角色信息 → 声望
        Screen reputation = host.waitForWindow(322);
        host.settle();
        assertEquals(2, ((TextPanel) reputation.findWidget(322003)).getItemCount());
        // The total is compared as pixels, since only its drawn picture changes after 兑换.
        int[] total = pixels(reputation.findWidget(322002)); // 道宗声望合计 1500
        reputation.onMenuSelect("兑换"); // the first row, 道宗
        host.settle();
        assertTrue(host.server.requests().contains("1081 [4, 3220001, 0, 1, 0]"));
        assertFalse(java.util.Arrays.equals(total, pixels(reputation.findWidget(322002)))); // 合计 1400
        host.screenshot("reputation");
        backToTheMap();
        menu(4, 1); // 服务 → 福缘
        Screen blessing = host.waitForWindow(338);
        host.settle();
        press(blessing, 333001); // 补充福缘
        assertTrue(host.server.requests().contains("1054 [4]"));
        assertEquals(490, PlayerData.getInstance().getStat((byte) 49));
        assertEquals(2, ((TextPanel) blessing.findWidget(333002)).getItemCount());
        host.settle();
        host.settle();
        host.screenshot("blessing");
        TextPanel rows = (TextPanel) blessing.findWidget(333002);
        // posY + 10 + lineHeight aims at the second row; two taps on it are needed before window
        // 28 opens.
        host.tap(rows.posX + 40, rows.posY + 10 + Colors.lineHeight); // 离线经验, of the second tier: 领取
        host.tap(rows.posX + 40, rows.posY + 10 + Colors.lineHeight);
        host.waitForWindow(28).onMenuSelect("领取");
        host.settle();
        assertTrue(host.server.requests().contains("1054 [2, 338, 0, 2, 0]"));
        host.screenshot("blessing-refused");
        assertTrue(shows(blessing.findWidget(333004), Colors.palette[1])); // 福缘品阶不足，不能领取, in its red
    }

    @Test
    public void aLevelUpBringsAnAchievementRewardThatIsClaimed() throws Exception {
        menu(0, 4); // 角色信息 → 人物属性
        Screen panel = host.waitForWindow(31);
        host.settle();
        press(tab(panel, 0, 8), 8030); // 基础 → 升级
        host.key("ENTER");
        // hasAchievement must be set by the level-up reply before the map's menu offers 领成就奖.
        assertTrue(GameCanvas.hasAchievement);
        backToTheMap();
        MainGameScreen.getInstance().onMenuSelect("领成就奖"); // in the op list now
        Screen achievements = host.waitForWindow(334);
        host.settle();
        assertTrue(host.server.requests().contains("1073 [3, 0, 12, 1]"));
        achievements.onMenuSelect("领取"); // the first reward, 新手礼包
        host.settle();
        assertTrue(host.server.requests().contains("1073 [4, 11, 1]"));
        assertFalse(GameCanvas.getInstance().active);
        host.screenshot("achievements");
    }

    @Test
    public void aStoneIsCutInTheSecretPavilionAndItsFindTaken() throws Exception {
        menu(5); // 聊天: the GM command opens window 510
        Screen chat = host.waitForWindow(21);
        press(chat, 21010);
        host.type("/open 510", true);
        tap(chat.findWidget(21002));
        Screen pavilion = host.waitForWindow(510);
        host.settle();
        assertTrue(host.server.requests().contains("1093 [0]"));
        Grid stones = (Grid) pavilion.findWidget(510002);
        host.tap(stones.columnLeft(0, true), stones.rowTop(0, true));
        pavilion.onMenuSelect("切开");
        host.settle();
        assertTrue(host.server.requests().contains("1093 [1, 0]"));
        host.screenshot("pavilion");
        press(pavilion, 510005); // 收取
        assertTrue(host.server.requests().contains("1093 [3]"));
        assertEquals(4, Inventory.getSlotCount()); // 金创药, 铁矿石, 桂花糕 and the find
        press(pavilion, 510004); // 出售 and 收取 again, with the find taken: nothing is asked of the server
        press(pavilion, 510005);
        assertFalse(host.server.requests().contains("1093 [2]"));
        // frequency counts exact matches of the request text, so a second 收取 that reached the
        // server would make it 2.
        assertEquals(1, java.util.Collections.frequency(host.server.requests(), "1093 [3]"));
    }
}

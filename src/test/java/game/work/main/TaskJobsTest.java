/*
 * Exercises the task, NPC talk, dungeon, tower and challenge, spirit-task, activity, arena and
 * duel windows, with every test starting on the map through the @Before method. Private helpers
 * check that a request was recorded, wait out map loading, open the task window on a tab, and send
 * GM commands through chat. Tests chain these with taps, menu picks by caption and key presses,
 * then assert on recorded requests, top window ids, list counts and shared state in Blacklist,
 * Inventory and PlayerData. Several tests cross to map 102 and then check that the main menu still
 * opens its windows there.
 */
package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import core.util.ServerInfo;
import pmsj.work.data.Colors;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.widget.Grid;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** Tasks, NPC talk, dungeons, spirit tasks and the arena, as a user reaches them from the map, against the stand-in server. */
public class TaskJobsTest extends MapJobs {
    /**
     * Runs before every test in this class, so each one begins on the map.
     */
    @Before
    public void onTheMap() throws Exception {
        enterTheMap();
    }

    /**
     * An exact match against whole recorded request strings; a prefix or a partial argument list
     * does not count.
     */
    private boolean sent(String request) {
        return host.server.requests().contains(request);
    }

    /** Lets the map loading window (61) finish the new map. */
    private void loadTheMap() throws Exception {
        // One settle always runs first so the loading window has a chance to appear before the
        // loop looks for it. Up to 100 more then run while window 61 still exists.
        host.settle();
        for (int i = 0; i < 100 && WindowManager.getInstance().findById(61) != null; i++) {
            host.settle();
        }
    }

    /** Opens the task window on a category tab and the menu of its first row. */
    private Screen taskRow(int tab) throws Exception {
        // The task window opens through the main menu, so a caller must be where menu(3, 0)
        // reaches it.
        menu(3, 0); // 当前任务 → 任务
        Screen tasks = host.waitForWindow(399);
        host.settle();
        pmsj.work.widget.ItemList tabs = (pmsj.work.widget.ItemList) tasks.findWidget(313001);
        // The strip is split into five equal columns and 20 pixels are added into the chosen one.
        // Tab 1 on a 250-wide strip at posX 0 taps x = 1*250/5+20 = 70.
        host.tap(tabs.posX + tab * tabs.width / 5 + 20, tabs.posY + 10);
        TextPanel list = (TextPanel) tasks.findWidget(313002);
        // One tap on the first row opens its menu; callers then press ENTER or call onMenuSelect
        // on window 28.
        host.tap(list.posX + 40, list.posY + 10);
        return tasks;
    }

    @Test
    public void aTasksDetailsShowItsScrollIsUsedAndItIsGivenUp() throws Exception {
        taskRow(0);
        host.key("ENTER"); // 任务说明
        Screen details = host.waitForWindow(74);
        host.settle();
        host.screenshot("task-details");
        assertTrue(sent("1403 [15, 3001]"));
        assertFalse(GameCanvas.getInstance().active);
        assertEquals("放弃", details.findWidget(74005).getCaption());
        // 74006, the 提交 button, stays hidden while the task is not done.
        assertFalse(details.findWidget(74006).isVisible());
        tap(details.findWidget(74100)); // the route link 村长: 自动寻路, 传送卷轴
        host.waitForWindow(28).onMenuSelect("传送卷轴");
        loadTheMap();
        // The scroll request names task 3001 and the destination: map 101 at tile (6, 3), which
        // matches the tileX check below.
        assertTrue(sent("1403 [23, 3001, 101, 6, 3]"));
        // Teleporting closes the task window, which is why it is reopened through taskRow further
        // down.
        assertNull(WindowManager.getInstance().findById(399));
        assertEquals(6, pmsj.work.items.PlayerData.getInstance().tileX);

        Screen tasks = taskRow(0);
        host.waitForWindow(28).onMenuSelect("放弃任务");
        host.key("ENTER"); // 是否放弃该任务？
        assertTrue(sent("1403 [7, 0, 3001, 0, 18]"));
        assertEquals(4, ((ServerInfo) Blacklist.taskLists[0].elementAt(0)).getInt(4)); // 放弃
        host.screenshot("task-given-up");
    }

    @Test
    public void anNpcOffersATaskThatIsAcceptedAndTravelledTo() throws Exception {
        Player map = Player.getInstance();
        // 村长's tile (6, 3) turned into screen coordinates: 12 pixels into the tile, minus the view
        // offset.
        host.tap(6 * Player.TILE_WIDTH + 12 - map.viewX, 3 * Player.TILE_HEIGHT + 12 - map.viewY); // 村长
        host.waitForWindow(28); // its menu: 对话
        host.key("ENTER");
        Screen talk = host.waitForWindow(6);
        host.settle();
        host.screenshot("npc-talk");
        assertTrue(sent("2027 [1, 20001]"));
        TextPanel options = (TextPanel) talk.findWidget(6006);
        TextPanel offered = (TextPanel) talk.findWidget(6007);
        assertEquals(3, offered.getItemCount()); // 拜见村长 (done by this talk), 采集药草, 神炼·除妖
        host.tap(options.posX + 40, options.posY + 10);
        host.tap(options.posX + 40, options.posY + 10); // 打听消息
        host.settle();
        // The argument list ends with an empty last value, and the match is exact.
        assertTrue(sent("2032 [1, 101, ]"));
        host.waitForWindow(6); // the answer
        host.screenshot("npc-answer");
        host.key("BACK");

        host.tap(6 * Player.TILE_WIDTH + 12 - map.viewX, 3 * Player.TILE_HEIGHT + 12 - map.viewY);
        host.waitForWindow(28);
        host.key("ENTER");
        offered = (TextPanel) host.waitForWindow(6).findWidget(6007);
        host.settle();
        // One line height below the first row is the second offered task.
        host.tap(offered.posX + 40, offered.posY + 10 + pmsj.work.data.Colors.lineHeight); // 采集药草
        host.tap(offered.posX + 40, offered.posY + 10 + pmsj.work.data.Colors.lineHeight);
        Screen offer = host.waitForWindow(74);
        host.settle();
        assertTrue(sent("1403 [11, 3002, 20001]"));
        assertEquals("接受", offer.findWidget(74005).getCaption());
        press(offer, 74005);
        assertTrue(sent("1403 [8, 12, 3002]")); // the role's level, 12
        assertEquals(1, ((ServerInfo) Blacklist.taskLists[1].elementAt(0)).getInt(4)); // its page is kept, 任务 never opened

        taskRow(1); // 支线: 采集药草
        host.key("ENTER"); // 任务说明
        Screen details = host.waitForWindow(74);
        host.settle();
        host.screenshot("task-details-3002");
        Widget content = details.findWidget(74002);
        // The link's offset from the content top, divided by the line height, gives its line. An
        // offset of 2*lineHeight+3 still yields 2, the third line.
        assertEquals(2, (details.findWidget(74100).posY - content.posY) / Colors.lineHeight); // on 在城外找药农, not on 回报村长
        tap(details.findWidget(74100)); // the route link 城外
        host.key("ENTER"); // 自动寻路
        // Auto-walk to another map goes through the loading window, so the map id is checked only
        // after it ends.
        loadTheMap();
        // The cross-map walk sends 1145 with target map 102, tile (6, 2) and NPC 20002.
        assertTrue(sent("1145 [0, 102, 6, 2, 20002]"));
        assertEquals(102, Player.getInstance().getMapId());
        talk = WindowManager.getInstance().getTop(); // 药农 talked to on arrival
        assertEquals(6, talk.index);
        host.screenshot("npc-talk-102");
        // shows checks that the talk text is drawn in palette[0].
        assertTrue(shows(talk.findWidget(6004), Colors.palette[0])); // 城外的药草最好。
        host.key("BACK");
        assertFalse(GameCanvas.getInstance().active);
        menu(10, 2); // 地图寻路 → 世界地图
        Screen world = host.waitForWindow(45);
        host.settle();
        assertTrue(world.findWidget(103).isSelected()); // 青云山 (maps 102, 103) is marked as where the role is
        // Three BACKs unwind the world map, its menu level and the main menu.
        for (int i = 0; i < 3; i++) {
            host.key("BACK"); // the world map, 地图寻路, the main menu
        }
        taskRow(0); // the main menu acts on the new map: 拜见村长, done, is handed in on 新手村
        host.waitForWindow(28).onMenuSelect("提交任务");
        loadTheMap();
        assertTrue(sent("1145 [0, 101, 6, 3, 20001]"));
        assertEquals(6, WindowManager.getInstance().getTop().index); // 村长's talk, over a clean map
        host.key("BACK");
        // After BACK, the task window and windows 380 and 381 must all be gone, so nothing opened
        // on the way is left over the map.
        for (int wid : new int[] {399, 380, 381}) {
            assertNull(WindowManager.getInstance().findById(wid));
        }
    }

    @Test
    public void aDoneTaskIsHandedInWithTheChosenReward() throws Exception {
        Player map = Player.getInstance();
        host.tap(6 * Player.TILE_WIDTH + 12 - map.viewX, 3 * Player.TILE_HEIGHT + 12 - map.viewY); // 村长: 拜见村长 is done
        host.waitForWindow(28);
        host.key("ENTER");
        TextPanel offered = (TextPanel) host.waitForWindow(6).findWidget(6007);
        host.settle();
        host.tap(offered.posX + 40, offered.posY + 10); // 拜见村长, to hand in
        host.tap(offered.posX + 40, offered.posY + 10);
        Screen submit = host.waitForWindow(74);
        host.settle();
        host.screenshot("task-submit");
        // 提交 before a reward is picked must send no 1403 [16 request; searching the list's string
        // form matches any argument tail.
        tap(submit.findWidget(74006)); // 提交 before a reward is chosen
        assertFalse(host.server.requests().toString().contains("1403 [16"));
        assertNotNull(WindowManager.getInstance().findById(50)); // 请选择奖励物品
        host.screenshot("task-no-reward");
        // Six settles give the label's 2-second timeout time to pass before the grid is tapped.
        for (int i = 0; i < 6; i++) {
            host.settle(); // the label goes after 2 s
        }
        Grid rewards = (Grid) submit.findWidget(74004);
        // Taps the reward grid at column 1, row 1, using the grid's own cell coordinates so the
        // layout can change without breaking the tap.
        host.tap(rewards.columnLeft(1, true), rewards.rowTop(1, true)); // 金创药: 查看, 选择
        host.waitForWindow(28).onMenuSelect("选择");
        host.settle();
        host.screenshot("task-reward-chosen");
        assertTrue(shows(rewards, Colors.palette[8])); // 金创药  (已选择), the mark in its colour
        press(submit, 74006);
        assertTrue(sent("1403 [16, 3001, 0, 12, 0]"));
        assertNull(WindowManager.getInstance().findById(74));
        // An empty list shows the handed-in task was removed at once, since the task window never
        // refreshed it.
        assertEquals(0, Blacklist.taskLists[0].size()); // handed in, it leaves the list (任务 was never opened)
        // The first inventory item goes from 5 to 6.
        assertEquals(6, ((Item) Inventory.getItems().firstElement()).count); // 金创药x5 and the reward
        // The gain log, widget 309001 inside 309 on the main screen, holds exactly one line after
        // the reward.
        assertEquals(1, ((TextPanel) ((Screen) MainGameScreen.getInstance().findWidget(309)).findWidget(309001)).getItemCount()); // 获得  金创药
    }

    /** A GM slash command typed in chat (role 10001 is GM). */
    private void gm(String command) throws Exception {
        // Chat, window 21, is opened only when it is absent, so repeated gm calls reuse the same
        // window.
        if (WindowManager.getInstance().findById(21) == null) {
            menu(5); // 聊天
        }
        Screen chat = host.waitForWindow(21);
        // Up to three tries: press focuses input 21010, and type returns true once the text is in.
        // After three failures the send still happens.
        for (int i = 0; i < 3; i++) {
            press(chat, 21010);
            if (host.type(command, true)) {
                break;
            }
        }
        // 21002 sends the typed line.
        tap(chat.findWidget(21002));
        host.settle();
    }

    @Test
    public void theDungeonListShowsProgressAndDataAndIsResetAndWalkedTo() throws Exception {
        menu(3, 1); // 当前任务 → 副本
        Screen dungeons = host.waitForWindow(396);
        host.settle();
        // Opening the dungeon list sends 1153 [1] before the rows are counted.
        assertTrue(sent("1153 [1]"));
        TextPanel list = (TextPanel) dungeons.findWidget(301002);
        assertEquals(2, list.getItemCount());
        host.screenshot("dungeons");
        // The same first row is tapped for each action in turn, since every menu pick returns to
        // the list.
        host.tap(list.posX + 40, list.posY + 10); // 灵山洞府: 进度查询, 副本资料, 副本重置, 自动寻路
        host.waitForWindow(28).onMenuSelect("进度查询");
        Screen progress = host.waitForWindow(397);
        host.settle();
        host.screenshot("dungeon-progress");
        // 进度查询 asks for dungeon 501's progress.
        assertTrue(sent("1153 [3, 501]"));
        assertEquals(2, ((TextPanel) progress.findWidget(333004)).getItemCount()); // 青云, 明月
        assertTrue(((TextPanel) progress.findWidget(333004)).measureItem(1, "佛宗") > 0); // 明月's sect, as on the map
        host.key("BACK");
        host.tap(list.posX + 40, list.posY + 10);
        host.waitForWindow(28).onMenuSelect("副本资料");
        host.waitForWindow(9);
        host.screenshot("dungeon-data");
        host.key("BACK");
        host.tap(list.posX + 40, list.posY + 10);
        host.waitForWindow(28).onMenuSelect("副本重置");
        host.settle();
        assertTrue(sent("1153 [7, 501]"));
        assertFalse(GameCanvas.getInstance().active);
        // Exactly two list requests: one when the window opened and one after the reset.
        assertEquals(2, java.util.Collections.frequency(host.server.requests(), "1153 [2, 0, 18]")); // the list again, 未开启
        host.screenshot("dungeon-reset");
        host.tap(list.posX + 40, list.posY + 10);
        host.waitForWindow(28).onMenuSelect("自动寻路");
        loadTheMap();
        // 自动寻路 sends 1153 [6, 501] and the walk ends on map 102.
        assertTrue(sent("1153 [6, 501]"));
        assertEquals(102, Player.getInstance().getMapId());
        menu(3, 1); // the main menu acts on the new map
        // Window 396 on top shows the menu indices still open the dungeon list after the map
        // change.
        assertEquals(396, WindowManager.getInstance().getTop().index);
    }

    @Test
    public void theTowerAndTheChallengesOpenByTheGmCommand() throws Exception {
        // /open takes a window id and one argument, and the named window must then open.
        gm("/open 335 1"); // 仙灵塔
        Screen tower = host.waitForWindow(335);
        host.settle();
        TextPanel stages = (TextPanel) tower.findWidget(335002);
        host.tap(stages.posX + 40, stages.posY + 10); // 第一层
        host.settle();
        host.screenshot("tower");
        assertTrue(sent("1075 [0]"));
        // Selecting 第一层 asks for the description of stage 601.
        assertTrue(sent("1075 [1, 601]")); // the first stage's description
        press(tower, 335006); // 开始闯关
        host.key("ENTER"); // 确认开始挑战？
        host.settle();
        assertTrue(sent("1075 [2]"));
        // Starting the climb closes the tower window.
        assertNull(WindowManager.getInstance().findById(335));

        gm("/open 362 3"); // 星宫
        Screen palaces = host.waitForWindow(362);
        host.settle();
        // Opening 362 sends 1050 with role 10001, argument 1 and the window id.
        assertTrue(sent("1050 [30, 10001, 1, 362]"));
        TextPanel rows = (TextPanel) palaces.findWidget(335002);
        host.tap(rows.posX + 40, rows.posY + 10);
        host.tap(rows.posX + 40, rows.posY + 10);
        host.waitForWindow(28).onMenuSelect("进入挑战");
        Screen stars = host.waitForWindow(363);
        host.settle();
        host.screenshot("challenges");
        assertTrue(sent("1050 [30, 10001, 1, 363]"));
        assertEquals(1, rows.getItemCount()); // 362 kept its own list
        // window runs from 364 to 366. For 364 and 365 the pick is 进入挑战 and the next window has
        // that id; at 366 it is 可获物品, which opens 368. stars is rebound each pass so the next
        // round reads the new window's list.
        for (int window = 364; window <= 366; window++) { // 天枢星官 → 神将关 → 金甲神将 → its drops
            TextPanel starRows = (TextPanel) stars.findWidget(335002);
            assertEquals(1, starRows.getItemCount()); // each window lists its own
            host.tap(starRows.posX + 40, starRows.posY + 10);
            host.tap(starRows.posX + 40, starRows.posY + 10);
            host.waitForWindow(28).onMenuSelect(window < 366 ? "进入挑战" : "可获物品");
            stars = host.waitForWindow(window < 366 ? window : 368);
            host.settle();
        }
        assertTrue(sent("1050 [30, 10001, 3, 365]"));
        assertTrue(sent("1050 [34, 10001, 731]"));
        assertEquals(1, ((TextPanel) stars.findWidget(301002)).getItemCount());
        host.key("BACK"); // 368 closes: 365, 金甲神将 of kind 0 (green)
        TextPanel generals = (TextPanel) host.waitForWindow(365).findWidget(335002);
        // Before the challenge the general's row is not drawn in palette[3]; after the 1050 [33
        // request it is.
        assertFalse(shows(generals, Colors.palette[3]));
        host.tap(generals.posX + 40, generals.posY + 10);
        host.tap(generals.posX + 40, generals.posY + 10);
        host.waitForWindow(28).onMenuSelect("开始挑战");
        host.key("ENTER"); // 确认开始挑战？
        host.settle();
        assertTrue(sent("1050 [33, 10001, 731]"));
        assertTrue(shows(generals, Colors.palette[3])); // kind 1 (blue)
        host.key("BACK");
        TextPanel generalsRow = (TextPanel) host.waitForWindow(364).findWidget(335002);
        host.tap(generalsRow.posX + 40, generalsRow.posY + 10);
        host.tap(generalsRow.posX + 40, generalsRow.posY + 10);
        host.waitForWindow(28).onMenuSelect("进入挑战"); // 365 again
        generals = (TextPanel) host.waitForWindow(365).findWidget(335002);
        host.settle();
        // Reopening 365 asks for its list again, so that request now appears twice, yet the row
        // keeps palette[3] from the server's updated state.
        assertEquals(2, java.util.Collections.frequency(host.server.requests(), "1050 [30, 10001, 3, 365]"));
        assertTrue(shows(generals, Colors.palette[3])); // the world kept it
    }

    @Test
    public void theSpiritTasksAreListedExplainedTakenAndHandedInOnAnotherMap() throws Exception {
        menu(3, 2); // 当前任务 → 神炼值
        Screen spirit = host.waitForWindow(408);
        host.settle();
        host.screenshot("spirit-tasks");
        // Opening the spirit tasks sends 1403 [50, 0, 18].
        assertTrue(sent("1403 [50, 0, 18]"));
        TextPanel list = (TextPanel) spirit.findWidget(301002);
        assertEquals(3, list.getItemCount());
        host.tap(list.posX + 40, list.posY + 10); // 神炼·除妖: 领取任务, 任务说明
        host.waitForWindow(28).onMenuSelect("任务说明");
        Screen details = host.waitForWindow(74);
        host.settle();
        host.screenshot("task-details-3101");
        assertTrue(sent("1403 [52, 3101]"));
        assertEquals("接受", details.findWidget(74005).getCaption()); // not yet taken: offered, not given up
        host.key("BACK");
        host.tap(list.posX + 40, list.posY + 10);
        host.waitForWindow(28).onMenuSelect("领取任务");
        TextPanel offered = (TextPanel) host.waitForWindow(6).findWidget(6007); // 村长 offers it
        host.settle();
        // Two line heights down is the third offered task, 神炼·除妖.
        host.tap(offered.posX + 40, offered.posY + 10 + 2 * Colors.lineHeight);
        host.tap(offered.posX + 40, offered.posY + 10 + 2 * Colors.lineHeight);
        press(host.waitForWindow(74), 74005); // 接受
        assertTrue(sent("1403 [8, 12, 3101]"));
        assertEquals(2, ((ServerInfo) Blacklist.tasks.elementAt(0)).getInt(2)); // 未完成
        // Stat 82 drops by the task's cost of 10: 30 - 10 = 20.
        assertEquals(20, PlayerData.getInstance().getStat((byte) 82)); // 耗神炼值10点 of 30
        host.tap(list.posX + 40, list.posY + 10 + pmsj.work.data.Colors.lineHeight);
        host.tap(list.posX + 40, list.posY + 10 + pmsj.work.data.Colors.lineHeight); // 神炼·采药, done: 提交任务, 任务说明
        host.waitForWindow(28).onMenuSelect("提交任务");
        loadTheMap();
        // Handing in across maps walks to map 102, tile (6, 2).
        assertTrue(sent("1145 [0, 102, 6, 2]"));
        assertEquals(102, Player.getInstance().getMapId());
        Player map = Player.getInstance();
        // 药农's tile (6, 2) on map 102, turned into screen coordinates the same way as 村长's.
        host.tap(6 * Player.TILE_WIDTH + 12 - map.viewX, 2 * Player.TILE_HEIGHT + 12 - map.viewY); // 药农
        host.waitForWindow(28).onMenuSelect("对话");
        offered = (TextPanel) host.waitForWindow(6).findWidget(6007); // 神炼·采药 to hand in, 神炼·伏魔
        host.settle();
        host.tap(offered.posX + 40, offered.posY + 10);
        host.tap(offered.posX + 40, offered.posY + 10);
        Screen submit = host.waitForWindow(74);
        host.settle();
        host.screenshot("spirit-submit");
        // The talk's offer request names task 3102 and NPC 20002.
        assertTrue(sent("1403 [11, 3102, 20002]"));
        assertTrue(submit.findWidget(74006).isVisible()); // 提交
        host.waitForWindow(28).onMenuSelect("选择"); // the second tap was on 铁矿石: 查看, 选择
        press(submit, 74006);
        assertTrue(sent("1403 [16, 3102, 0, 12, 0]"));
        assertEquals(4, ((ServerInfo) Blacklist.tasks.elementAt(1)).getInt(2)); // 已交付
        // The second inventory item goes from 1 to 2.
        assertEquals(2, ((Item) Inventory.getItems().elementAt(1)).count); // 铁矿石x1 and the reward
        host.tap(6 * Player.TILE_WIDTH + 12 - map.viewX, 2 * Player.TILE_HEIGHT + 12 - map.viewY);
        host.waitForWindow(28).onMenuSelect("对话");
        offered = (TextPanel) host.waitForWindow(6).findWidget(6007);
        host.settle();
        host.tap(offered.posX + 40, offered.posY + 10); // 神炼·伏魔, 耗神炼值30点 of 20 left
        host.tap(offered.posX + 40, offered.posY + 10);
        tap(host.waitForWindow(74).findWidget(74005)); // 接受, focused: one tap (a second would close the label)
        assertTrue(sent("1403 [8, 12, 3103]"));
        host.settle();
        host.screenshot("spirit-refused");
        assertNotNull(WindowManager.getInstance().findById(50)); // 神炼值不足，不能领取
        // Stat 82 stays 20 because a cost of 30 is more than the 20 left.
        assertEquals(20, PlayerData.getInstance().getStat((byte) 82));
        tap(WindowManager.getInstance().findById(50)); // closes the label
        // The main menu still opens the spirit task window, 408, on the new map.
        menu(3, 2); // the main menu acts on the new map
        assertEquals(408, WindowManager.getInstance().getTop().index);
    }

    @Test
    public void theActivitiesOpenByTheGmCommandAndShowADetail() throws Exception {
        gm("/open 356 0");
        Screen activities = host.waitForWindow(356);
        host.settle();
        host.screenshot("activities");
        assertTrue(sent("1061 [0]"));
        TextPanel list = (TextPanel) activities.findWidget(322003);
        // Opening activities sends 1061 [0] before the rows are counted.
        assertEquals(2, list.getItemCount()); // 日常: 押镖, 答题
        host.tap(list.posX + 40, list.posY + 10);
        host.tap(list.posX + 40, list.posY + 10);
        host.waitForWindow(28).onMenuSelect("详情内容");
        host.waitForWindow(9);
        // 详情内容 asks for the detail of activity 801.
        assertTrue(sent("1061 [2, 801]"));
        assertFalse(GameCanvas.getInstance().active);
    }

    @Test
    public void theArenaRanksItsRecordsTeleportAndAViewedRole() throws Exception {
        menu(3, 4); // 当前任务 → 演兵榜
        Screen arena = host.waitForWindow(411);
        host.settle();
        host.screenshot("arena");
        assertFalse(GameCanvas.getInstance().active);
        TextPanel list = (TextPanel) arena.findWidget(411003);
        assertEquals(3, list.getItemCount());
        host.tap(list.posX + 40, list.posY + 10); // 明月: 查看
        host.waitForWindow(28).onMenuSelect("查看");
        // 查看 from the arena opens window 18, the same view reached from a role on the map.
        host.waitForWindow(18); // her gear, as the character job routes 1303
        assertTrue(sent("1303 [2, 10004]"));
        host.key("BACK");
        // setSelectedIndex plus onMenuSelect on the arena screen reaches 查看 without tapping the
        // list.
        list.setSelectedIndex(1); // 紫霞, who is not on the map
        arena.onMenuSelect("查看");
        pmsj.work.widget.ItemList actions = (pmsj.work.widget.ItemList) host.waitForWindow(18).findWidget(18005);
        host.settle();
        host.screenshot("arena-profile");
        // Buttons are 75 pixels wide, so 3*75+37 = 262 pixels from posX is the middle of the
        // fourth one; 13 pixels down is inside its row.
        host.tap(actions.posX + 3 * 75 + 37, actions.posY + 13); // 加好友 asks with her name
        assertTrue(sent("1019 [10, 10002, 紫霞]"));
        host.key("BACK");
        press(arena, 411005); // 刷新: the ranking is asked for again and shown afresh
        // 刷新 asks for the ranking again, so 1095 [0, 0, 10] appears twice and the row count is
        // still 3.
        assertEquals(2, java.util.Collections.frequency(host.server.requests(), "1095 [0, 0, 10]"));
        assertEquals(3, list.getItemCount());
        press(arena, 411006); // 战况
        Screen records = host.waitForWindow(413);
        host.settle();
        host.screenshot("arena-records");
        // 战况 sends both 1095 [1] and 1095 [2] before its two rows are shown.
        assertTrue(sent("1095 [1]"));
        assertTrue(sent("1095 [2]"));
        assertEquals(2, ((TextPanel) records.findWidget(413003)).getItemCount());
        host.key("BACK");
        press(arena, 411007); // 传送
        assertTrue(sent("1095 [8]"));
        assertFalse(GameCanvas.getInstance().active);
    }

    @Test
    public void theDuelListTheBracketAndTheOfferingOpenByTheGmCommand() throws Exception {
        gm("/open 410 0"); // 斗法道会
        Screen duel = host.waitForWindow(410);
        host.settle();
        host.screenshot("duel");
        assertTrue(sent("1094 [0]"));
        TextPanel opponents = (TextPanel) duel.findWidget(410002);
        assertEquals(3, opponents.getItemCount());
        host.tap(opponents.posX + 40, opponents.posY + 10);
        host.tap(opponents.posX + 40, opponents.posY + 10); // 明月: 开始挑战, 查看资料
        host.waitForWindow(28).onMenuSelect("开始挑战");
        host.key("ENTER"); // 确认开始挑战？
        // Confirming the challenge sends 1094 [1] with 明月's role id, 10004.
        assertTrue(sent("1094 [1, 10004]"));
        press(duel, 410009); // 战况
        host.waitForWindow(9);
        assertTrue(sent("1094 [8]"));
        host.key("BACK");
        host.key("BACK"); // back to the chat

        gm("/open 401 0"); // 八强赛
        Screen bracket = host.waitForWindow(401);
        host.settle();
        host.screenshot("bracket");
        // The bracket window asks 1519 [2] and shows 明月 in its first slot.
        assertTrue(sent("1519 [2]"));
        assertEquals("明月", bracket.findWidget(401002).getCaption());
        assertFalse(bracket.findWidget(401005).isVisible()); // no team in slot 5
        host.key("BACK");

        gm("/open 412 0"); // 拜祭
        Screen offering = host.waitForWindow(412);
        host.settle();
        host.screenshot("offering");
        press(offering, 412003); // 银两拜祭
        assertTrue(sent("1095 [6, 1, 1000]"));
        host.settle();
        // Stat 50 falls to 0 after the offering.
        assertEquals(0, PlayerData.getInstance().getStat((byte) 50)); // its 1000 银两 spent
        // A successful offering leaves no message label behind.
        assertNull(WindowManager.getInstance().findById(50));
        tap(offering.findWidget(412003)); // still selected: one tap sends (a second would close the label)
        host.settle();
        // With 0 left, the same button now raises the 银两不足 label.
        assertNotNull(WindowManager.getInstance().findById(50)); // 银两不足，不能拜祭
    }
}

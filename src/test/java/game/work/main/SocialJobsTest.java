package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import core.util.Pair;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Inventory;
import pmsj.work.items.ItemPicker;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.panel.ItemInfoBase;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** The social jobs on the map as a user does them (team, friends, mentor, guild, gifts and stalls, mail, chat), against the stand-in server. */
public class SocialJobsTest extends MapJobs {
    @Before
    @Override
    public void start() throws Exception {
        forget();
        super.start();
        enterTheMap();
    }

    @After
    @Override
    public void stop() throws Exception {
        super.stop();
        forget();
    }

    /** The team, the chat (its mode, histories and channel mask, stat 76) and the horn live in statics that other tests share. */
    private static void forget() {
        ItemPicker.teamMembers.removeAllElements();
        ItemPicker.applicants.removeAllElements();
        ItemPicker.autoJoin = false;
        ChatManager.reset();
        PlayerData.getInstance().setStat(PlayerData.KEY_SETTINGS, 0);
        Blacklist.hornMessages.removeAllElements();
    }

    /** The main menu from the map: back to the map first, and each submenu slides in before its cell is tapped. */
    @Override
    protected void menu(int... cells) throws Exception {
        back();
        host.tap(10, GameCanvas.screenHeight - 10);
        for (int cell : cells) {
            Grid grid = (Grid) WindowManager.getInstance().getTop().findWidget(380001);
            host.settle(); // the submenu slides in
            host.tap(grid.columnLeft(cell, true), grid.rowTop(cell, true));
        }
    }

    /** BACK until the map is on top again. */
    private void back() throws Exception {
        for (int i = 0; i < 5 && WindowManager.getInstance().getTop() != MainGameScreen.getInstance(); i++) {
            host.key("BACK");
        }
    }

    /** The target menu (window 28) of the unit standing on a tile. */
    private Screen targetMenu(int x, int y) throws Exception {
        back();
        Player map = Player.getInstance();
        host.tap(x * Player.TILE_WIDTH + 12 - map.viewX, y * Player.TILE_HEIGHT + 12 - map.viewY);
        return host.waitForWindow(28);
    }

    private int rows(Screen window, int list) {
        return ((TextPanel) window.findWidget(list)).getItemCount();
    }

    @Test
    public void aLeaderLetsAnApplicantInListsTheTeamAndHandsItOver() throws Exception {
        menu(8, 0); // 队伍 → 创建队伍: the applicants come with it
        menu(8, 2); // 申请列表
        Screen applicants = host.waitForWindow(81);
        host.settle();
        assertEquals(1, rows(applicants, 301002));
        applicants.onMenuSelect("允许加入"); // 清风
        host.settle();
        assertTrue(host.server.requests().contains("1023 [7, 10005]"));
        assertEquals(0, rows(applicants, 301002));
        host.screenshot("team81"); // an empty list: no selection bar
        back();
        targetMenu(2, 6).onMenuSelect("组队"); // 明月
        host.settle();
        menu(8, 0); // 队伍信息
        Screen team = host.waitForWindow(80);
        host.settle();
        assertEquals(3, rows(team, 80002));
        host.screenshot("team80");
        back();
        host.screenshot("teamMap"); // the members' names and levels on the map
        targetMenu(2, 6).onMenuSelect("交队");
        host.key("ENTER");
        assertTrue(host.server.requests().contains("1023 [20, 10004]"));
        assertEquals(10004, ItemPicker.getLeaderId());
        host.settle();
        Player map = Player.getInstance();
        android.graphics.Bitmap frame = host.frame();
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int i = 0; i < Player.TILE_WIDTH * Player.TILE_HEIGHT; i++) { // 门卫's square at (1, 4), under 青云's name
            colours.add(frame.getPixel(Player.TILE_WIDTH - map.viewX + i % Player.TILE_WIDTH, 4 * Player.TILE_HEIGHT - map.viewY + i / Player.TILE_WIDTH));
        }
        assertTrue(colours.size() > 1); // the name's strokes stand out on it
        menu(8, 1); // as a member away from the team: 归队
        host.settle();
        assertTrue(host.server.requests().contains("1023 [17]"));
        assertTrue(PlayerData.getInstance().isFollowingTeam());
    }

    @Test
    public void withoutATeamTheTeamsAreListedAutoJoinJoinsOneAndTheHelperListActs() throws Exception {
        menu(8, 1); // 队伍 → 申请加入
        Screen teams = host.waitForWindow(305);
        host.settle();
        assertTrue(host.server.requests().contains("1023 [50, 10001]"));
        assertEquals(1, rows(teams, 301002));
        host.screenshot("team305");
        back();
        menu(8, 2); // 自动加入: the invitation that answers it is accepted
        host.settle();
        assertTrue(host.server.requests().contains("1023 [4, 10006]"));
        assertEquals(10006, ItemPicker.getLeaderId());
        assertFalse(GameCanvas.getInstance().active);
        menu(3, 3); // 当前任务 → 飘渺助手
        Screen helper = host.waitForWindow(501);
        host.settle();
        assertEquals(1, rows(helper, 301002));
        host.screenshot("helper501");
        helper.onMenuSelect("接受");
        host.settle();
        assertTrue(host.server.requests().contains("1090 [2, 5010000, 7, 0]"));
        assertFalse(GameCanvas.getInstance().active);
    }

    @Test
    public void aRoleIsAddedAndAFriendDroppedAndTheEnemiesListed() throws Exception {
        targetMenu(2, 6).onMenuSelect("加友"); // 明月 asks back: dialog 2
        host.settle();
        host.key("ENTER");
        assertTrue(host.server.requests().contains("1019 [10, 10004, 明月]"));
        assertTrue(host.server.requests().contains("1019 [11, 10004, 明月]"));
        assertTrue(Blacklist.isFriend(10004));
        Screen target = targetMenu(2, 6); // 明月, a friend now: seven entries in two columns
        ItemList entries = (ItemList) target.findWidget(28001);
        int requests = host.server.requests().size();
        host.tap(entries.posX + entries.width - 10, entries.posY + entries.height - 10); // the empty cell after the last entry
        assertEquals(requests, host.server.requests().size());
        assertEquals(28, WindowManager.getInstance().getTop().index); // nothing is chosen, the menu stays
        host.tap(entries.posX + entries.width - 10, entries.posY + 10); // 私聊, beside 查看
        assertEquals("明月", host.waitForWindow(21).findWidget(21001).getCaption());
        menu(11, 1); // 社交关系 → 好友列表
        Screen friends = host.waitForWindow(301);
        host.settle();
        assertEquals(3, rows(friends, 301002));
        String first = ((Pair[]) Blacklist.friends.elementAt(0))[1].toString();
        friends.onMenuSelect("断交");
        host.key("ENTER");
        assertTrue(host.server.requests().toString().contains("1019 [14, "));
        assertEquals(2, rows(friends, 301002));
        assertEquals(2, ((TextPanel) friends.findWidget(301002)).getPager().getTotal()); // the counter's "n/2"
        assertFalse(Blacklist.friends.toString().contains(first));
        menu(11, 2); // 仇人列表
        Screen enemies = host.waitForWindow(302);
        host.settle();
        assertEquals(1, rows(enemies, 301002));
        host.screenshot("enemies302");
        targetMenu(2, 6).onMenuSelect("查看");
        host.settle();
        assertTrue(host.server.requests().contains("1303 [1, 10004]"));
        assertTrue(host.server.requests().contains("1089 [2, 10004]"));
    }

    @Test
    public void theMasterIsShownItsRewardQueriedLeftAndANewOneAsked() throws Exception {
        menu(11, 3); // 社交关系 → 师徒
        Screen mentor = host.waitForWindow(336);
        host.settle();
        assertEquals(1, rows(mentor, 333002)); // 玄机, the master
        press(mentor, 333006); // 为徒关系
        Screen reward = host.waitForWindow(337);
        host.settle();
        assertTrue(host.server.requests().contains("1082 [11]"));
        int lines = rows(reward, 104003);
        press(reward, 104002); // 出师奖励, at level 12: why not
        assertTrue(host.server.requests().contains("1082 [13]"));
        assertEquals(lines + 1, rows(reward, 104003));
        host.screenshot("mentor337");
        host.key("BACK");
        press(mentor, 333002);
        mentor.onMenuSelect("离师");
        host.key("ENTER");
        assertTrue(host.server.requests().contains("1082 [6, 10006]"));
        assertEquals(0, rows(mentor, 333002));
        targetMenu(6, 8).onMenuSelect("拜师"); // 凌霄, level 36
        host.settle();
        assertTrue(host.server.requests().contains("1082 [4, 10009]"));
        menu(11, 3);
        mentor = host.waitForWindow(336);
        host.settle();
        assertEquals(1, rows(mentor, 333002));
        host.screenshot("mentor336");
    }

    /** A row of a window's list chosen, as a tap on it does. */
    private void choose(Screen window, int list, int row) {
        ((TextPanel) window.findWidget(list)).setSelectedIndex(row);
    }

    @Test
    public void aGuildLeaderManagesTheGuildHandsItOverLeavesItAndJoinsAnother() throws Exception {
        menu(11, 7); // 社交关系 → 帮派: the role leads 青云帮 (stats 9 and 27)
        Screen info = host.waitForWindow(318);
        host.settle();
        assertTrue(host.server.requests().contains("1107 [11, 0]"));
        assertEquals(6, rows(info, 318002));
        host.tap(60, 43); // 帮派管理
        host.tap(60, 43);
        info.onMenuSelect("成员管理");
        Screen members = host.waitForWindow(315);
        host.settle();
        assertEquals(2, rows(members, 301002));
        choose(members, 301002, 1); // 清风
        members.onMenuSelect("查看");
        Screen profile = host.waitForWindow(317);
        host.settle();
        assertEquals(9, rows(profile, 9002));
        host.screenshot("guild317");
        host.key("BACK");
        members.onMenuSelect("开除");
        host.key("ENTER");
        assertTrue(host.server.requests().toString().contains(", 10005]"));
        assertEquals(1, rows(members, 301002));
        assertTrue(((TextPanel) info.findWidget(318002)).measureItem(3, "1") > 0); // 帮派成员数：1
        host.key("BACK");
        info.onMenuSelect("招收成员");
        host.waitForWindow(319).onMenuSelect("邀请入帮"); // 明月
        host.settle();
        assertTrue(host.server.requests().contains("1107 [29, 10004]"));
        assertTrue(((TextPanel) info.findWidget(318002)).measureItem(3, "2") > 0);
        host.tap(160, 43); // 申请人 (319 closed itself)
        Screen applicants = host.waitForWindow(316);
        host.settle();
        assertEquals(1, rows(applicants, 301002));
        applicants.onMenuSelect("允许加入"); // 落雪
        host.settle();
        assertTrue(host.server.requests().contains("1107 [7, 10007]"));
        assertEquals(0, rows(applicants, 301002));
        host.key("BACK");
        info.onMenuSelect("成员管理");
        members = host.waitForWindow(315);
        host.settle();
        choose(members, 301002, 2); // 落雪
        members.onMenuSelect("禅位");
        host.key("ENTER");
        assertTrue(host.server.requests().contains("1107 [16, 10007]")); // 315 closes itself
        assertTrue(((TextPanel) info.findWidget(318002)).measureItem(2, "落雪") > 0); // 现任帮主：落雪
        host.screenshot("guild318");
        host.tap(260, 43); // 脱离帮派: a dialog
        host.key("ENTER");
        assertTrue(host.server.requests().contains("1107 [3]"));
        assertEquals(0, PlayerData.getInstance().getGuildId());
        assertNull(WindowManager.getInstance().findById(318));
        menu(11, 7); // now without a guild: the guilds
        Screen guilds = host.waitForWindow(306);
        host.settle();
        assertEquals(2, rows(guilds, 301002));
        assertTrue(((TextPanel) guilds.findWidget(301002)).measureItem(0, "落雪") > 0); // 青云帮's leader
        host.screenshot("guild306");
        choose(guilds, 301002, 1); // 天剑门
        guilds.onMenuSelect("申请加入"); // its leader invites the role: dialog 25
        host.settle();
        host.key("ENTER");
        assertTrue(host.server.requests().contains("1107 [30, 302]"));
        assertEquals(302, PlayerData.getInstance().getGuildId());
    }

    /** The op list (the right soft key with no target), then one of its entries. */
    private void opList(String entry) throws Exception {
        back();
        host.tap(GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10);
        MainGameScreen.getInstance().onMenuSelect(entry);
        host.settle();
    }

    @Test
    public void anItemIsGivenAnotherStallBoughtFromAndOnesOwnStallFilledAndClosed() throws Exception {
        targetMenu(2, 6).onMenuSelect("赠送"); // 明月
        Screen gift = host.waitForWindow(11);
        host.screenshot("gift11");
        choose(gift, 5002, ((ItemInfoBase) gift).getItemList().indexOf(Inventory.findItem(7003))); // 桂花糕
        gift.onMenuSelect("赠送"); // 桂花糕 is valuable (rule 4): 确定送出?
        assertNotNull(WindowManager.getInstance().findById(1));
        host.key("ENTER");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [81, 7003, 10004]"));
        assertNull(Inventory.findItem(7003));
        assertEquals(0, rows(gift, 5002)); // the open list follows the bag
        targetMenu(6, 8).onMenuSelect("摊位"); // 凌霄's stall (flag 8 of the unit push)
        Screen stall = host.waitForWindow(210);
        host.settle();
        assertEquals(2, rows(stall, 210002));
        host.screenshot("stall210");
        stall.onMenuSelect("购买"); // 回灵丹, 3 × 40
        host.settle();
        assertTrue(host.server.requests().contains("1731 [3, 10009, 7301]"));
        assertEquals(1, rows(stall, 210002));
        assertNotNull(Inventory.findItem(7301));
        assertEquals(880, PlayerData.getInstance().getStat((byte) 50)); // the silver
        stall.onMenuSelect("购买"); // 大还丹, 2000: 银两不足
        host.settle();
        assertNotNull(WindowManager.getInstance().findById(50));
        assertEquals(1, rows(stall, 210002));
        opList("查看摊位"); // the role's own stall (role flag 8)
        Screen own = host.waitForWindow(205);
        host.settle();
        assertEquals(1, rows(own, 205002));
        press(own, 205001); // 摆摊
        Screen items = host.waitForWindow(11);
        choose(items, 5002, 1); // 回灵丹
        items.onMenuSelect("摆摊");
        Widget price = WindowManager.getInstance().findById(1).findWidget(1002);
        tap(price);
        host.type("50", true);
        host.key("ENTER");
        assertTrue(host.server.requests().contains("1731 [5, 7301, 50, 0]"));
        assertEquals(2, rows(own, 205002));
        assertEquals(1, rows(items, 5002)); // 金创药: the open list follows the bag
        host.key("BACK"); // window 11
        host.screenshot("stall205");
        opList("关闭摊位");
        assertTrue(host.server.requests().contains("1731 [7]"));
        assertFalse(PlayerData.getInstance().hasFlag(8));
    }

    @Test
    public void aBoundOrUntradableItemIsNotPutInTheStall() throws Exception {
        opList("查看摊位");
        Screen own = host.waitForWindow(205);
        host.settle();
        press(own, 205001); // 摆摊
        Screen items = host.waitForWindow(11);
        choose(items, 5002, 0); // 金创药, bound
        items.onMenuSelect("摆摊");
        WindowManager.getInstance().removeById(50);
        ItemList lists = (ItemList) items.findWidget(5001);
        host.tap(lists.posX + lists.width / lists.getItemCount() * 3 / 2, lists.posY + lists.height / 2);
        items.onMenuSelect("摆摊"); // 铁矿石 may not be traded (rule 32)
        host.settle();
        assertNull(WindowManager.getInstance().findById(1)); // no price asked
        assertFalse(host.server.requests().toString().contains("1731 [5"));
    }

    /** A chat line typed and sent (menu 聊天). */
    private void say(String text) throws Exception {
        menu(5);
        Screen chat = host.waitForWindow(21);
        press(chat, 21010);
        assertTrue(host.type(text, true));
        tap(chat.findWidget(21002));
        host.settle();
    }

    @Test
    public void anAttachmentIsTakenAMailDeletedAndExpiredGoodsTakenThroughTheGmOpenCommand() throws Exception {
        menu(2); // 邮箱
        Screen mails = host.waitForWindow(406);
        host.settle();
        choose(mails, 301002, 1); // 组队吗, with 铁矿石 x2
        mails.onMenuSelect("查看");
        Screen mail = host.waitForWindow(407);
        host.settle();
        assertTrue(mail.findWidget(407006).isVisible()); // the attachment's slot
        host.screenshot("mail407");
        host.tap(10, GameCanvas.screenHeight - 10); // 提取
        assertTrue(host.server.requests().contains("1500 [15, 502]"));
        assertEquals(1, Inventory.findItem(7401).category); // on the second tab only
        host.key("BACK");
        choose(mails, 301002, 0);
        mails.onMenuSelect("删除");
        host.key("ENTER");
        assertTrue(host.server.requests().contains("1500 [16, 501]"));
        assertEquals(1, rows(mails, 301002));
        say("/open 104 1"); // a GM role's command
        Screen expired = host.waitForWindow(104);
        host.settle();
        assertEquals(2, rows(expired, 104003));
        host.screenshot("mail104");
        expired.onMenuSelect("查看物件"); // 回灵丹
        host.waitForWindow(9);
        assertTrue(host.server.requests().contains("1032 [6, 7501]"));
        host.key("BACK");
        expired.onMenuSelect("提取物件");
        host.settle();
        assertTrue(host.server.requests().contains("1500 [3, 801]"));
        assertEquals(1, rows(expired, 104003));
        assertEquals(1, ((TextPanel) expired.findWidget(104003)).getPager().getTotal()); // the counter's "1/1"
        assertNotNull(Inventory.findItem(7501));
    }

    @Test
    public void aChannelTurnedOffIsFilteredARoleAnswersAWhisperAndGmCommandsAct() throws Exception {
        menu(5); // 聊天
        Screen chat = host.waitForWindow(21);
        host.tap(98, 43); // 设置
        Screen channels = host.waitForWindow(307);
        host.screenshot("chat307");
        choose(channels, 307001, 2); // 公聊频道
        host.key("ENTER");
        assertTrue(host.server.requests().contains("1010 [51, 2000, 0]"));
        say("{I99999999999}#(1,2,3,4)"); // an item tag beyond int range and a four-part box are sent as typed
        assertTrue(host.server.requests().contains("2000 [{I99999999999}#(1,2,3,4), , 青云]"));
        say("大家好"); // 公聊: 明月's answer stays out of the main history
        assertTrue(host.server.requests().contains("2000 [大家好, , 青云]"));
        assertTrue(ChatManager.getInstance().getHistoryBuffer(0, 0).toString().contains("明月说：大家好！")); // its tab keeps it
        assertFalse("大家好！".equals(ChatManager.getInstance().getHistoryText(0, 0))); // the main history does not
        targetMenu(2, 6).onMenuSelect("私聊"); // 明月
        chat = host.waitForWindow(21);
        assertEquals("明月", chat.findWidget(21001).getCaption());
        tap(chat.findWidget(21010)); // the input has the focus already
        host.type("一起吗", true);
        tap(chat.findWidget(21002));
        host.settle();
        host.screenshot("chat21");
        assertTrue(host.server.requests().contains("2001 [一起吗, 明月, 青云]"));
        assertTrue(ChatManager.getInstance().getMainBuffer(0).toString().contains("明月对你说：好啊"));
        tap(chat.findWidget(21010));
        host.type("好", true); // typed in the edit box
        ItemList tabs = (ItemList) chat.findWidget(21015);
        host.tap(tabs.posX + tabs.width * 9 / 10, tabs.posY + tabs.height / 2); // 物品: the bag
        TextPanel bag = (TextPanel) host.waitForWindow(11).findWidget(5002);
        host.tap(bag.posX + 40, bag.posY + 10);
        host.tap(bag.posX + 40, bag.posY + 10); // 金创药 goes into the line after 好
        for (String key : new String[] {"DOWN", "DOWN", "DOWN", "RIGHT"}) {
            host.key("DPAD_" + key); // from the tabs down to the input
        }
        host.key("6"); // m on the keypad, typed after the item
        assertEquals("好{I7001}m", chat.findWidget(21010).getCaption());
        tap(chat.findWidget(21010));
        host.type("/open 16", true); // the private chat window with 明月 shows his answer
        tap(chat.findWidget(21002));
        host.settle();
        assertEquals(1, rows(host.waitForWindow(16), 16001));
        host.key("BACK");
        host.tap(tabs.posX + tabs.width / 10, tabs.posY + tabs.height / 2); // the channel tab
        host.waitForWindow(28).onMenuSelect("喇叭"); // the combined history: its first line is copied
        Widget lines = chat.findWidget(21003);
        host.tap(lines.posX + 15, lines.posY + 10);
        host.tap(lines.posX + 15, lines.posY + 10); // its channel label: the line's menu
        host.waitForWindow(28).onMenuSelect("复制");
        assertEquals("好啊，一起去打野狼吧。", chat.findWidget(21010).getCaption());
        host.tap(tabs.posX + tabs.width / 10, tabs.posY + tabs.height / 2);
        host.waitForWindow(28).onMenuSelect("私聊");
        say("/HornMsg 开服活动"); // the role is GM (role flags)
        assertEquals(1, Blacklist.hornMessages.size());
        back();
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
            host.settle();
        }
        host.screenshot("horn"); // the line runs across the map
        for (long end = System.currentTimeMillis() + 10000; !Blacklist.hornMessages.isEmpty() && System.currentTimeMillis() < end; ) {
            host.settle();
        }
        assertTrue(Blacklist.hornMessages.isEmpty()); // and is gone once it has run through
    }
}

/*
 * Drives the game through host from the map or from the login menu, 310. It opens system windows
 * by menu path, taps or keys their widgets, then checks the requests recorded by host.server, the
 * windows WindowManager holds, and captions or pixels in the frame. Most tests begin with
 * enterTheMap, inherited from MapJobs, while the login tests start straight from window 310.
 * Requests are matched by their string form, an opcode followed by a bracketed argument list. stop
 * resets static state that would otherwise carry into the next test, then hands over to the
 * inherited teardown.
 */
package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import pmsj.work.data.Colors;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** Maps, help and notices, settings, exit and the account, from the map or the main menu, against the stand-in server. */
public class SystemJobsTest extends MapJobs {
    @After
    @Override
    public void stop() throws Exception {
        // Colors.channel is static and aPasswordIsRecoveredOnAChannelThatOffersIt sets it to 70,
        // so zeroing it after every test keeps later ones off that channel's path.
        Colors.channel = 0;
        MainGameScreen.defaultLayer = 0; // the display mode is static: the next test starts with all shown
        // cycleDisplayMode runs only after the layer is zeroed, so whatever it rebuilds reads
        // layer 0 and not the 全部屏蔽 mode the display-mode test leaves behind.
        Player.getInstance().cycleDisplayMode();
        super.stop();
    }

    @Test
    public void autoPathListsTheNpcsAndWalksToTheChosenOne() throws Exception {
        enterTheMap();
        menu(10, 0); // 地图寻路 → 自动寻路
        Screen path = host.waitForWindow(300);
        // settle runs pending frames so the window has its content before its widgets are measured
        // and tapped.
        host.settle();
        TextPanel list = (TextPanel) path.findWidget(313002);
        Widget tabs = path.findWidget(313001);
        // The tab strip is split into halves: three quarters of its width lands in the right half,
        // 怪物, and a quarter in the left, NPC. For a 200-wide strip at posX 20 the taps fall at x
        // 170 and 70.
        host.tap(tabs.posX + tabs.width * 3 / 4, tabs.posY + tabs.height / 2); // 怪物
        host.screenshot("autopath");
        assertEquals(6, list.getItemCount()); // 野狼 and the five that ask when fought
        host.tap(tabs.posX + tabs.width / 4, tabs.posY + tabs.height / 2); // NPC
        assertEquals(1, list.getItemCount()); // 村长
        host.tap(list.posX + 40, list.posY + 10); // 村长's row
        // The same row is tapped twice: the first tap selects it and the second acts on the
        // selection, a pattern these tests use for list rows and markers alike.
        host.tap(list.posX + 40, list.posY + 10);
        // At most 20 settles while isNavigating holds, so a walk that never ends fails on the
        // tileX check instead of hanging the run.
        for (int i = 0; i < 20 && PlayerData.getInstance().isNavigating(); i++) {
            host.settle();
        }
        assertEquals(6, PlayerData.getInstance().tileX); // beside 村长 at (6, 3), where the talk begins
        // Arriving beside 村长 starts the talk, which sends 2027 for NPC 20001.
        assertTrue(host.server.requests().contains("2027 [1, 20001]"));
    }

    @Test
    public void theWorldMapComesFromTheServerAndARegionIsAsked() throws Exception {
        enterTheMap();
        menu(10, 2); // 地图寻路 → 世界地图
        Screen world = host.waitForWindow(45);
        host.settle();
        assertTrue(host.server.requests().contains("1010 [11, 0]")); // no mapworld.o is shipped
        Widget region = world.findWidget(103); // 青云山 (maps 102, 103): a marker takes its last map id
        // Tapped twice like a list row: select, then act.
        tap(region);
        tap(region);
        host.screenshot("worldmap");
        // The request carries 102, the region's first map, even though the marker widget is looked
        // up as 103.
        assertTrue(host.server.requests().contains("1010 [97, 102]"));
        assertNotNull(WindowManager.getInstance().findById(50)); // the answer's text
    }

    @Test
    public void helpPagesAndAnEntrysTextComeFromTheServer() throws Exception {
        enterTheMap();
        menu(4, 10); // 服务 → 游戏帮助
        Screen help = host.waitForWindow(12);
        host.settle();
        TextPanel list = (TextPanel) help.findWidget(301002);
        assertEquals(3, list.getItemCount());
        host.key("ENTER"); // 查看 the first, 移动
        host.screenshot("help");
        assertTrue(host.server.requests().contains("1167 [1, 0]"));
        // Blacklist.helpEntries keeps the texts the server returned; index 0 is the first entry's.
        assertEquals("点击地图上的空地，人物会走过去。", Blacklist.helpEntries.get(0));
        Widget text = host.waitForWindow(9).findWidget(9003);
        // The box's bottom edge plus a 2-pixel gap must not pass the list's top: a box ending at
        // 118 passes only if the list starts at 120 or lower.
        assertTrue(text.getBottomEdge() + 2 <= list.posY); // its box ends above 移动
    }

    @Test
    public void theNoticesAreListedAndOneIsRead() throws Exception {
        enterTheMap();
        menu(4, 4); // 服务 → 公告
        Screen notices = host.waitForWindow(385);
        host.settle();
        host.screenshot("notices");
        press(notices, 385004); // the second notice
        assertTrue(host.server.requests().contains("1059 [1, 802]"));
        host.waitForWindow(9);
        host.screenshot("notice");
        host.tap(GameCanvas.screenWidth / 2, 40); // the text goes
        // After 关, window 381 must be on top and visible, so closing the notices brings the
        // service page back instead of leaving it hidden.
        press(notices, 385011); // 关: 服务's entries show again
        Screen top = WindowManager.getInstance().getTop();
        assertEquals(381, top.index);
        assertTrue(top.isVisible());
        // Two BACKs leave the service page and then its menu level, so the next menu call starts
        // from the main menu.
        host.key("BACK"); // the main menu
        host.key("BACK");
        menu(10, 1); // 地图寻路 → 当前地图, not a cell of 服务 (福缘)
        // Window 46 opening shows the main menu's indices map to its own entries again.
        host.waitForWindow(46);
    }

    @Test
    public void autoPotionIsToggledByTheServerAndShown() throws Exception {
        enterTheMap();
        host.tap(GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10); // the right soft key: the op list
        // onMenuSelect picks the item by its caption rather than by its position in the list.
        host.waitForWindow(28).onMenuSelect("自动补药");
        host.settle();
        assertTrue(host.server.requests().contains("1010 [62]"));
        assertNotNull(WindowManager.getInstance().findById(50)); // 自动补药已开启
        assertFalse(GameCanvas.getInstance().active);
    }

    @Test
    public void theDisplayModeAllHiddenHidesTheOtherRoles() throws Exception {
        enterTheMap();
        Player map = Player.getInstance();
        // Tile (2, 6) plus 12 pixels into the tile, minus the view offset. For a tile width of 24
        // and viewX 0, x is 2*24+12 = 60.
        int x = 2 * Player.TILE_WIDTH + 12 - map.viewX, y = 6 * Player.TILE_HEIGHT + 12 - map.viewY; // 明月
        // The role's colour at that pixel before the mode change is what the final inequality
        // compares against.
        assertEquals(0xFF8C5A2C, host.frame().getPixel(x, y));
        menu(9, 0); // 系统设置 → 设置
        ((TextPanel) host.waitForWindow(23).findWidget(23003)).setSelectedIndex(1); // 显示模式
        host.key("ENTER");
        host.waitForWindow(28).onMenuSelect("全部屏蔽");
        // The settings window is removed directly so the frame drawn after settle shows the map at
        // that pixel.
        WindowManager.getInstance().removeById(23);
        host.settle();
        host.screenshot("hidden");
        assertTrue(0xFF8C5A2C != host.frame().getPixel(x, y));
    }

    @Test
    public void theRoleIsDeletedAndTheGameGoesBackToLogin() throws Exception {
        enterTheMap();
        menu(9, 0); // 系统设置 → 设置
        ((TextPanel) host.waitForWindow(23).findWidget(23003)).setSelectedIndex(11); // 删除角色
        host.key("ENTER");
        // press focuses the dialog's text field so that host.type goes into it.
        press(host.waitForWindow(1), 1002); // the dialog's field
        // type returns true once the text is in; only the exact word 确认 lets the deletion through.
        assertTrue(host.type("确认", true));
        host.tap(10, GameCanvas.screenHeight - 10); // 确定
        assertTrue(host.server.requests().contains("1010 [26, 0]"));
        // A deleted role ends at the login menu, window 310.
        host.waitForWindow(310);
    }

    @Test
    public void aRoleIsNotDeletedWithoutTheWordConfirm() throws Exception {
        enterTheMap();
        menu(9, 0); // 系统设置 → 设置
        ((TextPanel) host.waitForWindow(23).findWidget(23003)).setSelectedIndex(11); // 删除角色
        host.key("ENTER");
        press(host.waitForWindow(1), 1002); // the dialog's field
        assertTrue(host.type("删除", true));
        host.tap(10, GameCanvas.screenHeight - 10); // 确定
        // With any other word no delete request goes out, and a message label, window 50, appears
        // instead.
        assertFalse(host.server.requests().contains("1010 [26, 0]"));
        assertNotNull(WindowManager.getInstance().findById(50)); // 输入错误，不能删除！
    }

    @Test
    public void theExitPageOffersOfflineHangingWhichTheServerAnswers() throws Exception {
        enterTheMap();
        menu(9, 1); // 系统设置 → 退出游戏
        Screen exit = host.waitForWindow(395);
        host.settle();
        host.screenshot("exit");
        // Opening the exit page alone sends 1054 [8].
        assertTrue(host.server.requests().contains("1054 [8]"));
        assertTrue(exit.findWidget(395003).isFocusable()); // 离线挂机: the role is level 12
        assertEquals("退出游戏", exit.findWidget(395004).getCaption()); // it calls exitGame, which ends the process: not tapped here
        press(exit, 395002); // 补充福缘
        host.settle();
        assertTrue(host.server.requests().contains("1054 [4]"));
        assertNotNull(WindowManager.getInstance().findById(50)); // 福缘值：3100  仙石：490
        host.screenshot("exit-blessing");
        host.tap(GameCanvas.screenWidth / 2, 40); // the label goes
        // 离线挂机 sends 1010 [280] and closes the exit page, which the next assert checks.
        press(exit, 395003);
        assertTrue(host.server.requests().contains("1010 [280]"));
        assertNull(WindowManager.getInstance().findById(395));
        assertNotNull(WindowManager.getInstance().findById(50)); // 自动挂机已开启
    }

    @Test
    public void enteringAsAGuestGoesOnToTheServersAndRoles() throws Exception {
        // This test and the three login tests below it skip enterTheMap and start at the login
        // menu.
        Screen menu = host.waitForWindow(310);
        press(menu, 310015); // 进入游戏
        Screen picker = host.waitForWindow(10);
        host.settle();
        assertTrue(host.server.requests().contains("1504 [1406, 53, 0]"));
        assertTrue(host.server.requests().contains("1077 [1406, 53, 0, guest1, 107919, 1, 0]"));
        press(picker, 10016); // 二区
        host.waitForWindow(14);
        assertTrue(host.server.requests().contains("1051 [guest1, 107919, s2, 1, 0]"));
    }

    @Test
    public void quickLoginWithNothingSavedGetsAGuestAccount() throws Exception {
        Screen menu = host.waitForWindow(310);
        // The button with this id opens a panel that is reached as widget 2 of the menu, whose own
        // buttons are pressed next.
        press(menu, 0x4bafa);
        press((Screen) menu.findWidget(2), 2029); // 快速登录
        host.waitForWindow(10);
        host.settle();
        // With nothing saved, the very first recorded request must be the 5005 account request
        // with a leading 2.
        assertTrue(host.server.requests().get(0).startsWith("5005 [2, "));
        assertTrue(host.server.requests().contains("1077 [1406, 53, 0, guest1, 107919, 1, 0]"));
    }

    @Test
    public void aRegisteredAccountClosesTheWindowAndFillsTheLogin() throws Exception {
        Screen menu = host.waitForWindow(310);
        press(menu, 0x4bafa);
        press((Screen) menu.findWidget(2), 2010); // 注册
        Screen register = host.waitForWindow(114);
        // Pairs of field id and text: even indices hold widget ids, parsed to int, and odd indices
        // the text typed into them.
        String[] fields = {"114007", "xinren", "114008", "abcd", "114011", "abcd"};
        // Steps by two through the pairs; each press focuses a field before its text is typed.
        for (int i = 0; i < fields.length; i += 2) {
            press(register, Integer.parseInt(fields[i]));
            host.type(fields[i + 1], true);
        }
        press(register, 114009);
        host.settle();
        // The request carries the name and then the password, in the order the fields were filled.
        assertTrue(host.server.requests().get(0).startsWith("5005 [0, xinren, abcd, "));
        assertNull(WindowManager.getInstance().findById(114));
        // On success the register window closes and the login panel's name widget, 2015, shows the
        // new name.
        assertEquals("xinren", ((Screen) menu.findWidget(2)).findWidget(2015).getCaption());
    }

    @Test
    public void aPasswordIsRecoveredOnAChannelThatOffersIt() throws Exception {
        Colors.channel = 70; // as a build whose server.properties says channel=70 reads it at start
        Screen menu = host.waitForWindow(310);
        press(menu, 310012); // 充值, which recovers the password on channels 70-119
        host.tap(10, GameCanvas.screenHeight - 10); // 确定
        Screen recover = host.waitForWindow(114);
        String[] fields = {"114007", "test", "114008", "13800001234", "114011", "13800001234"};
        for (int i = 0; i < fields.length; i += 2) {
            press(recover, Integer.parseInt(fields[i]));
            host.type(fields[i + 1], true);
        }
        host.screenshot("recover");
        press(recover, 114009);
        host.settle();
        // The recovery request carries the account name and the phone number typed into the first
        // two fields.
        assertTrue(host.server.requests().contains("5005 [3, 1, 53, 1406, test, 13800001234]"));
        assertNull(WindowManager.getInstance().findById(114));
        assertFalse(shows(WindowManager.getInstance().findById(50), Colors.palette[1])); // 138xxxx1234: no digit read as a colour
    }
}

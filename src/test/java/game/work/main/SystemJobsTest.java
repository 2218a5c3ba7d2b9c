package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import pmsj.work.items.Blacklist;
import pmsj.work.items.PlayerData;
import pmsj.work.widget.Grid;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** Maps, help and notices, settings, exit and the account, from the map or the main menu, against the stand-in server. */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemJobsTest {
    private final GameHost host = new GameHost();

    @Before
    public void start() throws Exception {
        host.start();
    }

    private void enterTheMap() throws Exception {
        Screen menu = host.waitForWindow(310);
        press(menu, 0x4bafa);
        Screen login = (Screen) menu.findWidget(2);
        press(login, 2015);
        host.type("test", true);
        press(login, 2016);
        host.type("secret", true);
        press(login, 2006);
        press(host.waitForWindow(10), 10016);
        host.waitForWindow(14);
        host.settle();
        Screen roleMenu = WindowManager.getInstance().getTop();
        host.tap(roleMenu.posX + roleMenu.width / 2, roleMenu.posY + 20); // 进入游戏
        host.waitForWindow(3);
        host.settle();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void tap(Widget w) throws Exception {
        host.tap(w.posX + w.width / 2, w.posY + w.height / 2);
    }

    private void press(Screen window, int id) throws Exception {
        tap(window.findWidget(id));
        tap(window.findWidget(id));
    }

    /** The left soft key (bottom-left corner) opens the main menu; each choice is a cell of the top menu's grid. */
    private void menu(int... cells) throws Exception {
        host.tap(10, GameCanvas.screenHeight - 10);
        for (int cell : cells) {
            Grid grid = (Grid) WindowManager.getInstance().getTop().findWidget(380001);
            host.tap(grid.columnLeft(cell, true), grid.rowTop(cell, true));
        }
    }

    @Test
    public void autoPathListsTheNpcsAndWalksToTheChosenOne() throws Exception {
        enterTheMap();
        menu(10, 0); // 地图寻路 → 自动寻路
        Screen path = host.waitForWindow(300);
        host.settle();
        TextPanel list = (TextPanel) path.findWidget(313002);
        host.screenshot("autopath");
        assertEquals(1, list.getItemCount()); // 村长
        host.tap(list.posX + 40, list.posY + 10); // 村长's row
        host.tap(list.posX + 40, list.posY + 10);
        for (int i = 0; i < 20 && PlayerData.getInstance().isNavigating(); i++) {
            host.settle();
        }
        assertEquals(6, PlayerData.getInstance().tileX); // beside 村长 at (6, 3), where the talk begins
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
        tap(region);
        tap(region);
        host.screenshot("worldmap");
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
        assertEquals("点击地图上的空地，人物会走过去。", Blacklist.helpEntries.get(0));
        assertNotNull(host.waitForWindow(9));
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
    }
}

package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import pmsj.work.widget.Grid;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** Items, pets, shops, the forge and recharge on the map as a user does them, against the stand-in server. */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemJobsTest {
    private final GameHost host = new GameHost();

    @Before
    public void enterTheMap() throws Exception {
        host.start();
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
    public void aBagItemsDetailsComeFromTheServer() throws Exception {
        menu(1); // 物品背包
        Screen bag = host.waitForWindow(5);
        host.settle();
        bag.onMenuSelect("查看"); // 金创药
        Screen info = host.waitForWindow(9);
        host.settle();
        host.screenshot("item-info");
        assertTrue(host.server.requests().contains("1032 [2, 7001]"));
        assertTrue(info.findWidget(9002).isVisible()); // the header: icon, name, count
        assertEquals(2, ((TextPanel) info.findWidget(9003)).getItemCount()); // 数量, its text
    }
}

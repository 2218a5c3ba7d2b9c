package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import pmsj.work.items.Inventory;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemList;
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

    /** Types into the open text dialog (window 1) and presses its OK, the left soft key. */
    private void answer(String text) throws Exception {
        press(host.waitForWindow(1), 1002);
        assertTrue(host.type(text, true));
        host.tap(10, GameCanvas.screenHeight - 10);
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

    @Test
    public void theBagsStacksAreSplitMergedAndDiscarded() throws Exception {
        menu(1); // 物品背包
        Screen bag = host.waitForWindow(5);
        host.settle();
        bag.onMenuSelect("拆分"); // 金创药x5
        answer("5"); // refused: a split must leave one, and the dialog stays
        assertTrue(host.server.requests().stream().noneMatch(r -> r.startsWith("1009 [7")));
        answer("2");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [7, 7001, 2]"));
        assertEquals(3, Inventory.findItem(7001).count);
        assertEquals(2, Inventory.findItem(7101).count);
        bag.onMenuSelect("合并"); // 金创药x3 takes the other stack
        host.waitForWindow(11);
        host.screenshot("merge");
        host.key("ENTER");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [8, 7001, 7101]"));
        assertEquals(5, Inventory.findItem(7001).count);
        assertNull(Inventory.findItem(7101));
        WindowManager.getInstance().removeById(11);
        bag.onMenuSelect("丢弃");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [10, 7001]"));
        assertNull(Inventory.findItem(7001));
        assertEquals(0, ((TextPanel) bag.findWidget(5002)).getItemCount()); // its list is empty now
    }

    @Test
    public void anItemIsUnsealedActivatedAndCraftedIn357() throws Exception {
        menu(1); // 物品背包
        Screen bag = host.waitForWindow(5);
        host.settle();
        ItemList lists = (ItemList) bag.findWidget(5001);
        int tab = lists.width / lists.getItemCount();
        host.tap(lists.posX + tab * 3 / 2, lists.posY + lists.height / 2); // the second list: 铁矿石, sealed
        host.settle();
        bag.onMenuSelect("解封");
        host.settle();
        bag.onMenuSelect("激活");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [76, 7002]"));
        assertTrue(host.server.requests().contains("1009 [129, 7002]"));
        assertEquals(0, Inventory.findItem(7002).flags);
        host.tap(lists.posX + tab / 2, lists.posY + lists.height / 2);
        host.settle();
        assertTrue(java.util.Arrays.asList(Inventory.findItem(7001).getMenuItems()).contains("合成"));
        bag.onMenuSelect("合成"); // 金创药
        Screen craft = host.waitForWindow(357);
        host.settle();
        host.screenshot("craft");
        assertTrue(host.server.requests().contains("1009 [9, 7001]"));
        press(craft, 357020); // 合成
        host.settle();
        assertTrue(host.server.requests().contains("1009 [71, 7001, 3, 1]"));
        assertEquals(2, Inventory.findItem(7001).count);
        assertEquals("回灵丹", Inventory.findItem(7101).name);
    }

    @Test
    public void aStackIsStoredInTheWarehouseAndTrainingIsRefused() throws Exception {
        menu(4, 0); // 服务 → 仓库
        Screen store = host.waitForWindow(11);
        host.settle();
        host.screenshot("warehouse");
        assertTrue(host.server.requests().contains("1085 [2]"));
        assertEquals(1, ((TextPanel) store.findWidget(5002)).getItemCount()); // 金创药x5
        store.onMenuSelect("存放");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [29, 7001, 0]"));
        assertNull(Inventory.findItem(7001));
        assertEquals(0, ((TextPanel) store.findWidget(5002)).getItemCount());
        WindowManager.getInstance().removeById(11);
        Grid services = (Grid) WindowManager.getInstance().getTop().findWidget(380001); // still open
        host.tap(services.columnLeft(3, true), services.rowTop(3, true)); // 随身修炼
        host.settle();
        assertTrue(host.server.requests().contains("1085 [1]"));
        assertFalse(GameCanvas.getInstance().active); // answered: 随身修炼需要30级
    }
}

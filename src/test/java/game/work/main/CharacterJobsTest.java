package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import pmsj.work.items.Equipment;
import pmsj.work.items.Inventory;
import pmsj.work.items.Player;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.Screen;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** The character jobs as a user does them, from the map, against the stand-in server. */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CharacterJobsTest {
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
    public void theWornSwordIsTakenOffWornAgainAndUnsealed() throws Exception {
        menu(0, 1); // 角色信息 → 人物装备
        Screen gear = host.waitForWindow(18);
        host.settle();
        tap(gear.findWidget(18110)); // slot 10, the sword
        gear.onMenuSelect("卸下");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [6, 8001]"));
        assertEquals(0, Inventory.getEquipment().size());
        assertTrue(Inventory.findItem(8001) instanceof Equipment);
        host.screenshot("gear-empty");
        tap(gear.findWidget(18110)); // the empty slot opens the picker with the sword
        host.screenshot("gear-picker");
        host.key("ENTER");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [5, 8001]"));
        assertEquals(10, ((Equipment) Inventory.getEquipment().elementAt(0)).slot);
        tap(gear.findWidget(18110));
        gear.onMenuSelect("解封");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [76, 8001]"));
        assertTrue(((Equipment) Inventory.getEquipment().elementAt(0)).canSwap());
        host.key("BACK");
        host.screenshot("gear");
    }

    @Test
    public void anotherRolesGearIsViewedFromTheMap() throws Exception {
        Player map = Player.getInstance();
        host.tap(2 * Player.TILE_WIDTH + 12 - map.viewX, 6 * Player.TILE_HEIGHT + 12 - map.viewY); // 明月
        host.waitForWindow(28).onMenuSelect("查看");
        Screen gear = host.waitForWindow(18);
        host.settle();
        assertTrue(host.server.requests().contains("1303 [1, 10004]"));
        ItemList actions = (ItemList) gear.findWidget(18005);
        assertTrue(actions.isVisible());
        host.screenshot("gear-other");
        host.tap(actions.posX + 3 * 75 + 37, actions.posY + 26 + 13); // 其他: the role's titles
        assertTrue(host.server.requests().contains("1087 [1, 10004]"));
        assertTrue(gear.findWidget(18122).isVisible());
        host.screenshot("gear-other-titles");
    }
}

/*
 * Drives the game through GameHost the way a user would, from the main menu through login, server
 * choice and role selection or creation into the map, and checks the windows, the shared
 * singletons and the requests the host's server records. Each test gets a host started in start
 * and stopped in stop. login fills the two fields and submits, pickServer builds on it by waiting
 * for window 10 and then window 14, and roleCount reads the role grid those steps leave open.
 * Requests are checked by position, with the login request at index 0 and the server choice at
 * index 1.
 */
package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import pmsj.work.items.MapUtil;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.panel.RoleSelectPage;
import pmsj.work.widget.Grid;
import pmsj.work.widget.Screen;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** The start path as a user takes it, against the stand-in server. */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginFlowTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host.
     */
    private final GameHost host = new GameHost();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** Two taps: the first selects the widget, the second activates it. */
    private void press(Screen window, int id) throws Exception {
        Widget w = window.findWidget(id);
        // The centre uses integer division: a widget at posX 20 with width 41 is tapped at x 40.
        host.tap(w.posX + w.width / 2, w.posY + w.height / 2);
        host.tap(w.posX + w.width / 2, w.posY + w.height / 2);
    }

    /**
     * Returns the login panel once submit is pressed without waiting for any reply, so callers
     * wait for the next window themselves.
     */
    private Screen login(String account, String password) throws Exception {
        Screen menu = host.waitForWindow(310);
        press(menu, 0x4bafa);
        Screen login = (Screen) menu.findWidget(2);
        assertTrue(login.isVisible());
        press(login, 2015);
        // The assertion fails the test when type reports that nothing took the text.
        assertTrue(host.type(account, true));
        press(login, 2016);
        assertTrue(host.type(password, true));
        press(login, 2006);
        return login;
    }

    private RoleSelectPage pickServer() throws Exception {
        login("test", "secret");
        Screen picker = host.waitForWindow(10);
        // settle runs the host between the window appearing and the press on its grid.
        host.settle();
        press(picker, 10016);
        RoleSelectPage roles = (RoleSelectPage) host.waitForWindow(14);
        host.settle();
        return roles;
    }

    /**
     * Counts the rows whose cell in column 1 is filled. Cell index is row * columns + 1, so with 3
     * columns row 2 reads cell 7. This assumes at least two columns; with one column the index
     * would fall in the next row.
     */
    private int roleCount(RoleSelectPage roles) {
        Grid grid = (Grid) roles.findWidget(14001);
        int count = 0;
        for (int row = 0; row < grid.getRowCount(); row++) {
            if (grid.getCell(row * grid.getColumnCount() + 1) != null) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startsOnTheMainMenu() throws Exception {
        Screen menu = host.waitForWindow(310);
        assertEquals(menu, WindowManager.getInstance().getTop());
        assertFalse(((Screen) menu.findWidget(2)).isVisible());
        // The panel must be hidden before the press, as the line above asserts, so this press is
        // what shows it.
        press(menu, 0x4bafa); // the login panel, with no account saved yet: both fields are empty
        Screen login = (Screen) menu.findWidget(2);
        assertEquals("", login.findWidget(2015).getCaption());
        assertEquals("", login.findWidget(2016).getCaption());
    }

    @Test
    public void loggingInShowsTheServerList() throws Exception {
        login("test", "secret");
        Screen picker = host.waitForWindow(10);
        host.settle();
        Grid servers = (Grid) picker.findWidget(10016);
        // The first two server names are at cells 0 and 2.
        assertEquals("一区", servers.getCell(0).getCaption());
        assertEquals("二区", servers.getCell(2).getCaption());
        // The login is the first request recorded, and the account and password appear in it as
        // typed.
        assertEquals("1077 [1406, 53, 0, test, secret, 1, 0]", host.server.requests().get(0));
    }

    @Test
    public void anEmptyAccountIsRefused() throws Exception {
        login("", "secret");
        host.settle();
        assertNotNull(WindowManager.getInstance().findById(50));
        // With an empty account, window 50 appears, window 10 never opens and no request reaches
        // the server.
        assertEquals(null, WindowManager.getInstance().findById(10));
        assertTrue(host.server.requests().isEmpty());
    }

    @Test
    public void pickingAServerShowsTheRoles() throws Exception {
        RoleSelectPage roles = pickServer();
        assertEquals(1, roleCount(roles));
        // Index 1 follows the login at index 0. Only the prefix up to the server's leading "s" is
        // checked.
        assertTrue(host.server.requests().get(1).startsWith("1051 [test, secret, s"));
    }

    @Test
    public void aLineOfAServerWithSeveralGoesOnToTheRoles() throws Exception {
        login("test", "secret");
        Screen picker = host.waitForWindow(10);
        host.settle();
        Grid servers = (Grid) picker.findWidget(10016);
        // The cell is tapped at its own position rather than with press, because the server list
        // is a grid cell and not a widget with an id.
        host.tap(servers.columnLeft(4, true), servers.rowTop(4, true)); // 三区, three lines
        Screen lines = host.waitForWindow(28);
        host.screenshot("screens/lines");
        host.tap(lines.posX + lines.width / 2, lines.posY + lines.height / 2); // 二线, the middle one
        host.waitForWindow(14);
        host.settle();
        host.screenshot("screens/roles-line");
        // The choice of line shows up in the request as the 2 after s3.
        assertEquals("1051 [test, secret, s3, 2, 0]", host.server.requests().get(1));
    }

    @Test
    public void creatingARoleAddsIt() throws Exception {
        RoleSelectPage roles = pickServer();
        Grid grid = (Grid) roles.findWidget(14001);
        // Row 1 is the row after the one role that pickServer leaves, so the create entry applies
        // to it.
        grid.setCursorRow(1);
        press(roles, 14001);
        assertTrue(roles.onMenuSelect("创建角色"));
        Screen create = host.waitForWindow(354);
        host.settle();
        host.key("DPAD_RIGHT"); // 确定 → 取名
        host.key("DPAD_DOWN"); // one row: the second selector
        // Right then down moves the focus to widget 354009.
        assertEquals(354009, create.getFocusIndex());
        host.key("DPAD_UP");
        host.key("DPAD_RIGHT"); // one look on: 甲 → 乙
        assertEquals("乙", create.findWidget(354017).getCaption());
        press(create, 354015);
        assertTrue(host.type("  ", true));
        press(create, 354016); // a blank name: the stand-in refuses it and the window stays
        host.settle();
        host.key("DPAD_RIGHT");
        host.key("DPAD_DOWN");
        host.key("DPAD_RIGHT"); // the next subgroup still takes its name
        assertEquals("无名", create.findWidget(354015).getCaption());
        host.key("DPAD_LEFT");
        press(create, 354015);
        assertTrue(host.type("紫电", true));
        press(create, 354016);
        host.settle();
        // Once a valid name is accepted, window 354 is closed and another role is counted.
        assertEquals(null, WindowManager.getInstance().findById(354));
        assertEquals(2, roleCount(roles));
        assertTrue(host.server.requests().contains("1080 [4]"));
        press(roles, 14001); // the new role, still under the cursor
        assertTrue(roles.onMenuSelect("进入游戏"));
        host.waitForWindow(3);
        host.settle();
        assertEquals("紫电", PlayerData.getInstance().getName());
        assertEquals("仙族", PlayerData.getInstance().getRace()); // the race of the look chosen (group 乙), not of the row
        assertEquals(10032, PlayerData.getInstance().getId());
        assertEquals(101, Player.getInstance().getMapId());
    }

    @Test
    public void enteringTheGameReachesTheMap() throws Exception {
        RoleSelectPage roles = pickServer();
        assertTrue(roles.onMenuSelect("进入游戏"));
        host.waitForWindow(3);
        host.settle();
        // The map window, window 3, is the MainGameScreen singleton itself.
        assertEquals(MainGameScreen.getInstance(), WindowManager.getInstance().findById(3));
        assertEquals(101, Player.getInstance().getMapId());
        // The map must be ready and must no longer be loading.
        assertTrue(Player.getInstance().isReady() && !Player.isLoading());
        assertEquals(10001, PlayerData.getInstance().getId());
        assertEquals(4, PlayerData.getInstance().tileX);
        assertEquals(3, PlayerData.getInstance().tileY);
        host.screenshot("screens/map");
    }
}

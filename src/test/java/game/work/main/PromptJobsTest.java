package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.ItemPicker;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;

/** Sparring and PK, the level-up banner and the server's prompts on the map, against the stand-in server. */
public class PromptJobsTest extends MapJobs {
    @Before
    public void onTheMap() throws Exception {
        ItemPicker.teamMembers.removeAllElements(); // static: another test's team would hide 切磋 and PK
        enterTheMap();
    }

    /** Taps the unit on tile (x, y) and picks an entry of its menu. */
    private void act(int x, int y, String option) throws Exception {
        Player map = Player.getInstance();
        host.tap(x * Player.TILE_WIDTH + 12 - map.viewX, y * Player.TILE_HEIGHT + 12 - map.viewY);
        if (option != null) {
            host.waitForWindow(28).onMenuSelect(option);
        }
        host.settle();
    }

    @Test
    public void sparringAndPkAreAskedBackAndAnswered() throws Exception {
        act(2, 6, "切磋"); // 明月 invites back: window 128 with its team
        Screen invitation = host.waitForWindow(128);
        host.settle();
        assertTrue(host.server.requests().contains("1157 [2, 10001, 10004]"));
        assertEquals("明月", ((Grid) invitation.findWidget(128002)).getCell(3).getCaption());
        assertEquals("佛宗", ((Grid) invitation.findWidget(128002)).getCell(5).getCaption()); // 门派 3
        press(invitation, 128004); // 接受
        assertTrue(host.server.requests().contains("1157 [5, 10004, 10001]"));
        assertTrue(((Screen) MainGameScreen.getInstance().findWidget(309)).isVisible()); // the answer's banner
        act(2, 6, "PK"); // 明月 challenges back: dialog 31
        answer(true);
        assertTrue(host.server.requests().contains("1158 [2, 10001, 10004]"));
        assertTrue(host.server.requests().contains("1158 [6, 10001, 10004]"));
        assertNull(WindowManager.getInstance().findById(1));
    }

    @Test
    public void aTeamMemberIsOfferedNoSparringNorPk() throws Exception {
        host.tap(10, GameCanvas.screenHeight - 10); // 菜单 → 队伍 → 创建队伍
        for (int cell : new int[] {8, 0}) {
            Grid grid = (Grid) WindowManager.getInstance().getTop().findWidget(380001);
            host.tap(grid.columnLeft(cell, true), grid.rowTop(cell, true));
        }
        act(2, 6, "组队"); // 明月 joins
        Player map = Player.getInstance();
        host.tap(2 * Player.TILE_WIDTH + 12 - map.viewX, 6 * Player.TILE_HEIGHT + 12 - map.viewY);
        ItemList menu = (ItemList) host.waitForWindow(28).findWidget(28001);
        assertEquals(6, menu.getItemCount()); // 查看 私聊 交易 赠送 加友 交队: no 切磋, no PK
    }

    /** The left soft key (OK) or the right one (back) of the dialog on top. */
    private void answer(boolean ok) throws Exception {
        host.tap(ok ? 10 : GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10);
    }

    @Test
    public void theMapsPromptsAreAnsweredAndTheirUnitsGoOrStay() throws Exception {
        act(7, 6, "战斗"); // 野狼 asks (1056)
        answer(true);
        assertTrue(host.server.requests().contains("1056 [2, 30001]"));
        assertNull(Player.getInstance().getLevelInfo(30001));
        act(1, 8, "战斗"); // 山贼 asks (1049)
        answer(false);
        assertTrue(host.server.requests().contains("1049 [1, 0]"));
        assertNotNull(Player.getInstance().getLevelInfo(30003));
        act(3, 8, "战斗"); // 毒蛇 asks (1030)
        answer(true);
        assertTrue(host.server.requests().contains("1030 [3]"));
        assertNull(Player.getInstance().getLevelInfo(30004));
        act(8, 1, "战斗"); // 石像 asks (1509 kind 0)
        answer(true);
        assertTrue(host.server.requests().contains("1509 [1, 1, 30005, 0, 0, 0]"));
        act(8, 3, "战斗"); // 守卫 asks (1509 kind 1)
        answer(false);
        assertTrue(host.server.requests().contains("1509 [1, 0, 30006, 0, 0, 0]"));
        act(1, 4, "战斗"); // 门卫 asks for a word (1509 kind 2)
        press(WindowManager.getInstance().getTop(), 1002);
        assertTrue(host.type("新手村", true));
        answer(true);
        assertTrue(host.server.requests().contains("1509 [1, 1, 30007, 0, 0, 0, 新手村]"));
        assertNull(Player.getInstance().getLevelInfo(30007));
    }

    @Test
    public void attackingAMonsterGivesRewardsThenALevel() throws Exception {
        act(8, 8, null); // 山猪, a monster: no menu, the attack is sent
        assertTrue(host.server.requests().contains("1100 [0, 30002, 8, 8]"));
        assertFalse(GameCanvas.getInstance().active); // the answer ended the wait
        Screen scene = (Screen) MainGameScreen.getInstance().findWidget(309);
        TextPanel banner = (TextPanel) scene.findWidget(309001);
        assertTrue(scene.isVisible());
        assertEquals(5, banner.getItemCount()); // 经验 宠物经验 银两 修为 获得
        assertEquals("兽皮", ((Item) Inventory.getItems().lastElement()).name);
        assertEquals(1025, PlayerData.getInstance().getMoney()); // 银两+25 on the 1000 held
        int held = Inventory.getItems().size();
        act(8, 8, null); // enough exp for level 13
        host.screenshot("levelUp");
        assertEquals(13, PlayerData.getInstance().getLevel());
        assertEquals(4, banner.getItemCount()); // 恭喜升级 and nine gains, three a line
        assertEquals(1050, PlayerData.getInstance().getMoney()); // the level-up fight pays too
        assertEquals(held + 1, Inventory.getItems().size()); // and gives its 兽皮
    }
}

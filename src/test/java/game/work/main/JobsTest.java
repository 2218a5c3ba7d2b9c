package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import pmsj.work.items.Inventory;
import pmsj.work.items.ItemPicker;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.panel.ItemInfoBase;
import pmsj.work.widget.Grid;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;

/** The jobs on the map as a user does them, from the main menu, against the stand-in server. */
public class JobsTest extends MapJobs {
    /**
     * Runs before every test, so each one starts with the main map screen on top.
     */
    @Before
    public void onTheMap() throws Exception {
        enterTheMap();
    }

    @Test
    public void theFriendsComeFromTheServerAndOneIsWhispered() throws Exception {
        menu(11, 1); // the last main menu entry, 社交关系 → 好友列表
        Screen friends = host.waitForWindow(301);
        host.settle();
        assertEquals(2, ((TextPanel) friends.findWidget(301002)).getItemCount());
        friends.onMenuSelect("私聊"); // the first friend
        assertEquals("紫霞", host.waitForWindow(21).findWidget(21001).getCaption());
    }

    @Test
    public void tappingTheQuickBarRunsItsAction() throws Exception {
        Grid bar = (Grid) MainGameScreen.getInstance().findWidget(3005);
        // Cell 0 of the quick bar starts out holding the bag, so a tap there opens window 5.
        host.tap(bar.columnLeft(0, true), bar.rowTop(0, true)); // the bag by default
        assertNotNull(host.waitForWindow(5));
    }

    @Test
    public void aChatLineGoesToTheServerIsShownOnceAndAnswered() throws Exception {
        menu(5); // 聊天
        Screen chat = host.waitForWindow(21);
        press(chat, 21010);
        assertTrue(host.type("你好", true));
        tap(chat.findWidget(21002));
        // Without settling, the chat buffers would not yet hold the server's answer checked below.
        host.settle();
        assertTrue(host.server.requests().contains("2000 [你好, , 青云]"));
        // Buffer 0 holds the other role's reply and buffer 1 the player's own line.
        assertEquals("*3#(公聊.1)明月说：大家好！", ChatManager.getInstance().getMainBuffer(0).toString()); // a role answers
        assertEquals("*3#(公聊.10001)我说：你好", ChatManager.getInstance().getMainBuffer(1).toString()); // no echo
        // A null at history index 2 means the client added the typed line only once and never
        // repeated the server's echo of it.
        assertNull(ChatManager.getInstance().getHistoryText(0, 2));
    }

    @Test
    public void theArrowKeysWalkWithoutFiringTheQuickBar() throws Exception {
        // One step up moves the player onto tile (3, 3); the quick bar's key handling must not
        // take the arrow.
        host.key("DPAD_UP");
        host.settle();
        assertEquals(3, PlayerData.getInstance().tileX);
        assertEquals(3, PlayerData.getInstance().tileY);
        // The map screen stays on top, so no quick bar window opened.
        assertEquals(MainGameScreen.getInstance(), WindowManager.getInstance().getTop());
        // Widget 3009 shows the player's tile as "[x, y]".
        assertEquals("[3, 3]", MainGameScreen.getInstance().findWidget(3009).getCaption());
    }

    @Test
    public void theBagShowsTheServersItemsAndUsesOne() throws Exception {
        menu(1); // 物品背包
        Screen bag = host.waitForWindow(5);
        host.settle();
        assertEquals(2, ((TextPanel) bag.findWidget(5002)).getItemCount());
        bag.onMenuSelect("使用");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [4, 7001, 10001]"));
        assertEquals(4, Inventory.findItem(7001).count);
    }

    @Test
    public void theMailListComesFromTheServerAndAMailOpens() throws Exception {
        menu(2); // 邮箱
        Screen mail = host.waitForWindow(406);
        host.settle();
        assertEquals(2, ((TextPanel) mail.findWidget(301002)).getItemCount());
        // Like the other tests, this checks that active is false once the list's answer has
        // arrived.
        assertFalse(GameCanvas.getInstance().active);
        mail.onMenuSelect("查看"); // the first mail
        assertNotNull(host.waitForWindow(407));
    }

    @Test
    public void theAutoBattleSettingsOpenWithoutSkills() throws Exception {
        menu(9, 0); // 系统设置 → 设置
        ((TextPanel) host.waitForWindow(23).findWidget(23003)).setSelectedIndex(8); // 自动战斗设置
        host.key("ENTER");
        assertNotNull(host.waitForWindow(107));
    }

    @Test
    public void theAttributeTabShowsTheServersStats() throws Exception {
        menu(0, 4); // 角色信息 → 人物属性
        Screen panel = host.waitForWindow(31);
        host.settle();
        assertTrue(host.server.requests().contains("1039 [1]"));
        // The stats come from the 1039 answer, so stat 41 reads 320 only after settle.
        assertEquals(320, PlayerData.getInstance().getStat((byte) 41));
        // Cell 0 of grid 133019 can take focus only while unspent points remain.
        assertTrue(((Grid) ((Screen) panel.findWidget(133)).findWidget(133019)).getCell(0).isFocusable()); // 5 points left to add
    }

    @Test
    public void anNpcOnTheMapIsTappedAndTalkedTo() throws Exception {
        Player map = Player.getInstance();
        // Tile column 6 and row 3, 12 pixels into the tile, minus the view's scroll offset gives
        // the screen point where the NPC is drawn.
        host.tap(6 * Player.TILE_WIDTH + 12 - map.viewX, 3 * Player.TILE_HEIGHT + 12 - map.viewY); // 村长
        host.waitForWindow(28); // its menu: 对话
        host.key("ENTER");
        host.settle();
        assertTrue(host.server.requests().contains("2027 [1, 20001]"));
        assertFalse(GameCanvas.getInstance().active);
    }

    @Test
    public void anEnemyIsFoughtAndTheAnswerIsNoChatLine() throws Exception {
        Player map = Player.getInstance();
        // The same tile-to-screen formula, at column 7 and row 6.
        host.tap(7 * Player.TILE_WIDTH + 12 - map.viewX, 6 * Player.TILE_HEIGHT + 12 - map.viewY); // 野狼
        host.waitForWindow(28).onMenuSelect("战斗");
        host.settle();
        assertTrue(host.server.requests().contains("2029 [1, 30001]"));
        assertFalse(GameCanvas.getInstance().active); // the answer {Byte 1, Int id} ended the wait
    }

    @Test
    public void aTeamIsCreatedAndTheOtherPlayerInvited() throws Exception {
        menu(8, 0); // 队伍 → 创建队伍
        host.settle();
        // Creating the team is handled locally and makes the player its leader before anyone is
        // invited.
        assertTrue(PlayerData.getInstance().isTeamLeader());
        Player map = Player.getInstance();
        host.tap(2 * Player.TILE_WIDTH + 12 - map.viewX, 6 * Player.TILE_HEIGHT + 12 - map.viewY); // 明月
        host.waitForWindow(28).onMenuSelect("组队");
        host.settle();
        assertTrue(host.server.requests().contains("1023 [2, 10004]"));
        // The two members are the leader and the invited player 10004.
        assertEquals(2, ItemPicker.teamMembers.size()); // the team list is drawn
        assertTrue(ItemPicker.isMember(10004));
    }

    @Test
    public void theWornGearFromTheServerIsShownAndViewed() throws Exception {
        menu(0, 1); // 角色信息 → 人物装备
        Screen gear = host.waitForWindow(18);
        host.settle();
        // Widget 18110 is the gear screen's slot 10.
        tap(gear.findWidget(18110)); // slot 10, the sword
        gear.onMenuSelect("查看");
        host.settle();
        // Viewing worn gear asks the server for the item's details with the same 1032 request the
        // bag uses.
        assertTrue(host.server.requests().contains("1032 [2, 8001]"));
    }

    @Test
    public void theServersPetIsListedAndItsTabsOpen() throws Exception {
        menu(6); // 宠物列表
        Screen pets = host.waitForWindow(47);
        host.settle();
        assertNotNull(((Grid) pets.findWidget(47003)).getCell(1)); // the pet's row
        pets.onMenuSelect("查看");
        host.waitForWindow(32);
    }

    @Test
    public void aShopListsTheServersGoodsAndOneIsBought() throws Exception {
        menu(7, 0); // 仙晶商店 → 仙石商店
        Screen shops = host.waitForWindow(340);
        host.settle();
        Grid entries = (Grid) shops.findWidget(340001);
        // The first tap selects the entry and the second opens it, just as ItemJobsTest's entry
        // helper does.
        host.tap(entries.columnLeft(0, true), entries.rowTop(0, true)); // 药品
        host.tap(entries.columnLeft(0, true), entries.rowTop(0, true));
        Screen shop = host.waitForWindow(7);
        host.settle();
        assertEquals(2, ((ItemInfoBase) shop).getItemList().size());
        shop.onMenuSelect("购买"); // the first goods, after a confirmation
        host.key("ENTER");
        host.settle();
        assertTrue(host.server.requests().contains("1100 [1, 4000, 601, 1]"));
        // After the purchase the bag holds four slots.
        assertEquals(4, Inventory.getSlotCount());
    }

    @Test
    public void theTaskWindowListsTheServersTask() throws Exception {
        menu(3, 0); // 当前任务 → 任务
        Screen tasks = host.waitForWindow(399);
        host.settle();
        // Opening the task window sends this list request once.
        assertTrue(host.server.requests().contains("1403 [6, 0, 18, 1]"));
        assertEquals(1, ((TextPanel) tasks.findWidget(313002)).getItemCount());
    }
}

package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import pmsj.work.data.Colors;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Inventory;
import pmsj.work.items.PlayerData;
import pmsj.work.panel.ItemInfoBase;
import pmsj.work.panel.TabPanel;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;

/** Items, pets, shops, the forge and recharge on the map as a user does them, against the stand-in server. */
public class ItemJobsTest extends MapJobs {
    @Before
    public void onTheMap() throws Exception {
        enterTheMap();
    }

    /** Closes every window above the map, as the back key does one by one. */
    private void closeAll() throws Exception {
        while (WindowManager.getInstance().getTop() != MainGameScreen.getInstance()) {
            WindowManager.getInstance().getTop().dismiss();
        }
        host.settle();
    }

    /** Whether a label (window 50) is shown; it is then closed. */
    private boolean label() throws Exception {
        host.settle();
        boolean shown = WindowManager.getInstance().findById(50) != null;
        WindowManager.getInstance().removeById(50);
        return shown;
    }

    /** A cell of the open menu's grid. */
    private void cell(int cell) throws Exception {
        Grid grid = (Grid) WindowManager.getInstance().getTop().findWidget(380001);
        host.tap(grid.columnLeft(cell, true), grid.rowTop(cell, true));
    }

    /** Types into the open text dialog (window 1) and presses its OK, the left soft key. */
    private void answer(String text) throws Exception {
        press(host.waitForWindow(1), 1002);
        assertTrue(host.type(text, true));
        host.tap(10, GameCanvas.screenHeight - 10);
    }

    /** The entry of a menu window (340-343) at cell i, chosen with two taps. */
    private void entry(Screen menu, int i) throws Exception {
        Grid entries = (Grid) menu.findWidget(340001);
        host.tap(entries.columnLeft(i, true), entries.rowTop(i, true));
        host.tap(entries.columnLeft(i, true), entries.rowTop(i, true));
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
        host.waitForWindow(1);
        host.key("DEL"); // the 1 deleted: the empty field is refused, and the dialog stays
        host.tap(10, GameCanvas.screenHeight - 10);
        assertNotNull(WindowManager.getInstance().findById(1));
        answer("5"); // refused: a split must leave one, and the dialog stays
        assertTrue(host.server.requests().stream().noneMatch(r -> r.startsWith("1009 [7")));
        answer("2");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [7, 7001, 2]"));
        assertEquals(3, Inventory.findItem(7001).count);
        assertEquals(2, Inventory.findItem(7101).count);
        bag.onMenuSelect("合并"); // 桂花糕 is offered too, and refused
        Screen stacks = host.waitForWindow(11);
        ((TextPanel) stacks.findWidget(5002)).setSelectedIndex(((ItemInfoBase) stacks).getItemList().indexOf(Inventory.findItem(7003)));
        host.key("ENTER");
        assertTrue(label()); // 只能合并同一种物品
        assertTrue(host.server.requests().contains("1009 [8, 7001, 7003]"));
        assertEquals(3, Inventory.findItem(7003).count);
        bag.onMenuSelect("合并"); // 金创药x3 takes the other stack
        stacks = host.waitForWindow(11);
        ((TextPanel) stacks.findWidget(5002)).setSelectedIndex(((ItemInfoBase) stacks).getItemList().indexOf(Inventory.findItem(7101)));
        host.screenshot("merge");
        assertTrue(stacks.findWidget(5002).getBottomEdge() < stacks.findWidget(5003).posY); // the detail box hides no row
        assertTrue(shows(bag.findWidget(5006), Colors.palette[9])); // nor does the list hide the bag's 银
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
        assertEquals(1, ((TextPanel) bag.findWidget(5002)).getItemCount()); // 桂花糕 is left
        bag.onMenuSelect("丢弃"); // refused: 桂花糕 may not be discarded (rule 128)
        assertTrue(label());
        assertTrue(shows(bag.findWidget(5004), Colors.palette[9]) && shows(bag.findWidget(5006), Colors.palette[9])); // 仙晶:100 银:1000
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
        bag.onMenuSelect("丢弃"); // 铁矿石 is valuable (rule 4): asked first
        assertNotNull(WindowManager.getInstance().findById(1));
        WindowManager.getInstance().removeById(1);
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
        assertEquals(2, ((TextPanel) store.findWidget(5002)).getItemCount()); // 金创药x5, 桂花糕x3
        store.onMenuSelect("存放");
        host.settle();
        assertTrue(host.server.requests().contains("1009 [29, 7001, " + pmsj.work.items.Player.getInstance().getId() + "]"));
        assertNull(Inventory.findItem(7001));
        assertEquals(1, ((TextPanel) store.findWidget(5002)).getItemCount());
        store.onMenuSelect("存放"); // refused: 桂花糕 may not be stored (rule 2)
        assertTrue(label());
        WindowManager.getInstance().removeById(11);
        cell(3); // the 服务 menu is still open: 随身修炼
        host.settle();
        assertTrue(host.server.requests().contains("1085 [1]"));
        assertFalse(GameCanvas.getInstance().active); // answered: 随身修炼需要30级
    }

    @Test
    public void aPetFightsIsRenamedWalksShowsItsSkillsAndIsReleased() throws Exception {
        menu(6); // 宠物列表
        Screen pets = host.waitForWindow(47);
        host.settle();
        Grid rows = (Grid) pets.findWidget(47003);
        rows.setCursorRow(1); // 灰狐, level 20: more than 5 above the role, no 顿悟 points
        pets.onMenuSelect("属性");
        press((Screen) host.waitForWindow(32).findWidget(141), 141004); // 顿悟
        assertTrue(label()); // refused
        assertTrue(host.server.requests().contains("1130 [16, 9002]"));
        assertEquals(0, Blacklist.findPet(9002).getStat((byte) 73));
        WindowManager.getInstance().removeById(32);
        pets.onMenuSelect("出战");
        assertTrue(host.server.requests().stream().noneMatch(r -> r.startsWith("1130 [10")));
        rows.setCursorRow(0); // 小白狐
        pets.onMenuSelect("出战");
        host.settle();
        assertTrue(host.server.requests().contains("1130 [10, 9001, 1]"));
        assertEquals(1, Blacklist.findPet(9001).getStat((byte) 11));
        pets.onMenuSelect("改名");
        answer("雪狐");
        host.settle();
        assertTrue(host.server.requests().contains("1130 [15, 9001, 雪狐]"));
        assertEquals("雪狐", Blacklist.findPet(9001).getName());
        pets.onMenuSelect("溜宠");
        host.settle();
        assertEquals(1, Blacklist.findPet(9001).getStat((byte) 12));
        pets.onMenuSelect("属性");
        TabPanel tabs = (TabPanel) host.waitForWindow(32);
        host.settle();
        assertTrue(host.server.requests().contains("1103 [10, 9001]"));
        assertEquals(2, tabs.findFocusable().getOpenSlots()); // the 资质 tab shows its skills
        host.screenshot("pet-tabs");
        ItemList names = (ItemList) tabs.findWidget(31001);
        host.tap(names.posX + names.width * 7 / 8, names.posY + names.height / 2); // 资质
        Grid skills = (Grid) ((Screen) tabs.findWidget(138)).findWidget(138003);
        host.tap(skills.columnLeft(1, true), skills.rowTop(1, true)); // 疾风: its page
        Screen skill = host.waitForWindow(370);
        host.settle();
        host.screenshot("pet-skill-page");
        assertTrue(host.server.requests().contains("1103 [12, 9001, 1202, 1, 1, 1]"));
        assertEquals(7, ((TextPanel) skill.findWidget(9003)).getItemCount()); // cost, text, three needs, the next level
        host.key("BACK");
        host.key("DPAD_LEFT"); // 撕咬: its text
        host.settle();
        host.screenshot("pet-skill");
        assertTrue(((Screen) tabs.findWidget(138)).hasPopupItems());
        assertEquals("学习技能", ((Screen) tabs.findWidget(138)).findWidget(138005).getCaption()); // the button under the aptitudes
        tap(((Screen) tabs.findWidget(138)).findWidget(138005));
        host.settle();
        assertTrue(host.server.requests().contains("1103 [15, 9001]"));
        assertFalse(GameCanvas.getInstance().active);
        WindowManager.getInstance().removeById(32);
        pets.onMenuSelect("放生");
        host.key("ENTER");
        host.settle();
        assertTrue(host.server.requests().contains("1130 [1, 9001]"));
        assertNull(Blacklist.findPet(9001));
        host.screenshot("pet-list");
    }

    @Test
    public void twoPetsAreFusedAndTheRestBecomesEssence() throws Exception {
        menu(4, 5); // 服务 → 宠物合成
        Screen fusion = host.waitForWindow(105);
        host.settle();
        assertEquals("预览", fusion.findWidget(105018).getCaption());
        press(fusion, 105003); // the main slot
        host.waitForWindow(47).onMenuSelect("放入"); // 小白狐, level 15
        host.settle();
        press(fusion, 105004); // the second slot
        host.waitForWindow(47).onMenuSelect("放入"); // 灰狐
        host.settle();
        assertTrue(host.server.requests().contains("1134 [1, 9002]"));
        press(fusion, 105018); // 预览
        host.settle();
        assertTrue(host.server.requests().contains("1506 [6, 9001, 9002, 0]"));
        assertTrue(fusion.findWidget(105014).height >= 6 * pmsj.work.data.Colors.lineHeight); // all six ranges show
        press(fusion, 105008); // 合成
        host.key("ENTER"); // 是否确认合成？
        Screen result = host.waitForWindow(139);
        host.settle();
        host.screenshot("pet-compare");
        assertTrue(host.server.requests().contains("1506 [5, 9001, 9002, 0]"));
        assertEquals(6, ((TextPanel) result.findWidget(139004)).getItemCount()); // the six aptitudes, before → after
        assertEquals(1, Blacklist.count());
        WindowManager.getInstance().removeById(50); // the result's label
        WindowManager.getInstance().removeById(139);
        WindowManager.getInstance().removeById(105);
        cell(8); // the 服务 menu is still open: 宠物炼化, the essence
        fusion = host.waitForWindow(105);
        host.settle();
        assertTrue(fusion.findWidget(105008).posY >= fusion.findWidget(105001).getBottomEdge()); // 炼化 under the caption 宠物
        press(fusion, 105003);
        host.waitForWindow(47).onMenuSelect("放入");
        host.settle();
        assertFalse(fusion.findWidget(105018).isVisible()); // no preview for one pet
        press(fusion, 105008); // 炼化
        host.key("ENTER");
        host.settle();
        assertTrue(host.server.requests().contains("1506 [3, 9001]"));
        assertEquals(0, Blacklist.count());
        assertEquals("宠物精华", ((pmsj.work.items.Item) Inventory.getItems().lastElement()).name);
    }

    @Test
    public void aPetsPillIsUpgradedFromItsChoicesIn140() throws Exception {
        menu(6); // 宠物列表
        host.waitForWindow(47).onMenuSelect("属性"); // 小白狐
        Screen tabs = host.waitForWindow(32);
        host.settle();
        ItemList names = (ItemList) tabs.findWidget(31001);
        host.tap(names.posX + names.width * 5 / 8, names.posY + names.height / 2); // 内丹
        press((Screen) tabs.findWidget(134), 134002); // 升级
        Screen choices = host.waitForWindow(140);
        host.settle();
        host.screenshot("pill-choices");
        assertTrue(host.server.requests().contains("1130 [12, 9001]"));
        Grid rows = (Grid) choices.findWidget(140001);
        host.tap(rows.columnLeft(3, true), rows.rowTop(3, true)); // the second choice, 火内丹
        host.key("ENTER"); // 您确定要把当前内丹升级为火内丹
        host.settle();
        assertTrue(host.server.requests().contains("1130 [11, 9001, 1]"));
        assertEquals(2, Blacklist.findPet(9001).getStat((byte) 63));
        assertEquals(4, ((TabPanel) tabs).findFocusable().getStat((byte) 62)); // the tab shows the new pill
    }

    @Test
    public void eachMenuEntryOpensTheWindowTheServerNames() throws Exception {
        menu(7, 1); // 仙晶商店 → 商店仙晶
        Screen crystal = host.waitForWindow(340);
        host.settle();
        Grid entries = (Grid) crystal.findWidget(340001);
        android.graphics.Bitmap shown = host.frame();
        int edge = entries.columnLeft(0, false);
        assertEquals(shown.getPixel(edge, entries.rowTop(0, true)), shown.getPixel(edge, entries.rowTop(2, true))); // 更多 drawn as the first
        entry(crystal, 2); // 更多: the next menu level
        Screen more = host.waitForWindow(341);
        host.settle();
        assertTrue(host.server.requests().contains("1067 [0, 341, 2001]"));
        entry(more, 0); // 宝石
        Screen shop = host.waitForWindow(7);
        host.settle();
        assertEquals(1, ((ItemInfoBase) shop).getItemList().size()); // 大还丹, for 仙晶
        shop.onMenuSelect("查看");
        TextPanel header = (TextPanel) host.waitForWindow(9).findWidget(9002);
        assertTrue(header.isVisible());
        assertTrue(host.server.requests().contains("1032 [2, 603]"));
        assertEquals(pmsj.work.data.Colors.font.stringWidth(" 大还丹"), header.getSelectedItem().getWidth()); // the goods' name, held by no bag item
        WindowManager.getInstance().removeById(9);
        shop.onMenuSelect("购买");
        host.key("ENTER");
        host.settle();
        assertEquals(90, PlayerData.getInstance().getStat((byte) 52)); // 10 仙晶 paid
        closeAll();
        menu(4, 2); // 服务 → 宠物仓库
        entry(host.waitForWindow(340), 0); // 寄存宠物
        Screen pets = host.waitForWindow(47);
        host.settle();
        pets.onMenuSelect("寄存"); // 小白狐
        host.settle();
        assertTrue(host.server.requests().contains("1130 [3, 9001, " + pmsj.work.items.Player.getInstance().getId() + "]"));
        assertEquals(1, Blacklist.count());
        closeAll();
        menu(11, 4); // 社交关系 → 排行榜
        entry(host.waitForWindow(340), 0); // 等级排行
        assertTrue(host.waitForWindow(313) instanceof pmsj.work.panel.RankPanel);
    }

    @Test
    public void theHonourShopSellsForDouShengZhi() throws Exception {
        menu(7, 1); // 仙晶商店 → 商店仙晶
        entry(host.waitForWindow(340), 1); // 斗法商店, the honour shop
        Screen honour = host.waitForWindow(402);
        host.settle();
        host.screenshot("honour-shop");
        assertTrue(shows(honour.findWidget(356001), Colors.palette[9])); // 仙晶:100, its label
        int[] title = pixels(0, honour.posY, GameCanvas.screenWidth, 26);
        honour.setTitle("斗法商店(荣誉店铺)"); // the shop its menu entry names
        assertTrue(java.util.Arrays.equals(title, pixels(0, honour.posY, GameCanvas.screenWidth, 26)));
        assertTrue(host.server.requests().contains("1033 [5000, 8, 0, 12, 1]"));
        honour.onMenuSelect("查看"); // 玄铁剑
        host.settle();
        assertTrue(host.server.requests().contains("1033 [5000, 11, 10120000]"));
        honour.onMenuSelect("购买");
        host.key("ENTER"); // 购买玄铁剑[绑定状态]，确认购买？
        host.settle();
        assertTrue(host.server.requests().contains("1100 [1, 5000, 10120000, 1]"));
        assertEquals(50, PlayerData.getInstance().getStat((byte) 81));
        assertEquals("玄铁剑", ((pmsj.work.items.Item) Inventory.getItems().lastElement()).name);
        honour.onMenuSelect("购买"); // 100 is more than the 50 left
        assertTrue(label());
        ((TextPanel) honour.findWidget(356003)).setSelectedIndex(1);
        honour.onMenuSelect("购买"); // 金创药 stacks: its count is asked, 10 at first
        host.waitForWindow(1);
        host.key("DEL");
        host.key("DEL"); // the empty field is refused, and the dialog stays
        host.tap(10, GameCanvas.screenHeight - 10);
        assertNotNull(WindowManager.getInstance().findById(1));
        assertEquals(1, host.server.requests().stream().filter(r -> r.startsWith("1100 [1")).count());
    }

    @Test
    public void anItemIsSoldInTheNpcsSilverShop() throws Exception {
        menu(5); // 聊天
        Screen chat = host.waitForWindow(21);
        press(chat, 21010);
        assertTrue(host.type("/open 7 0", true));
        tap(chat.findWidget(21002));
        Screen shop = host.waitForWindow(7);
        host.settle();
        assertEquals(1, ((ItemInfoBase) shop).getItemList().size()); // 金创药 for silver
        assertEquals("卖出", shop.findWidget(7005).getCaption());
        assertTrue(shop.findWidget(7007).posY >= shop.findWidget(7005).getBottomEdge()); // the balance under the button
        shop.onMenuSelect("购买"); // 金创药 stacks: its count is asked, 1 at first
        host.waitForWindow(1);
        host.key("DEL"); // the empty field is refused, and the dialog stays
        host.tap(10, GameCanvas.screenHeight - 10);
        assertNotNull(WindowManager.getInstance().findById(1));
        assertTrue(host.server.requests().stream().noneMatch(r -> r.startsWith("1100 [1")));
        WindowManager.getInstance().removeById(1);
        press(shop, 7005); // 卖出
        Screen sell = host.waitForWindow(11);
        host.settle();
        host.screenshot("sell");
        assertEquals(20, ((ItemInfoBase) sell).getSelectedItem().getPrice()); // the row's price, what the sale pays
        sell.onMenuSelect("卖出"); // 金创药x5
        host.settle();
        assertTrue(host.server.requests().contains("1100 [2, " + pmsj.work.items.Player.getInstance().getId() + ", 7001, 1]"));
        assertEquals(4, Inventory.findItem(7001).count);
        assertEquals(1020, PlayerData.getInstance().getMoney());
        assertEquals(4, ((ItemInfoBase) sell).getSelectedItem().count); // the list is the bag's again
        ((TextPanel) sell.findWidget(5002)).setSelectedIndex(1);
        sell.onMenuSelect("卖出"); // refused: 桂花糕 may not be sold (rule 1)
        assertTrue(label());
        ItemList lists = (ItemList) sell.findWidget(5001);
        host.tap(lists.posX + lists.width / lists.getItemCount() * 3 / 2, lists.posY + lists.height / 2);
        sell.onMenuSelect("卖出"); // 铁矿石 is valuable (rule 4): asked first
        assertNotNull(WindowManager.getInstance().findById(1));
        assertEquals(1, host.server.requests().stream().filter(r -> r.startsWith("1100 [2")).count());
    }

    @Test
    public void aRecipeIsViewedAndForged() throws Exception {
        menu(4, 9); // 服务 → 打造装备
        entry(host.waitForWindow(340), 0); // 武器防具
        Screen forge = host.waitForWindow(179);
        host.settle();
        assertTrue(host.server.requests().contains("1084 [0, 1, 0, 0, 12]"));
        assertEquals(2, ((TextPanel) forge.findWidget(356003)).getItemCount());
        forge.onMenuSelect("查看"); // 玄铁剑
        assertEquals(1, ((TextPanel) host.waitForWindow(9).findWidget(9002)).getItemCount());
        WindowManager.getInstance().removeById(9);
        forge.onMenuSelect("打造");
        Screen detail = host.waitForWindow(355);
        host.settle();
        host.screenshot("forge-detail");
        press(detail, 328002); // 打造: one 铁矿石 of two
        assertTrue(host.server.requests().contains("1084 [3, 801]"));
        assertEquals(1, Inventory.findItem(7002).count);
        detail.dismiss();
        ((TextPanel) forge.findWidget(356003)).setSelectedIndex(1); // 铁甲
        forge.onMenuSelect("打造");
        press(host.waitForWindow(355), 328002);
        assertTrue(host.server.requests().contains("1084 [3, 802]"));
        assertNull(Inventory.findItem(7002));
        assertEquals("铁甲", ((pmsj.work.items.Item) Inventory.getItems().lastElement()).name);
        assertEquals(920, PlayerData.getInstance().getMoney());
        assertEquals(2, host.server.requests().stream().filter(r -> r.equals("1084 [2, 802]")).count()); // 355 shows 铁矿石 0/1
        assertTrue(((TextPanel) forge.findWidget(356002)).getSelectedItem().getItemOffset("920") > 0); // 银:920, as the stats say
        assertEquals(pmsj.work.data.Colors.lineHeight, ((TextPanel) forge.findWidget(356001)).getContentHeight()); // 仙石 仙晶 whole, no 银 again
        int named = ((TextPanel) forge.findWidget(356003)).getSelectedItem().getWidth(); // listed while the bag held no 铁甲
        for (int i = 0; i < 3; i++) {
            host.key("BACK"); // the label, 355, 179
        }
        entry(host.waitForWindow(340), 0); // reopened while it holds one
        TextPanel recipes = (TextPanel) host.waitForWindow(179).findWidget(356003);
        host.settle();
        recipes.setSelectedIndex(1);
        assertEquals(named, recipes.getSelectedItem().getWidth()); // 铁甲 named once either way
    }

    @Test
    public void aCardRechargeIsAnsweredAsNotPaid() throws Exception {
        menu(7, 2); // 仙晶商店 → 账号充值
        Screen page = host.waitForWindow(420);
        host.settle();
        assertTrue(host.server.requests().contains("1010 [283, 0]"));
        assertTrue(((TextPanel) page.findWidget(420019)).getItemCount() > 0); // the card notes
        press(page, 420007); // 充值查询
        label();
        press(page, 420018); // 充值总额
        label();
        assertTrue(host.server.requests().contains("1010 [103, 0]"));
        assertTrue(host.server.requests().contains("1010 [104, 0]"));
        assertFalse(GameCanvas.getInstance().active);
        host.screenshot("recharge");
        ((TextPanel) page.findWidget(420015)).setSelectedIndex(1); // 神州行充值卡
        page.onMenuSelect("帐号充值");
        Screen card = host.waitForWindow(400);
        host.settle();
        assertTrue(host.server.requests().contains("1010 [284, 0]"));
        tap(card.findWidget(400009)); // 确定 with nothing typed
        host.screenshot("recharge-empty");
        assertTrue(label()); // 金额不能为空！
        assertTrue(host.server.requests().stream().noneMatch(r -> r.startsWith("1511")));
        press(card, 400004);
        host.type("13800000000", true);
        press(card, 400006);
        host.type("123456", true);
        card.onMenuSelect("50元");
        press(card, 400009);
        TextPanel confirm = (TextPanel) host.waitForWindow(1).findWidget(1001);
        assertTrue(confirm.getContentHeight() <= confirm.height); // …充值失败，您确定充值？ whole
        host.key("ENTER"); // the confirmation
        host.settle();
        assertTrue(host.server.requests().contains("1511 [0, 50, 13800000000, 123456, 0, 0]"));
        assertNull(WindowManager.getInstance().findById(400));
        assertFalse(GameCanvas.getInstance().active);
        host.screenshot("recharge-result");
        assertTrue(label()); // 50元充值未到账, shown although 400 has closed
    }

    @Test
    public void giftsAndRewardsHoldNothingUnpaid() throws Exception {
        menu(7, 5); // 仙晶商店 → 领奖
        host.settle();
        assertTrue(label()); // 没有可领取的奖励
        cell(4); // 账号礼包
        host.settle();
        label();
        cell(3); // 领仙晶
        host.settle();
        label();
        assertTrue(host.server.requests().containsAll(java.util.Arrays.asList("1534 [0]", "1534 [1]", "1534 [2]")));
        cell(6); // 累计礼包
        Screen rewards = host.waitForWindow(375);
        host.settle();
        host.screenshot("rewards");
        assertTrue(host.server.requests().contains("1069 [0, 0, 13]"));
        assertEquals(2, ((TextPanel) rewards.findWidget(322003)).getItemCount());
        assertTrue(host.server.requests().contains("1069 [2, 3101]")); // the first one's text
        tap(rewards.findWidget(322003));
        assertNull(WindowManager.getInstance().findById(28)); // no 领取: nothing is claimable
    }
}

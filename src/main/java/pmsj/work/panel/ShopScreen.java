/*
 * Shop window that pages a vendor's goods in from the server, lists them with prices in titleView,
 * and buys the selected item with one of three currencies. The key given to setValue decides
 * everything. Key 0 uses the player's own id and quest title; otherwise the thousands part gives
 * the entity, its parity the currency, and its last two digits go into the request. setValue
 * empties the item lists and requests the first page, onChildFocused requests further pages, and
 * onPacket case 7 appends the goods returned. Buying goes through a menu, then either a quantity
 * dialog answered in acceptText id 0 or a yes dialog answered in onConfirm(1), with balance and
 * bag space checked on the way.
 */
package pmsj.work.panel;

import java.util.Vector;

import core.util.ByteValue;
import core.util.IntValue;
import core.util.ShortValue;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Equipment;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.model.Quest;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/**
 * 商店主界面
 *
 */
public final class ShopScreen extends ItemInfoBase {
	/**
	 * The listId widget; onRefresh fills it with a single line showing the balance in the shop's
	 * currency.
	 */
	private TextPanel itemList;

    private final int titleId = 7001;
    private final int leftId = 7002;
    private final int rightId = 7003;
    /** 出售选项 */
    private final int actionId = 7005;
    /** 装备选项 */
    private final int detailId = 7006;
    
    /** 物品列表 */
    private final int listId = 7007;
    /** 交易描述 */
    private final int infoId = 7008;
    /**
     * Index in itemLists of the goods list that onPacket fills.
     */
    private final byte kindZero = 0;
    private final byte kindOne = 1;

    private final short fieldZero = 0;
    private final short fieldOne = 1;
    private final short fieldTwo = 2;

    public ShopScreen() {

    }

    /**
     * 更改面板位置
     */
    private void refreshPanels() {
        // Used by the two non-zero currency shops. Both option icons are hidden, and the list,
        // description, titleView and contentView move up into the space they took, with titleView
        // gaining their height. scrollState is re-read from titleView's pager after that resize.
        itemList.startScroll();
        // 先暂时隐藏掉出售选项
        findWidget(actionId).setVisible(false);
        // 先暂时隐藏掉装备选项
        findWidget(detailId).setVisible(false);
        // 设置物品列表位置
        findWidget(listId).posY = (short) findWidget(actionId).posY;
        // 设置右边描述位置
        findWidget(infoId).posY = (short) findWidget(actionId).posY;
        // 设置物品列表标题位置
        this.titleView.posY = (short) findWidget(listId).getBottomEdge();
        // 设置标题高度
        this.titleView.setHeight(this.titleView.height + findWidget(actionId).height);
        // 设置交易列表位置
        this.contentView.posY = (short) (titleView.getBottomEdge() + 2);
        // 更改页数
        scrollState = titleView.getPager();
    }

    /**
     * 获取当前货币余额
     * @return int 当前货币种类对应的余额
     */
    private int selectedIndex() {
        // Currency type 0 reads player stat 50, type 2 reads stat 49 and type 1 reads stat 52.
        int index = 0;
        // 获取货币种类
        int type = ShopScreen.scrollUp(getValue());
        // 银两
        if (type == 0) {
            index = Blacklist.localPlayer.getStat((byte) 50);
            // 仙石
        } else if (type == 2) {
            index = Blacklist.localPlayer.getStat((byte) 49);
            // 仙晶
        } else if (type == 1) {
            index = Blacklist.localPlayer.getStat((byte) 52);
        }

        return index;
    }

    /**
     * 刷新商品列表
     */
    private void sendRequest() {
        int key = getValue();

        // 刷新主角始终为自己
        int entityId = key == 0 ? Player.getInstance().getId() : (key / 1000) * 1000;
        // Key 0 uses the player's id; any other key is rounded down to its thousands, so 3045
        // gives entity 3000. The request carries that id, byte 7, scrollState's page count and
        // page size, and key % 100, which is 45 here.
        PacketBuilder.sendFiveRefs(0x409, new IntValue(entityId), new ByteValue((byte) 7), new ShortValue((short) scrollState.getPageCount()), new ShortValue(
                (short) scrollState.getPageSize()), new ByteValue((byte) (getValue() % 100)));

        // Waiting state is switched on until a reply arrives.
        GameCanvas.setWaiting(true, false);
    }

    /**
     * 获取交易货币种类
     */
    private static int scrollUp(int key) {

        // Currency type from the key: 0 for key 0, 1 when the thousands count is odd, 2 when it is
        // even. For example, 3045 gives 3, odd, so type 1, and 2045 gives 2, even, so type 2.
        return (key == 0) ? 0 : ((key / 1000) % 2 != 0) ? 1 : 2;
    }

    /**
     * 协议显示
     */
    @Override
    public final void onPacket(PacketBuilder packet) {
        // 协议地址
        switch (packet.getByte(0)) {
            case 7:
                // Field 1 is an id that replaces the player's id when the two differ.
                int latestItemId = packet.getIntField(1);
                // 是否和当前主角ID相同.否则替换ID
                if (Player.getInstance().getId() != latestItemId) {
                    Player.getInstance().setId(latestItemId);
                }

                int count = packet.getIntField(2);
                int reset = packet.getIntField(3);
                // 商品列表
                Vector items = itemLists[kindZero];

                // Byte 6 carries the reply's currency type. If it does not match the open shop's
                // type, the window is dismissed instead of adding goods.
                if (packet.getByte(6) != ShopScreen.scrollUp(getValue())) {
                    // 属于之前的刷新消息 拒绝请求
                    dismiss();
                    break;
                }

                int listCount = packet.getIntField(4);
                // Goods are ignored once the list holds the announced total in field 4, or already
                // fills up to page reset. With page size 10 and reset 1, 20 or more stored items
                // means the page is skipped.
                if (items.size() >= listCount) {
                    break;
                }

                if (items.size() >= (reset + 1) * scrollState.getPageSize()) {
                    break;
                }
                // 设置商品总数
                scrollState.setTotal(listCount);

                // 商品id
                int p = 7;
                // From field 7 on, each good takes seven fields: the first is passed to
                // Inventory.create, then price, name, kind, stackSize, level and id. Equipment
                // adds four shorts. p must advance exactly this far per good, or later goods and
                // the vendor name are read from the wrong fields.
                for (short i = 0; i < count; i++) {
                    Item item = Inventory.create(0, packet.getIntField(p++));
                    item.price = packet.getIntField(p++);
                    item.name = packet.getString(p++);
                    item.kind = (byte) packet.getIntField(p++);
                    item.stackSize = (short) packet.getIntField(p++);
                    item.level = (short) packet.getIntField(p++);
                    item.id = (short) packet.getIntField(p++);

                    // 如果是装备,接受属性
                    if (item.isEquipment()) {
                        Equipment attr = (Equipment) item;
                        for (byte j = 0; j < 4; j++) {
                            attr.setAttribute(j, packet.getShort(p++));
                        }
                    }
                    items.addElement(item);
                    // Each good appends a titleView row of prefix plus suffix and puts its price
                    // in that row's last item; refreshItems builds the same rows from the stored
                    // list.
                    this.titleView.addLine(item.getPrefix() + item.getSuffix());
                    this.titleView.replaceLastItem(String.valueOf(item.price));
                }

                // The field after the last good is the vendor name, used as the title.
                String vendorName = packet.getString(p);
                setTitle(vendorName);

                restartTimer();

                break;
            // Type 1 only refreshes this window; type 2 also refreshes the trade panel registered
            // as id 11 if it is open.
            case 1:
                refresh();
                break;
            case 2:
                refresh();
                ItemTradePanel w1 = (ItemTradePanel) WindowManager.getInstance().findById(11);
                if (w1 != null) w1.refresh();
                break;
        }
    }

    /**
     * 输入时操作事件
     */
    @Override
    public final boolean acceptText(int id, String input) {
        // 出售输入
        if (id == 0) {
            // 用户输入
            Item item = getSelectedItem();
            // Empty input is rejected before parseInt.
            if (input.length() == 0) {
                return false;
            }
            int amount = Integer.parseInt(input);

            if (amount <= 0) {
                WindowManager.getInstance().createLabel("\u8bf7\u60a8\u8f93\u5165\u6709\u6548\u6570\u91cf\uff01");
                return false;
            }
            // 计算提交背包所需要的空间
            int slot = item.isStackable() ? (amount % item.stackSize != 0 ? amount / item.stackSize + 1 : amount / item.stackSize) : amount;
            if (slot + Inventory.getSlotCount() > PlayerData.getInstance().getBagCapacity()) {
                WindowManager.getInstance().createLabel("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165");
                return false;
            } else {
                // 银两等值
                int wallet = selectedIndex();
                // 总金钱大于银两
                if (item.price * amount > wallet) {
                    int index = wallet / item.price;

                    int type = ShopScreen.scrollUp(getValue());
                    StringBuffer buff = new StringBuffer();
                    // 银两
                    if (type == 0) {
                        buff.append("\u94f6\u4e24");
                        // 仙石
                    } else if (type == 2) {
                        buff.append("\u4ed9\u77f3");
                        // 仙晶
                    } else if (type == 1) {
                        buff.append("\u4ed9\u6676");
                    }
                    StringBuffer dialogBuff = buff.append("\u4e0d\u8db3,\u6700\u591a\u53ea\u53ef\u8d2d\u4e70").append(index).append("\u4e2a");
                    WindowManager.getInstance().createLabel(dialogBuff.toString());
                    return false;
                } else {
                    final byte actionBuy = (byte) 1;
                    // Action 1 buys: player id, item id and the amount narrowed to short.
                    PacketHandler.sendActionRequest(actionBuy, Player.getInstance().getId(), item.id, (short) amount);
                }
            }
        }

        return true;
    }

    /**
     * 处理命令事件
     */
    @Override
    public final boolean onMenuSelect(String cmd) {
        // 选择道具
        Item item = getSelectedItem();
        // Commands follow the ITEMS array shown in onItemSelected. Its second entry asks the
        // server for item details with 0x408. Its first entry buys, after checking in order that
        // one item is affordable and that the bag has a free slot.
        if (cmd.equals("\u67e5\u770b")) {
            PacketBuilder.getInstance();
            PacketBuilder.sendByteAndInt(0x408, (byte) 2, item.id);
        } else if (cmd.equals("\u8d2d\u4e70")) {
            if (item.price > selectedIndex()) {
                StringBuffer buff = new StringBuffer();

                int type = ShopScreen.scrollUp(getValue());
                // 银两
                if (type == 0) {
                    buff.append("\u94f6\u4e24");
                    // 仙石
                } else if (type == 2) {
                    buff.append("\u4ed9\u77f3");
                    // 仙晶
                } else if (type == 1) {
                    buff.append("\u4ed9\u6676");
                }
                StringBuffer dialogBuff = buff.append("\u4e0d\u8db3");
                WindowManager.getInstance().createLabel(dialogBuff.toString());
            } else if (Inventory.getSlotCount() >= PlayerData.getInstance().getBagCapacity()) {
                WindowManager.getInstance().createLabel("\u80cc\u5305\u5df2\u6ee1");
            } else if (item.isStackable()) {
                // 银两等值
                int wallet = selectedIndex();
                // The largest affordable count becomes the dialog's upper bound.
                int max = wallet / item.price;
                StringBuffer title = new StringBuffer("\u8d2d\u4e70").append("*").append(Colors.greenColor).append(item.name).append("*0").append("\u6570\u91cf");
                // Dialog id 0 comes back through acceptText with id 0. It starts at 1 and is capped
                // at the affordable count.
                WindowManager.getInstance().openDialogWithTitle(title.toString(), 0, this, 3, "\u8f93\u5165\u7269\u54c1\u4e2a\u6570", "" + 1, max);
            } else {
                StringBuffer dialogBuff = new StringBuffer("\u786e\u5b9a").append("\u8d2d\u4e70").append("*").append(Colors.greenColor).append(item.name).append("*0").append("\uff1f");
                // Dialog id 1 comes back through onConfirm(1), which buys exactly one item.
                WindowManager.getInstance().createDialog(dialogBuff.toString(), 1, this);
            }
        }
        return true;
    }

    /**
     * 当前金币等值
     */
    @Override
    public final void onRefresh() {
        // The balance line is "*9", the currency label, ":*0" and the balance from selectedIndex;
        // the infoId panel gets PlayerData.getMoneyText().
        itemList.reset();
        StringBuffer buff = new StringBuffer("*9");
        // 获取交易种类
        int type = ShopScreen.scrollUp(getValue());
        // 银两
        if (type == 0) {
            buff.append("\u94f6");
            // 仙石
        } else if (type == 2) {
            buff.append("\u4ed9\u77f3");
            // 仙晶
        } else if (type == 1) {
            buff.append("\u4ed9\u6676");
        }
        StringBuffer strBuff = buff.append(":*0").append(selectedIndex());
        itemList.addLine(strBuff.toString());
        TextPanel area = (TextPanel) findWidget(infoId);
        area.replaceLine(PlayerData.getMoneyText());
    }

    /**
     * 物品选择事件
     */
    @Override
    protected final void onItemSelected(Item item) {
        final String[] ITEMS = { "\u8d2d\u4e70", "\u67e5\u770b" };
        WindowManager.getInstance().showStrings(ITEMS, this);
    }

    /**
     * 处理事件
     */
    @Override
    protected final void onChildDetached(Widget event) {
        // The base class handles the event first; the two icon ids are then handled here.
        super.onChildDetached(event);

        switch (event.index) {
            // 穿戴操作
            case detailId:
                // The detail icon opens window 18 with the player data and equipped items.
                EquipPanel panel = (EquipPanel) WindowManager.getInstance().getOrCreateWindow(18);
                panel.setData(PlayerData.getInstance(), Inventory.getEquipment());
                break;
            case actionId:
                String[] ITEMS = { "\u5356\u51fa", "\u67e5\u770b", "\u4e22\u5f03" };
                // The sell icon opens a target menu over the bag items with three commands.
                WindowManager.getInstance().createTargetMenu(this, Inventory.getItems(), Inventory.bagType, ITEMS, 0, null, 0, true);
                break;
        }

    }

    /**
     * 根据初始参数进行构造
     */
    @Override
    protected final void init() {
        // 获取组件
        bindComponents(leftId, rightId, 0);
        // Widgets 9 and 8 are attached under actionId and detailId and given badges from the same
        // sprite, frames 0 and 12.
        this.itemList = (TextPanel) findWidget(listId);
        // 设置物品出售图标
        addChildById(9, actionId);
        ItemSlot sellAction = (ItemSlot) findWidget(actionId);
        sellAction.setBadge(new Sprite(5880912, 0));
        addChildById(8, detailId);
        ItemSlot look = (ItemSlot) findWidget(detailId);
        look.setBadge(new Sprite(5880912, 12));

    }

    /**
     * 菜单选择时事件
     */
    @Override
    public final void onConfirm(int index) {
        if (1 == index) {
            final byte actionBuy = (byte) 1;
            Item item = getSelectedItem();
            // Dialog 1 buys exactly one of the selected item; balance and bag space were checked
            // in onMenuSelect before the dialog opened.
            PacketHandler.sendActionRequest(actionBuy, Player.getInstance().getId(), item.id, (short) 1);
        }
    }

    @Override
    protected final void onChildFocused(Widget event) {
        boolean canRefresh = false;
        // A page is requested when no goods are loaded or scrollState.isVisible reports true for
        // the current count; otherwise nothing is sent.
        if (getItemList().size() == 0) {
            canRefresh = true;
        } else if (scrollState.isVisible(getItemList().size()) == false) {
        } else {
            canRefresh = true;
        }
        if (canRefresh) {
            sendRequest();
        }
    }

    @Override
    protected final void refreshItems() {
        // Rebuilds titleView rows from the stored goods in the same format onPacket uses.
        Vector items = getItemList();
        int len = items.size();
        for (int j = 0; j < len; j++) {
            Item item = (Item) items.elementAt(j);
            this.titleView.addLine(item.getPrefix() + item.getSuffix());
            this.titleView.replaceLastItem(String.valueOf(item.price));
        }
    }

    /**
     * 初始设置商店类
     */
    @Override
    public final void setValue(int index) {
        super.setValue(index);
        
        Vector[] v1 = this.itemLists;
        // Every list in itemLists is replaced with an empty Vector, so goods from a previous shop
        // are dropped before the first page is requested at the end.
        for (int i = 0; i < v1.length; i++) {
            v1[i] = new Vector();
        }

        // 初始化值
        refresh();
        // Key 0 takes its title from the player's quest, if there is one; currency types 2 and 1
        // get fixed titles and the panel layout from refreshPanels.
        if (index == 0) {
            Quest q = Player.getInstance().getQuest();
            if (q != null) setTitle(q.getTitle());
        } else if (2 == ShopScreen.scrollUp(index)) {
            // 设置标题
            setTitle("\u4ed9\u77f3\u5546\u5e97");
            // 重置左边物品列表和右边简介的位置
            refreshPanels();
        } else if (1 == ShopScreen.scrollUp(index)) {
            // 设置标题
            setTitle("\u4ed9\u6676\u5546\u5e97");
            // 重置左边物品列表和右边简介的位置
            refreshPanels();
        }

        sendRequest();
    }
}

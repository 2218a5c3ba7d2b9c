/*
 * Lets the player pick bag items for trade, sale, gifts, storage, consignment or a stall, building
 * on the bag panel. open() sets it up: a positive mode shows a list with that many columns,
 * otherwise a text-only layout; a non-null selected vector makes it a multi-select collector
 * capped by capacity; and non-null options make a tap open a command menu. onMenuSelect checks the
 * item's type, flags and attributes, then sends a packet, opens a confirmation answered in
 * onConfirm(int), or asks for a price answered in acceptText. Multi-select picks go to
 * parent2.acceptList on confirm, while single picks go to parent2.acceptItem at once.
 */
package pmsj.work.panel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import core.util.ByteValue;
import core.util.IntValue;
import engine.util.PaintUtil;
import pmsj.work.data.Colors;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Equipment;
import pmsj.work.items.Item;
import pmsj.work.items.Player;
import game.work.main.GameController;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import game.work.main.GameCanvas;
import pmsj.work.widget.WindowManager;

public final class ItemTradePanel extends BagPanel
{
    /**
     * Codes handed to the dialogs opened below and passed back to acceptText or onConfirm(int), so
     * each answer can be matched to the prompt that asked it.
     */
    private final byte codeInputAmount      = 10;
    private final byte codeConfirmSell      = 11;
    private final byte codeConfirmGive      = 12;
    private final byte codeInputSellPrice   = 13;
    private final byte codeInputStallPrice  = 14;
    
    /**
     * A positive value is the column count for listView and enables the bag's own refresh; zero or
     * less hides the list and lists items directly.
     */
    private byte mode;
    /**
     * -1 means no pending action; parseTextLines sets 1024, after which runAction sends it with
     * actionParam when no items are shown, and paintSoftKeys blinks the left label.
     */
    private int actionCode = -1;
    private byte actionParam;
    /**可选择的物品数量*/
    private int capacity;
    /**
     * When true, refreshItems shows every item with its price instead of the bag's default lines.
     */
    private boolean showAll;
    
    /**
     * The same Vector passed to open, filled in place by toggleItem and later handed whole to
     * parent2.acceptList; null means single-pick mode.
     */
    private Vector selectedItems;
    /**
     * Equipment that confirmSelection compares the highlighted equipment against, stat by stat.
     */
    private Equipment baseItem;
    /**
     * Menu strings shown on tap; null makes a tap toggle or apply the item directly.
     */
    private String[] options;
    /**
     * Shown when a multi-select pick would go past capacity.
     */
    private String fullMessage;
    /**
     * Start of the current blink cycle for the soft-key label.
     */
    private long lastFlashTime;
    
    public ItemTradePanel()
    {
        // Starts the first blink cycle at construction, so the label stays hidden for the first
        // 400 ms.
        this.lastFlashTime = System.currentTimeMillis();
    }
    
    private void showRemainingCount()
    {
        // A null list counts as zero picks; with capacity 5 and 2 picked, the text ends in 3.
        int selected = selectedItems == null ? 0 : selectedItems.size();
        setText("还可选择" + (capacity - selected) + "个");
    }
    
    private void showStatChange(String name, int value)
    {
        // Builds "name*" followed by a color code and the signed value: a value of 3 gives green
        // "+3", and -2 gives the alert color with "-2", the minus sign coming from appending the
        // negative int.
        StringBuffer info = new StringBuffer(name);
        info.append("*");
        if (value > 0)
        {
            info.append(Colors.greenColor);
            info.append('+');
        }
        else
        {
            info.append(Colors.alertColor);
        }
        info.append(value);
        
        Tips.showTip(info.toString());
    }
    
    private static void sendItemRequest(Item item)
    {
        // Used both for a direct sale and for a sale confirmed through codeConfirmSell.
        PacketHandler.sendActionRequest((byte) 2, Player.getInstance().getId(), item.id, (short) 0x1);
    }
    
    /**
     * Matches by reference, not equals, and removes only the first match; returns false when no
     * list exists or the item is absent.
     */
    private boolean removeFromList(Item item)
    {
        if (selectedItems != null)
        {
            int count = selectedItems.size();
            for (int j = 0; j < count; j++)
            {
                if (item == selectedItems.elementAt(j))
                {
                    selectedItems.removeElementAt(j);
                    return true;
                }
            }
            
            return false;
        }
        
        return false;
    }
    
    /**
     * With a pick list, picking again unpicks the item and drops the last marker from the title
     * view's selected line; a new pick is added only while fewer than capacity are held. Without a
     * list, the item is applied at once.
     */
    private void toggleItem(Item item)
    {
        if (selectedItems != null)
        {
            if (!removeFromList(item))
            {
                if (selectedItems.size() < capacity)
                {
                    selectedItems.addElement(item);
                    String text = TextLayout.formatId(3990000, 0);
                    titleView.appendToSelected(text);
                        
                    showRemainingCount();
                }
                else
                {
                    // The pick is refused and the list is left unchanged.
                    WindowManager.getInstance().createLabel(this.fullMessage);
                }
            }
            else
            {
                titleView.getSelectedItem().removeLast();
                
                showRemainingCount();
            }
        }
        else
        {
            applyItem(item);
        }
    }
    
    /**
     * parent2 decides whether to take the item; the panel is refreshed only when it does.
     */
    private void applyItem(Item item)
    {
        if (parent2.acceptItem(item))
        {
            refreshPanel();
        }
    }
    
    /**
     * num is the capacity for multi-select; when num is not positive, capacity keeps its previous
     * value and only the prompt text changes. limit is an item id to highlight, with 0 meaning
     * none.
     */
    public final void open(Vector list, byte mode, String[] options, Vector selected,
            int num, Equipment base, int limit, int type, boolean showAll, String fullMessage)
    {
        this.fullMessage = fullMessage;
        this.mode = mode;
        this.options = options;
        this.selectedItems = selected;
        this.baseItem = base;
        this.showAll = showAll;
        
        Tips.setMode(type);
        
        if (this.mode > 0)
        {
            if (num > 0)
            {
                scrollUp(num);
            }
            else
            {
                if (showAll)
                {
                    setText("选择卖出");
                }
                else
                {
                    setText("选择物品");
                }
            }
        }
        else setText("");
        
        super.setTitle("选择");
        
        // Only a multi-select panel relabels its button, because onConfirm() then hands over the
        // whole list.
        if (selected != null)
        {
            setButtonLabel("完成");
        }
        
        // The caller's list replaces the bag contents before the layout and refresh below use it.
        this.items = list;
        
        if (mode > 0)
        {
            if (mode != listView.getItemCount())
            {
                // Scales the width by the column ratio, multiplying first: width 200 with 4
                // columns and mode 2 gives 100.
                listView.width = (short) (listView.width * mode / listView.getItemCount());
                listView.setItemCount(mode);
            }
        }
        else
        {
            listView.setVisible(false);
            moneyPanel.setVisible(false);
            findWidget(5006).setVisible(false);
            
            // With no list, the text view takes 2/3 of the width (divided first: width 100 gives
            // 66) and 5/6 of its height, right-aligned 5 px in and resting 4 px above the box 5003.
            titleView.resize(width / 3 * 2, titleView.height * 5 / 6);
            titleView.posX = (short) ((GameCanvas.screenWidth + width) / 2 - titleView.width - 5);
            titleView.posY = (short) (contentView.posY - 4 - titleView.height);
            addFlag((byte) 24);
        }
        
        refresh();
        
        // Highlights the first listed item whose id equals limit; the index in getItemList is used
        // directly as the title view's index.
        if (limit != 0)
        {
            Vector itemList = getItemList();
            int count = itemList.size();
            
            for (int i = 0; i < count; i++)
            {
                Item item = (Item) itemList.elementAt(i);
                if (item.id == limit)
                {
                    titleView.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    @Override
    public final void paintSoftKeys(Graphics g, int clipWidth, int clipHeight)
    {
        super.paintSoftKeys(g, clipWidth, clipHeight);
        
        // The label only shows once parseTextLines has armed an action and the item list is empty,
        // matching the case where runAction sends that action.
        if (actionCode > 0 && !hasItemsShown())
        {
            // The bar is 35 px tall at the screen bottom, and text is centered in it: with a
            // lineHeight of 15 the text sits 10 px down.
            int h = GameCanvas.screenHeight - 35;
            
            // blink the label: shown for 400 ms, hidden for the next 400 ms
            if (System.currentTimeMillis() - lastFlashTime > 400)
            {
                PaintUtil.drawItemBackground(g, 2, h, labelWidth + 10, (byte) 1);
                PaintUtil.drawText(g, getLeftLabel(), 7, h + (35 - Colors.lineHeight) / 2, 0xf8f8a0);
            }
            
            // The cycle restarts only on a repaint after 800 ms, so the real phase lengths depend
            // on how often this is painted.
            if (System.currentTimeMillis() - lastFlashTime > 800)
            {
                lastFlashTime = System.currentTimeMillis();
            }
        }
    }
    
    @Override
    public final boolean acceptText(int code, String text)
    {
        // An amount must be between 1 and the item's count: with a count of 5, input 6 shows a
        // warning and returns false. A missing selection returns true and does nothing.
        if (codeInputAmount == code)
        {
            int num = Integer.parseInt(text);
            Item selectedItem = getSelectedItem();
            
            if (selectedItem == null) return true;
            
            if (num > 0 && num <= selectedItem.count)
            {
                applyItem(selectedItem);
            }
            else
            {
                WindowManager.getInstance().createLabel("输入的个数大于物品数量,请重新输入");
                return false;
            }
        }
        else if (codeInputSellPrice == code || codeInputStallPrice == code)
        {
            // Empty input is rejected before parsing.
            if (text.length() == 0) return false;
            
            int price = Integer.parseInt(text);
            if (price > 0)
            {
                Item item2 = getSelectedItem();
                // Non-stackable items always list a quantity of 1; stackables list their whole
                // count.
                short num = item2.isStackable() ? item2.count : (short) 1;
                
                if (codeInputSellPrice == code)
                {
                    PacketBuilder.sendSixRefs(1138, new ByteValue((byte) 9),
                            new IntValue(item2.id), new ByteValue((byte) 1), 
                            new IntValue(Player.getInstance().getId()), new ByteValue((byte) num),
                            new IntValue(price));
                }
                else if (codeInputStallPrice == code)
                {
                    PacketBuilder.sendByteTwoIntsByte(1731, 
                            (byte) 5, item2.id, price, (byte) 0);
                }
            }
            else
            {
                WindowManager.getInstance().createLabel("输入的价格必须大于0");
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public final boolean onMenuSelect(String command)
    {
        super.onMenuSelect(command);
        
        Item item = getSelectedItem();
        
        if (item == null) return true;
        
        if (command.equals("存放"))
        {
            // Storage checks run in order: quest item, an attribute that forbids storage, no free
            // space, then a single stack or not, which picks between two request forms.
            if (item.type == 51)
            {
                WindowManager.getInstance().createLabel("任务物品不允许" + command);
            }
            else if (item.hasAttr(2))
            {
                WindowManager.getInstance().createLabel("该物品不允许存放仓库");
            }
            else if (capacity == 0)
            {
                WindowManager.getInstance().createLabel("仓库已满");
            }
            else if (getStackCount() == 1)
            {
                PacketBuilder.sendShortAndInt(1009, (short) 0x2f, item.id);
            }
            else
            {
                PacketBuilder.sendShortTwoInts(1009, 
                        (short) 0x1d, item.id, Player.getInstance().getId());
            }
        }
        else if (command.equals("交易") || command.equals("卖出") ||
                command.equals("赠送") || command.equals("寄售") || command.equals("摆摊"))
        {
            // These checks run in order, and the first that fails shows its message and stops:
            // quest item, gift flag, bound flag, no-trade attribute, then activated flag. Selling
            // is exempt from the bound and no-trade checks.
            if (item.type == 51)
            {
                WindowManager.getInstance().createLabel("任务物品不允许" + command);
                return true;
            }
            
            if (item.hasFlag(1))
            {
                WindowManager.getInstance().createLabel("此物品为赠品,不允许" + command);
                return true;
            }
            
            if (item.hasFlag(4) && !command.equals("卖出"))
            {
                WindowManager.getInstance().createLabel("绑定中，不允许" + command);
                return true;
            }
            
            if (!command.equals("卖出") && item.hasAttr(32))
            {
                WindowManager.getInstance().createLabel("此物品不允许" + command);
                return true;
            }
            
            if (item.hasFlag(8))
            {
                WindowManager.getInstance().createLabel("已激活的物品不可" + command);
                return true;
            }
            
            if (command.equals("交易"))
            {
                toggleItem(item);
            }
            else if (command.equals("卖出"))
            {
                // Selling is blocked by attribute 1. Attribute 4 marks a valuable item, which
                // needs confirmation showing its price; anything else is sold at once.
                if (item.hasAttr(1))
                {
                    WindowManager.getInstance().createLabel("该物品不允许卖出");
                }
                else if (item.hasAttr(4))
                {
                    StringBuffer buffer = new StringBuffer("*");
                    buffer.append(Colors.alertColor);
                    
                    buffer.append(item.name);
                    buffer.append("*0");
                    buffer.append("为贵重物品，");
                    buffer.append("确定卖出？");
                    
                    buffer.append(' ');
                    buffer.append("卖出价格:");
                    buffer.append("*");
                    buffer.append(Colors.greenColor);
                    buffer.append(item.getPrice());
                    
                    WindowManager.getInstance().createDialog(buffer.toString(), codeConfirmSell, this);
                }
                else
                {
                    sendItemRequest(item);
                }
            }
            else if (command.equals("赠送"))
            {
                // Valuable items need confirmation before being picked; the answer comes back
                // through codeConfirmGive in onConfirm(int).
                if (item.hasAttr(4))
                {
                    StringBuffer buffer = new StringBuffer("*");
                    buffer.append(Colors.alertColor);
                    
                    buffer.append(item.name);
                    buffer.append("*0");
                    buffer.append("为贵重物品，");
                    buffer.append("确定送出?");
                    
                    WindowManager.getInstance().createDialog(buffer.toString(), codeConfirmGive, this);
                }
                else
                {
                    toggleItem(item);
                }
            }
            else if (command.equals("寄售") || command.equals("摆摊"))
            {
                // Here capacity is the number of listing slots left, and zero means the limit is
                // reached.
                if (capacity == 0)
                {
                    String text = command.equals("寄售") ? "寄售物总数已到上限" : "摆摊物总数已到上限";
                    WindowManager.getInstance().createLabel(text);
                }
                else
                {
                    // The answer comes back through acceptText, where this code picks the
                    // consignment or the stall request.
                    int code = command.equals("寄售") ? codeInputSellPrice : codeInputStallPrice;

                    StringBuffer label = new StringBuffer("请输入售价");
                    label.append(' ');
                    label.append(item.getPrefix());
                    label.append(item.getSuffix());
                   
                    WindowManager.getInstance().openDialog(label.toString(), code, this, 9,
                            "请输入售价", 2, "");
                    
                    label.setLength(0);
                    label.append("请输入售价"); label.append(' ');
                    label.append(item.getPrefix());
                    label.append(item.getSuffix());
                    
                    WindowManager.getInstance().openDialog(label.toString(), code, this, 9,
                            "请输入售价", 2, "");
                }
            }
        }
        else if (command.equals("使用物品:"))
        {
            GameController.showLootResult(item);
        }
        
        return true;
    }
    
    @Override
    public final void onRefresh()
    {
        // In text-only mode the bag's own refresh is bypassed, and the items given to open are
        // listed directly.
        if (mode > 0)
        {
            super.onRefresh();
        }
        else
        {
            setItemList(items);
            resetView();
        }
    }

    public final boolean hasItemsShown()
    {
        // Relies on items being set, which open always does.
        return items.size() > 0;
    }
    
    @Override
    protected final void onItemSelected(Item item)
    {
        // An item that is already picked is unpicked directly, even when options would otherwise
        // open a menu.
        if (this.removeFromList(item))
        {
            titleView.getSelectedItem().removeLast();
            showRemainingCount();
        }
        else if (options != null)
        {
            WindowManager.getInstance().showStrings(options, this);
        }
        else
        {
            toggleItem(item);
        }
    }
    
    @Override
    public final void onConfirm(int action)
    {
        super.onConfirm(action);
        
        // Both cases act on the currently selected item, so the selection must not change while
        // the dialog is open.
        switch (action)
        {
            case codeConfirmSell:
            {
                sendItemRequest(getSelectedItem());
                break;
            }
            case codeConfirmGive:
            {
                Item item = getSelectedItem();
                toggleItem(item);
                break;
            }
        }
    }
    
    public final void parseTextLines(String text)
    {
        // Arms runAction and the blinking soft-key label; a null or empty text leaves the title
        // unchanged.
        actionCode = 1024;
        actionParam = 40;
        
        if (text != null && !"".equals(text))
        {
            super.setTitle(text);
        }
    }
    
    @Override
    protected final void onConfirm()
    {
        //确定选取的物品
        if (selectedItems != null)
        {
            // The whole list is handed over in one call instead of item by item.
            parent2.acceptList(selectedItems);
            refreshPanel();
        }
        else
        {
            super.onConfirm();
        }
    }
    
    @Override
    protected final boolean runAction()
    {
        // Runs only when no items are shown and an action is armed; otherwise the bag's default
        // action runs.
        if (!hasItemsShown() && actionCode > 0)
        {
            // Clears the waiting state before the request goes out.
            GameCanvas.setWaiting(false, true);
            
            PacketBuilder.sendByte(actionCode, actionParam);
            
            refreshPanel();
            return true;
        }
        else
        {
            return super.runAction();
        }
    }
    
    @Override
    protected final void refreshItems()
    {
        // The showAll branch puts each item's price on its line in place of the default line
        // content.
        if (showAll)
        {
            Vector itemList = getItemList();
            int count = itemList.size();
            
            for (int i = 0; i < count; i++)
            {
                Item item = (Item) itemList.elementAt(i);
                
                titleView.addLine(item.getPrefix() + item.getSuffix());
                
                titleView.replaceLastItem(String.valueOf(item.getPrice()));
            }
        }
        else if (selectedItems != null && selectedItems.size() > 0)
        {
            Vector itemList = getItemList();
            int count = itemList.size();
            
            for (int i = 0; i < count; i++)
            {
                Item item = (Item) itemList.elementAt(i);
                
                titleView.addLine(item.getPrefix() + item.getSuffix());
                
                for (int j = 0; j < selectedItems.size(); j++)
                {
                    if (item == selectedItems.elementAt(j))
                    {
                        String text = TextLayout.formatPosition(0, 0x26ac, 0, 0);
                        titleView.appendText(text);
                        break;
                    }
                }
            }
        }
        else
        {
            super.refreshItems();
        }
    }
    
    @Override
    protected final void confirmSelection()
    {
        Item item = super.getSelectedItem();
        
        // The comparison runs only in tip mode 1, for equipment, when a base item was given. It
        // shows 4 base stats and then 5 further stats, skipping equal ones: a candidate stat of 12
        // against a base of 9 shows green "+3".
        if (item != null && item.isEquipment() && baseItem != null &&
                1 == Tips.getMode())
        {
            Tips.reset();
            
            Equipment equip = (Equipment) item;
            
            int diff = 0;
            for (byte i = 0; i < 4; i++)
            {
                diff = equip.getBaseAttr(i) - baseItem.getBaseAttr(i);
                if (diff != 0) showStatChange(Colors.attrNames[i], diff);
            }
            
            for (byte i = 0; i < 5; i++)
            {
                diff = equip.getAttr(i) - baseItem.getAttr(i);
                if (diff != 0) showStatChange(Colors.itemAttrNames[i], diff);
            }
        }
        else
        {
            super.confirmSelection();
        }
    }

    @Override
    protected final void loadItems(){}
    
    /**
     * Sets how many more items may be picked and updates the count shown to the player.
     */
    public final void scrollUp(int capacity)
    {
        this.capacity = capacity;
        showRemainingCount();
    }
}

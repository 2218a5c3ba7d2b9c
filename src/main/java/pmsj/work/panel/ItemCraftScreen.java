/*
 * Lets the player choose a base (how many source items combine into one product) and a product
 * quantity, shows the success rate and the number of source items consumed, and sends the craft
 * request. init binds widgets by id. A type-70 packet supplies the item ids, names and icons, the
 * held amount baseAmount, the largest base maxCount and one rate per base. A type-71 packet
 * replaces baseAmount. Arrow buttons, left/right keys and text edits change the base and quantity;
 * each change clamps the quantity against baseAmount / base, refreshes the button states and
 * rewrites the explanation text.
 */
package pmsj.work.panel;

public final class ItemCraftScreen
	extends pmsj.work.widget.Screen
{
    
    private pmsj.work.widget.ItemSlot firstInputSlot;
                                                    
    private pmsj.work.widget.ItemSlot secondInputSlot;
    
    private pmsj.work.widget.ItemSlot costLabel;
            
    private pmsj.work.widget.TextEditor countField;
                                                        
    private pmsj.work.widget.TextPanel rateLabel;
                                               
    private pmsj.work.widget.TextPanel logBox;
                                        
    private pmsj.work.widget.TextPanel titleLabel;
    
    /**
     * The largest allowed base, read from the type-70 packet; craftCount is kept between 2 and
     * this value.
     */
    private int maxCount;
    
    /**
     * The most products the held items allow at the current base: baseAmount / craftCount. For
     * example, 25 held at base 3 gives 8.
     */
    private int maxCountLimit;
    
    /**
     * One rate per base from 2 to maxCount, looked up at index craftCount - 2, in hundredths of a
     * percent.
     */
    private int[] successRates;
    
    private java.lang.StringBuffer logBuffer;

    
    private final int idFirstSlotView = 357001;

    
    private final int idSecondSlotView = 357002;

    
    private final int idCountLabel = 357003;

    
    private final int idCostView = 357004;

    
    private final int idRateLabel = 357005;

    
    private final int idTitle = 357006;

    
    private final int idInfo = 357007;

    
    private final int idCountPanel = 357008;

    
    private final int idMinusButton = 357009;

    
    private final int idPlusButton = 357010;

    
    private final int idDecButton = 357011;

    
    private final int idIncButton = 357012;

    
    private final int idMinButton = 357013;

    
    private final int idMaxButton = 357014;

    
    private final int idLogPanel = 357015;

    
    private final int idCraftButton = 357016;

            
    private final int idResultLabel = 357020;

    
    private final int idHelpLabel = 357021;

    
    private pmsj.work.data.Sprite placeholderIcon = new pmsj.work.data.Sprite(250000);

    
    private pmsj.work.data.Sprite enabledImage;

    
    private pmsj.work.data.Sprite disabledImage;

    
    /**
     * These positions match the literal indexes onPacket reads from a type-70 packet.
     */
    private final byte idxItemId;

    
    private final byte idxItemName;

    
    private final byte idxItemIcon;

    
    private final byte idxItemAmount;

    
    private final byte idxTargetId;

    
    private final byte idxTargetName;

    
    private final byte idxTargetIcon;

    
    private final byte idxMaxBase;

    
    private java.lang.String itemName;

    
    private int itemId;

    
    private int targetItemId;

    
    private int craftCount;

    
    private int craftAmount;

    
    /**
     * The number of source items held, as last reported by a type-70 or type-71 packet.
     */
    private short baseAmount;

    
    /**
     * The lower bound 2 that decreaseCraftCount and updateButtons apply as a literal.
     */
    private final byte minCraftCount;

    
    private final byte amountStep;

    
    private final byte iconCountLimit;

    
    private final byte boxPadding;

    
    public ItemCraftScreen()
    {
        enabledImage = new pmsj.work.data.Sprite(762835, 1);
        disabledImage = new pmsj.work.data.Sprite(762835, 1);
        idxItemId = 1;
        idxItemName = 2;
        idxItemIcon = 3;
        idxItemAmount = 4;
        idxTargetId = 5;
        idxTargetName = 6;
        idxTargetIcon = 7;
        idxMaxBase = 8;
        itemName = "";
        itemId = 0;
        targetItemId = 0;
        craftCount = 2;
        craftAmount = 1;
        baseAmount = 0;
        minCraftCount = 2;
        amountStep = 10;
        iconCountLimit = 10;
        boxPadding = 5;
    }
    
    /**
     * Lowers the base by one, never below 2, then redraws the count icon, recomputes the quantity
     * limit, and refreshes the buttons and text.
     */
    private void decreaseCraftCount()
    {
        if(--craftCount < 2)
        {
            craftCount = 2;
        }
        refreshCount();
        updateButtons();
        updateLog();
    }
    
    /**
     * Raises the base by one, never above maxCount. A larger base lowers maxCountLimit, so
     * refreshCount may shrink the quantity.
     */
    private void increaseCraftCount()
    {
        if(++craftCount > maxCount)
        {
            craftCount = maxCount;
        }
        refreshCount();
        updateButtons();
        updateLog();
    }
    
    /**
     * First rounds down to a multiple of 10, otherwise steps down by 10, then floors at 1. So 37
     * becomes 30, 30 becomes 20, and 5 becomes 0 and then 1.
     */
    private void decreaseAmount()
    {
        if(craftAmount % 10 != 0)
        {
            craftAmount = craftAmount / 10 * 10;
        }
        else
        {
            craftAmount -= 10;
        }
        craftAmount = Math.max(craftAmount, 1);
        countField.setCaption(String.valueOf(craftAmount));
        updateButtons();
        updateLog();
    }
    
    /**
     * Rounds up to the next multiple of 10, otherwise steps up by 10, capped at maxCountLimit. So
     * 37 becomes 40 and 40 becomes 50.
     */
    private void increaseAmount()
    {
        if(craftAmount % 10 != 0)
        {
            craftAmount = (craftAmount + 10) / 10 * 10;
        }
        else
        {
            craftAmount += 10;
        }
        craftAmount = Math.min(craftAmount, maxCountLimit);
        countField.setCaption(String.valueOf(craftAmount));
        updateButtons();
        updateLog();
    }
    
    /**
     * Each arrow button shows its limit image when its value sits at a bound and is reset
     * otherwise: the base buttons at 2 and maxCount, the quantity buttons at 1 and maxCountLimit.
     */
    private void updateButtons()
    {
        if(craftCount == maxCount)
        {
            ((pmsj.work.widget.ItemSlot)findWidget(idIncButton)).setEquipped(disabledImage, (byte)2);
        }
        else
        {
            ((pmsj.work.widget.ItemSlot)findWidget(idIncButton)).resetState();
        }
        if(craftCount <= 2)
        {
            ((pmsj.work.widget.ItemSlot)findWidget(idDecButton)).setEquipped(disabledImage, (byte)0);
        }
        else
        {
            ((pmsj.work.widget.ItemSlot)findWidget(idDecButton)).resetState();
        }
        if(craftAmount <= 1)
        {
            ((pmsj.work.widget.ItemSlot)findWidget(idMinButton)).setEquipped(enabledImage, (byte)0);
        }
        else
        {
            ((pmsj.work.widget.ItemSlot)findWidget(idMinButton)).resetState();
        }
        if(craftAmount >= maxCountLimit)
        {
            ((pmsj.work.widget.ItemSlot)findWidget(idMaxButton)).setEquipped(enabledImage, (byte)2);
        }
        else
        {
            ((pmsj.work.widget.ItemSlot)findWidget(idMaxButton)).resetState();
        }
    }
    
    // Rates are stored in hundredths of a percent.
    private java.lang.String formatRate()
    {
        // Returns "0%" before any rates arrive. Otherwise it formats with two decimals: 10000 or
        // more becomes "100%" with a *3 prefix; 4567 becomes "45.67%" with a *2 prefix, because
        // whole percent is below 60; 7505 becomes "75.05%"; 42 becomes "0.42%"; 7 becomes "0.07%".
        // A negative value matches no branch and yields only "%".
        java.lang.String str;
        if(successRates == null)
        {
            str = "0%";
        }
        else
        {
            int i = successRates[craftCount - 2];
            if(i >= 10000)
            {
                str = "*3100%";
            }
            else
            {
                java.lang.StringBuffer localStringBuffer = new StringBuffer();
                if(i >= 100)
                {
                    if(i / 100 < 60)
                    {
                        localStringBuffer.append("*2");
                    }
                    localStringBuffer.append(i / 100);
                    localStringBuffer.append('.');
                    int j = i % 100;
                    if(j >= 10)
                    {
                        localStringBuffer.append(j);
                    }
                    else
                    {
                        localStringBuffer.append('0');
                        localStringBuffer.append(j);
                    }
                }
                else if(i >= 10)
                {
                    localStringBuffer.append('0');
                    localStringBuffer.append('.');
                    localStringBuffer.append(i);
                }
                else if(i >= 0)
                {
                    localStringBuffer.append('0');
                    localStringBuffer.append('.');
                    localStringBuffer.append('0');
                    localStringBuffer.append(i);
                }
                localStringBuffer.append('%');
                str = localStringBuffer.toString();
            }
        }
        return str;
    }
    
    /**
     * Bases below 10 use a per-count frame of the count sprite; 10 and above share one sprite.
     * This mirrors the same choice made in the type-70 handler.
     */
    private void refreshCount()
    {
        if(craftCount < 10)
        {
            costLabel.setIconWithDefault(new pmsj.work.data.Sprite(6161920, craftCount));
        }
        else
        {
            costLabel.setIconWithDefault(new pmsj.work.data.Sprite(6190000));
        }
        rateLabel.setCaption(formatRate());
        // The base may have changed, so the quantity limit and the clamped quantity are recomputed
        // from the held amount.
        scrollUp(baseAmount);
    }
    
    /**
     * Runs only once an item is known. It rewrites the whole explanation: the base, the rate for
     * one product, the current quantity, and the consumption, which is quantity times base (4
     * products at base 3 consume 12).
     */
    private void updateLog()
    {
        if(itemId != 0)
        {
            if(logBuffer == null)
            {
                logBuffer = new StringBuffer();
            }
            logBox.reset();
            logBuffer.setLength(0);
            logBuffer.append("*9以");
            logBuffer.append("*3");
            logBuffer.append(craftCount);
            logBuffer.append("*9个原品为基数合成");
            logBuffer.append("*3");
            logBuffer.append(1);
            logBuffer.append("*9个成品时，成功率为");
            logBuffer.append("*3");
            logBuffer.append(formatRate());
            logBuffer.append("*9。当前合成成品数量为");
            logBuffer.append("*3");
            logBuffer.append(countField.getCaption());
            logBuffer.append("*9个，需要消耗");
            logBuffer.append("*3");
            logBuffer.append(java.lang.Integer.parseInt(countField.getCaption()) * craftCount);
            logBuffer.append("*9个原品(不管是否成功)");
            logBox.addLine(logBuffer.toString());
        }
    }
    
    /**
     * Searches the inventory linearly for the id and returns null when it isn't held; both packet
     * handlers dismiss the screen on null.
     */
    private static pmsj.work.items.Item findItem(int paramInt)
    {
        java.util.Vector localVector = pmsj.work.items.Inventory.getItems();
        int m = localVector.size();
        Object localObject = null;
        for(int i = 0; i < m; i++)
        {
            pmsj.work.items.Item localItem = (pmsj.work.items.Item)localVector.elementAt(i);
            if(localItem.id == paramInt)
            {
                localObject = localItem;
                break;
            }
        }
        return (pmsj.work.items.Item)localObject;
    }
    
    /**
     * Sets maxCountLimit to amount / base, then caps the typed quantity at that limit, or at 1
     * when the limit is 0. For example, 5 held at base 3 gives limit 1; 1 held at base 2 gives
     * limit 0, so the cap is 1.
     */
    private void scrollUp(int paramInt)
    {
        maxCountLimit = paramInt / craftCount;
        craftAmount = Math.min(java.lang.Integer.parseInt(countField.getCaption()), maxCountLimit <= 0 ? 1 : maxCountLimit);
        countField.setCaption(String.valueOf(craftAmount));
    }
    
    @Override
    protected final void onChanged()
    {
        // Normalises a text edit: empty or non-positive input becomes 1, and anything above
        // maxCountLimit is cut to it. The normalised number is then written back into the field.
        if(countField.getCaption().length() == 0)
        {
            craftAmount = 1;
        }
        else
        {
            int i = java.lang.Integer.parseInt(countField.getCaption());
            if(i <= 0)
            {
                craftAmount = 1;
            }
            else if(i > maxCountLimit)
            {
                craftAmount = maxCountLimit;
            } else
            {
                craftAmount = i;
            }
        }
        countField.setCaption(String.valueOf(craftAmount));
        updateLog();
    }

    
    @Override
    public final void onPacket(game.work.main.PacketBuilder packetBuilder)
    {
        // Packets are told apart by the short at position 0: 70 sets up the screen and 71 updates
        // the held amount.
        switch(packetBuilder.getShort(0))
        {
        default:
            break;
        case 70:
            // Type-70 layout: 1 item id, 2 name, 3 icon, 4 held amount, 5 target id, 6 target
            // name, 7 target icon, 8 largest base, then one rate each from 9.
            itemId = packetBuilder.getIntValue(1);
            targetItemId = packetBuilder.getIntValue(5);
            baseAmount = packetBuilder.getShort(4);
            if(findItem(itemId) == null)
            {
                dismiss();
            }
            else
            {
                firstInputSlot.setIconWithDefault(engine.util.PaintUtil.loadSprite(packetBuilder.getShort(3)));
                itemName = packetBuilder.getString(2);
                titleLabel.addLine(itemName);
                java.lang.StringBuffer localStringBuffer = new StringBuffer();
                localStringBuffer.append("*9").append("( ").append("*3").append('×').append(baseAmount).append("*9").append(" )");
                titleLabel.addLine(localStringBuffer.toString());
                secondInputSlot.setIconWithDefault(engine.util.PaintUtil.loadSprite(packetBuilder.getShort(7)));
                findWidget(idCostView).setCaption(packetBuilder.getString(6));
                findWidget(idTitle).setCaption("合成");
                findWidget(idResultLabel).setCaption("合成");
                findWidget(idCountPanel).setCaption("*9合成基数:");
                // The base starts at its largest allowed value.
                maxCount = packetBuilder.getByte(8);
                craftCount = maxCount;
                if(craftCount >= 10)
                {
                    costLabel.setIconWithDefault(new pmsj.work.data.Sprite(6190000));
                }
                else
                {
                    costLabel.setIconWithDefault(new pmsj.work.data.Sprite(6161920, craftCount));
                }
                findWidget(idMinusButton).setCaption("*9合成数量:");
                countField.setCaption(String.valueOf(craftAmount));
                maxCountLimit = baseAmount / maxCount;
                // maxCount - 1 slots cover bases 2 to maxCount; with maxCount 5, the four rates
                // come from positions 9 to 12.
                successRates = new int[maxCount - 1];
                int i = 9;
                for(byte b = 0; b < successRates.length; b++)
                {
                    successRates[b] = packetBuilder.getIntValue(i++);
                }
                findWidget(idInfo).setCaption("*9成功概率:");
                rateLabel.setCaption(formatRate());
                updateButtons();
                updateLog();
            }
            break;
        case 71:
            // Closes the screen when the item is gone or fewer than 2 are held, since even the
            // smallest base can't be met. Otherwise it rebuilds the title with the new amount and
            // re-clamps the quantity.
            if((findItem(itemId) == null) || (packetBuilder.getShort(1) < 2))
            {
                dismiss();
                break;
            }
            titleLabel.reset();
            titleLabel.addLine(itemName);
            baseAmount = packetBuilder.getShort(1);
            java.lang.StringBuffer localStringBuffer = new StringBuffer("*9").append("( ").append("*3").append('×').append(baseAmount).append("*9").append(" )");
            titleLabel.addLine(localStringBuffer.toString());
            scrollUp(baseAmount);
            updateButtons();
            updateLog();
            break;
        }
        return;
    }

    
    @Override
    public final boolean onMenuSelect(java.lang.String paramString)
    {
        // The focused slot decides which id is sent to the view request. Only the first-slot
        // branch checks the chosen option string.
        int i = getFocusIndex();
        if(i == idFirstSlotView)
        {
            if((paramString.equals("查看")) && (itemId != 0))
            {
                game.work.main.PacketBuilder.getInstance();
                game.work.main.PacketBuilder.sendByteAndInt(1032, (byte)2, itemId);
            }
        }
        else if((i == idSecondSlotView) && (targetItemId != 0))
        {
            game.work.main.PacketBuilder.getInstance();
            game.work.main.PacketBuilder.sendByteAndInt(1032, (byte)2, targetItemId);
        }
        return true;
    }

    
    @Override
    protected final void onChildDetached(pmsj.work.widget.Widget paramWidget)
    {
        // Dispatches on widget index: arrow buttons adjust values, the slots open a one-entry menu
        // answered through onMenuSelect, and the craft button validates and sends.
        switch(paramWidget.index)
        {
        default:
            break;
        case idDecButton:
            decreaseCraftCount();
            break;
        case idIncButton:
            increaseCraftCount();
            break;
        case idMinButton:
            decreaseAmount();
            break;
        case idMaxButton:
            increaseAmount();
            break;
        case idFirstSlotView:
            if(itemId != 0)
            {
                pmsj.work.widget.WindowManager.getInstance().showStrings(new java.lang.String[] {"查看"}, this);
            }
            break;
        case idSecondSlotView:
            if(targetItemId != 0)
            {
                pmsj.work.widget.WindowManager.getInstance().showStrings(new java.lang.String[] {"查看"}, this);
            }
            break;
        case idResultLabel:
            if(itemId != 0)
            {
                // The checks run in order. With no affordable product it shows a message and
                // resets to 1; a quantity over the limit is clamped with a message; a non-positive
                // one is reset to 1. Only a valid quantity is sent.
                if(maxCountLimit == 0)
                {
                    pmsj.work.widget.WindowManager.getInstance().createLabel("物品不满足合成条件");
                    craftAmount = 1;
                    countField.setCaption(String.valueOf(craftAmount));
                }
                else if(java.lang.Integer.parseInt(countField.getCaption()) > maxCountLimit)
                {
                    pmsj.work.widget.WindowManager.getInstance().createLabel("*2已超出最大合成个数，请重新输入");
                    craftAmount = maxCountLimit;
                    countField.setCaption(String.valueOf(craftAmount));
                }
                else if(java.lang.Integer.parseInt(countField.getCaption()) <= 0)
                {
                    craftAmount = 1;
                    countField.setCaption(String.valueOf(craftAmount));
                }
                else
                {
                    // The request on 1009 carries subtype 71, the item id, the base as a byte and
                    // the quantity as a short. The handler uses the same subtype 71 to refresh the
                    // held amount.
                    core.util.OutPacket writer = new core.util.OutPacket();
                    writer.begin(1009);
                    writer.writeShort(71);
                    writer.writeInt(itemId);
                    writer.writeByte((byte)craftCount);
                    writer.writeShort((short)craftAmount);
                    game.work.main.Connection.send(writer.toBytes());
                }
            }
            break;
        }
    }

    
    @Override
    protected final void init()
    {
        setTitle("物品合成");
        titleLabel = (pmsj.work.widget.TextPanel)findWidget(idCountLabel);
        titleLabel.addFlags(8388608);
        findWidget(idCostView).addFlags(8388608);
        firstInputSlot = (pmsj.work.widget.ItemSlot)findWidget(idFirstSlotView);
        firstInputSlot.setPendingIcon(placeholderIcon);
        secondInputSlot = (pmsj.work.widget.ItemSlot)findWidget(idSecondSlotView);
        secondInputSlot.setPendingIcon(placeholderIcon);
        findWidget(idRateLabel).addFlags(2);
        // With b = 0 and b = 1, the offsets of 2 reach the decrease pair (357011, 357013) and the
        // increase pair (357012, 357014). The decrease pair gets alt mode 0 and the increase pair
        // mode 2, matching the modes updateButtons uses.
        for(byte b = 0; b < 2; b = (byte)(b + 1))
        {
            pmsj.work.widget.ItemSlot localItemSlot = (pmsj.work.widget.ItemSlot)findWidget(idDecButton + b * 2);
            localItemSlot.setAltIcon(new pmsj.work.data.Sprite(762835, 0), (byte)0);
            localItemSlot.addFlags(524288);
            localItemSlot = (pmsj.work.widget.ItemSlot)findWidget(idIncButton + b * 2);
            localItemSlot.setAltIcon(new pmsj.work.data.Sprite(762835, 0), (byte)2);
            localItemSlot.addFlags(524288);
        }
        costLabel = (pmsj.work.widget.ItemSlot)findWidget(idLogPanel);
        costLabel.addFlags(2048);
        countField = (pmsj.work.widget.TextEditor)findWidget(idCraftButton);
        // Three characters cap typed quantities at 999 before the limit checks apply.
        countField.setMaxLength(3);
        rateLabel = (pmsj.work.widget.TextPanel)findWidget(idPlusButton);
        logBox = (pmsj.work.widget.TextPanel)findWidget(idHelpLabel);
        logBox.addFlags(2);
        logBox.startScroll();
        // Initial focus goes to the base row, the widget bound to costLabel, so the left/right
        // keys start by changing the base.
        selectById(idLogPanel);
    }

    
    @Override
    protected final void paintChildren(javax.microedition.lcdui.Graphics paramGraphics, int paramInt1, int paramInt2)
    {
        pmsj.work.widget.Widget localWidget = findWidget(idIncButton);
        // Both highlight boxes share a horizontal span, from 5 left of the count panel to 5 right
        // of the increase button, and a height of that button plus 10. Only the top edge moves to
        // the quantity row when countField has focus.
        int i = findWidget(idCountPanel).posX - 5;
        int j = localWidget.posY - 5;
        int k = localWidget.height + 10;
        int m = localWidget.getRightEdge() + 5;
        if(getFocusIndex() == idLogPanel)
        {
            engine.util.PaintUtil.drawBorder(paramGraphics, i, j, m, k, pmsj.work.data.Colors.BORDER_COLOR, 16777215, 16777215);
        }
        else if(getFocusIndex() == idCraftButton)
        {
            engine.util.PaintUtil.drawBorder(paramGraphics, i, findWidget(idCraftButton).posY - 5, m, k, pmsj.work.data.Colors.BORDER_COLOR, 16777215, 16777215);
        }
        super.paintChildren(paramGraphics, paramInt1, paramInt2);
    }

    
    @Override
    protected final boolean shouldSuppressKey(int paramInt)
    {
        // The left/right keys (key codes at positions 2 and 3) adjust whichever row has focus and
        // return true to consume the key; any other key or focus returns false.
        int i = getFocusIndex();
        if(pmsj.work.data.Colors.KEY_CODES[2] == paramInt)
        {
            if(i == idLogPanel)
            {
                decreaseCraftCount();
                return true;
            }
            if(i == idCraftButton)
            {
                decreaseAmount();
                return true;
            }
        }
        else if(pmsj.work.data.Colors.KEY_CODES[3] == paramInt)
        {
            if(i == idLogPanel)
            {
                increaseCraftCount();
                return true;
            }
            if(i == idCraftButton)
            {
                increaseAmount();
                return true;
            }
        }
        return false;
    }

    
    @Override
    public final void setValue(int paramInt)
    {
        super.setValue(paramInt);
    }
}

/*
 * Lets the player spread unassigned points over five attributes before sending them, using ten
 * list slots where slot 2k adds a point to attribute k and slot 2k+1 takes one away. Pending
 * points live in the allocator until a button sends them as message 1128 with an action code, and
 * the panel then calls setWaiting on GameCanvas. submitAllocation is the single redraw path: it
 * rebuilds the attribute lines, the slot states, the remaining-points figure and a seven-line
 * summary of stats. savedPoints is a one-shot snapshot taken before apply or reset, so the next
 * redraw can show each summary stat as old value plus gain. The preview toggle sends the pending
 * points and locks the controls until showPreview is called again with previewing off.
 */
package pmsj.work.panel;

import core.util.IntValue;
import core.util.ShortValue;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import pmsj.work.items.PlayerData;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Grid;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/**
 * 属性面板类，负责显示和管理玩家的各个属性点分配
 */
public final class AttributePanel extends Screen {
    /** 信息框组件 */
    private TextPanel infoBox;
    
    /** 属性列表组件 */
    private Grid itemList;
    
    /** 信息框ID */
    private final int infoBoxId = 133008;
    
    /** 属性列表ID */
    private final int listId = 133019;
    
    /** 属性统计ID */
    private final int summaryId = 133005;
    
    /** 剩余点数ID */
    private final int bonusId = 133015;
    
    /** 应用分配ID */
    private final int applyId = 133009;
    
    /** 重置属性ID */
    private final int resetId = 133020;
    
    /** 清除属性ID */
    private final int clearId = 133021;
    
    /** 预览属性ID */
    private final int previewId = 133022;
    
    /** 点数分配器 */
    private PointAllocator allocator = new PointAllocator();
    
    /** 玩家属性数据 */
    private PlayerData playerAttributes = PlayerData.getInstance();
    
    /** 属性槽位数量 */
    private final int slotCount = 10;
    
    /** 提交分配前暂存的属性值 */
    private int[] savedPoints = null;
    
    /** 正值偶数索引图标 */
    private Sprite positiveEvenIcon = new Sprite(602424, 0);
    
    /** 正值奇数索引图标 */
    private Sprite positiveOddIcon = new Sprite(602424, 1);
    
    /** 负值偶数索引图标 */
    private Sprite negativeEvenIcon = new Sprite(602424, 2);
    
    /** 负值奇数索引图标 */
    private Sprite negativeOddIcon = new Sprite(602424, 3);
    
    /** 预览状态标志 */
    private boolean previewing = false;
    
    /** 预览属性值 */
    private int[] previewValues = null;
    
    /**
     * 更新属性槽位状态
     * 根据剩余点数和已分配点数更新每个属性的可点击状态
     */
    private void updateSlotStates() {
        // 获取剩余可分配点数
        int remaining = allocator.getRemaining(playerAttributes.getStat((byte)38));
        
        // The loop bound is fixed at ten and does not read slotCount; init sizes the grid from
        // slotCount, so the two must stay equal or getCell reads past the grid or leaves slots
        // unset.
        for (byte i = 0; i < 10; i++) {
            ItemSlot item = (ItemSlot)itemList.getCell(i);
            
            // Slots come in pairs per attribute, for example slot 4 adds to attribute 2 and slot 5
            // removes from it. An add slot is enabled only while the allocator reports points left
            // to give.
            if ((i % 2) == 0) {
                // 偶数索引用于增加属性
                if (remaining > 0) {
                    item.setIconWithDefault(positiveEvenIcon);
                    item.setFocusable(true);
                } else {
                    item.setIconWithDefault(negativeEvenIcon);
                    item.setFocusable(false);
                }
            } else {
                // 奇数索引用于减少属性，仅在该属性已分配点数时可用
                int index = i / 2;
                // i / 2 maps a remove slot to its attribute, so slot 7 reads attribute 3. A remove
                // slot stays disabled until that attribute holds at least one pending point, which
                // keeps pending counts from going below zero through the list.
                int points = allocator.getPoints(index);
                if (points > 0) {
                    item.setIconWithDefault(positiveOddIcon);
                    item.setFocusable(true);
                } else {
                    item.setIconWithDefault(negativeOddIcon);
                    item.setFocusable(false);
                }
            }
        }
    }
    
    /**
     * 刷新点数分配的显示
     * 更新属性文本、槽位状态、剩余点数和属性统计
     */
    private void submitAllocation() {
        // This is the allocator's own array, not a copy, so it reflects every allocate and
        // deallocate made so far.
        short[] points = allocator.points;
        StringBuffer buffer = null;
        
        // 添加属性增加数据
        infoBox.reset();
        byte colorFlg = 0;
        // One line is drawn per allocator entry, so points.length must not exceed
        // Colors.attributeNames.length.
        for (byte i = 0; i < points.length; i++) {
            // Attribute i is stored at stat 33 + i. The shown value is that stat plus the pending
            // points, so a base of 20 with 3 pending shows 23, drawn green because points[i] is
            // above zero.
            int newPoints = playerAttributes.getStat((byte)(i + 33));
            newPoints += points[i];
            // 根据点数量来决定颜色
            colorFlg = (byte)((points[i] > 0) ? Colors.greenColor : Colors.negative);
            // The text is a colour code, the name, then a colour switch and the number. colorFlg
            // is a byte and is appended as its number, not as a character.
            buffer = new StringBuffer("*9")
                    .append(Colors.attributeNames[i])
                    .append("*")
                    .append(colorFlg)
                    .append(newPoints);
            infoBox.addLine(buffer.toString());
        }
        
        // 在结尾添加一个间隔
        infoBox.appendSpacer();
        
        // 调整按钮状态
        updateSlotStates();
        
        // 显示剩余可加点数
        int remaining = allocator.getRemaining(playerAttributes.getStat((byte)38));
        // The remaining count is computed again here, the same way updateSlotStates computes it,
        // so the number shown agrees with which add slots are enabled.
        TextPanel bonusWidget = (TextPanel)findWidget(bonusId);
        bonusWidget.reset();
        if (remaining > 0) {
            bonusWidget.appendNumber(remaining, Colors.greenColor);
        } else {
            bonusWidget.appendNumber(remaining, Colors.negative);
        }
        
        // 设置各个属性统计
        TextPanel summaryWidget = (TextPanel)findWidget(summaryId);
        summaryWidget.reset();
        // Without a snapshot the summary shows plain values. With one, each stat that differs from
        // its snapshot shows the snapshot value and the gain.
        if (savedPoints == null) {
            // The summary reads stats 41 and 43 to 48 and skips 42, in the same order savedPoints
            // is filled in onChildDetached; index n of savedPoints must match the n-th stat listed
            // here.
            summaryWidget.addLine("*9" + Colors.totalNames[0] + "：");
            summaryWidget.addNumberLine(playerAttributes.getStat((byte)41));
            summaryWidget.addLine("*9" + Colors.totalNames[1] + "：");
            summaryWidget.addNumberLine(playerAttributes.getStat((byte)43));
            summaryWidget.addLine("*9" + Colors.totalNames[2] + "：");
            summaryWidget.addNumberLine(playerAttributes.getStat((byte)44));
            summaryWidget.addLine("*9" + Colors.totalNames[3] + "：");
            summaryWidget.addNumberLine(playerAttributes.getStat((byte)45));
            summaryWidget.addLine("*9" + Colors.totalNames[4] + "：");
            summaryWidget.addNumberLine(playerAttributes.getStat((byte)46));
            summaryWidget.addLine("*9" + Colors.totalNames[5] + "：");
            summaryWidget.addNumberLine(playerAttributes.getStat((byte)47));
            summaryWidget.addLine("*9" + Colors.totalNames[6] + "：");
            summaryWidget.addNumberLine(playerAttributes.getStat((byte)48));
        } else {
            // 显示增加了多少属性
            buffer = new StringBuffer();
            // The gain is current minus saved, computed again from PlayerData for each line, so it
            // only shows changes that have reached PlayerData by the time of this redraw.
            summaryWidget.addLine("*9" + Colors.totalNames[0] + "：");
            if (playerAttributes.getStat((byte)41) == savedPoints[0]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)41));
            } else {
                // A changed value shows the saved value, a colour switch and the gain. For
                // example, saved 120 and now 126 gives "120*" + Colors.greenColor + "+6".
                buffer.append(savedPoints[0]);
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(playerAttributes.getStat((byte)41) - savedPoints[0]);
                summaryWidget.appendText(buffer.toString());
                // The buffer is emptied after each changed line so the next changed stat does not
                // carry the previous text.
                buffer.delete(0, buffer.length());
            }
            summaryWidget.addLine("*9" + Colors.totalNames[1] + "：");
            if (playerAttributes.getStat((byte)43) == savedPoints[1]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)43));
            } else {
                buffer.append(savedPoints[1]);
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(playerAttributes.getStat((byte)43) - savedPoints[1]);
                summaryWidget.appendText(buffer.toString());
                buffer.delete(0, buffer.length());
            }
            summaryWidget.addLine("*9" + Colors.totalNames[2] + "：");
            if (playerAttributes.getStat((byte)44) == savedPoints[2]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)44));
            } else {
                buffer.append(savedPoints[2]);
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(playerAttributes.getStat((byte)44) - savedPoints[2]);
                summaryWidget.appendText(buffer.toString());
                buffer.delete(0, buffer.length());
            }
            summaryWidget.addLine("*9" + Colors.totalNames[3] + "：");
            if (playerAttributes.getStat((byte)45) == savedPoints[3]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)45));
            } else {
                buffer.append(savedPoints[3]);
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(playerAttributes.getStat((byte)45) - savedPoints[3]);
                summaryWidget.appendText(buffer.toString());
                buffer.delete(0, buffer.length());
            }
            summaryWidget.addLine("*9" + Colors.totalNames[4] + "：");
            if (playerAttributes.getStat((byte)46) == savedPoints[4]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)46));
            } else {
                buffer.append(savedPoints[4]);
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(playerAttributes.getStat((byte)46) - savedPoints[4]);
                summaryWidget.appendText(buffer.toString());
                buffer.delete(0, buffer.length());
            }
            summaryWidget.addLine("*9" + Colors.totalNames[5] + "：");
            if (playerAttributes.getStat((byte)47) == savedPoints[5]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)47));
            } else {
                buffer.append(savedPoints[5]);
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(playerAttributes.getStat((byte)47) - savedPoints[5]);
                summaryWidget.appendText(buffer.toString());
                buffer.delete(0, buffer.length());
            }
            summaryWidget.addLine("*9" + Colors.totalNames[6] + "：");
            if (playerAttributes.getStat((byte)48) == savedPoints[6]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)48));
            } else {
                buffer.append(savedPoints[6]);
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(playerAttributes.getStat((byte)48) - savedPoints[6]);
                summaryWidget.appendText(buffer.toString());
                buffer.delete(0, buffer.length());
            }
        }
        // The snapshot is used once. Any later redraw, such as a slot click, shows plain values
        // again until apply or reset takes a new snapshot.
        savedPoints = null;
    }
    
    /**
     * 显示属性帮助信息
     */
    @Override
    public final void onOpen() {
        // Opening the panel only sets the window's name to a fixed help text about the five
        // attributes and the remaining points. It does not redraw the panel's widgets.
        WindowManager manager = WindowManager.getInstance();
        manager.setName("*4【人物属性】"
        		+"_*5力量："
        		+"_*9影响物攻，物防，速度。"
        		+"_*5耐力："
        		+"_*9影响生命上限，速度，物防，法防。"
        		+"_*5智力："
        		+"_*9影响法力上限，法攻，法防。"
        		+"_*5精神："
        		+"_*9影响法力上限，法功，法防，速度。"
        		+"_*5敏捷："
        		+"_*9影响物攻，速度。"
        		+"_*5剩余点数："
        		+"_*9人物每次升级都会获得五点剩余点数，可自由分配到力量、耐力、智力、精神、敏捷。");
    }
    
    /**
     * 处理组件动作事件
     * @param widget 触发事件的组件
     */
    @Override
    protected final void onChildClicked(Widget widget) {
        // Only clicks on the attribute list are handled here. Button actions arrive through
        // onChildDetached.
        switch (widget.index) {
            case listId:
                int index = itemList.getCursorIndex();
                // The cursor index decides the direction. An even index adds a point, an odd index
                // removes one.
                if ((index % 2) == 0) {
                    // 偶数，增加属性
                    int remaining = PlayerData.getInstance().getStat((byte)38);
                    if (remaining > 0 && allocator.getRemaining(remaining) > 0) {
                        int attrIndex = itemList.getCursorIndex();
                        // Cursor index 8 becomes attribute 4, the last of the five pairs in the
                        // ten slots.
                        attrIndex = attrIndex / 2;
                        allocator.allocate(attrIndex);
                        // Each accepted change redraws the whole panel so the lines, slot states
                        // and remaining count stay in step.
                        submitAllocation();
                    }
                } else {
                    // 奇数，减少属性
                    int attrIndex = itemList.getCursorIndex();
                    attrIndex = attrIndex / 2;
                    // A remove is ignored when the attribute has no pending points, matching the
                    // disabled state updateSlotStates gives that slot.
                    int points = allocator.getPoints(attrIndex);
                    if (points > 0) {
                        allocator.deallocate(attrIndex);
                        submitAllocation();
                    }
                }
                break;
        }
    }
    
    /**
     * 显示预览
     * @param preview 预览的属性值
     */
    public final void showPreview(int[] preview) {
        previewValues = preview;
        if (previewValues != null) {
            // While previewing is true the apply, reset and clear buttons and the list lose focus,
            // so the pending points cannot change while a preview is shown. A call with previewing
            // false gives focus back.
            findWidget(applyId).setFocusable(previewing == false);
            findWidget(resetId).setFocusable(previewing == false);
            findWidget(clearId).setFocusable(previewing == false);
            findWidget(listId).setFocusable(previewing == false);
            // 显示各个属性统计
            TextPanel summaryWidget = (TextPanel)findWidget(summaryId);
            summaryWidget.reset();
            StringBuffer buffer = new StringBuffer();
            // A gain is shown only when the preview value exceeds the current one; an equal or
            // lower preview shows the current value. For example, current 50 and preview 55 gives
            // "50*" + Colors.greenColor + "+5". previewValues needs at least seven entries, in the same
            // order as the summary.
            summaryWidget.addLine("*9" + Colors.totalNames[0] + "：");
            if (playerAttributes.getStat((byte)41) >= previewValues[0]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)41));
            } else {
                buffer.append(playerAttributes.getStat((byte)41));
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(previewValues[0] - playerAttributes.getStat((byte)41));
                summaryWidget.appendText(buffer.toString());
                // setLength(0) empties the buffer between lines, doing the same job as the delete
                // call in submitAllocation.
                buffer.setLength(0);
            }
            summaryWidget.addLine("*9" + Colors.totalNames[1] + "：");
            if (playerAttributes.getStat((byte)43) >= previewValues[1]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)43));
            } else {
                buffer.append(playerAttributes.getStat((byte)43));
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(previewValues[1] - playerAttributes.getStat((byte)43));
                summaryWidget.appendText(buffer.toString());
                buffer.setLength(0);
            }
            summaryWidget.addLine("*9" + Colors.totalNames[2] + "：");
            if (playerAttributes.getStat((byte)44) >= previewValues[2]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)44));
            } else {
                buffer.append(playerAttributes.getStat((byte)44));
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(previewValues[2] - playerAttributes.getStat((byte)44));
                summaryWidget.appendText(buffer.toString());
                buffer.setLength(0);
            }
            summaryWidget.addLine("*9" + Colors.totalNames[3] + "：");
            if (playerAttributes.getStat((byte)45) >= previewValues[3]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)45));
            } else {
                buffer.append(playerAttributes.getStat((byte)45));
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(previewValues[3] - playerAttributes.getStat((byte)45));
                summaryWidget.appendText(buffer.toString());
                buffer.setLength(0);
            }
            summaryWidget.addLine("*9" + Colors.totalNames[4] + "：");
            if (playerAttributes.getStat((byte)46) >= previewValues[4]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)46));
            } else {
                buffer.append(playerAttributes.getStat((byte)46));
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(previewValues[4] - playerAttributes.getStat((byte)46));
                summaryWidget.appendText(buffer.toString());
                buffer.setLength(0);
            }
            summaryWidget.addLine("*9" + Colors.totalNames[5] + "：");
            if (playerAttributes.getStat((byte)47) >= previewValues[5]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)47));
            } else {
                buffer.append(playerAttributes.getStat((byte)47));
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(previewValues[5] - playerAttributes.getStat((byte)47));
                summaryWidget.appendText(buffer.toString());
                buffer.setLength(0);
            }
            summaryWidget.addLine("*9" + Colors.totalNames[6] + "：");
            if (playerAttributes.getStat((byte)48) >= previewValues[6]) {
                summaryWidget.addNumberLine(playerAttributes.getStat((byte)48));
            } else {
                buffer.append(playerAttributes.getStat((byte)48));
                buffer.append("*");
                buffer.append(Colors.greenColor);
                buffer.append("+");
                buffer.append(previewValues[6] - playerAttributes.getStat((byte)48));
                summaryWidget.appendText(buffer.toString());
                buffer.setLength(0);
            }
        }
    }
    
    /**
     * 处理面板关闭事件
     */
    @Override
    public final void onClose() {
        // Closing redraws the panel from the allocator and drops any unused snapshot. This is
        // skipped while a preview is active, so the preview summary is not overwritten.
        if (previewing == false) {
            submitAllocation();
        }
    }
    
    /**
     * 处理按钮点击事件
     * @param widget 触发事件的组件
     */
    @Override
    protected final void onChildDetached(Widget widget) {
        // These ids belong to the panel's buttons. The list id is handled in onChildClicked
        // instead.
        switch (widget.index) {
            case applyId:
                // 应用属性
                if (allocator.hasPoints() == false) {
                    WindowManager.getInstance().createLabel("当前并未分配剩余点数！");
                } else {
                    short[] senders = null;
                    // The seven summary stats are recorded before sending, so the redraw after the
                    // change arrives can show each as old value plus gain.
                    savedPoints = new int[7];
                    savedPoints[0] = playerAttributes.getStat((byte)41);
                    savedPoints[1] = playerAttributes.getStat((byte)43);
                    savedPoints[2] = playerAttributes.getStat((byte)44);
                    savedPoints[3] = playerAttributes.getStat((byte)45);
                    savedPoints[4] = playerAttributes.getStat((byte)46);
                    savedPoints[5] = playerAttributes.getStat((byte)47);
                    savedPoints[6] = playerAttributes.getStat((byte)48);
                    senders = allocator.points;
                    // Action code 1 carries the player id and the first five pending counts, one
                    // per attribute, in attribute order.
                    PacketBuilder.sendSevenRefs(1128, 
                            new IntValue(PlayerData.getInstance().getId()),
                            new ShortValue((short)1),
                            new ShortValue(senders[0]),
                            new ShortValue(senders[1]),
                            new ShortValue(senders[2]),
                            new ShortValue(senders[3]),
                            new ShortValue(senders[4]));
                    // Passes true and false to GameCanvas.setWaiting; the preview path passes true
                    // and true.
                    GameCanvas.setWaiting(true, false);
                    // Clearing the allocator here does not change the message, because each count
                    // was copied into its ShortValue as a primitive when the call was built.
                    allocator.reset();
                }
                break;
            case resetId:
                // 重置属性
                savedPoints = new int[7];
                savedPoints[0] = playerAttributes.getStat((byte)41);
                savedPoints[1] = playerAttributes.getStat((byte)43);
                savedPoints[2] = playerAttributes.getStat((byte)44);
                savedPoints[3] = playerAttributes.getStat((byte)45);
                savedPoints[4] = playerAttributes.getStat((byte)46);
                savedPoints[5] = playerAttributes.getStat((byte)47);
                savedPoints[6] = playerAttributes.getStat((byte)48);
                // Action code 3 sends only the player id, with no attribute counts.
                PacketBuilder.sendTwoRefs(1128, 
                        new IntValue(PlayerData.getInstance().getId()),
                        new ShortValue((short)3));
                break;
            // Clear sends action code 4 and takes no snapshot, so the next redraw shows plain
            // values.
            case clearId:
                // 清除属性
                PacketBuilder.sendTwoRefs(1128, 
                        new IntValue(PlayerData.getInstance().getId()),
                        new ShortValue((short)4));
                break;
            case previewId:
                // 加点预览
                if (allocator.hasPoints() == false) {
                    WindowManager.getInstance().createLabel("当前并未分配剩余点数！");
                } else {
                    // Each press flips the mode. Turning it on sends the counts and turning it off
                    // restores the controls.
                    previewing = (previewing ? false : true);
                    if (previewing) {
                        short[] senders = allocator.points;
                        // Action code 5 has the same layout as the apply message, with the player
                        // id and the five pending counts, but the allocator is kept so the points
                        // can still be applied or changed later.
                        PacketBuilder.sendSevenRefs(1128, 
                                new IntValue(PlayerData.getInstance().getId()),
                                new ShortValue((short)5),
                                new ShortValue(senders[0]),
                                new ShortValue(senders[1]),
                                new ShortValue(senders[2]),
                                new ShortValue(senders[3]),
                                new ShortValue(senders[4]));
                        // The button caption switches so the same button ends the preview.
                        GameCanvas.setWaiting(true, true);
                        findWidget(previewId).setCaption("取消预览");
                    } else {
                        findWidget(previewId).setCaption("加点预览");
                        // The preview values are zeroed and passed back with previewing now false,
                        // which gives focus back to the controls. With zeros every stat at or
                        // above zero shows its plain value. If no preview values were ever
                        // supplied, showPreview gets null and changes nothing.
                        if (previewValues != null) {
                            for (int i = 0; i < previewValues.length; i++) {
                                previewValues[i] = 0;
                            }
                        }
                        showPreview(previewValues);
                    }
                }
                break;
        }
    }
    
    /**
     * 初始化面板
     * 设置组件初始状态
     */
    @Override
    protected final void init() {
        // 初始化信息框
        infoBox = (TextPanel)findWidget(infoBoxId);
        // The info box gets flag 32 before any text is added to it.
        infoBox.addFlags(32);
        
        // 初始化属性列表
        itemList = (Grid)findWidget(listId);
        // The grid's flags are set before it is sized and filled.
        itemList.addFlags(1050880);
        // The grid is sized to ten cells, two for each of the five attributes.
        itemList.resize(slotCount);
        
        // 设置每个槽位的初始状态
        for (int i = 0; i < slotCount; i++) {
            // Each slot starts with no caption and its disabled icon. updateSlotStates then sets
            // the real icon and focus from the allocator.
            ItemSlot item = new ItemSlot("", 0);
            item.addFlags(262144);
            // Even slots take the add icon set and odd slots the remove set, the same split
            // updateSlotStates uses.
            if ((i % 2) == 0) {
                item.setIconWithDefault(negativeEvenIcon);
            } else {
                item.setIconWithDefault(negativeOddIcon);
            }
            itemList.setCell(item, i);
            // Every row is given the same fixed height from Colors.ROW_HEIGHT.
            itemList.setRowHeight(i, Colors.ROW_HEIGHT);
        }
        
        // 更新槽位状态
        updateSlotStates();
    }
    
    /**
     * 重置分配器并刷新显示
     */
    public final void findFocusable() {
        // All pending points are dropped and the panel is redrawn, which also clears any snapshot
        // waiting to be shown as gains.
        allocator.reset();
        submitAllocation();
    }
}

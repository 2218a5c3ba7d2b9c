/*
 * Main chat window. switchChannel stores the mode in ChatManager's shared chatMode, retitles the
 * screen and relabels the first bottom tab. refreshChannelView shows or hides the recipient
 * widgets for modes 1 and 5, and refreshMessages reloads the message list from ChatManager history
 * for the current mode. onChildAttached handles the send button, taps on message lines, the
 * recipient picker and the bottom tabs. Menu choices return through onMenuSelect, while item and
 * level picks return through acceptItem and acceptLevel, which append a tag to the input.
 */
package pmsj.work.panel;

import java.util.Vector;

import core.util.ByteValue;
import core.util.Pair;
import pmsj.work.data.Sprite;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.PlayerData;
import game.work.main.ChatManager;
import game.work.main.LinkHandler;
import game.work.main.PacketHandler;
import pmsj.work.widget.ItemList;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextEditor;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class ChatScreen extends Screen
{
    private ItemSlot popup2;
    private ItemList tabBar;
    private TextPanel messageList;
    private TextEditor targetField, inputField;
    private final int targetFieldId = 21001;
    private final int panelId = 21002;
    private final int messageListId = 21003;
    private final int popupId = 21008;
    private final int menuId = 21009;
    private final int inputFieldId = 21010;
    private final int tabBarId = 21015;

    private ChatManager chatState = ChatManager.getInstance();

    public ChatScreen()
    {
    }

    /**
     * Modes 0 to 7 are handled and any other value returns with nothing changed. Each case sets
     * chatMode before refreshChannelView, which reads it. Mode 0 keeps the default first tab
     * caption, while the others replace it with the channel name.
     */
    private void switchChannel(byte mode)
    {
        // A fresh array is built on every call, so overwriting element 0 never carries into later
        // calls.
        String[] tabNames = {"世界", "设置", "表情", "宠物", "物品"};
        String current = inputField.getCaption();
        switch(mode)
        {
        case 0:
            inputField.setCaption(current);
            chatState.chatMode = mode;
            refreshChannelView();
            setTitle("世界");
            tabBar.setItems(tabNames);
            break;

        case 1:
            // Private mode restores the last whisper target into the recipient field.
            targetField.setCaption(chatState.privateTarget);
            inputField.setCaption(current);
            chatState.chatMode = mode;
            refreshChannelView();
            setTitle("私聊");
            tabNames[0] = "私聊";
            tabBar.setItems(tabNames);
            break;

        case 2:
            inputField.setCaption(current);
            chatState.chatMode = mode;
            refreshChannelView();
            setTitle("公聊");
            tabNames[0] = "公聊";
            tabBar.setItems(tabNames);
            break;

        case 3:
            inputField.setCaption(current);
            chatState.chatMode = mode;
            refreshChannelView();
            setTitle("帮派");
            ((TextEditor)findWidget(21001)).setCaption(current);
            tabNames[0] = "帮派";
            tabBar.setItems(tabNames);
            break;

        case 4:
            chatState.chatMode = mode;
            refreshChannelView();
            setTitle("队伍");
            tabNames[0] = "队伍";
            tabBar.setItems(tabNames);
            break;

        case 5:
            // Mode 5 shows chatState.channelName in the recipient field.
            targetField.setCaption(chatState.channelName);
            inputField.setCaption(current);
            chatState.chatMode = mode;
            refreshChannelView();
            setTitle("好友");
            tabNames[0] = "好友";
            tabBar.setItems(tabNames);
            break;

        case 6:
            inputField.setCaption(current);
            chatState.chatMode = mode;
            refreshChannelView();
            setTitle("活动");
            tabNames[0] = "活动";
            tabBar.setItems(tabNames);
            break;

        case 7:
            chatState.chatMode = mode;
            refreshChannelView();
            setTitle("喇叭");
            tabNames[0] = "喇叭";
            tabBar.setItems(tabNames);
            break;

        default:
            return;
        }
    }

    private void refreshChannelView()
    {
        // Modes 1 and 5 show the picker widgets 21008 and 21009 and the recipient field, and start
        // the input right of 21009. Other modes widen the input to start at 21008's x. In both
        // cases the input ends at the send widget 21002.
        if(1 == chatState.chatMode || 5 == chatState.chatMode)
        {
            findWidget(21008).setVisible(true);
            findWidget(21009).setVisible(true);
            targetField.setVisible(true);
            Widget menuWidget = findWidget(21009);
            inputField.posX = (short)menuWidget.getRight();
            inputField.width = findWidget(21002).posX - menuWidget.getRight();
        } else
        {
            findWidget(21008).setVisible(false);
            findWidget(21009).setVisible(false);
            targetField.setVisible(false);
            inputField.posX = (short)findWidget(21008).posX;
            inputField.width = findWidget(21002).posX - findWidget(21008).posX;
        }
    }

    /**
     * A line of the current mode is inserted at the top; in modes 0 and 2, lines from other
     * channels are also shown unless ChatManager.isMaskSet(channel). A spacer is appended even
     * when the line is dropped.
     */
    public final void appendChatLine(StringBuffer buffer, int channel)
    {
        if(chatState.chatMode == channel)
            messageList.insertFirst(buffer.toString());
        else
        if((chatState.chatMode == 2 || chatState.chatMode == 0))
            if(!ChatManager.isMaskSet(channel))
                messageList.insertFirst(buffer.toString());
        messageList.appendSpacer();
    }

    //初始化界面
    @Override
    protected final void init()
    {
    	//文本输入框
        targetField = (TextEditor)findWidget(21001);
        //输入面板
        inputField = (TextEditor)findWidget(21010);
        //泡泡Item
        popup2 = (ItemSlot)findWidget(21008);
        //消息显示面板
        messageList = (TextPanel)findWidget(21003);
        //添加Flag
        messageList.addFlags(5);
        //底部按钮栏
        tabBar = (ItemList)findWidget(21015);
        tabBar.addFlags(8388640);
        //获取按钮数量
        int tabCount = tabBar.getItemCount();
        for(int i1 = 0; i1 < tabCount; i1++)
            //添加事件
            addChildById(i1 + 10, 21015);
        // Tabs share the bar width evenly, so a 240-pixel bar with 5 tabs gives 48-pixel items.
        tabBar.setItemSize(tabBar.width / tabCount, tabBar.height);
        ItemSlot itemslot = (ItemSlot)findWidget(21002);
        //添加Slot
        addChild(8, itemslot);
        itemslot.setBadge(new Sprite(5880912, 0xc));
        //判断私聊更新信息是否有值
        if(chatState.hasPrivateMsg)
            switchChannel((byte)1);
        else
            switchChannel(chatState.chatMode);
        //刷新聊天信息
        refreshMessages(chatState.chatMode);
    }
    
    //刷新消息
    public final void refreshMessages(byte channel)
    {
        // The channel is mapped to a history index: index 0 reads the main history, and any other
        // reads that type's history. Both paths rebuild the list from scratch and end with a
        // spacer.
        messageList.reset();
        byte type = ChatManager.typeToIndex(channel);
        int count;
        int i2;
        if(type == 0)
        {
            messageList.reset();
            count = chatState.getMainHistory().size();
            for(int i = 0; i < count; i++)
            {
                StringBuffer line = chatState.getMainBuffer(i);
                messageList.addLine(line.toString());
            }
            messageList.appendSpacer();
            return;
        }
        count = chatState.getHistorySize(type);
        for(i2 = 0; i2 < count; i2++)
        {
            StringBuffer line = chatState.getHistoryBuffer(type, i2);
            messageList.addLine(line.toString());
        }
        messageList.appendSpacer();
        return;
    }

    /**
     * Switches to private mode, focuses the input field and fills in the recipient.
     */
    public final void whisperTo(String s)
    {
    	//切换为私聊频道
        switchChannel((byte)1);
        selectById(21010);
        targetField.setCaption(s);
    }

    public final void parseTextLines(String s)
    {
    	//切换为私聊频道
        switchChannel((byte)1);
        whisperTo(s);
    }

    /**
     * Recipient used for sending: the recipient field text in modes 1 and 5, and an empty string
     * in all others.
     */
    public final String findFocusable()
    {
        return 1 != chatState.chatMode && 5 != chatState.chatMode ? "" : targetField.getCaption();
    }

    //按钮点击事件
    @Override
    protected final void onChildAttached(Widget widget)
    {
        switch(widget.index)
        {
        // An empty input opens window 404 instead of sending. The input is cleared only when
        // sendMessage reports success, and the list is reloaded either way.
        case 21002:
            StringBuffer inputBuffer = inputField.getBuffer();
            if(inputBuffer.length() == 0)
            {
                WindowManager.getInstance().getOrCreateWindow(404);
                return;
            }
            if(chatState.sendMessage(findFocusable(), inputBuffer))
                inputField.setCaption("");
            refreshMessages(chatState.chatMode);
            return;

        case 21003:
            // A selectable line opens an action menu unless its sender is SYSTEM. Copy is always
            // offered; the other actions appear only when the line's id differs from the local
            // player's, with add-friend for non-friends and block or unblock by blacklist state.
            // The choice returns through onMenuSelect.
            if(messageList.isSelectedSelectable())
            {
                String s = chatState.getHistorySender(chatState.chatMode, messageList.getSelectedIndex());
                if(!"SYSTEM".equals(s))
                {
                    Vector vector = new Vector();
                    vector.addElement("复制");
                    if(messageList.getSelectedLines() != Blacklist.localPlayer.getId())
                    {
                        vector.addElement("私聊");
                        vector.addElement("查看");
                        if(!Blacklist.isFriend(messageList.getSelectedLines()))
                            vector.addElement("加友");
                        if(Blacklist.isBlacklisted(s))
                            vector.addElement("去黑");
                        else
                            vector.addElement("拉黑");
                    }
                    WindowManager.getInstance().showList(vector, this);
                }
                return;
            }
            // For other lines, a selected length of zero opens a link through LinkHandler, and a
            // non-zero length sends a request with that length.
            int selectedLength = messageList.getSelectedLength();
            if(selectedLength == 0)
            {
                LinkHandler.open(messageList.getSelectedLines());
                return;
            } else
            {
                PacketHandler.sendRequest(messageList.getSelectedLines(), selectedLength);
                return;
            }

        case 21008:
            Vector vector1;
            // Mode 5 lists friends whose third pair holds byte 1, each inserted at the front so
            // they come out in reverse order. Mode 1 reuses recentNames, and other modes show
            // nothing.
            if(5 == chatState.chatMode)
            {
                vector1 = new Vector();
                int size = Blacklist.friends.size();
                for(int i1 = 0; i1 < size; i1++)
                {
                    Pair entry[] = (Pair[])Blacklist.friends.elementAt(i1);
                    if(((ByteValue)entry[2]).value == 1)
                        vector1.insertElementAt(entry[1].toString(), 0);
                }

            } else
            if(1 == chatState.chatMode)
                vector1 = chatState.recentNames;
            else
                vector1 = null;
            if(vector1 != null && vector1.size() > 0)
                WindowManager.getInstance().showList(vector1, this);
            return;

        case 21015:
            // Fixed captions open the settings, emoji, pet and item pickers. The first tab,
            // whatever caption it carries, falls through to the channel list.
            String s1 = tabBar.getSelectedItem();
            if(s1.equals("设置"))
            {
                WindowManager.getInstance().getOrCreateWindow(0x133);
                return;
            }
            if(s1.equals("表情"))
            {
                ((EmojiPanel)WindowManager.getInstance().getOrCreateWindow(0x134)).setInputSource(inputField);
                return;
            }
            if(s1.equals("宠物"))
            {
                WindowManager.getInstance().createSimpleList(Blacklist.pets, (String[])null, this);
                return;
            }
            if(s1.equals("物品"))
            {
                WindowManager.getInstance().createTargetMenu(this, Inventory.getItems(), Inventory.bagType, null, 0, null, 0, false);
                return;
            } else
            {
                WindowManager.getInstance().showStrings(new String[] {
                    "世界", "私聊", "公聊", "帮派", "队伍", "喇叭", "活动"
                }, this);
                return;
            }

        default:
            return;
        }
    }

    //按钮子菜单点击事件
    @Override
    public final boolean acceptLevel(LevelInfo item)
    {
        // Level and item picks are appended as {P<id>} and {I<id>} tags; a length warning is shown
        // when append reports failure.
        StringBuffer buffer = new StringBuffer().append("{P").append(item.getId()).append('}');
        if(!inputField.append(buffer.toString()))
            WindowManager.getInstance().createLabel("输入的文字的长度超出限制了。");
        return true;
    }

    //点击事件调用的widget选择子事件
    @Override
    public final boolean acceptItem(Item item)
    {
        StringBuffer buffer = new StringBuffer().append("{I").append(item.id).append('}');
        if(!inputField.append(buffer.toString()))
            WindowManager.getInstance().createLabel("输入的文字的长度超出限制了。");
        return true;
    }

    //点击事件调用的widget选择子事件
    @Override
    public final boolean onMenuSelect(String s)
    {
        // Max length resets to 80 on every choice; only the activity channel, for a player whose
        // name contains neither [GM] nor [PM], lowers it to 10.
        inputField.setMaxLength(80);
        // The widget holding focus tells where the choice came from: the recipient picker sets the
        // recipient, the tab bar switches channel, and anything else is an action from the line
        // menu.
        if(popup2.isSelected())
        {
            targetField.setCaption(s);
            refreshMessages(chatState.chatMode);
        } else
        if(tabBar.isSelected())
        {
            if(s.equals("世界"))
                switchChannel((byte)0);
            else
            if(s.equals("私聊"))
                switchChannel((byte)1);
            else
            if(s.equals("公聊"))
                switchChannel((byte)2);
            else
            if(s.equals("帮派"))
                switchChannel((byte)3);
            else
            if(s.equals("队伍"))
                switchChannel((byte)4);
            else
            if(s.equals("好友"))
                switchChannel((byte)5);
            else
            if(s.equals("活动"))
            {
                switchChannel((byte)6);
                PlayerData playerData = PlayerData.getInstance();
                if(playerData.getName().indexOf("[GM]") == -1 && playerData.getName().indexOf("[PM]") == -1)
                    inputField.setMaxLength(10);
                else
                    inputField.setMaxLength(80);
            } else
            if(s.equals("喇叭"))
                switchChannel((byte)7);
        } else
        if(s.equals("复制"))
        {
            String s1 = chatState.getHistoryText(chatState.chatMode, messageList.getSelectedIndex());
            inputField.setCaption(s1);
        } else
        if(s.equals("私聊"))
            parseTextLines(chatState.getHistorySender(chatState.chatMode, messageList.getSelectedIndex()));
        else
            ChatManager.handleMenuAction(chatState.getHistorySender(chatState.chatMode, messageList.getSelectedIndex()), s);
        refreshMessages(chatState.chatMode);
        return true;
    }

    //销毁
    @Override
    protected final void onClose()
    {
        // Cleared so the next open uses the stored chatMode instead of forcing private mode.
        ChatManager.getInstance().hasPrivateMsg = false;
        dismiss();
    }
}

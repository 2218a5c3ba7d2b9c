/*
 * Keeps the game's chat: it turns incoming server chat packets into coloured lines and stores
 * them, and it checks, formats and sends the player's own messages. Incoming traffic enters
 * through handlePacket, which hands chat ids to handleMessage; that maps the server id to a chat
 * type, builds a header with buildHeader and passes the line to addMessage. addMessage files the
 * line into the per-tab histories and the combined history and pushes it to any open chat windows.
 * Outgoing text goes through sendMessage (GM commands, target choice, rate limit) and then
 * dispatchChat (colour-code stripping, item and pet links, local echo, sending). A centred notice
 * panel is shown by packet 2018 or the systemMsg command; bubbleTimer keeps it up for 4000 ms
 * while drawNotice paints it.
 */
package game.work.main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.graphics.Icon;
import core.util.ByteValue;
import core.util.IntValue;
import engine.util.PaintUtil;
import core.util.Storage;
import core.util.StringValue;
import core.util.Timer;
import pmsj.work.data.Colors;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Blacklist;
import pmsj.work.items.Inventory;
import pmsj.work.items.Item;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.items.PlayerStats;
import pmsj.work.panel.SearchPanel;
import pmsj.work.panel.ChatScreen;
import pmsj.work.panel.MenuPanel;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;

/**
 * Lazily created singleton. reset() drops the instance, so the next getInstance builds a fresh one
 * with empty histories and shortcuts reloaded from storage.
 */
public final class ChatManager {
    private static ChatManager instance = null;
    /**
     * Colour code for each chat type 0..9, read by buildHeader. Types 4 and 7 share one colour,
     * and types 5 and 8 share another.
     */
    public static byte[] typeCodes = {Colors.WORLD_COLOR, Colors.PRIVATE_COLOR, Colors.TEAM_COLOR, Colors.GUILD_COLOR,
            Colors.NEARBY_COLOR, Colors.SYSTEM_COLOR, Colors.CAMP_COLOR, Colors.NEARBY_COLOR, Colors.SYSTEM_COLOR,
            Colors.NOTICE_COLOR};
    /**
     * Outgoing server message id for each chat type 0..7, indexed by chatMode in dispatchChat and
     * by tab in sendToggle. Each id maps back to the same type in handleMessage, e.g. index 1 is
     * 2001, which handleMessage turns into chat type 1.
     */
    private static short[] sendCodes = {2021, 2001, 2000, 2004, 2003, 2009, 2007, 2029};
    /**
     * Set to true whenever a private (2001) message arrives; this class never clears it.
     */
    public boolean hasPrivateMsg;
    /**
     * Time of the last rate-limited send. It starts at 0, so the first world message always passes
     * the 10000 ms check.
     */
    private long lastSendTime;
    public final byte historyCount = 6;
    /**
     * Per-tab histories indexed by typeToIndex (0..5), created on first use. Each is newest-first
     * and capped at 200 entries by addMessage.
     */
    private Vector[] histories = new Vector[this.historyCount];
    /**
     * Combined history, newest-first and uncapped. It skips any type whose mask bit is set (see
     * isMaskSet).
     */
    private Vector mainHistory = new Vector(1);
    /**
     * Distinct sender and target names, newest first. addRecent caps the list at 10; the initial
     * capacity of 5 is not a limit.
     */
    public Vector recentNames = new Vector(5);
    public Vector shortcuts = new Vector();
    private Timer bubbleTimer = new Timer();
    /**
     * Chat type used for outgoing messages; it indexes sendCodes in dispatchChat and selects the
     * target rules in sendMessage.
     */
    public byte chatMode;
    public String privateTarget;
    public String channelName;
    private TextPanel notice;

    private ChatManager() {
        this.chatMode = 2;
        this.privateTarget = "";
        this.channelName = "";
        // The panel is made 30 pixels narrower than the screen and centred horizontally. posY is
        // only set when text is added, in handlePacket 2018 or the systemMsg command.
        this.notice = new TextPanel(GameCanvas.screenWidth - 30, 30);
        this.notice.posX = (short) ((GameCanvas.screenWidth - this.notice.width) / 2);
        this.notice.addFlags(8388864);
        this.loadShortcuts();
    }

    /**
     * Builds "*<colour>#(<label>.<id>)<name>[对<target>]说：". For example, type 2, id 1, name A and
     * an empty target give "*", typeCodes[2], "#(", CHANNEL_LABELS[2], ".1)A说：". A type beyond
     * typeCodes gets colour 0, and the label index is clamped to the last label.
     */
    private static StringBuffer buildHeader(int type, int id, String name, String target) {
        StringBuffer sb = new StringBuffer();
        byte color = type < typeCodes.length ? typeCodes[type] : 0;
        sb.append("*");
        sb.append(color);
        sb.append("#(");
        int labelIndex = Math.min(type, Colors.CHANNEL_LABELS.length - 1);
        sb.append(Colors.CHANNEL_LABELS[labelIndex]);
        sb.append(".");
        sb.append(id);
        sb.append(")");
        // Types 8 and 9 get only the channel tag, with no speaker or "said" part.
        if (8 != type && 9 != type) {
            sb.append(name);
            // A sender with the system name never shows a recipient, even when target is set.
            if (!name.equals("系统") && target.length() > 0) {
                sb.append("对");
                sb.append(target);
            }
            sb.append("说：");
        }
        return sb;
    }

    public static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }

        return instance;
    }

    /**
     * Files one message in this order: the combined history, the tab history, the chat screen
     * (window 21) and then, except for type 7, the main game screen and the message list (window
     * 20).
     */
    private void addMessage(byte msgType, String from, String rawText, StringBuffer buffer) {
        byte tabIndex = typeToIndex(msgType);
        ChatMessage msg = new ChatMessage();
        msg.type = msgType;
        msg.sender = from;
        msg.text = rawText;
        msg.line = buffer;
        // A masked type is left out of the combined history but is still stored in its own tab
        // history below.
        if (!isMaskSet(msgType)) {
            this.mainHistory.insertElementAt(msg, 0);
        }

        WindowManager wm = WindowManager.getInstance();
        ChatScreen chatScreen = (ChatScreen) wm.findById(21);
        if (this.histories[tabIndex] == null) {
            this.histories[tabIndex] = new Vector();
        }

        this.histories[tabIndex].insertElementAt(msg, 0);
        // Only one element is inserted per call, so removing the last (oldest) entry keeps the tab
        // at 200 messages.
        if (this.histories[tabIndex].size() > 200) {
            this.histories[tabIndex].removeElementAt(this.histories[tabIndex].size() - 1);
        }

        if (chatScreen != null) {
            chatScreen.appendChatLine(buffer, msgType);
        }

        // Type 7 lines stay out of the main screen and window 20. Incoming ones are also queued as
        // horn lines by handlePacket 2029.
        if (msgType != 7) {
            MainGameScreen.getInstance().addMessage(buffer);
            MenuPanel messageListPanel = (MenuPanel) wm.findById(20);
            if (messageListPanel != null) {
                messageListPanel.appendLine(buffer);
            }
        }

    }

    /**
     * Sends packet 1010/51 with the channel's send code and 0 for enabled or 1 for disabled. An
     * out-of-range tab sends nothing.
     */
    public static void sendToggle(int tabIndex, boolean enabled) {
        if (tabIndex >= 0 && tabIndex < sendCodes.length) {
            int val = enabled ? 0 : 1;
            PacketBuilder.sendShortTwoInts(1010, (short) 51, sendCodes[tabIndex], val);
        }
    }

    /**
     * A name that is already present returns early and keeps its current position. A new name goes
     * to the front, and the oldest is dropped past 10.
     */
    private void addRecent(String name) {
        int i = 0;

        for (int size = this.recentNames.size(); i < size; i++) {
            if (((String) this.recentNames.elementAt(i)).equals(name)) {
                return;
            }
        }

        this.recentNames.insertElementAt(name, 0);
        if (this.recentNames.size() > 10) {
            this.recentNames.removeElementAt(this.recentNames.size() - 1);
        }

    }

    /**
     * Maps the server id to a chat type, and unknown ids become type 0. The mapping side effects
     * happen before the blacklist check: hasPrivateMsg is set and world lines from names ending in
     * [GM] or [PM] are queued in gmMessages even when the sender is blacklisted.
     */
    private void handleMessage(String s, int id, String text, int type, String to) {
        int chatType;
        switch (type) {
            case 2000:
                chatType = 2;
                break;
            case 2001:
                this.hasPrivateMsg = true;
                chatType = 1;
                break;
            case 2003:
                chatType = 4;
                break;
            case 2004:
                chatType = 3;
                break;
            case 2007:
                chatType = 6;
                break;
            case 2009:
                chatType = 5;
                break;
            case 2014:
                chatType = 8;
                break;
            case 2021:
                // GM or PM world lines still appear as ordinary type 0 chat. The extra layout only
                // feeds the gmMessages list.
                if (!s.endsWith("[GM]") && !s.endsWith("[PM]")) {
                    chatType = 0;
                } else {
                    TextLayout rt = new TextLayout();
                    rt.layout(text, 9999, 0, 0, 0);
                    Blacklist.gmMessages.addElement(rt);
                    chatType = 0;
                }
                break;
            case 2028:
                chatType = 9;
                break;
            case 2029:
                chatType = 7;
                break;
            default:
                chatType = 0;
        }

        if (!Blacklist.isBlacklisted(s)) {

            StringBuffer hdr;
            // When the message is addressed to the local player's own name, the header shows "你"
            // instead of that name.
            if (to.length() > 0 && to.equals(PlayerData.getInstance().getName())) {
                hdr = buildHeader(chatType, id, s, "你");
            } else {
                hdr = buildHeader(chatType, id, s, to);
            }

            hdr.append(text);
            this.addMessage((byte) chatType, s, text, hdr);
            // A private line is also appended to window 16, but only while that window is talking
            // to this sender.
            if (1 == chatType) {
                WindowManager wm = WindowManager.getInstance();
                wm = WindowManager.getInstance();
                SearchPanel chatPanel = (SearchPanel) wm.findById(16);
                if (chatPanel != null && s.equals(chatPanel.getTargetName())) {
                    chatPanel.appendMessage(hdr);
                }
            }

            // An empty sender name is not added to the recent list.
            if (s.length() > 0) {
                this.addRecent(s);
            }

        }
    }

    /**
     * Matches the action label exactly; an unknown label does nothing. The two blacklist actions
     * show one of two labels, depending on whether the Blacklist call returned true.
     */
    public static void handleMenuAction(String name, String action) {
        if (action.equals("查看")) {
            PacketBuilder.sendThreeRefs(1303, new ByteValue((byte) 2), new IntValue(0), new StringValue(name));
        } else if (action.equals("加友")) {
            Dispatcher.getInstance();
            Dispatcher.addFriend(0, name);
        } else if (action.equals("拉黑")) {
            if (Blacklist.addToBlacklist(name)) {
                WindowManager.getInstance().createLabel("已将对方拉入黑名单");
            } else {
                WindowManager.getInstance().createLabel("添加失败！对方已在黑名单中，黑名单数量不超过二十个");
            }
        } else if (action.equals("去黑")) {
            if (Blacklist.removeBlocked(name)) {
                WindowManager.getInstance().createLabel("已将对方从黑名单中解除");
            } else {
                WindowManager.getInstance().createLabel("对方不在您的黑名单中");
            }
        }

    }

    /**
     * Routes one server packet by id. Ordinary channel ids use header id 1. Ids 2014, 2028 and
     * 2029 use id 0 and also clear the waiting state. Ids 2019 and 2026 only queue a layout, and
     * 2005 and 2101 show labels instead of chat lines.
     */
    public static void handlePacket(short msgId, String text, String s, String to) {
        switch (msgId) {
            case 2000:
            case 2001:
            case 2003:
            case 2004:
            case 2007:
            case 2009:
            case 2021:
                getInstance().handleMessage(s, 1, text, msgId, to);
                break;
            case 2005:
                GameCanvas.setWaiting(false, false);
                WindowManager.getInstance().createLabelAt(text, 20000);
                break;
            case 2014:
            case 2028:
                GameCanvas.setWaiting(false, false);
                getInstance().handleMessage(s, 0, text, msgId, to);
                break;
            case 2018:
                int yPos;
                GameCanvas.setWaiting(false, false);
                ChatManager manager = getInstance();
                // Notice text builds up across packets until hideNotice resets it. Each time, posY
                // re-centres the whole block vertically: a 320-pixel screen with 60 pixels of
                // content gives posY 130.
                manager.notice.addSplitLines(text);
                manager.notice.appendSpacer();
                yPos = (GameCanvas.screenHeight - manager.notice.getContentHeight()) / 2;
                manager.notice.posY = (short) yPos;
                // Restarts the 4000 ms display window, so a later notice extends how long earlier
                // text stays up.
                manager.bubbleTimer.start(4000);
                break;
            case 2019:
                TextLayout rt2 = new TextLayout();
                rt2.layout(text, 9999, 0, 0, 0);
                Blacklist.upMessages.addElement(rt2);
                break;
            case 2020:
                GameCanvas.setWaiting(false, false);
                WindowManager.getInstance().closeWindow(9);
                WindowManager.getInstance().setName(text);
                break;
            case 2026:
                TextLayout rt1 = new TextLayout();
                rt1.layout(text, 9999, 0, 0, 0);
                Blacklist.gmMessages.addElement(rt1);
                break;
            case 2029:
                TextLayout hornLine = new TextLayout();
                // The horn banner colours the sender with *4 and the text with *3. The same
                // message is then filed as a type 7 chat line by handleMessage.
                hornLine.layout("*4" + s + "：" + "*3" + text, 9999, 0, 0, 0);
                Blacklist.hornMessages.addElement(hornLine);
                GameCanvas.setWaiting(false, false);
                getInstance().handleMessage(s, 0, text, msgId, to);
                break;
            case 2101:
                GameCanvas.setWaiting(false, false);
                // Only the exact pair SYSTEM / NEW_ROLE reopens window 354; it is closed first so
                // it is rebuilt. Any other 2101 text is shown as a label.
                if (s.compareTo("SYSTEM") == 0 && text.compareTo("NEW_ROLE") == 0) {
                    WindowManager.getInstance().closeWindow(354);
                    WindowManager.getInstance().getOrCreateWindow(354);
                } else {
                    WindowManager.getInstance().createLabel(text);
                }
        }

    }

    public static void reset() {
        instance = null;
    }

    /**
     * Because + binds tighter than <<, this is 1 << (typeCode + 2): type 1 checks bit 8 and type 0
     * checks bit 4.
     */
    public static boolean isMaskSet(int typeCode) {
        int msgbit = 1 << typeCode + 2;
        return PlayerData.getInstance().isFlagSet(msgbit);
    }

    /**
     * Accepts either a chat type or its server id. Types and ids 0, 2, 7, 8, 9 and any unlisted
     * value map to slot 0, and type 6 (2007) maps to slot 2. Slot numbers therefore do not equal
     * chat types.
     */
    public static byte typeToIndex(int type) {
        int index = 0;
        switch (type) {
            case 1:
            case 2001:
                index = 1;
                break;
            case 3:
            case 2004:
                index = 3;
                break;
            case 4:
            case 2003:
                index = 4;
                break;
            case 5:
            case 2009:
                index = 5;
                break;
            case 6:
            case 2007:
                index = 2;
        }

        return (byte) index;
    }

    /**
     * Storage holds the shortcuts as one "|"-separated string. With nothing stored, or when
     * loading throws, the built-in defaults are used.
     */
    private void loadShortcuts() {
        this.shortcuts.removeAllElements();

        try {
            String raw = Storage.load("KEY_LOADCHAT");
            String[] arr;
            if (raw != null) {
                arr = PaintUtil.split(raw, "|");
            } else {
                arr = Colors.DEFAULT_SHORTCUTS;
            }

            for (byte i = 0; i < arr.length; ++i) {
                this.shortcuts.addElement(arr[i]);
            }
        } catch (Exception e) {
            for (byte i = 0; i < Colors.DEFAULT_SHORTCUTS.length; ++i) {
                this.shortcuts.addElement(Colors.DEFAULT_SHORTCUTS[i]);
            }
        }

    }

    /**
     * Here tab is a slot index (0..5), not a chat type as in getHistoryText. A missing slot is
     * created empty, so the size is 0 instead of failing.
     */
    public final int getHistorySize(int tab) {
        if (this.histories[tab] == null) {
            this.histories[tab] = new Vector();
        }

        return this.histories[tab].size();
    }

    /**
     * tab is a chat type. Types in slot 0 (0, 2, 7, 8, 9) read the combined history, as the chat
     * window lists it, and the others read the slot given by typeToIndex, which must already
     * exist. Returns null past the end.
     */
    public final String getHistoryText(int tab, int idx) {
        if (typeToIndex(tab) != 0) {
            byte tabIdx = typeToIndex(tab);
            if (idx < this.histories[tabIdx].size()) {
                return ((ChatMessage) this.histories[tabIdx].elementAt(idx)).text;
            }
        } else if (idx < this.mainHistory.size()) {
            return ((ChatMessage) this.mainHistory.elementAt(idx)).text;
        }

        return null;
    }

    /**
     * Edits input in place in three passes: colour-code removal, link expansion, then the local
     * echo and send. Returns the displayed line, or null for type 7, which is sent without a local
     * echo.
     */
    public final StringBuffer dispatchChat(StringBuffer input, byte chatType, String target) {
        StringBuffer textBuf = null;
        boolean isSysUser;
        // The flag is true for players who are neither privileged nor GM, and only they have their
        // colour codes stripped.
        if ((!PlayerData.getInstance().isPrivileged() && !PlayerData.getInstance().isGm())) {
            isSysUser = true;
        } else {
            isSysUser = false;
        }

        int i;
        boolean changed;
        // ordinary players may not use "*0".."*9" colour codes
        if (isSysUser) {
            // Within a pass, a deletion re-checks the same index without advancing. The outer loop
            // catches pairs that only form after a deletion. For example, "**55" becomes "*5" in
            // the first pass and "" in the second.
            do {
                changed = false;
                i = 0;

                while (i < input.length()) {
                    if ('*' == input.charAt(i) && i + 1 < input.length()) {
                        char digit = input.charAt(i + 1);
                        if ('0' <= digit && digit <= '9') {
                            input.delete(i, i + 2);
                            changed = true;
                            continue;
                        }
                    }
                    ++i;
                }
            } while (changed);
        }

        // expand "{I<id>}" item links and "{P<id>}" pet links
        i = 0;
        // Only "{I" or "{P" followed by one or more digits and "}" forms a link. An unknown id, a
        // digit run beyond int range or a malformed tag leaves the text unchanged.
        while (i < input.length()) {
            // For "{I123}", tmp stops on the '}', "123" is parsed and the item is looked up. If
            // found, the whole tag is replaced by the formatted link, and i skips past the
            // inserted text so it is not scanned again.
            if ('{' == input.charAt(i) && i + 1 < input.length()) {
                char tag = input.charAt(i + 1);
                if ('I' == tag || 'P' == tag) {
                    boolean closed = false;

                    int tmp;
                    for (tmp = i + 2; tmp < input.length(); ++tmp) {
                        char pos = input.charAt(tmp);
                        if ('}' == pos) {
                            closed = true;
                            break;
                        }

                        if ('0' > pos || pos > '9') {
                            break;
                        }
                    }

                    // tmp > i + 2 requires at least one digit, so "{I}" and "{P}" stay as typed.
                    if (closed && tmp > i + 2) {
                        int targetId;
                        try {
                            targetId = Integer.parseInt(input.toString().substring(i + 2, tmp));
                        } catch (NumberFormatException e) {
                            ++i;
                            continue;
                        }
                        if ('I' == tag) {
                            Item item = Inventory.findItem(targetId);
                            if (item != null) {
                                input.delete(i, tmp + 1);
                                StringBuffer link = new StringBuffer(TextLayout.formatPosition(item.name, item.quality,
                                        item.getLevel(), Blacklist.localPlayer.getId()));
                                // Bound items and items with flag 32 each get an extra formatted
                                // marker appended after the link.
                                if (item.isBound()) {
                                    link.append(TextLayout.formatId(570909, 0));
                                }

                                if (item.hasFlag(32)) {
                                    link.append(TextLayout.formatId(580000, 0));
                                }

                                input.insert(i, link);
                                i += link.length();
                                continue;
                            }
                        } else {
                            // Pet links use the pet's name and stat 8, with level and owner id 0.
                            PlayerStats stats = Blacklist.findPet(targetId);
                            if (stats != null) {
                                input.delete(i, tmp + 1);
                                String link = TextLayout.formatPosition(stats.getName(), stats.getStat((byte) 8), 0, 0);
                                input.insert(i, link);
                                i += link.length();
                                continue;
                            }
                        }
                    }
                }
            }
            ++i;
        }

        // Types other than 7 are echoed locally with the local player's id and the "我" speaker.
        // For type 7 textBuf stays null.
        if (chatType != 7) {
            textBuf = buildHeader(chatType, Blacklist.localPlayer.getId(), "我", target);
            textBuf.append(input);
            this.addMessage(chatType, target, input.toString(), textBuf);
        }

        // The packet is sent only when the local player has a name. The local echo above happens
        // either way.
        if (Blacklist.localPlayer.getName() != null) {
            PacketHandler.sendChat(sendCodes[chatType], input, target, Blacklist.localPlayer.getName());
        }
        return textBuf;
    }

    /**
     * Must be called each frame while a notice is up. Empty content stops the timer without
     * painting. Otherwise the panel is painted before the expiry check, so the last frame is still
     * drawn before it is hidden.
     */
    public final void drawNotice(Graphics g) {
        if (this.bubbleTimer.isRunning()) {
            if (this.notice.getContentHeight() == 0) {
                this.bubbleTimer.stop();
            } else {
                this.notice.paint(g, -1, -1);
                if (this.bubbleTimer.isExpired()) {
                    this.hideNotice();
                }

            }
        }
    }

    /**
     * Returns false only when a private message has no target or the rate limit blocks it. A GM
     * slash command is run first and is then still sent as chat; being a command only exempts it
     * from the rate limit.
     */
    public final boolean sendMessage(String targetName, StringBuffer content) {
        boolean isCommand = false;
        String parsedTarget;
        String cmdName;

        // 检查是否是命令
        if (PlayerData.getInstance().isGm() && content.length() > 0 && '/' == content.charAt(0)) {
            isCommand = true;
            String cmd = content.toString().substring(1);
            // args[0] is the command name, matched without regard to case. Commands that take a
            // value ignore a missing argument, except ShowCell, ShowSurface and ShowFrame, which
            // fall back to fixed values.
            String[] args = PaintUtil.split(cmd, " ");
            cmdName = args[0];
            
            // 处理各种命令
            if (cmdName.equalsIgnoreCase("setMount")) {
                if (args.length > 1) {
                    int mountValue = Integer.parseInt(args[1]);
                    PlayerData.getInstance().setMount(mountValue);
                }
            } else if (cmdName.equalsIgnoreCase("testText")) {
                WindowManager.getInstance().createLabeledDialog("1#~12342222222222222222222222222222222256#~2223#~12345635#~", 0, null, "OK1", "OK2");
            } else if (cmdName.equalsIgnoreCase("setArmet")) {
                if (args.length > 1) {
                    int armetValue = Integer.parseInt(args[1]);
                    PlayerData.getInstance().setArmet(armetValue);
                }
            } else if (cmdName.equalsIgnoreCase("ShowCell")) {
                if (args.length > 1) {
                    int showCell = Integer.parseInt(args[1]);
                    Player.getInstance();
                    // Any non-zero argument turns the cell display on; with no argument it is
                    // turned on.
                    Player.showCell = showCell != 0;
                } else {
                    Player.getInstance();
                    Player.showCell = true;
                }
            } else if (cmdName.equalsIgnoreCase("ShowSurface")) {
                if (args.length > 1) {
                    int showSurface = Integer.parseInt(args[1]);
                    Player.getInstance();
                    Player.showSurface = showSurface != 0;
                } else {
                    Player.getInstance();
                    // With no argument the surface display is turned off, which differs from
                    // ShowCell.
                    Player.showSurface = false;
                }
            } else if (cmdName.equalsIgnoreCase("open")) {
                if (args.length > 1) {
                    int windowId = Integer.parseInt(args[1]);
                    WindowManager.getInstance().getOrCreateWindow(windowId);
                    if (args.length > 2) {
                        int updateId = Integer.parseInt(args[2]);
                        WindowManager.getInstance();
                        WindowManager.updateWindow(windowId, updateId);
                    }
                }
            } else if (cmdName.equalsIgnoreCase("HornMsg")) {
                if (args.length > 1) {
                    TextLayout rt = new TextLayout();
                    rt.layout(args[1], 9999, 0, 0, 0);
                    Blacklist.hornMessages.addElement(rt);
                }
            } else if (cmdName.equalsIgnoreCase("UpMsg")) {
                if (args.length > 1) {
                    TextLayout rt = new TextLayout();
                    rt.layout(args[1], 9999, 0, 0, 0);
                    Blacklist.upMessages.addElement(rt);
                }
            } else if (cmdName.equalsIgnoreCase("setLook")) {
                if (args.length > 1) {
                    int lookValue = Integer.parseInt(args[1]);
                    PlayerData.getInstance().look = Icon.load(lookValue, true);
                }
            } else if (cmdName.equalsIgnoreCase("setAction")) {
                if (args.length > 1) {
                    int actionValue = Integer.parseInt(args[1]);
                    PlayerData.getInstance().setAction(actionValue);
                }
            } else if (cmdName.equalsIgnoreCase("addDatEffect")) {
                if (args.length > 1) {
                    int effectId = Integer.parseInt(args[1]);
                    PlayerData.getInstance().addDatEffect(effectId, 0);
                }
            } else if (cmdName.equalsIgnoreCase("addEffect")) {
                if (args.length > 1) {
                    int effectId = Integer.parseInt(args[1]);
                    boolean showEffect = args.length > 2;
                    PlayerData.getInstance().addEffect(effectId, showEffect);
                }
            } else if (cmdName.equalsIgnoreCase("delEffect")) {
                if (args.length > 1) {
                    int effectId = Integer.parseInt(args[1]);
                    PlayerData.getInstance().removeEffect(effectId);
                }
            } else if (cmdName.equalsIgnoreCase("SetAttr")) {
                if (args.length > 2) {
                    byte attrType = Byte.parseByte(args[1]);
                    int attrValue = Integer.parseInt(args[2]);
                    Blacklist.localPlayer.setStat(attrType, attrValue);
                }
            } else if (cmdName.equalsIgnoreCase("setData")) {
                if (args.length > 1) {
                    int dataValue = Integer.parseInt(args[1]);
                    // The argument selects an entry of DATA_INDEX, whose value then picks the
                    // DATA_VALUES entry passed to the main screen.
                    MainGameScreen.getInstance().setValue(Colors.DATA_VALUES[Colors.DATA_INDEX[dataValue]]);
                }
            } else if (cmdName.equalsIgnoreCase("systemMsg")) {
                if (args.length > 1) {
                    // Shows the text in the centred notice for 4000 ms, as packet 2018 does, and
                    // also shows a 30000 ms label.
                    this.notice.addSplitLines(args[1]);
                    this.notice.appendSpacer();
                    int yPos = (GameCanvas.screenHeight - this.notice.getContentHeight()) / 2;
                    this.notice.posY = (short) yPos;
                    this.bubbleTimer.start(4000);
                    WindowManager.getInstance().createLabelAt(args[1], 30000);
                }
            } else if (cmdName.equalsIgnoreCase("ShowObj")) {
                if (args.length > 1) {
                    int showObj = Integer.parseInt(args[1]);
                    Player.getInstance();
                    Player.showObj = showObj > 0;
                }
            } else if (cmdName.equalsIgnoreCase("ShowFrame")) {
                // Set to true first, so with no argument the frame display turns on; an argument
                // of 0 turns it off.
                GameCanvas.getInstance().showFrame = true;
                if (args.length > 1) {
                    int showFrame = Integer.parseInt(args[1]);
                    GameCanvas.getInstance().showFrame = showFrame != 0;
                }
            }
        }

        // 解析目标
        switch (this.chatMode) {
            // Private mode records privateTarget and then deliberately falls into case 5. Both
            // modes therefore set channelName, use targetName as the target and add it to
            // recentNames. Mode 5 accepts an empty name.
            case 1:
                if (targetName.length() == 0) {
                    WindowManager.getInstance().createLabel("请输入私聊玩家名字！");
                    return false;
                }

                this.privateTarget = targetName;
            case 5:
                this.channelName = targetName;
                parsedTarget = targetName;
                addRecent(targetName);
                break;
            default:
                parsedTarget = "";
        }

        // 检查发言频率
        if ((this.chatMode == 0 || 6 == this.chatMode) && !isCommand && !PlayerData.getInstance().isGm() && !PlayerData.getInstance().isPrivileged()) {
            if (System.currentTimeMillis() - this.lastSendTime <= 10000L) {
                WindowManager.getInstance().createLabelAt("您说话频率太快了。", 2000);
                return false;
            }

            this.lastSendTime = System.currentTimeMillis();
        }

        // 发送消息
        this.dispatchChat(content, this.chatMode, parsedTarget);
        return true;
    }

    /**
     * No bounds check: idx must be below the combined history's size.
     */
    public final StringBuffer getMainBuffer(int idx) {
        return ((ChatMessage) this.mainHistory.elementAt(idx)).line;
    }

    /**
     * tab is a slot index, and that slot must already exist (getHistorySize creates it). Past the
     * end it returns null.
     */
    public final StringBuffer getHistoryBuffer(int tab, int idx) {
        return idx < this.histories[tab].size() ? ((ChatMessage) this.histories[tab].elementAt(idx)).line : null;
    }

    /**
     * Same selection as getHistoryText, but returns the stored sender. For local messages that is
     * the target passed to dispatchChat, not the local name.
     */
    public final String getHistorySender(int tab, int idx) {
        if (typeToIndex(tab) != 0) {
            byte tabIdx = typeToIndex(tab);
            if (idx < this.histories[tabIdx].size()) {
                return ((ChatMessage) this.histories[tabIdx].elementAt(idx)).sender;
            }
        } else if (idx < this.mainHistory.size()) {
            return ((ChatMessage) this.mainHistory.elementAt(idx)).sender;
        }

        return null;
    }

    /**
     * Stops the timer and clears the text, so the next notice starts empty instead of appending to
     * old lines.
     */
    public final void hideNotice() {
        this.bubbleTimer.stop();
        this.notice.reset();
    }

    /**
     * Returns the live vector, newest first, so callers see later inserts and any changes they
     * make affect the stored history.
     */
    public final Vector getMainHistory() {
        return this.mainHistory;
    }
}

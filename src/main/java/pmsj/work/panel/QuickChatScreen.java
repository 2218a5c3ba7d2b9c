/*
 * Shows the chat shortcut phrases as a numbered list. The player can pick one to send to the chat
 * window, edit it through an input dialog, or blank it, and the whole list is written to Storage
 * when the screen closes. phrases holds the same Vector reference that ChatManager exposes, so
 * edits made here change the shared shortcuts directly. Each rebuild of the list and each
 * selection change restarts delayTimer, and when it expires onUpdate pops up the full text of a
 * phrase too long to preview. init must run before the other handlers, because they all use
 * quickList.
 */
package pmsj.work.panel;

import java.util.Vector;

import core.util.Storage;
import core.util.Timer;
import game.work.main.ChatManager;
import game.work.main.GameCanvas;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/**
 * 快捷聊天帮助窗口
 *
 */
public final class QuickChatScreen extends Screen {
    private TextPanel quickList;
    /** 快速列表 */
    private final int listId = 301002;
    /** 快速输入 */
    private final int editId = 301003;
    /**
     * Restarted by every list rebuild and list selection; onUpdate checks its expiry to decide
     * when to show or clear the preview popup.
     */
    private Timer delayTimer;
    /** 延时时间 */
    private int delay;
    private Vector phrases;
    /** 每条显示的最大字数 */
    private final byte previewLimit;
    /** 开始遍历坐标 */
    private final byte startIndex;

    public QuickChatScreen() {
        delayTimer = new Timer();
        delay = 100;
        phrases = ChatManager.getInstance().shortcuts;
        previewLimit = 10;
        startIndex = 0;
    }

    /**
     * 设置快捷语句
     * @param line
     * @param index
     */
    private void setPhrase(String line, int index) {
        // An index past the end of phrases is ignored, so nothing changes. Otherwise the list is
        // re-selected on the edited row.
        if (index < phrases.size()) {
            phrases.setElementAt(line, index);
            quickList.setSelectedIndex(index);
        }
    }

    /**
     * 刷新快捷语句列表
     */
    private void findFocusable() {
        quickList.clearItems();
        StringBuffer buff = new StringBuffer();
        // size is narrowed to byte, so the loop expects fewer than 128 phrases.
        byte size = (byte) phrases.size();
        for (byte i = startIndex; i < size; i++) {
            buff.setLength(0);
            String item = (String) phrases.elementAt(i);
            // Each row is the 1-based number, a dot and a space, then the phrase cut to
            // previewLimit characters plus two dots. For example, a 14-character phrase at index 2
            // becomes "3. ", then its first 10 characters, then "..".
            buff.append(i + 1);
            // 如果后面的句子长度大于10
            buff.append(".");
            buff.append((char) 0x20);

            if (item.length() > previewLimit) {
                buff.append(item.substring(0, previewLimit));
                buff.append("..");
            } else {
                buff.append(item);
            }
            quickList.addLine(buff.toString());
        }
        quickList.validateSelection();

        // Restarting the timer after a rebuild lets onUpdate show the popup for whichever row is
        // now selected.
        delayTimer.start(delay);
    }

    @Override
    public final boolean acceptText(int index, String input) {
        // Only dialog id 0, the phrase editor opened from onMenuSelect and onChildDetached, stores
        // text; any other id just rebuilds the list.
        if (index == 0) {
            // A '|' is refused because onClose joins the phrases with '|' before saving. The label
            // is shown, true is returned and the stored phrase stays as it was.
            boolean intercept = input.indexOf("|") != -1;
            if (intercept) {
                WindowManager.getInstance().createLabel("| \u975e\u6cd5\u5b57\u7b26,\u8bf7\u91cd\u65b0\u8f93\u5165");
                return true;
            }
            setPhrase(input, quickList.getSelectedIndex());
        }
        // 重新初始化句子列表
        findFocusable();
        return true;
    }

    @Override
    public final boolean onMenuSelect(String cmd) {
        // The commands are the three CHOICES built in onChildDetached, in order: send the phrase
        // to the chat screen registered as id 21 and close, open the editor prefilled with the
        // phrase, or blank it and rebuild.
        int index = quickList.getSelectedIndex();
        if (index < phrases.size()) {
            if (cmd.equals("\u9009\u53d6")) {
                ChatScreen w1 = (ChatScreen) WindowManager.getInstance().findById(21);
                if (w1 != null) {
                    ChatManager.getInstance().sendMessage(w1.findFocusable(), new StringBuffer((String) phrases.elementAt(index)));
                }
                dismiss();
            } else if (cmd.equals("\u7f16\u8f91")) {
                WindowManager.getInstance().openDialog("\u8bf7\u7f16\u8f91\u60a8\u7684\u5feb\u6377\u5185\u5bb9\uff1a", 0, this, 20, "\u5feb\u6377\u8f93\u5165", 0, (String) phrases.elementAt(index));
            } else if (cmd.equals("\u6e05\u7a7a")) {
                setPhrase("", index);
                findFocusable();
            }
        }
        return true;
    }

    @Override
    protected final void onChildDetached(Widget event) {

        switch (event.index) {
            case listId:
                int idx = quickList.getSelectedIndex();
                if (idx < phrases.size()) {
                    final String phrase = (String) phrases.elementAt(idx);

                    // A phrase that is empty after trimming opens the empty editor directly
                    // instead of the menu.
                    if (phrase.trim().length() <= 0) {
                        // 输入为空让玩家输入内容
                        WindowManager.getInstance().openDialog("\u8bf7\u7f16\u8f91\u60a8\u7684\u5feb\u6377\u5185\u5bb9\uff1a", 0, this, 20, "\u5feb\u6377\u8f93\u5165", 0, "");
                    } else {
                        final String CHOICES[] = { "\u9009\u53d6", "\u7f16\u8f91", "\u6e05\u7a7a" };
                        WindowManager.getInstance().showStrings(CHOICES, this);
                    }
                }
                break;
        }
    }

    @Override
    protected final void init() {
        quickList = (TextPanel) findWidget(listId);
        quickList.resize(GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 120 - 30);
        quickList.posX = 5;
        quickList.posY = 120;
        quickList.addFlags(2);

        addFlag((byte) 8);

        findFocusable();

        delayTimer.start(delay);
    }

    @Override
    protected final void onChildSelected(Widget event) {
        if (event.index == listId) {
            delayTimer.start(delay);
        }
    }

    @Override
    public final void onUpdate() {
        // stop() makes the popup update happen once per timer start rather than on every frame
        // until the next restart.
        if (delayTimer.isExpired()) {
            delayTimer.stop();
            int index = quickList.getSelectedIndex();
            if (index < phrases.size()) {
                String text = (String) phrases.elementAt(index);
                // Length is measured after trimming. Text longer than previewLimit gets a
                // full-text popup as wide as the screen minus 10; otherwise the popup is cleared
                // with null.
                if (text.trim().length() > previewLimit) {
                    final String[] TEXT = { text };
                    showPopup(TEXT, GameCanvas.screenWidth - 10);
                } else {
                    showPopupDefault((String[]) null);
                }
            }
        }
    }

    /**
     * 保存原句子列表
     */
    @Override
    protected final void onClose() {
        StringBuffer buff = new StringBuffer();
        try {
            // Phrases are joined with '|' and deleteCharAt drops the trailing one, so "hi", "" and
            // "ok" save as "hi||ok". An empty list makes deleteCharAt throw, the catch swallows it
            // and nothing is saved.
            byte size = (byte) phrases.size();
            for (byte i = 0; i < size; i++) {
                String item = (String) phrases.elementAt(i);
                buff.append(item);
                buff.append("|");
            }
            Storage.save("KEY_LOADCHAT", buff.deleteCharAt(buff.length() - 1).toString());
        } catch (Exception e) {
        }
        // Reached whether or not saving succeeded.
        super.onClose();
    }
}

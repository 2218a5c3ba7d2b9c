package pmsj.work.panel;

import game.work.main.ChatManager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

/** Window 16: the private chat with one player; ChatManager adds the lines that player sends. */
public final class SearchPanel extends Screen {
    /** Chat lines (16001). */
    private TextPanel lines;
    /** Name of the player chatted with: the private target when the window opens. */
    private String targetName;

    @Override
    protected void init() {
        lines = (TextPanel) findWidget(16001);
        targetName = ChatManager.getInstance().privateTarget;
    }

    public final String getTargetName() {
        return targetName;
    }

    /** Adds one rendered private line. */
    public final void appendMessage(StringBuffer line) {
        lines.addLine(line.toString());
    }
}

/*
 * Shows a grid of animated emoji for the chat input. The caller passes its input field through
 * setInputSource before any pick. Activating the grid appends the code for the cursor cell to that
 * field and closes the panel. paint draws a two-frame animation over each cell, taking cells 0 to
 * 34 from the small sprite sheet and the rest from the large one.
 */
package pmsj.work.panel;

import javax.microedition.lcdui.Graphics;

import pmsj.work.data.Sprite;
import pmsj.work.data.TextLayout;
import pmsj.work.widget.Grid;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextEditor;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

//表情界面
public final class EmojiPanel extends Screen
{
    private Sprite smallEmoji;
    private Sprite largeEmoji;
    private final byte smallCount = 35;
    private TextEditor sourceField;
    private Grid emojiList;
    private final int panelId = 308001;

    public EmojiPanel()
    {
        smallEmoji = new Sprite(3972828, 0);
        largeEmoji = new Sprite(4002828, 0);
    }

    public final void setInputSource(TextEditor field)
    {
        sourceField = field;
    }

    //选择表情事件
    @Override
    protected final void onChildAttached(Widget widget)
    {
        switch(widget.index)
        {
        case 308001:
            StringBuffer editorBuffer = new StringBuffer(sourceField.getBuffer().toString());
            // The combined length is checked against 80 before appending; when it is over, the
            // field keeps its text and a warning appears. The panel closes in both cases.
            if(editorBuffer.length() + TextLayout.formatIndex(emojiList.getCursorIndex()).length() > 80)
            {
                sourceField.setCaption(editorBuffer.toString());
                WindowManager.getInstance().createLabel("输入的文字的长度超出限制了。");
            } else
            {
                StringBuffer otherBuffer = editorBuffer.append(TextLayout.formatIndex(emojiList.getCursorIndex()));
                sourceField.setCaption(otherBuffer.toString());
            }
            dismiss();
            return;
        }
    }

    //绘制
    @Override
    public final void paint(Graphics g, int i, int j)
    {
        super.paint(g, i, j);
        int count = emojiList.getCellCount();
        // The frame alternates between 0 and 1 every 300 ms.
        int frame = (int)(System.currentTimeMillis() / (long)300 % 2L);
        for(int index = 0; index < count; index++)
        {
            int cellX = emojiList.columnLeft(index, true);
            int cellY = emojiList.rowTop(index, true);
            // Cells from 35 onward index the large sheet from zero, so cell 37 with frame 1 draws
            // frame (2<<1)+1 = 5. Small cell 3 draws frame 6 or 7. Each sprite is centred on the
            // cell point.
            if(index >= 35)
            {
                int halfWidth = largeEmoji.getWidth() >> 1;
                int halfHeight = largeEmoji.getHeight() >> 1;
                largeEmoji.draw(g, cellX - halfWidth, cellY - halfHeight, (index % 35 << 1) + frame, 0);
            } else
            {
                int halfWidth = smallEmoji.getWidth() >> 1;
                int halfHeight = smallEmoji.getHeight() >> 1;
                smallEmoji.draw(g, cellX - halfWidth, cellY - halfHeight, (index << 1) + frame, 0);
            }
        }

    }

    //初始化
    @Override
    protected final void init()
    {
        emojiList = (Grid)findWidget(308001);
        addFlag((byte)8);
        // Focus goes to the grid so a pick can be made at once.
        selectById(308001);
    }
}

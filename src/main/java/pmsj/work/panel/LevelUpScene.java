/*
 * Shows a short popup of level-up gains, rewards or free text that slides down, holds, then slides
 * back up. showLevelUp fills the panel, places it just above this screen's top (posY minus the
 * panel height) and sets pending. findFocusable, called once per frame, moves the panel down with
 * a growing step until the next move would pass 0. It then pins the panel at 1 and starts a 3000
 * ms timer. Once the timer has expired it moves the panel up with a shrinking step until its
 * bottom edge reaches 0, then hides the screen.
 */
package pmsj.work.panel;

import core.util.Pair;
import core.util.Timer;
import javax.microedition.lcdui.Graphics;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

public final class LevelUpScene extends Screen
{
    final int id            = 309001;
    /**
     * These are indices into the content array for a type 1 popup.
     */
    private final byte hp         = 3;
    private final byte mp         = 4;
    private final byte phyattack  = 5;
    private final byte phydefense = 6;
    private final byte speed      = 7;
    private final byte dodge      = 8;
    private final byte hit        = 9;
    private final byte magattack  = 10;
    private final byte magdefense = 11;
    /**
     * This index is used only for type 2. It has the same value as mp, which is used for type 1.
     */
    private final byte itemIndex  = 4;
    /**
     * This index holds the text for a type 3 popup.
     */
    private final byte level      = 0;
    private Timer timer = new Timer();
    private final short delayMs = 3000;
    private final byte minStep  = 1;
    /**
     * Pixels moved per frame. It grows while sliding in and shrinks while sliding out.
     */
    private int step    = 1;
    private int maxStep = 10;
    private boolean pending = false;
    private TextPanel panel;

    public LevelUpScene()
    {
    }

    /**
     * Appends the label, the value and a space only when the value is positive, and counts that
     * entry. When the count reaches 3 it writes the line, clears the buffer and resets the count
     * to 0. It returns the count so the calls can be chained.
     */
    private int appendStat(String label, int value, int count, StringBuffer buffer)
    {
        if (buffer == null)
            buffer = new StringBuffer();

        if (value > 0)
        {
            ++count;

            buffer.append(label);
            buffer.append(value);
            buffer.append(' ');
        }

        // three entries per line
        if (count == 3)
        {
            panel.addLine(buffer.toString());

            buffer.delete(0, buffer.length());

            count = 0;
        }

        return count;
    }

    @Override
    protected final void paintContent(Graphics g)
    {
    }

    final public void showLevelUp(Pair content[], byte type)
    {
        panel.reset();
        if (type == 1)
        {
            StringBuffer buffer = new StringBuffer();

            buffer.append("*3");
            buffer.append("恭喜升级");
            buffer.append(":  ");
            buffer.append("*0");

            // Value 0 adds nothing, but the starting count of 1 lets the header take one slot.
            // Gains of 5 and 3 for the first two stats flush the line "*3恭喜升级:  *0物攻:5 物防:3 ".
            int count  = appendStat("", 0, 1,                           buffer);

            count = appendStat("物攻:", content[phyattack].intValue(),     count, buffer);
            count = appendStat("物防:", content[phydefense].intValue(),    count, buffer);
            count = appendStat("法攻:", content[magattack].intValue(),     count, buffer);
            count = appendStat("法防:", content[magdefense].intValue(),    count, buffer);
            count = appendStat("生命:", content[hp].intValue(),            count, buffer);
            count = appendStat("法力:", content[mp].intValue(),            count, buffer);
            count = appendStat("速度:", content[speed].intValue(),         count, buffer);
            count = appendStat("躲避:", content[dodge].intValue(),         count, buffer);
                    // The last count is not needed, because any leftover text is written by the
                    // buffer check below.
                    appendStat("命中:", content[hit].intValue(),           count, buffer);

            if (buffer.length() > 0)
                panel.addLine(buffer.toString());
        }
        else if (type == 2)
        {
            String prefix[] = {
                    "经验+",
                    "宠物经验+",
                    "银两+",
                    "修为+"
                };

            // prefix has four labels, so content must have at most five entries. The fifth, at
            // index itemIndex, is handled separately below. Together with that read, content must
            // have exactly five entries.
            for (int i = 0; i < content.length - 1; i++)
                if (content[i].intValue() != 0)
                    panel.addLine(prefix[i] + content[i].intValue());

            // A non-empty string at itemIndex adds a "获得  " line after the numeric rewards.
            if (content[itemIndex].toString().length() != 0)
                panel.addLine("获得  " + content[itemIndex].toString());
        }
        else if (type == 3)
        {
            if (content[level].toString().length() > 0)
                panel.addSplitLines(content[level].toString());
        }

        panel.appendSpacer();
        // Places the panel just above this screen's top so it can slide in. pending starts that
        // movement.
        panel.posY = ((short)(posY - panel.height));
        pending = true;
    }

    @Override
    protected final void init()
    {
        addFlag((byte) 8);
        panel = (TextPanel)findWidget(309001);
        panel.addFlags(2);
    }

    public final void findFocusable()
    {
        // slide the panel in, hold it for the delay, then slide it out
        if (pending)
        {
            // The step is capped at maxStep - 1 (9) on the way in. With posY -20 the steps 1 to 5
            // give -19, -17, -14, -10 and -5. The next move, to 1, is positive, so the panel is
            // pinned at 1 and the timer starts.
            if (step >= maxStep)
                step = maxStep - 1;

            int next = panel.posY + step;
            if (next > 0)
            {
                pending = false;
                timer.stop();
                panel.posY = 1;
                timer.start(delayMs);
            }
            else
            {
                panel.posY = ((short) next);
                ++step;
            }
        }

        if (timer.isExpired())
        {
            // The step is kept within 1 to maxStep. The way up starts from the step left over by
            // the way in and drops by one each frame, staying at least 1.
            if (step >= maxStep)
                step = maxStep;
            else if (step <= 1)
                step = 1;

            // Once the panel is fully off the top, the step is reset and the panel is parked at
            // minus its height, ready for the next showLevelUp.
            if (panel.getBottomEdge() <= 0)
            {
                timer.stop();
                step = 1;
                panel.posY = ((short)-panel.height);
                setVisible(false);
            }
            else
            {
                panel.posY = ((short)(panel.posY - step));
                step--;
            }
        }
    }
}

/*
 * Shows a 15-slot bracket chart filled from a server reply. init looks up the slot widgets 401001
 * to 401015 and sends a request, and onPacket splits the reply into ServerInfo records kept in
 * entries, placing each by its one-based position field and setting caption, colour and a per-slot
 * team byte. paint draws connector lines between slot pairs, coloured by those team bytes.
 * Selecting a child starts a timer that onUpdate checks to pop up the focused entry's name, and
 * detaching a slot whose entry has side value 2 offers a one-item menu whose choice sends that
 * entry's state value.
 */
package pmsj.work.panel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import core.util.ServerInfo;
import core.util.Timer;
import pmsj.work.data.Colors;
import game.work.main.PacketBuilder;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class BattleFormation extends Screen
{
    /**
     * Delay timer restarted with maxEntries (100) on each child selection; onUpdate stops it and
     * shows the focused name once it expires.
     */
    private Timer formationLog;
    private int maxEntries;
    private Vector entries;
    /**
     * Field indexes into each ServerInfo record: state, name, side and one-based slot position.
     */
    private byte stateKey;
    private byte nameKey;
    private byte sideKey;
    private byte posKey;
    /**
     * Side values compared with a record's side field; sideNone is also compared with the last
     * slot's team byte in paint.
     */
    private byte sideNone;
    private byte sideOne;
    private byte sideTwo;
    /**
     * Per-slot state value copied from the entry placed there, zero when the slot is empty; a
     * connector is highlighted when both ends hold equal values.
     */
    private byte slotTeams[];
    private ItemSlot slots[];
    private final int slotCount = 15;

    public BattleFormation()
    {
        formationLog = new Timer();
        maxEntries = 100;
        entries = new Vector();
        stateKey = 0;
        nameKey = 1;
        sideKey = 2;
        posKey = 3;
        sideNone = 0;
        sideOne = 1;
        sideTwo = 2;
    }

    /**
     * Draws a three-pixel-wide elbow from an edge of from to the vertical middle of to: a vertical
     * run at x0, then a horizontal run to the nearer side of to. Nothing is drawn when from is
     * hidden. Example: from at x 10 width 20 and to at x 25 gives 25 <= 30, so x0 = (25-10)/2+10 =
     * 17 and x1 = 25.
     */
    private static void drawConnector(Graphics g, ItemSlot from, ItemSlot to, byte teamA, byte teamB)
    {
        if(!from.isVisible())
            return;
        int color = Colors.primaryColor;
        if(teamA == teamB)
            color = Colors.highlightColor;
        int x0 = 0;
        int x1 = 0;
        int y = 0;
        int y1 = 0;
        if(to.posX > from.posX)
        {
            x0 = to.posX <= from.posX + from.width ? (to.posX - from.posX) / 2 + from.posX : from.getMidX();
            x1 = to.posX;
        } else
        {
            // When to is left of or level with from, x0 sits half the gap in from the right edge
            // of from and the line ends at the right edge of to; from at x 100 width 20 and to at
            // x 60 gives x0 = 20-20+100 = 100.
            x0 = from.width - (from.posX - to.posX) / 2 + from.posX;
            x1 = to.posX + to.width;
        }
        // The vertical run starts at the top edge of from when to is above it, otherwise at its
        // bottom edge.
        if(from.posY > to.posY)
            y = from.posY;
        else
            y = from.posY + from.height;
        y1 = to.getMidY();
        g.setColor(color);
        g.drawLine(x0 - 1, y, x0 - 1, y1);
        g.drawLine(x0, y, x0, y1);
        g.drawLine(x0 + 1, y, x0 + 1, y1);
        g.drawLine(x0, y1 - 1, x1, y1 - 1);
        g.drawLine(x0, y1, x1, y1);
        g.drawLine(x0, y1 + 1, x1, y1 + 1);
    }

    /**
     * Linear search of entries for the record whose position field equals id; returns null when no
     * entry holds that slot, and every caller checks for null.
     */
    private ServerInfo handleKeyAction(int id)
    {
        for(int index = 0; index < entries.size(); index++)
        {
            ServerInfo info = (ServerInfo)entries.elementAt(index);
            if(id == info.getInt(posKey))
                return info;
        }
        return null;
    }

    @Override
    protected final void init()
    {
        setTitle("\u516b\u5f3a\u8d5b\u5bf9\u9635\u56fe");
        slots = new ItemSlot[15];
        slotTeams = new byte[15];
        for(int i = 0; i < 15; i++)
            slots[i] = (ItemSlot)findWidget(401000 + i + 1);

        // Sent after the slot array is built, because onPacket writes into slots and slotTeams.
        PacketBuilder.sendByte(1519, (byte)2);
    }

    @Override
    public final void onPacket(PacketBuilder bag)
    {
        switch(bag.getByte(0))
        {
        case 2:
            // A count of zero or less leaves the previous chart untouched.
            byte count = bag.getByte(1);
            if(count > 0)
            {
                for(int i = 0; i < slots.length; i++)
                {
                    slots[i].setVisible(false);
                    slotTeams[i] = 0;
                }

                entries.removeAllElements();
                // Records are taken as equal-sized blocks after the first two values; 42 values
                // with count 4 give size (42-2)/4 = 10, with blocks starting at 2, 12, 22 and 32,
                // and any remainder from uneven division is ignored.
                int size = (bag.values.size() - 2) / count;
                for(int k = 0; k < count; k++)
                {
                    ServerInfo info = bag.copyRange(size, k * size + 2);
                    entries.addElement(info);
                    // Positions outside 1..15 still join entries but get no slot.
                    int posIndex = info.getInt(posKey) - 1;
                    if(posIndex < 0 || posIndex >= slotCount)
                        continue;
                    ItemSlot slot = slots[posIndex];
                    slot.setVisible(true);
                    // Focus moves to the first record's slot, but only if that record has a valid
                    // position.
                    if(k == 0)
                        selectById(slot.index);
                    slotTeams[posIndex] = (byte)info.getInt(stateKey);
                    String name = info.getString(nameKey);
                    // Names wider than the slot and longer than five characters are cut to five
                    // characters plus "..".
                    if(Colors.font.stringWidth(name) > slot.width && name.length() > 5)
                        name = name.substring(0, 5) + "..";
                    slot.setCaption(name);
                    // Side 1 uses the primary colour and side 2 the secondary; any other side gets
                    // a fixed colour.
                    if(sideOne == info.getInt(sideKey))
                        slot.color = Colors.primaryColor;
                    else
                    if(sideTwo == info.getInt(sideKey))
                        slot.color = Colors.secondaryColor;
                    else
                        slot.color = 16316576;
                }

            }
            break;
        }
    }

    //菜单子项点击事件
    @Override
    public final boolean onMenuSelect(String caption)
    {
        if(caption.equals("\u89C2\u6218"))
        {
            // The focused id modulo 401000 gives the one-based position, e.g. 401007 gives 7.
            int focusIndex = getFocusIndex() % 401000;
            ServerInfo info = handleKeyAction(focusIndex);
            if(info != null)
                PacketBuilder.sendByteAndInt(1040, (byte)6, info.getInt(stateKey));
        }
        return true;
    }

    @Override
    public final void paint(Graphics g, int i, int j)
    {
        super.paint(g, i, j);
        // Slots 0 to 7 feed 8 to 11, those feed 12 and 13, and 12 and 13 feed 14.
        drawConnector(g, slots[0], slots[8], slotTeams[0], slotTeams[8]);
        drawConnector(g, slots[4], slots[8], slotTeams[4], slotTeams[8]);
        drawConnector(g, slots[2], slots[10], slotTeams[2], slotTeams[10]);
        drawConnector(g, slots[6], slots[10], slotTeams[6], slotTeams[10]);
        drawConnector(g, slots[1], slots[9], slotTeams[1], slotTeams[9]);
        drawConnector(g, slots[5], slots[9], slotTeams[5], slotTeams[9]);
        drawConnector(g, slots[3], slots[11], slotTeams[3], slotTeams[11]);
        drawConnector(g, slots[7], slots[11], slotTeams[7], slotTeams[11]);
        drawConnector(g, slots[8], slots[12], slotTeams[8], slotTeams[12]);
        drawConnector(g, slots[10], slots[12], slotTeams[10], slotTeams[12]);
        drawConnector(g, slots[9], slots[13], slotTeams[9], slotTeams[13]);
        drawConnector(g, slots[11], slots[13], slotTeams[11], slotTeams[13]);
        // When slot 12 matches a non-zero value in slot 14, the link from 13 is drawn first so the
        // link from 12 lands on top; otherwise the order is reversed.
        if(slotTeams[12] == slotTeams[14] && sideNone != slotTeams[14])
        {
            drawConnector(g, slots[13], slots[14], slotTeams[13], slotTeams[14]);
            drawConnector(g, slots[12], slots[14], slotTeams[12], slotTeams[14]);
        } else
        {
            drawConnector(g, slots[12], slots[14], slotTeams[12], slotTeams[14]);
            drawConnector(g, slots[13], slots[14], slotTeams[13], slotTeams[14]);
        }
    }

    @Override
    protected final void onChildDetached(Widget widget)
    {
        int index = widget.index;
        // Only ids 401001 to 401015 correspond to slots.
        if(index > 401000 && index <= 401015)
        {
            ServerInfo info = handleKeyAction(index % 401000);
            if(info != null && sideTwo == info.getInt(sideKey))
                WindowManager.getInstance().showStrings(new String[] {
                    "\u89C2\u6218"
                }, this);
   
        }
    }

    @Override
    protected final void onChildSelected(Widget widget)
    {
        // Each new selection restarts the delay, so the popup appears only after focus rests.
        if(widget != null)
            formationLog.start(maxEntries);
    }

    @Override
    public final void onUpdate()
    {
        if(formationLog.isExpired())
        {
            formationLog.stop();
            int focusIndex = getFocusIndex() % 401000;
            ServerInfo info = handleKeyAction(focusIndex);
            if(info != null)
                showPopupDefault(new String[] {
                    info.getString(nameKey)
                });
        }
    }
}

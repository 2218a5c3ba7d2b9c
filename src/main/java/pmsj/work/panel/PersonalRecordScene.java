/*
 * Shows the player's personal arena record. init sends 1095 with sub-byte 2 and sets the waiting
 * state. ArenaRankScene passes reply type 1 to parseTextLines, which fills the summary panel, and
 * reply type 2 to applyRecord, which appends record rows.
 */
package pmsj.work.panel;

import core.util.Pair;
import java.util.Vector;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

public final class PersonalRecordScene extends Screen
{
    private TextPanel summaryPanel;
    private TextPanel     detailPanel;
    private String  selectedName;
    private Pager         detailView;
    private Vector        records;
    /**
     * Running sum of the per-packet counts added by applyRecord.
     */
    private int           totalWins;
    private final int          summaryPanelId   = 413002;
    private final int          detailPanelId    = 413003;

    public PersonalRecordScene()
    {
    }

    /**
     * Needs initialize to have run, because records, detailView and detailPanel are set there. Byte 1
     * is the total, byte 2 the count in this packet, and records start at index 3.
     */
    public final void applyRecord(PacketBuilder packet)
    {
        byte size = packet.getByte(2);
        totalWins += size;
        detailView.setTotal(packet.getByte(1));
        // Records are appended, and each Pair's toString becomes one line in the detail panel.
        for (int i = 0; i < size; i++)
        {
            Pair record = packet.getRef(i + 3);
            records.addElement(record);
            detailPanel.addLine(record.toString());
        }
    }

    @Override
    protected final void init()
    {
        // The vector is created only once, so records kept from before survive a later init.
        if (records == null)
            records = new Vector(1);
        summaryPanel = (TextPanel)findWidget(413002);
        summaryPanel.addFlags(2);
        summaryPanel.startScroll();
        detailPanel = (TextPanel)findWidget(413003);
        detailPanel.addFlags(3);
        detailView = detailPanel.getPager();
        setTitle("个人战况");
        PacketBuilder.sendByte(1095, (byte)2);
        GameCanvas.setWaiting(true, false);
    }

    public final void parseTextLines(String rawText)
    {
        // The panel is cleared even for null or empty input, which leaves it blank.
        summaryPanel.clearItems();
        if (rawText != null && rawText.length() > 0)
        {
            selectedName = rawText;
            summaryPanel.addSplitLines(selectedName);
        }
    }
}

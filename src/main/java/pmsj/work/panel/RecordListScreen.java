/*
 * Shows a list of records from the server as lines in a text panel. init hides the list widget,
 * lays the result panel over it, sends packet 1091 and puts the canvas into waiting. onPacket type
 * 0 splits the payload into records, keeps each record whose first field is new, and clears
 * waiting. A touch that no widget handles, or an extra key, dismisses the screen and, for some
 * channel values, sends packet 1520.
 */
package pmsj.work.panel;

import java.util.Vector;

import core.util.ByteValue;
import core.util.IntValue;
import engine.util.PaintUtil;
import core.util.Pair;
import core.util.StringValue;
import pmsj.work.data.Colors;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

public final class RecordListScreen extends Screen {
    private TextPanel resultText;
    private TextPanel listPanel;
    /**
     * Holds one Pair[] per accepted record. It is used only to reject a record whose first field
     * matches one already kept, including records from earlier packets while this screen lives.
     */
    private Vector recordList;
    private final int listEventId = 9002;
    private final int resultEventId = 9003;

    public RecordListScreen() {
    }

    @Override
    protected final void init() {
        this.recordList = new Vector();
        this.listPanel = (TextPanel) this.findWidget(9002);
        this.listPanel.setVisible(false);
        this.resultText = (TextPanel) this.findWidget(9003);
        this.resultText.addFlags(256);
        this.resultText.addFlags(16);
        this.addFlag((byte) 8);
        // The result panel takes the hidden list panel's position and keeps the same margin on
        // both sides, e.g. posX 10 on a 240-wide screen gives width 220.
        this.resultText.posX = this.listPanel.posX;
        this.resultText.posY = this.listPanel.posY;
        this.resultText.setHeight(GameCanvas.screenHeight / 2);
        this.resultText.width = GameCanvas.screenWidth - this.listPanel.posX * 2;
        // The request goes out only after the panels are set up, because the reply reaches
        // onPacket, which writes into resultText.
        PacketBuilder.sendByte(1091, (byte) 0);
        GameCanvas.setWaiting(true, false);
    }

    @Override
    public final void onPacket(PacketBuilder packet) {
        byte count;
        int fieldsPerRecord;
        int found;
        String key;
        int i;
        switch (packet.getByte(0)) {
            case 0:
                count = packet.getByte(1);
                if (count > 0) {
                    // Fields per record come from the values after the type and count bytes, e.g.
                    // 12 values with count 5 gives (12 - 2) / 5 = 2; integer division drops any
                    // remainder.
                    fieldsPerRecord = (packet.values.size() - 2) / count;

                    for (i = 0; i < count; ++i) {
                        // Record i starts at value index 2 + i * fieldsPerRecord, and at least two
                        // fields are read from it below.
                        Pair[] record = PaintUtil.readPairs(fieldsPerRecord, i * fieldsPerRecord + 2, packet);
                        key = record[0].toString();
                        found = -1;

                        // skip records whose first field is already listed
                        for (int j = 0, size = this.recordList.size(); j < size;
                                ++j) {
                            Pair[] existing = (Pair[]) this.recordList.elementAt(j);
                            String existingKey = existing[0].toString();
                            if (key.equals(existingKey)) {
                                found = j;
                                break;
                            }
                        }

                        // Only a new key adds a line: its first field becomes a new line and its
                        // second is passed to appendText. A repeated key changes neither the list
                        // nor the panel.
                        if (-1 == found) {
                            this.recordList.addElement(record);
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(record[0].toString());
                            this.resultText.addLine(buffer.toString());
                            buffer.setLength(0);
                            buffer.append(record[1].toString());
                            this.resultText.appendText(buffer.toString());
                            buffer.setLength(0);
                            this.resultText.setScrollExtent(70);
                        }
                    }
                }

                // Waiting is cleared after every type 0 packet, even when count is 0 or negative;
                // other packet types leave it as it is.
                GameCanvas.setWaiting(false, false);
            default:
        }
    }

    @Override
    protected final void onUnhandledTouch(int x, int y) {
        this.dismiss();
        sendLeaveNotice();
    }

    private static void sendLeaveNotice() {
        // Channels 62 to 69 send a first byte of 1 and wait for a reply, channels 197 and 198 send
        // 0 without waiting, and any other channel sends nothing.
        if (Colors.channel >= 62 && Colors.channel <= 69) {
            PacketBuilder.sendSixRefs(1520,
                    new ByteValue((byte) 1), new IntValue(0),
                    new ByteValue((byte) 0),
                    new StringValue(""),
                    new StringValue(""),
                    new IntValue(0));
            GameCanvas.setWaiting(true, false);
        } else if (Colors.channel == 197 || Colors.channel == 198) {
            PacketBuilder.sendSixRefs(1520,
                    new ByteValue((byte) 0),
                    new IntValue(0),
                    new ByteValue((byte) 0),
                    new StringValue(""),
                    new StringValue(""),
                    new IntValue(0));
        }

    }

    @Override
    protected final boolean handleExtraKey(int keyCode) {
        this.dismiss();
        sendLeaveNotice();
        return false;
    }
}

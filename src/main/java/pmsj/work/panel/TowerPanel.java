/*
 * Serves two tower tabs chosen through setValue. Tab 1 uses requests 1075 subtypes 0–4 and tab 2
 * uses subtypes 20–22, and the inherited value (the tab passed to super.setValue) selects the
 * branch in most handlers. Stage records live in stages, which mirrors challengeList's rows. The
 * detail text for the selected stage is fetched lazily: a selection starts refreshTimer, onUpdate
 * requests missing text or shows cached text in startButton, and the reply stores the text and
 * restarts the timer. The status button swaps startButton for player and pet HP/MP bars drawn in
 * paint.
 */
package pmsj.work.panel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import core.util.ServerInfo;
import core.util.StringValue;
import core.util.Timer;
import pmsj.work.data.Colors;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Blacklist;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.PlayerData;
import game.work.main.GameController;
import game.work.main.PacketBuilder;
import game.work.main.GameCanvas;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;

/**
 * A panel for elite dungeons (e.g., Celestial Tower, Crystal Tower).
 *
 */
public final class TowerPanel extends Screen {

  private TextPanel titleLabel;
  private TextPanel startButton;
  private TextPanel challengeList;
  private final int stageIdA = 335001;
  private final int stageIdB = 335002;
  private final int stageIdC = 335003;
  private final int stageIdD = 335004;
  private final int stageIdE = 335005;
  private final int stageIdX = 335006;
  private final int stageIdY = 335007;
  private final int stageIdZ = 335008;
  private final int stageIdAA = 335009;
  /**
   * ServerInfo records. Field 0 is the stage id and field 1 the name. Field 2 is a state in tab 1
   * and detail text in tab 2, and field 3 is detail text in tab 1.
   */
  private Vector stages = new Vector();
  /**
   * Started on selection and after packets. It is consumed in onUpdate, which stops it after one
   * expiry.
   */
  private Timer refreshTimer = new Timer();
  private final short refreshDelay = 200;
  /**
   * While true, paint draws the bars and startButton is hidden.
   */
  private boolean showDetail = false;
  private final byte kindOne = 1;
  private final byte kindTwo = 2;
  private final byte kindA = 1;
  private final byte KindB = 2;
  private final byte kindC = 3;
  private GameController itemDrawer = GameController.getInstance();
  private final int panelWidth = 120;
  private final byte maxItems = 10;
  private final byte levelNone = 0;
  private final byte levelLow = 1;
  private final byte levelMid = 2;
  private final byte levelHigh = 3;
  private final byte sideLeft = 0;
  private final byte sideRight = 1;
  private final byte sideCenter = 2;
  private final byte dirNone = 0;
  private final byte dirUp = 1;
  private final byte dirDown = 2;
  /**
   * Shared by refreshRow, which clears it before each row.
   */
  private StringBuffer textBuffer = new StringBuffer();

  /**
   * Default constructor.
   */
  public TowerPanel() {
  }

  /**
   * Draws a level row, an HP bar and an MP bar stacked downward. The counters sit panelWidth + 5
   * to the right of the bars, and the y below the entry is returned so a second entry can follow.
   */
  private int drawEntry(Graphics g, LevelInfo levelInfo, int x, int y) {
    itemDrawer.drawLevelRow(g, x, y, levelInfo);
    y += Colors.lineHeight;
    itemDrawer.drawDimBar(g, levelInfo.getHp(), levelInfo.getMaxHp(), x, y);
    // Centres the 10-high counter on the HP bar. A bar height of 16 gives an offset of 3.
    y += (itemDrawer.normalBarLeft.getHeight() - 10) / 2;
    itemDrawer.drawCounter(g, levelInfo.getHp(), levelInfo.getMaxHp(), x + panelWidth + 5, y);
    y += 10;
    itemDrawer.drawNormalBar(g, levelInfo.getMp(), levelInfo.getMaxMp(), x, y);
    itemDrawer.drawCounter(g, levelInfo.getMp(), levelInfo.getMaxMp(), x + panelWidth + 5, y);
    y += 10;
    return y;
  }

  private void refreshRow(ServerInfo info) {
    String color;
    // For tab 1, field 2 chooses the row prefix and color id. State 1 gives "*3", 0 gives "*2" and
    // 2 gives "*1", and any other value leaves both empty. Tab 2 shows only the name.
    switch (value) {
      case 1:
        textBuffer.setLength(0);
        int score = info.getInt(2);
        color = "";
        switch (score) {
          case 1:
            textBuffer.append("*3");
            color = TextLayout.formatId(622016, 2);
            break;
          case 0:
            textBuffer.append("*2");
            color = TextLayout.formatId(632016, 0);
            break;
          case 2:
            textBuffer.append("*1");
            color = TextLayout.formatId(642016, 0);
        }
        textBuffer.append(info.getString(1));
        challengeList.addLine(textBuffer.toString());
        challengeList.replaceLastItem(color);
        break;
      case 2:
        challengeList.addLine(info.getString(1));
        break;
    }
  }

  /**
   * Clears and rebuilds every row from stages, keeping row index equal to record index.
   */
  private void findFocusable() {
    challengeList.clearItems();
    for (int i = 0; i < stages.size(); ++i)
      refreshRow((ServerInfo) stages.elementAt(i));
  }

  @Override
  public final void onPacket(PacketBuilder packet) {
    int id;
    int stageCount;
    ServerInfo existing;
    boolean duplicate;
    switch (packet.getByte(0)) {
      case 0:
      case 20:
        // Stage lists (opcodes 0 and 20) are split like mailbox lists: 32 values with 3 stages
        // give records of 10 values at offsets 2, 12 and 22. A count of 0 adds nothing.
        stageCount = packet.getByte(1);
        // the payload after the two header values is split evenly between the records
        int length = stageCount > 0 ? (packet.values.size() - 2) / stageCount : 0;
        for (int i = 0; i < stageCount; ++i) {
          ServerInfo info = packet.copyRange(length, 2 + i * length);
          int count = stages.size();
          duplicate = false;
          for (int j = 0; j < count; ++j) {
            existing = (ServerInfo) stages.elementAt(j);
            if (info.getInt(0) == existing.getInt(0)) {
              duplicate = true;
              break;
            }
          }
          if (!duplicate) {
            stages.addElement(info);
            refreshRow(info);
          }
        }
        // When the list already has focus, the timer loads the detail of the selected row.
        if (challengeList.isSelected())
          refreshTimer.start(refreshDelay);
        break;
      case 1:
      case 21:
        // Detail replies store the text on every stage with a matching id, in field 3 for tab 1
        // and field 2 for tab 2. The timer then shows it.
        for (int i = 0; i < stages.size(); ++i) {
          ServerInfo existing2 = (ServerInfo) stages.elementAt(i);
          id = existing2.getInt(0);
          if (id == packet.getIntValue(1)) {
            StringValue text = value == 1 ? (StringValue) existing2.pairs[3] : value == 2 ? (StringValue) existing2.pairs[2] : null;
            text.setText(packet.getString(2));
          }
        }
        refreshTimer.start(refreshDelay);
        break;
      case 2:
      case 22:
        dismiss();
        break;
      case 4:
        // Opcode 4 resets the state of every stage to 0 and rebuilds the rows.
        for (int i = 0; i < stages.size(); ++i) {
          ServerInfo existing2 = (ServerInfo) stages.elementAt(i);
          existing2.pairs[2].setValue(0);
        }
        findFocusable();
        challengeList.validateSelection();
        break;
      case 5:
      case 23:
        titleLabel.clearItems();
        StringBuffer buffer = new StringBuffer();
        if (value == 1)
          buffer.append("本日可用闯关次数：");
        else if (value == 2)
          buffer.append("当日挑战次数：");
        // Shows remaining over total, taken from bytes 2 and 1 (for example "3/5").
        buffer.append(packet.getByte(2)).append("/").append(packet.getByte(1));
        titleLabel.addLine(buffer.toString());
        break;
      case 6:
        for (int i = 0; i < stages.size(); ++i) {
          ServerInfo existing2 = (ServerInfo) stages.elementAt(i);
          id = existing2.getInt(0);
          // Opcode 6 sets one stage's state from byte 2. The rows are then rebuilt to pick up the
          // new prefix and color.
          if (id == packet.getIntValue(1))
            existing2.pairs[2].setValue(packet.getByte(2));
        }
        findFocusable();
        challengeList.validateSelection();
        break;
    }
    // Waiting is cleared after any packet, including unknown opcodes.
    GameCanvas.setWaiting(false, false);
  }

  @Override
  public final boolean onMenuSelect(String s) {
    // Only tab 2 confirms with dialog key 3. onConfirm turns that key into request 22 for the
    // selected stage.
    if (s.equals("开始挑战") && value == 2) {
      WindowManager.getInstance().createDialog("确认开始挑战？", 3, this);
      return true;
    }
    return true;
  }

  @Override
  public final void paint(Graphics g, int x, int y) {
    super.paint(g, x, y);
    if (showDetail) {
      // The names are swapped: y holds the x coordinate and x the y below the list. drawEntry's
      // result is stored in x, so the pet entry is drawn under the player's.
      y = challengeList.posX + 10;
      x = challengeList.getBottomEdge() + 5;
      x = drawEntry(g, PlayerData.getInstance(), y, x);
      if (Blacklist.currentPet != null)
        drawEntry(g, Blacklist.currentPet, y, x);
    }
  }

  @Override
  protected final void onChildDetached(Widget event) {
    switch (event.index) {
      // Selecting a row opens the start menu only in tab 2, and only for a valid selection.
      case 335002:
        if (value == 2 && challengeList.getSelectedIndex() < stages.size())
          WindowManager.getInstance().showStrings(new String[]{"开始挑战"}, this);
        break;
      case 335009:
        // Abandoning uses dialog key 1, which onConfirm sends as subtype 4.
        WindowManager.getInstance().createDialog("*2放弃后，所有过关数据将全部清空，确认？", 1, this);
        break;
      case 335008:
        WindowManager.getInstance().createList(Blacklist.pets, null, 0, true, true, null);
        break;
      case 335007:
        WindowManager.getInstance().getOrCreateWindow(5);
        break;
      case 335006:
        // Dialog key 2 leads onConfirm to send subtype 2.
        WindowManager.getInstance().createDialog("确认开始挑战？", 2, this);
        break;
      case 335005:
        // Hides startButton while the bars are shown and flips the caption between "取消" and "状态".
        showDetail = !showDetail;
        if (showDetail) {
          startButton.setVisible(false);
          findWidget(335005).setCaption("取消");
        } else {
          startButton.setVisible(true);
          findWidget(335005).setCaption("状态");
        }
        break;
      case 335004:
        // Sends subtype 3 directly and waits for the reply.
        PacketBuilder.sendByte(1075, (byte) 3);
        GameCanvas.setWaiting(true, false);
        break;
    }
  }

  @Override
  protected final void init() {
    // Binds the title, the stage list and the detail text area by widget id.
    titleLabel = (TextPanel) findWidget(stageIdA);
    challengeList = (TextPanel) findWidget(stageIdB);
    challengeList.addFlags(3);
    startButton = (TextPanel) findWidget(stageIdC);
    startButton.addFlags(10);
    startButton.startScroll();
    itemDrawer.resetGauge();
  }

  @Override
  protected final void onChildSelected(Widget event) {
    // Only the stage list triggers the delayed detail load.
    if (event.index == stageIdB)
      refreshTimer.start(refreshDelay);
  }

  @Override
  public final void onUpdate() {
    if (refreshTimer.isExpired()) {
      refreshTimer.stop();
      // The detail is not loaded while the bars replace startButton.
      if (startButton.isVisible()) {
        startButton.reset();
        int selectedIndex = challengeList.getSelectedIndex();
        if (selectedIndex < stages.size()) {
          ServerInfo info = (ServerInfo) stages.elementAt(selectedIndex);
          switch (value) {
            case 1:
              StringValue text = (StringValue) info.pairs[3];
              // Empty text requests the detail (subtype 1 with the stage id), and the reply leads
              // back here through the timer. Cached text is shown at once.
              if (text.getText() == null || text.getText().length() <= 0) {
                PacketBuilder.sendByteAndInt(1075, (byte) 1, info.getInt(0));
              } else
                startButton.addSplitLines(text.getText());
              break;
            case 2:
              StringValue text1 = (StringValue) info.pairs[2];
              // Tab 2 requests with subtype 21 and also sends the row index as a byte.
              if (text1.getText() == null || text1.getText().length() <= 0)
                PacketBuilder.sendByteIntByte(1075, (byte) 21, info.getInt(0), (byte) selectedIndex);
              else
                startButton.addSplitLines(text1.getText());
              break;
          }
        }
      }
    }
  }

  @Override
  public final void onConfirm(int key) {
    switch (key) {
      case 1:
        PacketBuilder.sendByte(1075, (byte) 4);
        break;
      case 2:
        PacketBuilder.sendByte(1075, (byte) 2);
        break;
      case 3:
        // Key 3 starts the selected stage with subtype 22. If the selection is out of range,
        // nothing is sent.
        int selectedIndex = challengeList.getSelectedIndex();
        if (selectedIndex < stages.size()) {
          ServerInfo info = (ServerInfo) stages.elementAt(selectedIndex);
          switch (key) {
            case 3:
              PacketBuilder.sendByteAndInt(1075, (byte) 22, info.getInt(0));
              break;
          }
        }
        break;
    }
  }

  @Override
  public final void setValue(int tabIndex) {
    // The tab is stored first because later packets and clicks branch on it.
    super.setValue(tabIndex);
    switch (tabIndex) {
      case 1:
        setTitle("仙灵塔");
        PacketBuilder.sendByte(1075, (byte) 0);
        break;
      case 2:
        setTitle("晶魔塔");
        // Tab 2 hides the start, abandon and subtype-3 buttons, then requests its own list with
        // subtype 20.
        findWidget(335006).setVisible(false);
        findWidget(335009).setVisible(false);
        findWidget(335004).setVisible(false);
        challengeList.disableAnimation();
        PacketBuilder.sendByte(1075, (byte) 20);
        break;
    }
  }

}

/*
 * Keeps a Vector of mailbox records that mirrors the rows of detailLabel one to one, because the
 * list's selected index is used directly as an index into items. Server replies to onPacket add
 * records (skipping ids already held), remove one record by id, or clear all of them, and each
 * change rebuilds the rows. User actions reach the server as request 1500 subtypes 3 (claim one)
 * and 2 (discard one), or as bulk packets 7 and 8, which confirm dialogs send through onConfirm.
 */
package pmsj.work.panel;

import java.util.Vector;

import core.util.ByteValue;
import core.util.IntValue;
import core.util.ServerInfo;
import pmsj.work.data.TextLayout;
import pmsj.work.items.Item;
import game.work.main.PacketBuilder;
import game.work.main.GameCanvas;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;

/**
 * A panel for browsing, claiming, or discarding items in the mailbox.
 *
 */
public final class MailboxPanel extends Screen {

  /**
   * The item list. Its row order must stay equal to the order of items.
   */
  private TextPanel detailLabel;
  private TextPanel countLabel;
  final int idClaim = 104001;
  final int idClaimAll = 104002;
  final int idDiscard = 104003;
  final int idDiscardAll = 104004;
  /**
   * ServerInfo records. Field 0 is the item id used for duplicates, removal and requests, 1 is the
   * type, 3 is the name, 4 is the day text, and 5 is the id used for viewing.
   */
  private Vector items = new Vector();
  private final byte opNone = 0;
  private final byte opView = 1;
  private final byte opClaim = 2;
  private final byte opDiscard = 3;
  private final byte opUnused = 4;
  private final byte opExpire = 5;
  private final byte opRefresh = 6;
  private final byte typeNormal = 1;
  private final byte typeRare = 2;
  private final byte typeEpic = 3;
  private final byte sortDefault = 1;
  private final byte sortLimit = 3;

  /**
   * Default constructor.
   */
  public MailboxPanel() {
  }

  /**
   * Adds one row: a formatted prefix from fields 6 and 2, then a space and the name, followed by a
   * second column of field 4 with the day unit. Field 2 is only passed through Item.getLevel when
   * the type is 1, otherwise 0 is used. The buffer is emptied after each use, so one buffer can be
   * shared across a loop.
   */
  private void appendItem(ServerInfo info, StringBuffer buffer) {
    StringBuffer sb = buffer == null ? new StringBuffer() : buffer;
    int price = (byte) 1 == info.getInt(1) ? Item.getLevel(info.getInt(2)) : 0;
    sb.append(TextLayout.formatPosition(0, info.getInt(6), price, 0));
    sb.append(' ');
    sb.append(info.getString(3));
    detailLabel.addLine(sb.toString());
    sb.setLength(0);
    sb.append("*2").append(info.getString(4)).append("(").append("天").append(")");
    detailLabel.replaceLastItem(sb.toString());
    sb.setLength(0);
  }

  /**
   * Rebuilds every row from items in order, so row i again shows record i.
   */
  private void findFocusable() {
    int count = items.size();
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < count; ++i) {
      ServerInfo info = (ServerInfo) items.elementAt(i);
      appendItem(info, buf);
    }
  }

  /**
   * Returns true when an item with this id is already listed. onPacket uses it to skip
   * duplicates.
   */
  private boolean handleKeyAction(int id) {
    boolean result = false;
    int count = items.size();
    for (int i = 0; i < count; ++i) {
      ServerInfo info = (ServerInfo) items.elementAt(i);
      if (id == info.getInt(0)) {
        result = true;
        break;
      }
    }
    return result;
  }

  @Override
  public final void onPacket(PacketBuilder packet) {
    int count;
    ServerInfo info;
    switch (packet.getByte(0)) {
      case 1:
        // Opcode 1 lists records. The count is byte 1 and the remaining values are split evenly,
        // so 22 values with count 2 give records of 10 values at offsets 2 and 12.
        count = packet.getByte(1);
        if (count > 0) {
          int recordSize = (packet.values.size() - 2) / count;
          StringBuffer buf = new StringBuffer();
          for (int i = 0; i < count; ++i) {
            info = packet.copyRange(recordSize, 2 + i * recordSize);
            // A record whose id is already listed is dropped, so the Vector and the rows stay
            // aligned.
            if (!handleKeyAction(info.getInt(0))) {
              items.addElement(info);
              appendItem(info, buf);
            }
          }
        }
        break;
      case 2:
      case 3:
        // Opcodes 2 and 3 remove the first record whose id equals int 1. The rows are then cleared
        // and rebuilt, and the selection is revalidated so it stays in range.
        count = items.size();
        for (int i = 0; i < count; ++i) {
          ServerInfo existing = (ServerInfo) items.elementAt(i);
          if (packet.getIntValue(1) == existing.getInt(0)) {
            items.removeElementAt(i);
            detailLabel.clearItems();
            findFocusable();
            detailLabel.validateSelection();
            break;
          }
        }
        break;
      case 7:
      case 8:
        // Opcodes 7 and 8 match the bulk requests built in onConfirm.
        items.removeAllElements();
        detailLabel.reset();
        findFocusable();
        break;
    }
  }

  @Override
  public final boolean onMenuSelect(String s) {
    // Guards against a selection past the end, such as the empty list.
    if (detailLabel.getSelectedIndex() < items.size()) {
      ServerInfo info = (ServerInfo) items.elementAt(detailLabel.getSelectedIndex());
      if (s.equals("查看物件")) {
        // Viewing sends 1032 subtype 6 for type 1, and for type 3 opens the pet panel and sends
        // 1127 subtype 7, both with field 5. The waiting state is set after either branch.
        switch ((byte) info.getInt(1)) {
          case 1:
            PacketBuilder.sendByteAndInt(1032, (byte) 6, info.getInt(5));
            break;
          case 3:
            WindowManager.getInstance().openPetPanel(info.getInt(5));
            PacketBuilder.sendByteAndInt(1127, (byte) 7, info.getInt(5));
            break;
        }
        GameCanvas.setWaiting(true, false);
      } else if (s.equals("提取物件")) {
        // Claims one item by its id. The removal arrives later as opcode 2 or 3.
        PacketBuilder.sendByteAndInt(1500, (byte) 3, info.getInt(0));
        GameCanvas.setWaiting(true, false);
      } else if (s.equals("丢弃物件")) {
        StringBuffer buf = new StringBuffer();
        // Dialog key 3 leads onConfirm to send 1500 subtype 2 with the selected item's id.
        buf.append("*2").append("您确定丢弃").append("物品").append(' ').append(info.getString(3)).append("？");
        WindowManager.getInstance().createDialog(buf.toString(), 3, this);
      }
    }
    return true;
  }

  @Override
  protected final void onChildDetached(Widget event) {
    StringBuffer sb;
    // An empty mailbox shows "无物件" for every button. The other actions also need the selection to
    // be within items.
    if (items.size() <= 0)
      WindowManager.getInstance().createLabel("无物件");
    else if (detailLabel.getSelectedIndex() < items.size()) {
      WindowManager wm;
      if (event.index == idDiscard) {
        wm = WindowManager.getInstance();
        wm.showStrings(new String[]{"查看物件", "提取物件", "丢弃物件"}, this);
      } else if (event.index == idClaim) {
        // Button 104001 asks to claim all items. Dialog key 1 leads onConfirm to send bulk opcode
        // 7.
        sb = new StringBuffer();
        sb.append("您确定要").append("提取").append("信箱中全部").append("物品").append("？");
        WindowManager.getInstance().createDialog(sb.toString(), 1, this);
      } else if (event.index == idClaimAll) {
        // Button 104002 asks to discard all items. Dialog key 2 leads onConfirm to send bulk
        // opcode 8.
        sb = new StringBuffer();
        sb.append("*2").append("您确定要").append("丢弃").append("信箱中全部").append("物品").append("？");
        WindowManager.getInstance().createDialog(sb.toString(), 2, this);
      }
    }
  }

  @Override
  protected final void init() {
    setTitle("寄售中的过期物件");
    // The list has id 104003, the same as idDiscard. Selecting a row therefore reaches onChildDetached as
    // idDiscard and opens the per-item menu.
    detailLabel = (TextPanel) findWidget(104003);
    detailLabel.addFlags(2);
    // The header row: item name, then remaining days in the second column.
    countLabel = (TextPanel) findWidget(104004);
    countLabel.addLine("物件");
    countLabel.replaceLastItem("*2剩余天数");
  }

  @Override
  public final void onConfirm(int button) {
    // Nothing is sent and waiting is not set when the mailbox is empty.
    int count = items.size();
    if (count > 0) {
      int[] ids;
      switch (button) {
        case 1:
          // The bulk packet carries the count and then every held id in list order.
          ids = new int[count];
          for (int i = 0; i < count; ++i) {
            ids[i] = ((ServerInfo) items.elementAt(i)).getInt(0);
          }
          PacketBuilder.getInstance().sendTwoRefsAndIntArray(new ByteValue((byte) 7), new IntValue(count), ids);
          break;
        case 2:
          ids = new int[count];
          for (int j = 0; j < count; ++j) {
            ids[j] = ((ServerInfo) items.elementAt(j)).getInt(0);
          }
          PacketBuilder.getInstance().sendTwoRefsAndIntArray(new ByteValue((byte) 8), new IntValue(count), ids);
          break;
        case 3:
          // Uses the selection as it is when the dialog is confirmed.
          PacketBuilder.sendByteAndInt(1500, (byte) 2, ((ServerInfo) items.elementAt(detailLabel.getSelectedIndex())).getInt(0));
          break;
      }
      GameCanvas.setWaiting(true, false);
    }
  }
}

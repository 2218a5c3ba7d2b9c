/*
 * Shows a skill's use list for a target and lets the player apply a chosen entry. findFocusable
 * sends a 1132 sub-type 2 page request for the stored target id and type, so setTarget must be
 * called first. A sub-type 2 reply sets the title and header row, appends new entries to skills
 * and skillList together, and starts a 200 ms timer. When the timer expires, onUpdate calls
 * onSelectionSettled, which shows cached text for the selected entry or asks the server for it.
 * The use action either opens window 328 and sends 1143 sub-type 4, or opens a dialog that
 * onConfirm turns into 1143 sub-type 5.
 */
package pmsj.work.panel;

import java.util.Vector;
import game.work.main.GameCanvas;
import game.work.main.PacketBuilder;
import game.work.main.Connection;
import pmsj.work.items.Blacklist;
import pmsj.work.items.SpecialSkill;
import pmsj.work.widget.Pager;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;
import core.util.OutPacket;
import engine.util.PaintUtil;
import core.util.Pair;
import core.util.ServerInfo;
import core.util.Timer;

public final class SkillUsePanel extends Screen {
	private Pager useBar;
	private byte targetType;
	private int targetId;
	private TextPanel skillList;
	private TextPanel targetList;
	private SpecialSkill selectedInfo;
	private final int skillListId = 301002;
	private final int targetListId = 301003;
	private Vector skills = new Vector();
	private Timer delayTimer = new Timer();
	private final short delayMs = 200;
	private String skillName = "";

	public SkillUsePanel() {
	}

	public final void setTarget(int id, byte type) {
		this.targetType = type;
		this.targetId = id;
	}

	/**
	 * Returns true when skills already holds an entry with this id, found by a linear scan.
	 * onPacket uses it to skip duplicate entries.
	 */
	private boolean handleKeyAction(int id) {
		boolean found = false;
		int size = this.skills.size();

		for (int i = 0; i < size; ++i) {
			if (id == ((ServerInfo) this.skills.elementAt(i)).getInt(0)) {
				found = true;
				break;
			}
		}

		return found;
	}

	@Override
	public final void onPacket(PacketBuilder packet) {
		// The waiting indicator is cleared for every reply, including sub-types this method
		// otherwise ignores.
		GameCanvas.setWaiting(false, false);
		switch (packet.getByte(0)) {
		case 2:
			// Without a skill table, the title, skillName and header row keep their earlier
			// values, but entries are still read.
			if (Blacklist.skillTable != null) {
				this.selectedInfo = (SpecialSkill) Blacklist.skillTable
						.findById(packet.getIntValue(1));
				if (this.selectedInfo != null) {
					StringBuffer buffer = new StringBuffer();
					buffer.append(this.selectedInfo.getPrimaryDescription());
					if (this.selectedInfo.getLevel() > 0) {
						buffer.append(" ");
						buffer.append(this.selectedInfo.getLevel());
						buffer.append("级");
					}
					this.setTitle(buffer.toString());
				}

				skillName = packet.getString(2);

				this.targetList.clearItems();
				this.targetList.addLine(packet.getString(2));
				this.targetList.replaceLastItem(packet.getString(3));
			}

			byte total = packet.getByte(4);
			byte count = packet.getByte(5);

			int stride = 0;
			if (count > 0) {
				// Six header values come before the records. For example, 18 values with count 3
				// gives stride 4, and the records start at 6, 10 and 14.
				stride = (packet.values.size() - 6) / count;
			}

			this.useBar.setTotal(total);

			for (int i = 0; i < count; ++i) {
				ServerInfo info = packet.copyRange(stride, 6 + stride * i);
				if (!this.handleKeyAction(info.getInt(0))) {
					this.skillList.addLine(info.getString(2));
					this.skillList.replaceLastItem(info.getString(3));
					this.skills.addElement(info);
				}
			}

			// Starting the timer here makes onUpdate run onSelectionSettled after a page arrives
			// too, not only after a selection change.
			this.delayTimer.start(200);
			break;
		}
	}

	private final byte flagUse = 1;
	private final byte flagNone = 0;

	@Override
	public final boolean onMenuSelect(String text) {
		// The label must equal the one onChildDetached built from the same skillName.
		if (text.equals("使用" + this.skillName)) {
			ServerInfo ti = (ServerInfo) this.skills.elementAt(this.skillList
					.getSelectedIndex());
			SkillTargetPanel panel;
			// Flag 2 is checked first, so it takes precedence when flags 2 and 8 are both set.
			if (null != ti && null != this.selectedInfo
					&& this.selectedInfo.hasFlag(2)) {
				panel = (SkillTargetPanel) WindowManager.getInstance()
						.getOrCreateWindow(328);
				panel.setTargetId(ti.getInt(0));
				StringBuffer sb = new StringBuffer();
				// With flag 1, the title uses effect values 4 and 5. Otherwise it uses values 2
				// and 3, followed by a level suffix.
				if (this.selectedInfo.hasFlag(1)) {
					sb.append("熟练度：");
					sb.append(this.selectedInfo.getEffectValue(4));
					sb.append("/");
					sb.append(this.selectedInfo.getEffectValue(5));
				} else {
					sb.append("技能");
					sb.append("：");
					sb.append(this.selectedInfo.getEffectValue(2));
					sb.append("/");
					sb.append(this.selectedInfo.getEffectValue(3));
					sb.append(' ');
					sb.append("级");
				}
				panel.setTitle(sb.toString());
				PacketBuilder.sendByteAndInt(1143, (byte) 4, ti.getInt(0));
			} else if (null != ti && null != this.selectedInfo
					&& this.selectedInfo.hasFlag(8)) {
				StringBuffer buf = new StringBuffer().append("确定")
						.append("使用").append(this.skillName).append("*")
						.append(3).append(ti.getString(2)).append("*").append(0)
						.append("？");
				// The dialog answers with key flagUse (1). onConfirm then sends 1143 sub-type
				// 5.
				WindowManager.getInstance().createDialog(buf.toString(),
						flagUse, this);
			}
		}

		return true;
	}

	public final void onSelectionSettled() {
		if (this.skillList.getSelectedIndex() < this.skills.size()) {
			ServerInfo ti = (ServerInfo) this.skills.elementAt(this.skillList
					.getSelectedIndex());
			if (ti != null) {
				// indexOfCached returns -1 when the id has no cached entry. A cached entry's
				// second pair is split on "_" into popup lines, and the popup gets three quarters
				// of the screen height.
				byte index = Blacklist.indexOfCached(ti.getInt(0));
				// not cached yet: ask the server, otherwise show the cached text
				if (-1 == index) {
					PacketBuilder.sendByteAndInt(1132, (byte) 5, ti.getInt(0));
				} else {
					Pair v[] = (Pair[]) Blacklist.cachedInfo.elementAt(index);
					showPopup(PaintUtil.split(v[1].toString(), "_"),
							GameCanvas.screenHeight * 3 / 4);
				}
			}
		}
	}

	@Override
	protected final void onChildDetached(Widget widget) {
		// The use menu appears only for a row inside skills whose selected skill info has flag 2
		// or 8, the same flags onMenuSelect acts on.
		if (widget.index == 301002
				&& skillList.getSelectedIndex() < skills.size()
				&& null != selectedInfo
				&& (selectedInfo.hasFlag(2) || selectedInfo
						.hasFlag(8))) {
			String[] labels = new String[] { "使用" + skillName };
			WindowManager.getInstance().showStrings(labels, this);
		}
	}

	@Override
	protected final void init() {
		this.skillList = (TextPanel) this.findWidget(skillListId);
		this.skillList.addFlags(2);
		this.targetList = (TextPanel) this.findWidget(targetListId);
		this.useBar = this.skillList.getPager();
	}

	@Override
	protected final void onChildSelected(Widget widget) {
		if (widget.index == 301002) {
			// A selection change fetches nothing at once. onUpdate calls onSelectionSettled after
			// the delay expires.
			this.delayTimer.start(this.delayMs);
		}
	}

	@Override
	public final void onUpdate() {
		if (this.delayTimer.isExpired()) {
			this.delayTimer.stop();
			this.onSelectionSettled();
		}
	}

	private final byte targetSelf = 1;

	@Override
	public final void onConfirm(int key) {
		switch (key) {
		case 1:
			ServerInfo ti = (ServerInfo) this.skills.elementAt(this.skillList
					.getSelectedIndex());
			// Only key 1, the flagUse value passed in onMenuSelect, sends the use request. It
			// reads the row selected at the moment the dialog is answered.
			PacketBuilder.sendByteFiveInts(1143, (byte) 5, ti.getInt(0), 0,
					0, 0, 0);
			break;
		}
	}

	@Override
	protected final void onChildFocused(Widget widget) {
		// Focusing the list while the pager reports it visible requests another page.
		if (this.skillList == widget && this.useBar.isVisible(this.skills.size())) {
			this.findFocusable();
		}
	}

	private final byte targetPet = 2;
	private final byte targetItem = 3;

	public final void findFocusable() {
		int targetId = this.targetId;
		byte type = this.targetType;

		// Page count and page size are sent as single bytes.
		byte pageCount = (byte) this.useBar.getPageCount();
		byte pageSize = (byte) this.useBar.getPageSize();
		OutPacket out = new OutPacket();
		out.begin(1132);
		out.writeByte(2);
		out.writeInt(targetId);
		out.writeByte(type);
		out.writeByte(pageCount);
		out.writeByte(pageSize);
		Connection.send(out.toBytes());
		GameCanvas.setWaiting(true, false);
	}
}

/*
 * Shows one guild member's profile as nine labelled lines. init binds the text panel and hides the
 * second widget. onPacket accepts only type 2 packets with at least two values and copies every
 * value after the type into profileFields in order. It then formats them: MapUtil turns the
 * gender, race, sect and duty codes into text, the packed join date is split into three
 * zero-padded parts, and the online flag picks one of two words.
 */
package pmsj.work.panel;

import core.util.Pair;
import pmsj.work.items.MapUtil;
import game.work.main.PacketBuilder;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextPanel;

public final class MemberProfileScreen extends Screen {

	private TextPanel textView;
	private final int profileWindowId = 9002;
	private final int tabWindowId = 9003;
	/**
	 * Holds the values that follow the type byte; indices 0 through 8 are read, so a type 2 packet
	 * needs at least ten values.
	 */
	private Pair[] profileFields = null;
	private final byte nameIndex = 0;
	private final byte genderIndex = 1;
	private final byte levelIndex = 2;
	private final byte raceIndex = 3;
	private final byte factionIndex = 4;
	private final byte joinTimeIndex = 5;
	private final byte dutyIndex = 6;
	private final byte contributionIndex = 7;
	private final byte onlineIndex = 8;

	public MemberProfileScreen() {
	}

	@Override
	public final void onPacket(PacketBuilder packet) {
		if (packet.values.size() >= 2) {
			byte type = packet.getByte(0);
			if (type == 2) {
				// Index 0 is the type, so the remaining size - 1 values are copied.
				int size = packet.values.size() - 1;
				this.profileFields = new Pair[size];

				for (int i = 0; i < size; ++i) {
					this.profileFields[i] = packet.getRef(i + 1);
				}

				if (this.profileFields != null) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("*9");
					buffer.append("名称：");
					buffer.append("*0");
					buffer.append(this.profileFields[0].toString());
					this.textView.addLine(buffer.toString());
					buffer.setLength(0);
					buffer.append("*9");
					buffer.append("性别：");
					buffer.append("*0");
					// When getGender returns 0 the line shows 男; any other result shows 女.
					if (MapUtil.getGender(this.profileFields[1].intValue()) == 0) {
						buffer.append("男");
					} else {
						buffer.append("女");
					}

					this.textView.addLine(buffer.toString());
					buffer.setLength(0);
					buffer.append("*9");
					buffer.append("等级：");
					buffer.append("*0");
					buffer.append(this.profileFields[2].toString());
					this.textView.addLine(buffer.toString());
					buffer.setLength(0);
					buffer.append("*9");
					buffer.append("种族：");
					buffer.append("*0");
					buffer.append(MapUtil.getRace(this.profileFields[3].intValue()));
					this.textView.addLine(buffer.toString());
					buffer.setLength(0);
					buffer.append("*9");
					buffer.append("门派");
					buffer.append("：*0");
					buffer.append(MapUtil.getSect(this.profileFields[4].intValue()));
					this.textView.addLine(buffer.toString());
					buffer.setLength(0);
					buffer.append("*9入帮时间：*0");
					// the join date is packed as three two-digit parts
					int date = this.profileFields[5].intValue();
					// Each part below 10 gets a leading zero. For example, 240315 splits into 24
					// and 315, then 315 into 3 and 15, printed as 24-03-15. Values of a million or
					// more give a first part longer than two digits.
					if (date / 10000 < 10) {
						buffer.append("0");
					}

					buffer.append(date / 10000);
					buffer.append("-");
					int monthDay = date % 10000;
					if (monthDay / 100 < 10) {
						buffer.append("0");
					}

					buffer.append(monthDay / 100);
					buffer.append("-");
					int day = monthDay % 100;
					if (day < 10) {
						buffer.append("0");
					}

					buffer.append(day);
					this.textView.addLine(buffer.toString());
					buffer.setLength(0);
					buffer.append("*9帮派职务：*0");
					buffer.append(MapUtil.getDuty(this.profileFields[6].intValue()));
					this.textView.addLine(buffer.toString());
					buffer.setLength(0);
					buffer.append("*9帮派贡献：*0");
					buffer.append(this.profileFields[7].toString());
					this.textView.addLine(buffer.toString());
					buffer.setLength(0);
					buffer.append("*9离线/在线：*0");
					// Any nonzero flag reads as online; zero puts *1 in front of the offline word.
					if (this.profileFields[8].intValue() != 0) {
						buffer.append("在线");
					} else {
						buffer.append("*1");
						buffer.append("离线");
					}

					this.textView.addLine(buffer.toString());
					buffer.setLength(0);
					// Lines are appended without clearing, so a second type 2 packet adds its
					// lines below the first profile. The panel is then resized to its content
					// height with a width argument of 0.
					this.textView.resize(0, this.textView.getContentHeight());
				}

			}
		}
	}

	@Override
	protected final void init() {
		this.setTitle("成员一览");
		// Widget 9003 is hidden while the profile panel stays in use.
		this.textView = (TextPanel) this.findWidget(this.profileWindowId);
		((TextPanel) this.findWidget(this.tabWindowId)).setVisible(false);
	}
}

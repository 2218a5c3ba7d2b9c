/*
 * Shows one skill's details in two text panels. showSkill writes the header and any locally known
 * lines at once, then sends request 1103 with sub-op 12. onPacket appends the reply. Reply texts
 * are cached on the Skill in extraText and description, so later calls ask only for what is
 * missing. init must run before showSkill, because it looks up both panels. A reply for a
 * different skill or level closes the page instead.
 */
package pmsj.work.panel;

public final class SkillInfoPage extends pmsj.work.widget.Screen {
	private pmsj.work.widget.TextPanel skillText;
	private pmsj.work.widget.TextPanel detailText;
	/**
	 * Kept from showSkill so that onPacket can match the reply and compare requirements against
	 * the owner.
	 */
	private pmsj.work.items.Skill skillRef;
	private core.util.ServerInfo responseData;
	private pmsj.work.items.PlayerStats ownerRef;
	private final int skillTextId = 9003;
	private final int detailTextId = 9002;

	public SkillInfoPage() {
	}

	protected final void showSkill(pmsj.work.items.Skill skill,
			pmsj.work.items.PlayerStats owner) {
		ownerRef = owner;
		skillRef = skill;
		int currentLevel = skillRef.getEffectValue(pmsj.work.items.Skill.LEVEL);
		// Only ask the server for the texts that are not cached on the skill yet
		boolean needsDownload = currentLevel > 0 && skill.extraText == null;
		boolean needsFigure = currentLevel > 0 && skill.description == null;
		// The fields are: sub-op 12, owner id, skill.getLevel(), the LEVEL effect value, then the
		// two flags as 1 or 0. onPacket compares reply fields 1 and 2 against the same two skill
		// values.
		game.work.main.PacketBuilder.sendSixRefs(1103, new core.util.ByteValue(
				(byte) 12), new core.util.IntValue(ownerRef
				.getId()), new core.util.IntValue(skill.getLevel()),
				new core.util.ByteValue(
						(byte) skill
								.getEffectValue(pmsj.work.items.Skill.LEVEL)),
				new core.util.ByteValue(
						needsDownload ? (byte) 1
								: (byte) 0), new core.util.ByteValue(
						needsFigure ? (byte) 1
								: (byte) 0));
		game.work.main.GameCanvas.setWaiting(true, false);
		detailText.reset();
		skillText.reset();
		StringBuffer buffer = new StringBuffer(
				pmsj.work.data.TextLayout.formatPosition(0, skillRef
						.getEffectValue(pmsj.work.items.Skill.ICON), 0, 0));
		int maxLevel = skillRef.getEffectValue(pmsj.work.items.Skill.MAX_LEVEL);
		// The "*3" marker is added only when currentLevel lies between 1 and maxLevel inclusive.
		if (currentLevel > 0 && currentLevel <= maxLevel) {
			buffer.append("*3");
		}
		buffer.append(' ');
		buffer.append(skillRef
				.describeEffect(pmsj.work.items.Skill.NAME));
		if (currentLevel > 0) {
			buffer.append(' ');
			buffer.append("等级");
			buffer.append(currentLevel);
		}
		detailText.addLine(buffer.toString());
		buffer.setLength(0);
		if (currentLevel > 0) {
			// Each cost line is added only when its cost is positive.
			if (skill.getEffectValue(pmsj.work.items.Skill.MP_COST) > 0) {
				buffer.append("消耗");
				buffer.append("法力:");
				buffer.append(skill.getEffectValue(pmsj.work.items.Skill.MP_COST));
				skillText.addLine(buffer.toString());
				buffer.setLength(0);
			}
			if (skill.getEffectValue(pmsj.work.items.Skill.HP_COST) > 0) {
				buffer.append("消耗");
				buffer.append("生命:");
				buffer.append(skill.getEffectValue(pmsj.work.items.Skill.HP_COST));
				skillText.addLine(buffer.toString());
				buffer.setLength(0);
			}
			if (skillRef.extraText != null) {
				skillText.addLine(skillRef.extraText);
			}
			if (skillRef.description != null) {
				skillText.addLine(skillRef.description);
			}
		}
	}

	@Override
	public final void onPacket(game.work.main.PacketBuilder packet) {
		switch (packet.getByte(0)) {
		case 12:
			// A reply for another skill or level closes the page
			if (packet.getIntField(1) != skillRef.getLevel()
					|| packet.getIntField(2) != skillRef
							.getEffectValue(pmsj.work.items.Skill.LEVEL)) {
				dismiss();
				return;
			}
			// Every packet value after the first three becomes a responseData entry starting at
			// index 0. For example, a 9-value packet gives 6 entries: 0 required level, 1 type
			// text, 2 required rank, 3 effect text, 4 extra text and 5 description.
			int valueCount = packet.values.size() - 3;
			responseData = new core.util.ServerInfo(valueCount);
			for (int i = 0; i < valueCount; i++) {
				responseData.pairs[i] = packet.getRef(3 + i);
			}
			String extraText = responseData.getString(4);
			// An empty string means that text was not sent; only non-empty texts are cached on the
			// skill and shown.
			if (extraText.length() > 0) {
				skillRef.extraText = extraText;
				skillText.addLine(extraText);
			}
			String description = responseData.getString(5);
			if (description.length() > 0) {
				skillRef.description = description;
				skillText.addLine(description);
			}
			int skillLevel = skillRef
					.getEffectValue(pmsj.work.items.Skill.LEVEL);
			int maxLevel = skillRef
					.getEffectValue(pmsj.work.items.Skill.MAX_LEVEL);
			// Requirement lines appear only while the skill is below its maximum level.
			if (skillLevel < maxLevel && responseData != null
					&& ownerRef != null) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("需要");
				buffer.append("等级：");
				// The "*2" marker is added when the required level exceeds the player's level from
				// PlayerData. The rank line below does the same against the owner's stat 6.
				if (responseData.getInt(0) > pmsj.work.items.PlayerData
						.getInstance().getLevel()) {
					buffer.append("*2");
				}
				buffer.append(responseData.getInt(0));
				skillText.addLine(buffer.toString());
				buffer.setLength(0);
				buffer.append("需要");
				buffer.append("类型");
				buffer.append("：");
				buffer.append(responseData.getString(1));
				skillText.addLine(buffer.toString());
				buffer.setLength(0);
				buffer.append("需要");
				buffer.append("品阶");
				buffer.append("：");
				if (responseData.getInt(2) > ownerRef
						.getStat((byte) 6)) {
					buffer.append("*2");
				}
				buffer.append(responseData.getInt(2));
				skillText.addLine(buffer.toString());
				buffer.setLength(0);
			}
			// Level 0 gets the first heading, levels between 1 and max get the second, and max
			// level gets none; the effect text in entry 3 follows in every case.
			if (skillLevel == 0) {
				skillText.addLine("技能效果：");
			} else if (skillLevel != maxLevel) {
				skillText.addLine("升级效果：");
			}
			skillText.addLine(responseData.getString(3));
			skillText.appendSpacer();
			break;
		}
	}

	@Override
	protected final void init() {
		skillText = (pmsj.work.widget.TextPanel) findWidget(9003);
		detailText = (pmsj.work.widget.TextPanel) findWidget(9002);
		setTitle("技能信息");
	}
}

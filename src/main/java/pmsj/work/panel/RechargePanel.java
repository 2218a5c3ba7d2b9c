/*
 * Drives a prepaid-card recharge form. init caches the text panels, builds the per-card-type
 * amount table and sends command 284, whose reply onPacket writes into the result panel;
 * selectCardType then sets the card type, title and prompts. Detaching the amount widget (400007)
 * pops the amounts allowed for the current type, and onMenuSelect turns the chosen label back into
 * an integer. Detaching the submit widget (400009) validates input and opens dialog 2 with a
 * summary; onConfirm for that dialog sends request 1511. cardType and amount are the state carried
 * through these steps.
 */
package pmsj.work.panel;

import core.util.ByteValue;
import core.util.IntValue;
import engine.util.PaintUtil;
import core.util.StringValue;
import pmsj.work.items.Blacklist;
import game.work.main.PacketBuilder;
import game.work.main.PacketHandler;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextEditor;
import pmsj.work.widget.TextPanel;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;

public final class RechargePanel extends Screen
{
	private TextPanel roleNameField;
	private TextPanel serialField;
	private TextPanel cardPasswordField;
	private TextPanel resultField;
	/**
	 * Amount chosen through onMenuSelect; 0 means none chosen and blocks submission.
	 */
	private int amount;
	/**
	 * Selects the row of amountOptionsByType, the title and prompts, and is sent as the first
	 * field of request 1511.
	 */
	private byte cardType;
	/**
	 * One row per card type index; a null row means the amount popup shows nothing for that type.
	 */
	private String[][] amountOptionsByType;
	/**
	 * The editors at 400004 and 400006 are read both at submit and again in onConfirm.
	 */
	private final int accountInputId;
	private final int passwordInputId;
	private final int amountPopupId;
	private final int amountLabelId;
	private final int submitButtonId;
	private final int resultId;
	private final int roleNameId;
	private final int serialInputId;
	private final int cardPasswordInputId;
	private final int resultFieldId;
	final byte confirmDialogId;
	private String[] amountOptions0;
	private String[] amountOptions1;
	private String[] amountOptions2;
	private String[] amountOptions3;
	private String[] amountOptions4;
	private String[] amountOptions5;
	private String[] amountOptions6;
	private String[] amountOptions7;
	private String[] amountOptions8;
	private String[] amountOptions9;
	private String[] amountOptions10;
	private String[] amountOptions11;

	public RechargePanel()
	{
		accountInputId = 400004;
		passwordInputId = 400006;
		amountPopupId = 400007;
		amountLabelId = 400008;
		submitButtonId = 400009;
		resultId = 400010;
		roleNameId = 400011;
		serialInputId = 400012;
		cardPasswordInputId = 400013;
		resultFieldId = 400014;
		// This 2 is the same value passed to createDialog and tested in onConfirm.
		confirmDialogId = 2;
		// Each array holds the amounts for one card type as bare numbers; onChildDetached appends
		// 元 to build the popup labels that onMenuSelect matches.
		amountOptions0 = new String[] { "10", "20", "30", "50", "100", "200", "300", "500" };
		amountOptions1 = new String[] { "10", "20", "30", "50", "100", "200", "300" };
		amountOptions2 = new String[] { "10", "20", "30", "50", "100", "200", "300" };
		amountOptions3 = new String[] { "5", "6", "10", "15", "30", "45", "50", "100" };
		amountOptions4 = new String[] { "5", "10", "15", "18", "20", "25", "30", "50", "60", "68", "100", "300", "468", "500" };
		amountOptions5 = new String[] { "5", "10", "15", "20", "30", "50", "60", "100" };
		amountOptions6 = new String[] { "10", "30", "50", "100" };
		amountOptions7 = new String[] { "3", "5", "6", "10", "15", "20", "30", "50" };
		amountOptions8 = new String[] { "15", "30", "50", "100" };
		amountOptions9 = new String[] { "5", "10", "15", "30", "40" };
		amountOptions10 = new String[] { "5", "6", "10", "15", "30", "50", "100" };
		amountOptions11 = new String[] { "10", "20", "30", "50", "100", "300", "500" };
	}

	@Override
	public final void onOpen()
	{
		// Only sets the tips text; cardType, amount and the fields are left as they are.
		WindowManager.getInstance()
				.setName(
						"*9温馨提示：_*91、充值前请确认该卡面额，选择后方可输入账号和密码。_*9_2、核准无误后，确认提交即可在游戏内获得所购仙晶。*9_3、充值如有疑问，请及时联系游戏客服帮助解决。");
	}

	@Override
	public final void onPacket(final PacketBuilder packetBuilder)
	{
		// Only short 0 of the packet is checked, and packets with any value other than 284 are
		// ignored.
		switch (packetBuilder.getShort(0))
		{
			// Reply to the 284 command sent from init. The result panel is reset, then handed
			// string 1 of the reply.
			case 284: {
				resultField.reset();
				resultField.addSplitLines(packetBuilder.getString(1));
			}
		}
	}

	/**
	 * Maps a popup label to its amount by exact match, so "68元" gives 68. Both "" and "0元" clear
	 * the amount; a label not listed leaves the previous amount unchanged but is still shown as
	 * the caption.
	 */
	@Override
	public final boolean onMenuSelect(String s)
	{
		if (s.equals(""))
		{
			amount = 0;
		}
		else if (s.equals("0元"))
		{
			amount = 0;
		}
		else if (s.equals("3元")) amount = 3;
		else if (s.equals("5元"))
		{
			amount = 5;
		}
		else if (s.equals("6元")) amount = 6;
		else if (s.equals("10元"))
		{
			amount = 10;
		}
		else if (s.equals("15元"))
		{
			amount = 15;
		}
		else if (s.equals("18元"))
		{
			amount = 18;
		}
		else if (s.equals("20元"))
		{
			amount = 20;
		}
		else if (s.equals("25元")) amount = 25;
		else if (s.equals("30元"))
		{
			amount = 30;
		}
		else if (s.equals("40元")) amount = 40;
		else if (s.equals("45元"))
		{
			amount = 45;
		}
		else if (s.equals("50元"))
		{
			amount = 50;
		}
		else if (s.equals("60元"))
		{
			amount = 60;
		}
		else if (s.equals("68元"))
		{
			amount = 68;
		}
		else if (s.equals("100元"))
		{
			amount = 100;
		}
		else if (s.equals("200元"))
		{
			amount = 200;
		}
		else if (s.equals("300元"))
		{
			amount = 300;
		}
		else if (s.equals("400元"))
		{
			amount = 400;
		}
		else if (s.equals("468元")) amount = 468;
		else if (s.equals("500元")) amount = 500;
		// The caption is the label exactly as selected, suffix included, and the method always
		// returns true.
		findWidget(amountLabelId).setCaption(String.valueOf(s));
		return true;
	}

	@Override
	protected final void onChildDetached(final Widget widget)
	{
		switch (widget.index)
		{
			case 400007: {
				// The popup opens only after init has built the table and only when the current
				// type's row is non-empty; otherwise detaching this widget does nothing.
				if (amountOptionsByType != null && amountOptionsByType[cardType] != null && amountOptionsByType[cardType].length > 0)
				{
					String[] options = amountOptionsByType[cardType];
					String[] labels = new String[options.length];
					// A byte index is enough because the longest row, type 4's, has 14 entries.
					for (byte i = 0; i < options.length; i++)
					{
						labels[i] = options[i] + "元";
					}
					WindowManager.getInstance().showStrings(labels, this);
				}
				break;
			}
			case 400009: {
				String s = ((TextEditor) findWidget(accountInputId)).getBuffer().toString();
				// The checks run account, password, amount, and each failure overwrites s1, so
				// only the last failing check is shown: an empty account with no amount chosen
				// reports the missing amount.
				String s1 = s != null && !s.equals("") ? null : "账号不能为空！";
				String s2 = ((TextEditor) findWidget(passwordInputId)).getBuffer().toString();
				if (s2 == null || s2.equals("")) s1 = "密码不能为空！";
				if (amount <= 0) s1 = "金额不能为空！";
				if (s1 != null)
				{
					WindowManager.getInstance().createLabel(s1);
				}
				else
				{
					StringBuffer buffer;
					// Passing null makes appendString return a buffer, which every later append in
					// this branch reuses.
					PaintUtil.appendString(buffer = PaintUtil.appendString((StringBuffer) null, "您充值的角色："), Blacklist.localPlayer.getName());
					PaintUtil.appendString(buffer, "_充值类型：");
					// Names follow the same type indices as selectCardType; a type with no branch
					// here adds nothing after the type heading.
					if (cardType == 0)
						PaintUtil.appendString(buffer, "神州行充值卡");
					else
						if (cardType == 2)
							PaintUtil.appendString(buffer, "联通卡充值");
						else
							if (cardType == 1)
								PaintUtil.appendString(buffer, "电信卡充值");
							else
								if (cardType == 3)
									PaintUtil.appendString(buffer, "盛大卡充值");
								else
									if (cardType == 4)
										PaintUtil.appendString(buffer, "征途卡充值");
									else
										if (cardType == 5)
											PaintUtil.appendString(buffer, "Q币充值");
										else
											if (cardType == 6)
												PaintUtil.appendString(buffer, "久游卡充值");
											else
												if (cardType == 7)
													PaintUtil.appendString(buffer, "网易卡充值");
												else
													if (cardType == 8)
														PaintUtil.appendString(buffer, "完美卡充值");
													else
														if (cardType == 9)
															PaintUtil.appendString(buffer, "搜狐卡充值");
														else
															if (cardType == 13)
																PaintUtil.appendString(buffer, "骏网一卡通充值");
															else
																if (cardType == 15) PaintUtil.appendString(buffer, "神州付充值");
					// With amount 50 the line reads 充值卡面额：50元, followed by the warning and
					// question.
					PaintUtil.appendString(buffer, "_充值卡面额：");
					PaintUtil.appendNumber(buffer, amount);
					PaintUtil.appendString(buffer, "元_*2选择卡面额要和购买的卡金额一致，否则导致卡作废或充值失败，您确定充值？");
					// Nothing is sent here; the request goes out only after the dialog is
					// confirmed.
					WindowManager.getInstance().createDialog(buffer.toString(), 2, this);
				}
			}
		}
	}

	@Override
	protected final void init()
	{
		roleNameField = (TextPanel) findWidget(roleNameId);
		roleNameField.addLine("*3" + Blacklist.localPlayer.getName());
		serialField = (TextPanel) findWidget(serialInputId);
		cardPasswordField = (TextPanel) findWidget(cardPasswordInputId);
		resultField = (TextPanel) findWidget(resultFieldId);
		resultField.addFlags(2);
		resultField.startScroll();
		// A fresh panel has amount 0, so the label starts as 0元. In the table built next,
		// positions 10 to 12 and 14 are null, so type 13 uses amountOptions10 and type 15 uses
		// amountOptions11.
		findWidget(amountLabelId).setCaption(String.valueOf(amount + "元"));
		// indexed by card type
		amountOptionsByType = new String[][] { amountOptions0, amountOptions1, amountOptions2, amountOptions3, amountOptions4, amountOptions5,
				amountOptions6, amountOptions7, amountOptions8, amountOptions9, null, null, null, amountOptions10, null, amountOptions11 };
		// This requests the 284 reply handled in onPacket.
		PacketHandler.sendCommand((short) 284, 0);
		this.fitToContent();
	}

	/**
	 * Call this after init, because it writes to the serial and card password panels. Amount
	 * is reset so that a value picked for another card type cannot be submitted, but the amount
	 * label keeps its old caption.
	 */
	public final void selectCardType(final byte b)
	{
		cardType = b;
		amount = 0;
		// Types without a case, such as 10 to 12 and 14, only change cardType and reset amount;
		// the title and prompts stay as they were.
		switch (cardType)
		{
			case 0: {
				this.setTitle("神州行卡充值");
				serialField.addLine("请输入神州行卡序列号：");
				cardPasswordField.addLine("请输入神州行卡密码：");
				break;
			}
			case 1: {
				this.setTitle("电信卡充值");
				serialField.addLine("请输入电信卡序列号：");
				cardPasswordField.addLine("请输入电信卡密码：");
				break;
			}
			case 2: {
				this.setTitle("联通卡充值");
				serialField.addLine("请输入联通卡序列号：");
				cardPasswordField.addLine("请输入联通卡卡密码：");
				break;
			}
			case 3: {
				this.setTitle("盛大卡充值");
				serialField.addLine("请输入盛大卡序列号：");
				cardPasswordField.addLine("请输入盛大卡密码：");
				break;
			}
			case 4: {
				this.setTitle("征途卡充值");
				serialField.addLine("请输入征途卡序列号：");
				cardPasswordField.addLine("请输入征途卡密码：");
				break;
			}
			case 5: {
				this.setTitle("Q币充值");
				serialField.addLine("请输入Q币卡序列号：");
				cardPasswordField.addLine("请输入Q币卡密码：");
				break;
			}
			case 6: {
				this.setTitle("久游卡充值");
				serialField.addLine("请输入久游卡序列号：");
				cardPasswordField.addLine("请输入久游卡密码：");
				break;
			}
			case 7: {
				this.setTitle("网易卡充值");
				serialField.addLine("请输入网易卡序列号：");
				cardPasswordField.addLine("请输入网易卡密码：");
				break;
			}
			case 8: {
				this.setTitle("完美卡充值");
				serialField.addLine("请输入完美卡序列号：");
				cardPasswordField.addLine("请输入完美卡密码：");
				break;
			}
			case 9: {
				this.setTitle("搜狐卡充值");
				serialField.addLine("请输入搜狐卡序列号：");
				cardPasswordField.addLine("请输入搜狐卡密码：");
				break;
			}
			case 13: {
				this.setTitle("骏网一卡通充值");
				serialField.addLine("请输入骏网卡序列号：");
				cardPasswordField.addLine("请输入骏网卡密码：");
				break;
			}
			case 15: {
				this.setTitle("神州付充值");
				serialField.addLine("请输入卡序列号：");
				cardPasswordField.addLine("请输入卡密码：");
				break;
			}
		}
	}

	/**
	 * Other dialog ids are ignored. The account and password texts are read again here, so the
	 * values sent are whatever the editors hold at confirmation, after a zero byte and zero int
	 * are appended to the four form fields.
	 */
	@Override
	public final void onConfirm(final int n)
	{
		if (n == 2)
		{
			PacketBuilder.sendSixRefs(1511, new ByteValue(cardType), new IntValue(amount), new StringValue(((TextEditor) findWidget(accountInputId))
					.getBuffer().toString()), new StringValue(((TextEditor) findWidget(passwordInputId)).getBuffer().toString()), new ByteValue(
					(byte) 0), new IntValue(0));
			game.work.main.GameCanvas.setWaiting(true, false);
			WindowManager.getInstance().closeWindow(400);
			WindowManager.getInstance().closeWindow(420);
		}
	}
}

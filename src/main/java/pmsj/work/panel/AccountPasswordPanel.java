/*
 * Builds and sends request 5005 from the form when the submit widget (index 114009) is detached,
 * with a field layout that depends on the mode returned by getValue. init caches the four editors
 * and registers labels and inputs as focusables. setValue then relabels or hides rows for the
 * chosen mode. onChildDetached checks the typed captions, calls GameController.startLogin, sends
 * the packet, starts the connection worker if none exists and sets the canvas waiting.
 */
package pmsj.work.panel;

import core.util.OutPacket;
import pmsj.work.data.Colors;
import game.work.main.Connection;
import game.work.main.GameController;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextEditor;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;

/**
 * Shared screen for registration (mode 0), password change (mode 1) and password recovery (mode
 * 2). init must run before setValue, because setValue uses the input fields that init
 * fetches.
 */
public final class AccountPasswordPanel extends Screen
{
	private TextEditor accountInput;
	private TextEditor oldPasswordInput;
	private TextEditor passwordInput;
	private TextEditor confirmInput;

	/**
	 * Indices looked up through findWidget; submitButtonId's value 114009 also appears as a
	 * literal case label in onChildDetached, so the two must change together.
	 */
	private final int accountLabelId;
	private final int passwordLabelId;
	private final int accountInputId;
	private final int passwordInputId;
	private final int submitButtonId;
	private final int confirmInputId;
	private final int confirmLabelId;
	private final int oldPasswordLabelId;
	private final int oldPasswordInputId;

	public AccountPasswordPanel()
	{
		accountLabelId = 114001;
		passwordLabelId = 114002;
		accountInputId = 114007;
		passwordInputId = 114008;
		submitButtonId = 114009;
		confirmInputId = 114011;
		confirmLabelId = 114012;
		oldPasswordLabelId = 114013;
		oldPasswordInputId = 114014;
	}

	/**
	 * Only the submit widget is handled and any other detached child is ignored. Each check
	 * returns with a label message at the first failure, so nothing is sent unless account, new
	 * password and confirmation are non-empty and the last two match.
	 */
	@Override
	protected final void onChildDetached(Widget widget)
	{
		switch (widget.index)
		{
			case 114009: {
				// Emptiness is judged by caption length alone, so a caption of only spaces counts
				// as filled.
				if (accountInput.getCaption().length() == 0 || passwordInput.getCaption().length() == 0 || confirmInput.getCaption().length() == 0)
				{
					WindowManager.getInstance().createLabel("请输入完整的信息");
					return;
				}

				// The old password is checked only in mode 1. In modes 0 and 2, setValue hides that
				// field.
				if (1 == getValue())
				{
					if (oldPasswordInput.getCaption().length() == 0)
					{
						WindowManager.getInstance().createLabel("请输入完整的信息");
						return;
					}
				}

				// In mode 2 these two fields hold the phone number, so a mismatch reports
				// differing phone numbers rather than passwords.
				if (!passwordInput.getCaption().equals(confirmInput.getCaption()))
				{
					if (2 == getValue()) WindowManager.getInstance().createLabel("两次输入的手机号码不一致");
					else
						WindowManager.getInstance().createLabel("两次输入的密码不一致");
					return;
				}

				// This runs in every mode before the request is built; in mode 2 the second
				// argument is the phone number typed into the password field.
				GameController.startLogin(false, null, accountInput.getCaption(), passwordInput.getCaption());
				// request 5005; the byte after it selects change password (1), register (0) or recover (3)
				if (1 == getValue())
				{
					OutPacket packet;
					(packet = new OutPacket()).begin(5005);
					// Mode 1 layout: sub-command byte, account, old password, new password, client
					// code, then the two fixed values.
					packet.writeByte(1);
					packet.writeString(accountInput.getCaption());
					packet.writeString(oldPasswordInput.getCaption());
					packet.writeString(passwordInput.getCaption());
					packet.writeShort(Colors.clientCode);
					packet.writeByte(53);
					packet.writeShort(1406);
					Connection.send(packet.toBytes());
				}
				else
					if (getValue() == 0)
					{
						OutPacket packet;
						(packet = new OutPacket()).begin(5005);
						// Unlike mode 1, an empty string takes the old password's place, and the
						// channel int plus another empty string follow the fixed values.
						packet.writeByte(0);
						packet.writeString(accountInput.getCaption());
						packet.writeString(passwordInput.getCaption());
						packet.writeString("");
						packet.writeShort(Colors.clientCode);
						packet.writeByte(53);
						packet.writeShort(1406);
						packet.writeInt(Colors.channel);
						packet.writeString("");
						Connection.send(packet.toBytes());
						final MainMenuPage windowById;
						// After a registration request, window 310, if found, receives the new
						// account and password; the cast requires that window to be a
						// MainMenuPage.
						if ((windowById = (MainMenuPage) WindowManager.getInstance().findById(310)) != null) windowById.setCredentials(accountInput.getCaption(), passwordInput.getCaption());
					}
					else
						if (2 == getValue())
						{
							OutPacket packet;
							(packet = new OutPacket()).begin(5005);
							// Mode 2 puts the client code and fixed values before the account and
							// phone strings, the reverse of the order in modes 0 and 1.
							packet.writeByte(3);
							packet.writeShort(Colors.clientCode);
							packet.writeByte(53);
							packet.writeShort(1406);
							packet.writeString(accountInput.getCaption());
							packet.writeString(passwordInput.getCaption());
							Connection.send(packet.toBytes());
						}
				// start is called only when worker is null.
				if (Connection.instance.worker == null) Connection.instance.start();
				// A mode other than 0, 1 or 2 sends no packet but still reaches these two lines.
				game.work.main.GameCanvas.setWaiting(true, false);
				return;
			}
		}
	}

	/**
	 * Focus order is the registration order: account, old password, new password, confirmation,
	 * each label before its input, then the submit button.
	 */
	@Override
	protected final void init()
	{
		findWidget(accountLabelId).addFlags(8388608);
		findWidget(passwordLabelId).addFlags(8388608);
		findWidget(confirmLabelId).addFlags(8388608);
		findWidget(oldPasswordLabelId).addFlags(8388608);
		accountInput = (TextEditor) findWidget(accountInputId);
		passwordInput = (TextEditor) findWidget(passwordInputId);
		confirmInput = (TextEditor) findWidget(confirmInputId);
		oldPasswordInput = (TextEditor) findWidget(oldPasswordInputId);
		this.addFocusable(findWidget(accountLabelId));
		this.addFocusable(accountInput);
		this.addFocusable(findWidget(oldPasswordLabelId));
		this.addFocusable(oldPasswordInput);
		this.addFocusable(findWidget(passwordLabelId));
		this.addFocusable(passwordInput);
		this.addFocusable(findWidget(confirmLabelId));
		this.addFocusable(confirmInput);
		this.addFocusable(findWidget(submitButtonId));
	}

	/**
	 * Mode 1 keeps the designed captions and only sets the title; modes 0 and 2 hide the
	 * old-password row, and mode 2 also switches both lower editors to mode 2 and relabels them
	 * for the phone number. Any other value only stores the value and relayouts.
	 */
	@Override
	public final void setValue(final int value)
	{
		// The base mode is set first so that getValue() in onChildDetached sees the new value.
		super.setValue(value);
		switch (value)
		{
			case 0: {
				findWidget(oldPasswordLabelId).setVisible(false);
				oldPasswordInput.setVisible(false);
				findWidget(passwordLabelId).setCaption("密码(4-13位数字或字母)：");
				findWidget(confirmLabelId).setCaption("请再次输入密码：");
				this.setTitle("账号注册");
				break;
			}
			case 1: {
				this.setTitle("修改密码");
				break;
			}
			case 2: {
				findWidget(oldPasswordLabelId).setVisible(false);
				oldPasswordInput.setVisible(false);
				findWidget(accountLabelId).setCaption("请输入要取回密码的账号");
				accountInput.setTitle("请输入要取回密码的账号");
				findWidget(passwordLabelId).setCaption("请输入注册的手机号码");
				passwordInput.setTitle("请输入注册的手机号码");
				passwordInput.setMode(2);
				findWidget(confirmLabelId).setCaption("请再次输入注册的手机号码");
				confirmInput.setTitle("请再次输入注册的手机号码");
				confirmInput.setMode(2);
				this.setTitle("取回密码");
				break;
			}
		}
		// Runs for every value, after the captions and visibility above have changed.
		this.relayoutItems();
	}
}

package pmsj.work.panel;

import core.net.OutPacket;
import pmsj.work.data.Colors;
import game.work.main.GameController;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextEditor;
import pmsj.work.widget.WindowManager;
import pmsj.work.widget.Widget;

/**
 * Shared screen for registration (mode 0), password change (mode 1) and password recovery (mode
 * 2). setupView must run before setMode, because setMode uses the input fields that setupView
 * fetches.
 */
public final class AccountPasswordPanel extends Screen
{
	private TextEditor accountInput;
	private TextEditor oldPasswordInput;
	private TextEditor passwordInput;
	private TextEditor confirmInput;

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

	@Override
	protected final void handleEvent(Widget widget)
	{
		switch (widget.index)
		{
			// This literal must match submitButtonId, which is 114009. Changing the id in only one
			// place makes the button do nothing.
			case 114009: {
				if (accountInput.getText().length() == 0 || passwordInput.getText().length() == 0 || confirmInput.getText().length() == 0)
				{
					WindowManager.getInstance().createLabel("请输入完整的信息");
					return;
				}

				// The old password is checked only in mode 1. In modes 0 and 2, setMode hides that
				// field.
				if (1 == getMode())
				{
					if (oldPasswordInput.getText().length() == 0)
					{
						WindowManager.getInstance().createLabel("请输入完整的信息");
						return;
					}
				}

				if (!passwordInput.getText().equals(confirmInput.getText()))
				{
					// In mode 2 the password and confirm fields hold a phone number, so the
					// mismatch message names the number instead.
					if (2 == getMode()) WindowManager.getInstance().createLabel("两次输入的手机号码不一致");
					else
						WindowManager.getInstance().createLabel("两次输入的密码不一致");
					return;
				}

				// This runs before any 5005 packet is built, in every mode.
				GameController.startLogin(false, null, accountInput.getText(), passwordInput.getText());
				// request 5005; the byte after it selects change password (1), register (0) or recover (3)
				if (1 == getMode())
				{
					OutPacket packet;
					(packet = new OutPacket()).writeInt(5005);
					packet.writeByte(1);
					packet.writeString(accountInput.getText());
					packet.writeString(oldPasswordInput.getText());
					packet.writeString(passwordInput.getText());
					packet.writeShort(Colors.gameId);
					packet.writeByte(53);
					packet.writeShort(1406);
					Connection.send(packet.build());
				}
				else
					if (getMode() == 0)
					{
						OutPacket packet;
						(packet = new OutPacket()).writeInt(5005);
						packet.writeByte(0);
						packet.writeString(accountInput.getText());
						packet.writeString(passwordInput.getText());
						packet.writeString("");
						packet.writeShort(Colors.gameId);
						packet.writeByte(53);
						packet.writeShort(1406);
						packet.writeInt(game.work.main.MainScreen.getInstance().channelId);
						packet.writeString("");
						Connection.send(packet.build());
						final MainMenuPage windowById;
						// Only registration passes the new credentials on, and only when window
						// 310 is open.
						if ((windowById = (MainMenuPage) WindowManager.getInstance().getWindowById(310)) != null) windowById.setCredentials(accountInput.getText(), passwordInput.getText());
					}
					else
						if (2 == getMode())
						{
							OutPacket packet;
							(packet = new OutPacket()).writeInt(5005);
							// Mode 2 writes the game id and the two fixed values before its
							// strings. Modes 0 and 1 write their strings first. Fields are
							// positional, so keep each order as written.
							packet.writeByte(3);
							packet.writeShort(Colors.gameId);
							packet.writeByte(53);
							packet.writeShort(1406);
							packet.writeString(accountInput.getText());
							packet.writeString(passwordInput.getText());
							Connection.send(packet.build());
						}
				// The worker is started only if it is not already running. The waiting screen then
				// shows after every accepted submit.
				if (!Connection.worker.isRunning()) Connection.worker.start();
				game.work.main.MainScreen.showWaiting();
				return;
			}
		}
	}

	@Override
	protected final void setupView()
	{
		getWidget(accountLabelId).addFlags(8388608);
		getWidget(passwordLabelId).addFlags(8388608);
		getWidget(confirmLabelId).addFlags(8388608);
		getWidget(oldPasswordLabelId).addFlags(8388608);
		accountInput = (TextEditor) getWidget(accountInputId);
		passwordInput = (TextEditor) getWidget(passwordInputId);
		confirmInput = (TextEditor) getWidget(confirmInputId);
		oldPasswordInput = (TextEditor) getWidget(oldPasswordInputId);
		this.addFocusable(getWidget(accountLabelId));
		this.addFocusable(accountInput);
		this.addFocusable(getWidget(oldPasswordLabelId));
		this.addFocusable(oldPasswordInput);
		this.addFocusable(getWidget(passwordLabelId));
		this.addFocusable(passwordInput);
		this.addFocusable(getWidget(confirmLabelId));
		this.addFocusable(confirmInput);
		this.addFocusable(getWidget(submitButtonId));
	}

	@Override
	public final void setMode(final int value)
	{
		// The base mode is set first so that getMode() in handleEvent sees the new value.
		super.setMode(value);
		// Mode 1 keeps the layout as built. Other values change nothing but still relayout.
		switch (value)
		{
			case 0: {
				getWidget(oldPasswordLabelId).setVisible(false);
				oldPasswordInput.setVisible(false);
				getWidget(passwordLabelId).setCaption("密码(4-13位数字或字母)：");
				getWidget(confirmLabelId).setCaption("请再次输入密码：");
				this.setTitle("账号注册");
				break;
			}
			case 1: {
				this.setTitle("修改密码");
				break;
			}
			case 2: {
				getWidget(oldPasswordLabelId).setVisible(false);
				oldPasswordInput.setVisible(false);
				getWidget(accountLabelId).setCaption("请输入要取回密码的账号");
				accountInput.setTitle("请输入要取回密码的账号");
				getWidget(passwordLabelId).setCaption("请输入注册的手机号码");
				passwordInput.setTitle("请输入注册的手机号码");
				passwordInput.setMode(2);
				getWidget(confirmLabelId).setCaption("请再次输入注册的手机号码");
				confirmInput.setTitle("请再次输入注册的手机号码");
				confirmInput.setMode(2);
				this.setTitle("取回密码");
				break;
			}
		}
		// This must run after the visibility and caption changes above.
		this.relayoutItems();
	}
}

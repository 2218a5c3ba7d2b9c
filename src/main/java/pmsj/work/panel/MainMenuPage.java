/*
 * Runs the main menu: init binds seven buttons plus a title by widget id, gives them shared frame
 * sprites and pending icons, and adds a login panel as a hidden child. `onChildDetached`
 * dispatches button presses: showing the login panel, logging in with saved credentials, opening
 * dialogs whose option numbers come back through `onConfirm`, or showing the CMNET/CMWAP menu
 * answered by `onMenuSelect`. The enter-game button resets the connection and dispatcher counters
 * and sends a packet. `findFocusable` and `onBackKey` switch between the login panel and the
 * buttons. `paint` lazily loads four corner images around the screen centre and draws status,
 * title, version and connection-type icons over the children.
 */
package pmsj.work.panel;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.graphics.Icon;
import core.util.OutPacket;
import engine.util.PaintUtil;
import engine.util.SessionState;
import core.util.Storage;
import pmsj.work.data.Colors;
import pmsj.work.data.ImageCache;
import pmsj.work.data.Sprite;
import game.work.main.Connection;
import game.work.main.Dispatcher;
import game.work.main.GameCanvas;
import game.work.main.GameController;
import game.work.main.MyMidlet;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.NumberItem;
import pmsj.work.widget.Screen;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/**
 * Main menu screen. Buttons are looked up by widget id in initialize, and the login panel is
 * added as a hidden child. While that panel is visible, the menu buttons are hidden.
 */
public final class MainMenuPage extends Screen
{
	private LoginScreen loginPanel;
	private ItemSlot titleLabel;

	/**
	 * 使用已保存账号登录 按钮
	 */
	private ItemSlot loginButton;

	/**
	 * 开始 按钮 (打开登录面板)
	 */
	private ItemSlot startButton;

	/**
	 * 充值 按钮
	 */
	private ItemSlot rechargeButton;

	/**
	 * 论坛 按钮
	 */
	private ItemSlot forumButton;

	/**
	 * 连接类型 按钮
	 */
	private ItemSlot serverButton;

	/**
	 * 进入游戏 按钮
	 */
	private ItemSlot enterGameButton;

	/**
	 * 退出 按钮
	 */
	private ItemSlot exitButton;

	/**
	 * 操作 按钮 button
	 */
	private ItemSlot operateButton;

	/**
	 * 返回 按钮
	 */
	private ItemSlot backButton;

	/**
	 * 状态图 
	 */
	private Image statusImage;
	
	private Image onlineImage;
	
	private Image offlineImage;
	
	/**
	 *四个角的图 
	 */
	private Image topLeftImage;
	private Image topRightImage;
	private Image bottomLeftImage;
	private Image bottomRightImage;
	
	private final int titleButtonId = 0x4baf9;
	
	private final int startButtonId = 0x4bafa;
	
	private final int loginButtonId = 0x4bafb;
	
	private final int rechargeButtonId = 0x4bafc;
	
	private final int forumButtonId = 0x4bafd;
	
	private final int serverButtonId = 0x4bafe;
	
	private final int enterGameButtonId = 0x4baff;
	
	private final int exitButtonId = 0x4bb00;
	
	/**
	 * All four icons are frames 0 to 3 of one sheet: version corner icon, settings icon, then the
	 * CMNET and CMWAP connection icons, of which `paint` draws one by `Dispatcher.useCmnet`.
	 */
	private Sprite topLeftIcon = new Sprite(2034020, 0);
	
	private Sprite settingsIcon = new Sprite(2034020, 1);
	
	private Sprite cmnetIcon = new Sprite(2034020, 2);
	
	private Sprite cmwapIcon = new Sprite(2034020, 3);

	/**
	 * 版本 字符串对象 e.g "1.4.06"
	 */
	private NumberItem versionLabel = new NumberItem(80, 20, 2030820);
	
	/**
	 * 主菜单文字图标
	 */
	private Icon titleText = Icon.load(80300, false);

	/**
	 * 输入 的 账户
	 */
	private String accountName = "";
	
	/**
	 * 输入 的 密码
	 */
	private String accountPassword = "";

	/**
	 * This normal/pressed pair is given to every menu button in init and to both soft-key frames.
	 */
	private Sprite normalButtonImage = new Sprite(2020926,0);

	private Sprite pressedButtonImage = new Sprite(2020826,0);

	/**
	 * 按钮 的高度
	 */
	private final byte buttonBarHeight = 26;

	/**
	 * 字符 缓存器
	 */
	private StringBuffer pathBuffer = new StringBuffer();

	public MainMenuPage()
	{
	}

	/**
	 * 设置 按钮 是否可显示
	 * @param enabled
	 */
	private void setButtonsEnabled(boolean enabled)
	{
		// Affects the seven action buttons only; the title label stays visible.
		loginButton.setVisible(enabled);
		startButton.setVisible(enabled);
		rechargeButton.setVisible(enabled);
		forumButton.setVisible(enabled);
		serverButton.setVisible(enabled);
		enterGameButton.setVisible(enabled);
		exitButton.setVisible(enabled);
		
	}

	/**
	 * 使用已保存的账号密码登录
	 */
	public static void loginWithSavedAccount()
	{
		// The saved value is split on "|" into account and password; a missing or empty value goes
		// to `Dispatcher.start` with a "no saved account" message instead of logging in.
		String storedAccount = Storage.load("KEY_ACCOUNT");
		if (storedAccount != null && storedAccount.length() > 0)
		{
			String[] parts = PaintUtil.split(storedAccount, "|");
			// The login screen is opened before the login starts.
			Dispatcher.openScreen(Dispatcher.screenLogin);
			GameController.getInstance();
			GameController.startLogin(true, null, parts[0].toString(), parts[1].toString());
		} else
		{
			Dispatcher.start("未保存账号密码或未登录游戏");
		}
	}

	private static boolean isLoginInfoMissing()
	{
		// True when either the account or the login server is missing; init uses it to pick the
		// login button icon and the login press uses it to open window 114 instead.
		return Storage.load("KEY_ACCOUNT") == null || Storage.load("KEY_LOGIN_SERVER") == null;
	}

	/**
	 * 更新 版本 字符串对象 显示
	 */
	private void updateVersionLabel()
	{
		// Builds "1.4.06", then places the label just right of the corner icon, vertically centred
		// on it: an icon 24 high and a label 20 high give y = 2.
		StringBuffer buffer = new StringBuffer()
			.append(1).append(".").append(4)
			.append(".").append(0).append(6);

		versionLabel.setText(buffer.toString());
		versionLabel.moveTo(topLeftIcon.getWidth() + 2, (topLeftIcon.getHeight() - versionLabel.height) / 2);
	}

	/**
	 * A stored "1" selects CMNET and any other non-empty value CMWAP; a missing or empty value
	 * leaves `useCmnet` as it is, and exceptions are swallowed.
	 */
	private static void loadConnectType()
	{
		try
		{
			String storedType = Storage.load("KEY_CONNECT_TYPE");
			if (storedType != null && storedType.length() > 0)
				Dispatcher.useCmnet = storedType.equals("1");
		} catch (Exception e)
		{
		}
	}

	public final void setCredentials(String newAccount, String newPassword) 
	{
		// Kept until `submitLogin` copies them into the login panel.
		accountName = newAccount;
		accountPassword = newPassword;
	}

	@Override
	public final void paintSoftKeys(Graphics g, int mousepressedx, int mousepressedy)
	{
		// Both soft-key frames are created on first paint, sized from `backLabelWidth`.
		if (operateButton == null)
		{
			operateButton = new ItemSlot("操作", backLabelWidth + 10, Colors.lineHeight);
			operateButton.setIcons(normalButtonImage, pressedButtonImage);
		}
		
		int y = GameCanvas.screenHeight - buttonBarHeight;
		
		// A press counts only at or below the top of the 26-pixel bar and within 45 pixels of the
		// left edge; -1 means no press, and a counted press shifts the frame by 2.
		int offset = (mousepressedx != -1 && mousepressedx < 45 && mousepressedy >= y) ? 2 : 0;
		
		operateButton.drawFrame(g, 2, y, backLabelWidth + 10, Colors.lineHeight, (byte) offset);
		
		PaintUtil.drawText(g, "操作", 7, y + (buttonBarHeight - Colors.lineHeight) / 2, 0xf8f8a0);
		if (backButton == null)
		{
			backButton = new ItemSlot("返回", backLabelWidth + 10, Colors.lineHeight);
			backButton.setIcons(normalButtonImage, pressedButtonImage);
		}
		// For example, screen width 240 and backLabelWidth 40 give x = 193. The frame is drawn 5px
		// further left.
		int x = (GameCanvas.screenWidth - backLabelWidth) - 8 + 1;
		 offset = (mousepressedx != -1 && mousepressedx >= GameCanvas.screenWidth - 45 && mousepressedy >= y) ? 2 : 0;
		backButton.drawFrame(g, x -5, y, backLabelWidth + 10, Colors.lineHeight, (byte) offset);
		PaintUtil.drawText(g, "返回", x, y + (buttonBarHeight - Colors.lineHeight) / 2, 0xf8f8a0);
		
	}

	@Override
	public final boolean onMenuSelect(String option)
	{
		// The choice is saved as "0" or "1" and the dispatcher is reset; `loadConnectType` then
		// reads back the saved value, which for any other option leaves the current setting
		// unchanged.
		if (option.equals("CMWAP"))
		{
			Dispatcher.useCmnet = false;
			Storage.save("KEY_CONNECT_TYPE", "0");
			Dispatcher.getInstance().reset();
		} else if (option.equals("CMNET"))
		{
			Dispatcher.useCmnet = true;
			Storage.save("KEY_CONNECT_TYPE", "1");
			Dispatcher.getInstance().reset();
		}
		loadConnectType();
		return true;
	}

	public final void fillLoginPanel(String username, String password)
	{
		// Fills the panel directly, whereas `setCredentials` only stores values for `submitLogin`.
		loginPanel.setCredentials(username, password);
	}

	@Override
	public final void paint(Graphics g, int pressedx, int pressedy) 
	{
		// Corner images are loaded on first paint and kept; one shared buffer is cleared with
		// `setLength(0)` before each path.
		if (pathBuffer == null) {
			pathBuffer = new StringBuffer();
		}
		if (topLeftImage == null) {
			pathBuffer.setLength(0);
			pathBuffer.append(Colors.resourcePaths[0]);
			pathBuffer.append("6060000.png");
			topLeftImage = ImageCache.load(pathBuffer.toString());
		}
		// The four images form a 2x2 block meeting at the screen centre: on 240x320 with a 100x80
		// top-left image, x = 20 and y = 80, and the right column starts at x = 120.
		int x = (GameCanvas.screenWidth>>1) - topLeftImage.bitmap.getWidth();
		int y = (GameCanvas.screenHeight>>1) - topLeftImage.bitmap.getHeight();
		g.drawImage(topLeftImage, x, y);
		
		if (topRightImage == null) {
			pathBuffer.setLength(0);
			pathBuffer.append(Colors.resourcePaths[0]);
			pathBuffer.append("6070000.png");
			topRightImage = ImageCache.load(pathBuffer.toString());
		}
		g.drawImage(topRightImage, GameCanvas.screenWidth>>1, y);
		if (bottomLeftImage == null) {
			pathBuffer.setLength(0);
			pathBuffer.append(Colors.resourcePaths[0]);
			pathBuffer.append("6080000.png");
			bottomLeftImage = ImageCache.load(pathBuffer.toString());
		}
		g.drawImage(bottomLeftImage, x, GameCanvas.screenHeight>>1);
		if (bottomRightImage == null) {
			pathBuffer.setLength(0);
			pathBuffer.append(Colors.resourcePaths[0]);
			pathBuffer.append("6090000.png");
			bottomRightImage = ImageCache.load(pathBuffer.toString());
		}
		g.drawImage(bottomRightImage, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1);

		// The status image follows login panel visibility. Either image stays null if its asset
		// failed to open in initialize, hence the null check.
		if (this.loginPanel.isVisible()) {
			statusImage = onlineImage;
		} else {
			statusImage = offlineImage;
		}
		
		if (statusImage != null) {
			// Centred horizontally, 20 pixels above the start button.
			g.drawImage(statusImage, (GameCanvas.screenWidth - statusImage.bitmap.getWidth()) / 2, startButton.posY - 20);
		}
		// Children are painted first, so the title and corner icons are drawn over them.
		super.paint(g, pressedx, pressedy);
		
		this.titleText.draw(width / 2, this.titleLabel.getMidY(), g);
		
		//左上角 图标
		this.topLeftIcon.draw(g, 0, 0);
		
		//左上角 版本 字符串对象 显示
		this.versionLabel.paint(g, -1, -1);
		
		// The settings icon sits 2 pixels left of the connection icon; both connection icons are
		// placed using `cmnetIcon`'s width.
		this.settingsIcon.draw(g, GameCanvas.screenWidth - this.settingsIcon.getWidth() - this.cmnetIcon.getWidth() - 2, 0);
		
		//右上角 连接类型图标
		if (Dispatcher.useCmnet)
		{
			this.cmnetIcon.draw(g, GameCanvas.screenWidth - this.cmnetIcon.getWidth(), 0);
		}
		else
		{
			this.cmwapIcon.draw(g, GameCanvas.screenWidth - this.cmnetIcon.getWidth(), 0);
		}
	}

	@Override
	protected final void onChildDetached(Widget widget)
	{

		// Cases use the same values as the button id fields bound in init.
		switch (widget.index)
		{
		case 0x4bafa:
			findFocusable();
			break;

		case 0x4bafb:
			if (isLoginInfoMissing())
			{
				// Without saved account and server, window 114 is opened with value 0 instead of
				// logging in.
				WindowManager.getInstance().getOrCreateWindow(114).setValue(0);
				break;
			}
			loginWithSavedAccount();
			break;

		case 0x4bafc:
			// Dialog numbers 3, 2 and 0 here are the options handled in `onConfirm`.
			WindowManager.getInstance().createDialog("打开充值网站将会切换出游戏, 是否打开充值网站？",
					3, this);
			break;

		case 0x4bafd:
			WindowManager.getInstance().createDialog("确定退出游戏并打开论坛？", 2,
					this);
			break;

		case 0x4bafe:
			String[] menus =
			{ "CMNET", "CMWAP" };
			WindowManager.getInstance().showStrings(menus, this);
			break;

		case 0x4baff:
			// Closes and clears the connection, resets dispatcher state and send/receive counters,
			// sets the delay for the current connection type, then hands a packet carrying 1406,
			// 53 and the channel to `Connection.send` before starting the connection.
			GameCanvas.setWaiting(false, true);
			Connection.instance.close();
			Connection.instance.clear();
			Dispatcher.status = 0;
			Dispatcher.connected = false;
			Connection.instance.delay = Dispatcher.getDelay(Dispatcher.useCmnet);
			SessionState.sentCount = 0;
			SessionState.receivedCount = 0;
			OutPacket packet = new OutPacket();
			packet.begin(1504);
			packet.writeInt(1406);
			packet.writeByte(53);
			packet.writeInt(Colors.channel);
			Connection.send(packet.toBytes());
			Connection.instance.start();
			break;

		case 0x4bb00:
			WindowManager.getInstance().createDialog("退出游戏", 0, this);
			break;

		default:
			break;
		}
	}

	@Override
	protected final void init()
	{
		// Every button gets frame images and a pending icon from sheet 0x1f1324; the login icon is
		// frame 7 or 1 by saved login info, and recharge is frame 11 or 2 by channel range 70 to
		// 119.
		startButton = (ItemSlot) findWidget(0x4bafa);
		startButton.setIcons(normalButtonImage, pressedButtonImage);
		startButton.setPendingIcon(new Sprite(0x1f1324, 0));
		loginButton = (ItemSlot) findWidget(0x4bafb);
		loginButton.setIcons(normalButtonImage, pressedButtonImage);
		if (isLoginInfoMissing())
			loginButton.setPendingIcon(new Sprite(0x1f1324, 7));
		else   
			loginButton.setPendingIcon(new Sprite(0x1f1324, 1));
		rechargeButton = (ItemSlot) findWidget(0x4bafc);
		rechargeButton.setIcons(normalButtonImage, pressedButtonImage);
		if (Colors.channel >= 70 && Colors.channel <= 119)
			rechargeButton.setPendingIcon(new Sprite(0x1f1324, 11));
		else
			rechargeButton.setPendingIcon(new Sprite(0x1f1324, 2));
		forumButton = (ItemSlot) findWidget(0x4bafd);
		forumButton.setIcons(normalButtonImage, pressedButtonImage);
		forumButton.setPendingIcon(new Sprite(0x1f1324, 3));
		serverButton = (ItemSlot) findWidget(0x4bafe);
		serverButton.setIcons(normalButtonImage, pressedButtonImage);
		serverButton.setPendingIcon(new Sprite(0x1f1324, 4));
		enterGameButton = (ItemSlot) findWidget(0x4baff);
		enterGameButton.setIcons(normalButtonImage, pressedButtonImage);
		enterGameButton.setPendingIcon(new Sprite(0x1f1324, 5));
		exitButton = (ItemSlot) findWidget(0x4bb00);
		exitButton.setIcons(normalButtonImage, pressedButtonImage);
		exitButton.setPendingIcon(new Sprite(0x1f1324, 6));
		updateVersionLabel();
		loadConnectType();
		WindowManager.getInstance();
		// The login panel is created from window 2, flagged 8 like this page, registered as a
		// child and hidden until `findFocusable` shows it.
		loginPanel = (LoginScreen) WindowManager.createWindow(2);
		loginPanel.loadLayout(2);
		loginPanel.addFlag((byte)8);
		registerChild(loginPanel);
		loginPanel.setVisible(false);
		addFlag((byte) 8);
		updateVersionLabel();
		
		this.titleLabel = (ItemSlot) this.findWidget(0x4baf9);
		this.titleLabel.setPendingIcon(new Sprite(6010000));
		
		// This local buffer is separate from the field that `paint` uses.
		StringBuffer pathBuffer = new StringBuffer();
		pathBuffer.setLength(0);
        StringBuffer append = pathBuffer.append(Colors.resourcePaths[0]).append("8070000.png");
        try {
        	InputStream in = GameCanvas.getInstance().getContext().getResources().getAssets().open(append.toString());
        	try {
        		// An IOException leaves the image null, which `paint` checks before drawing.
        		this.onlineImage = Image.createImage(in);
        	} finally {
        		in.close();
        	}
        }
        catch (IOException ex) {}
        StringBuffer pathBuffer1 = new StringBuffer();
        pathBuffer1.setLength(0);
        StringBuffer append1 = pathBuffer1.append(Colors.resourcePaths[0]).append("8060000.png");
        try {
        	InputStream in1 = GameCanvas.getInstance().getContext().getResources().getAssets().open(append1.toString());
        	try {
        		this.offlineImage = Image.createImage(in1);
        	} finally {
        		in1.close();
        	}
        }
        catch (IOException ex2) {}
		
	}

	@Override
	public final void onConfirm(int option)
	{
		// 0 exits, 1 opens the pending URL and exits, 2 opens the forum then exits, and 3
		// recharges: channels 70 to 119 open window 114 with value 2, others open a pay page
		// carrying the channel and client type 53.
		if (option == 0)
		{
			GameCanvas.destroy();
			MyMidlet.instance.exitGame();
		} else if (1 == option)
		{
			MyMidlet.instance.openPendingUrlAndExit();
		} else if (2 == option)
		{
			MyMidlet.instance.openUrl(Colors.forumUrl);
			MyMidlet.instance.exitGame();
		} else if (3 == option)
		{
			if (Colors.channel >= 70 && Colors.channel <= 119)
				WindowManager.getInstance().getOrCreateWindow(114).setValue(
						2);
			else
				MyMidlet.instance.openUrl((new StringBuilder())
						.append("http://wap.shop.example/pay/wappay.php?channel=")
						.append((int) Colors.channel)
						.append("&clientType=").append(53).toString());
		}
	}

	@Override
	protected final void onBackKey()
	{
		// With the login panel showing, back restores the buttons, focuses the start button and
		// hides the panel; otherwise it asks to exit through option 0.
		if (loginPanel != null && loginPanel.isVisible())
		{
			setButtonsEnabled(true);
			selectById(0x4bafa);
			loginPanel.setVisible(false);
		} else
		{
			WindowManager.getInstance().createDialog("*2退出游戏", 0,
					this);
		}
	}

	/**
	 * The opposite of the back key path: clears pending login-screen state, shows and focuses the
	 * login panel, then hides the buttons.
	 */
	public final void findFocusable()
	{
		Dispatcher.clearPending(Dispatcher.screenLogin);
		loginPanel.setVisible(true);
		selectById(loginPanel.index);
		setButtonsEnabled(false);
	}

	public final void submitLogin()
	{
		// Does nothing unless the login panel is showing; it passes the stored account and
		// password and selects widget 0x7d6 in the panel.
		if (loginPanel != null && loginPanel.isVisible())
		{
			loginPanel.setCredentials(accountName, accountPassword);
			loginPanel.selectById(0x7d6);
		}
	}

	@Override
	protected final void layoutAll()
	{
		super.layoutAll();
		// After base layout, layout stops on a 360x360 screen, when the page is as wide as the
		// screen, or for a 320x240 page.
		if (GameCanvas.screenHeight == 360 && GameCanvas.screenWidth == 360
				|| GameCanvas.screenWidth == width
				|| width == 320 && height == 240)
			return;
		
		loginButton.posX = (short) ((GameCanvas.screenWidth - loginButton.width) / 2);
		startButton.posX = (short) ((GameCanvas.screenWidth - startButton.width) / 2);
		rechargeButton.posX = (short) ((GameCanvas.screenWidth - rechargeButton.width) / 2);
		forumButton.posX = (short) ((GameCanvas.screenWidth - forumButton.width) / 2);
		serverButton.posX = (short) ((GameCanvas.screenWidth - serverButton.width) / 2);
		enterGameButton.posX = (short) ((GameCanvas.screenWidth - enterGameButton.width) / 2);
		exitButton.posX = (short) ((GameCanvas.screenWidth - exitButton.width) / 2);
		// Subtraction binds before the shift, so a 240-wide screen and a 200-wide panel at posX 0
		// give a shift of 20.
		int x = (GameCanvas.screenWidth - loginPanel.width >> 1) - loginPanel.posX;
		loginPanel.shiftX(x);
		
	}
}

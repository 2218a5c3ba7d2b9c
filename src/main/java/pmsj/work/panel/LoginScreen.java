/*
 * Builds and runs the login screen. init finds the child widgets by id, restores the saved
 * account, password and remember flags from Storage, and focuses the first field still to fill.
 * onChildDetached handles user actions: it checks the input and hands it to a server picker window
 * and GameController.startLogin, switches the two remember flags, or opens other windows by
 * number. accountChecked and passwordChecked are the shared state: findFocusable redraws both
 * toggles from them, and the toggle cases keep them linked. paintSoftKeys and paint draw the
 * bottom soft keys and the focus cursor above the children.
 */
package pmsj.work.panel;

import javax.microedition.lcdui.Graphics;
import engine.util.PaintUtil;
import core.util.Storage;
import pmsj.work.data.Colors;
import pmsj.work.data.Sprite;
import game.work.main.LoginInfo;
import game.work.main.Dispatcher;
import game.work.main.GameController;
import game.work.main.GameCanvas;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.TextEditor;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class LoginScreen extends Screen
{
    private TextEditor accountField;
    private TextEditor passwordField;
    private ItemSlot accountToggle;
    private ItemSlot passwordToggle;
    private ItemSlot accountMark;
    private ItemSlot passwordMark;
    private ItemSlot menuPanel;
    private ItemSlot menuItemOne;
    private ItemSlot menuItemTwo;
    /**
     * Remember-account and remember-password flags. They decide which toggle shows selectImage,
     * what setTarget and LoginInfo.remember receive, and which saved parts init copies into the
     * text fields.
     */
    private boolean accountChecked;
    private boolean passwordChecked;
    private Sprite selectImage;
    private Sprite cursorImage;
    private ItemSlot operateButton;
    private ItemSlot backButton;
    private final int tabOneId;
    private final int tabTwoId;
    private final int loginButtonId;
    private final int registerButtonId;
    private final int accountFieldId;
    private final int passwordFieldId;
    private final int exitButtonId;
    private final int passwordToggleId;
    private final int accountToggleId;
    private final int accountMarkId;
    private final int passwordMarkId;
    private final int backButtonId;
    private final int quickLoginId;
    private final int menuPanelId;
    private final int menuItemOneId;
    private final int menuItemTwoId;
    private final int hintId;
    private byte mode;
    private final byte modeNone;
    private final byte modeFirst;
    private final byte modeSecond;
    private final byte modeThird;
    private Sprite normalColor;
    private Sprite focusColor;
    /**
     * Height of the soft-key bar at the bottom of the screen. paintSoftKeys places both keys at
     * screenHeight minus this value and centres their labels within it.
     */
    private final byte menuHeight;
    /**
     * Inset applied on every side of the menu panel in init, so its width and height each shrink
     * by twice this value.
     */
    private byte menuPadding;

    public LoginScreen()
    {
        this.tabOneId = 2004;
        this.tabTwoId = 2005;
        this.loginButtonId = 2006;
        this.registerButtonId = 2010;
        this.accountFieldId = 2015;
        this.passwordFieldId = 2016;
        this.exitButtonId = 2021;
        this.passwordToggleId = 2024;
        this.accountToggleId = 2025;
        this.accountMarkId = 2026;
        this.passwordMarkId = 2027;
        this.backButtonId = 2028;
        this.quickLoginId = 2029;
        this.menuPanelId = 2031;
        this.menuItemOneId = 2032;
        this.menuItemTwoId = 2033;
        this.hintId = 2034;
        this.mode = 0;
        this.modeNone = 0;
        this.modeFirst = 1;
        this.modeSecond = 2;
        this.modeThird = 3;
        // Normal and focused frame sprites shared by the soft keys and by the login, register,
        // quick-login and back slots through setIcons.
        this.normalColor = new Sprite(2020926, 0);
        this.focusColor = new Sprite(2020826, 0);
        this.menuHeight = 26;
        this.menuPadding = 3;
    }

    /**
     * Makes both toggle slots match the flags: a set flag shows selectImage and a cleared flag
     * empties the slot. Callers change the flags first and then call this, as init does after
     * reading Storage.
     */
    private void findFocusable()
    {
        if (this.accountChecked)
        {
            this.accountToggle.setIconWithDefault(this.selectImage);
        }
        else
        {
            this.accountToggle.clearEquipment();
        }
        if (this.passwordChecked)
        {
            this.passwordToggle.setIconWithDefault(this.selectImage);
        }
        else
        {
            this.passwordToggle.clearEquipment();
        }
    }

    /**
     * Fills both text fields from outside this class; the remember flags and toggles stay as they
     * are.
     */
    public final void setCredentials(String account, String password)
    {
        this.accountField.setCaption(account);
        this.passwordField.setCaption(password);
    }

    @Override
    public final void paintSoftKeys(Graphics graphics, int screenX, int screenY)
    {
        int originalX;
        byte state;
        int barHeight0;

        // Both soft-key slots are created on the first paint and reused after that. Each is sized
        // backLabelWidth plus 10 wide by one line high.
        if (this.operateButton == null)
        {
            this.operateButton = new ItemSlot("操作", backLabelWidth + 10, Colors.lineHeight);
            this.operateButton.setIcons(this.normalColor, this.focusColor);
        }

        // Top y of the soft-key bar: with a screen height of 320 it is 294. A pointer x of -1
        // means there is no pointer, so the key stays in state 0. State 2 draws it highlighted,
        // and the left key reacts to x below 45.
        originalX = GameCanvas.screenHeight - this.menuHeight;

        // Highlight the left soft button when the pointer is over it
        if (screenX != -1 && screenX < 45 && screenY >= originalX)
        {
            state = 2;
        }
        else
        {
            state = 0;
        }

        barHeight0 = backLabelWidth + 10;
        this.operateButton.drawFrame(graphics, 2, originalX, barHeight0, Colors.lineHeight, state);
        // The label y centres one text line in the 26-pixel bar: with lineHeight 16 the label sits
        // 5 pixels below the bar top.
        PaintUtil.drawText(graphics, "操作", 7,
                originalX + (this.menuHeight - Colors.lineHeight) / 2, 16316576);
        if (this.backButton == null)
        {
            this.backButton = new ItemSlot("返回", backLabelWidth + 10, Colors.lineHeight);
            this.backButton.setIcons(this.normalColor, this.focusColor);
        }

        // Right key x. For width 240 and backLabelWidth 30 this gives 203: the frame is drawn 5
        // pixels further left at 198, the label at 203, and the key reacts to x from 195 upward.
        barHeight0 = GameCanvas.screenWidth - backLabelWidth - 8 + 1;
        if (screenX != -1 && screenX >= GameCanvas.screenWidth - 45 && screenY >= originalX)
        {
            state = 2;
        }
        else
        {
            state = 0;
        }

        this.backButton.drawFrame(graphics, barHeight0 - 5, originalX,
                backLabelWidth + 10, Colors.lineHeight, state);
        PaintUtil.drawText(graphics, "返回", barHeight0,
                originalX + (this.menuHeight - Colors.lineHeight) / 2, 16316576);
    }

    @Override
    public final void paint(Graphics graphics, int screenX, int screenY)
    {
        // Children are painted first so the cursor sprite lands on top, centred on the focused
        // widget. Nothing extra is drawn when no widget has focus.
        super.paint(graphics, screenX, screenY);
        if (this.focused != null)
        {
            this.cursorImage.draw(graphics, this.focused.getCenterX(), this.focused.getCenterY());
        }
    }

    @Override
    protected final void onChildDetached(Widget widgetEvent)
    {
        // Dispatches on the id of the child that fired; the ids match the constants set in the
        // constructor. Cases that return end here. The toggle cases that break go on to the shared
        // tail, which turns password remembering off.
        switch (widgetEvent.index)
        {
        case 2006:
            String accountName;
            String password;
            ServerPicker serverPicker;

            accountName = this.accountField.getCaption();
            password = this.passwordField.getCaption();
            // Checks run in this order: account empty, account characters, password empty,
            // password characters. The first failure shows a label with duration 1000 and stops.
            // Only the trimmed text is checked, but the untrimmed text is passed on.
            if (accountName.trim().length() == 0)
            {
                WindowManager.getInstance().createLabelAt("输入账号不能为空", 1000);
                return;
            }

            if (!PaintUtil.isValidText(accountName.trim()))
            {
                WindowManager.getInstance().createLabelAt("输入账号含非法字符", 1000);
                return;
            }

            if (password.trim().length() == 0)
            {
                WindowManager.getInstance().createLabelAt("输入密码不能为空", 1000);
                return;
            }

            if (!PaintUtil.isValidText(password.trim()))
            {
                WindowManager.getInstance().createLabelAt("输入密码含非法字符", 1000);
                return;
            }

            // Window 10 is reused if it already exists and created otherwise. It then receives the
            // credentials and both flags before the login starts.
            serverPicker = (ServerPicker) WindowManager.getInstance().findById(10);
            if (serverPicker == null)
            {
                serverPicker = (ServerPicker) WindowManager.getInstance().getOrCreateWindow(10);
            }
            serverPicker.findFocusable();
            serverPicker.setTarget(accountName, password, this.accountChecked, this.passwordChecked);
            // Flags are stored as 1 or 0, the same form init reads back from parts 2 and 3 of the
            // saved entry.
            LoginInfo.remember(accountName, password, this.accountChecked ? 1 : 0, this.passwordChecked ? 1 : 0);
            GameController.getInstance();
            GameController.startLogin(true, null, accountName, password);
            return;

        case 2010:
            // Register and back both open window 114 and differ only in the value passed, 0 or 1.
            WindowManager.getInstance().getOrCreateWindow(114).setValue(0);
            return;

        case 2021:
            WindowManager.getInstance().getOrCreateWindow(216);
            return;

        case 2024:
            // Remembering the password also turns on remembering the account
            if (!this.passwordChecked)
            {
                this.passwordToggle.setIconWithDefault(this.selectImage);
                this.passwordChecked = true;
                this.passwordMark.setVisible(false);
                if (!this.accountChecked)
                {
                    this.accountToggle.setIconWithDefault(this.selectImage);
                    this.accountChecked = true;
                    this.accountMark.setVisible(false);
                }
                return;
            }
            // The password was already remembered, so the shared tail below clears it and leaves
            // the account flag as it is.
            break;

        case 2025:
            // Forgetting the account also turns off remembering the password
            if (!this.accountChecked)
            {
                this.accountToggle.setIconWithDefault(this.selectImage);
                this.accountChecked = true;
                this.accountMark.setVisible(false);
                return;
            }
            // The account was remembered: clear it and show its mark. Break to the shared tail
            // only if the password flag is still set, so that both end up off.
            this.accountToggle.clearEquipment();
            this.accountChecked = false;
            this.accountMark.setVisible(true);
            if (this.passwordChecked)
            {
                break;
            }
            return;

        case 2028:
            WindowManager.getInstance().getOrCreateWindow(114).setValue(1);
            return;

        case 2029:
            String account;
            String loginServer;
            String[] parts;

            // Quick login needs both stored keys. If either is missing, the waiting state is
            // cleared and the session is restarted instead.
            account = Storage.load("KEY_ACCOUNT");
            loginServer = Storage.load("KEY_LOGIN_SERVER");
            if (account == null || loginServer == null)
            {
                GameCanvas.setWaiting(false, true);
                GameController.getInstance();
                GameController.restartSession();
                return;
            }

            // The stored account entry is split on the bar character; its first two parts are the
            // account and the password, in the format described in init.
            parts = PaintUtil.split(account, "|");
            Dispatcher.openScreen(Dispatcher.screenLogin);
            GameController.getInstance();
            GameController.startLogin(true, null, parts[0].toString(), parts[1].toString());
            return;

        case 2032:
            // Menu items 2032 and 2033 set the panel icon to frame 0 or frame 1 of the same
            // sprite; init starts it on frame 1.
            this.menuPanel.clearEquipment();
            this.menuPanel.setIconWithDefault(new Sprite(5947012, 0));
            return;

        case 2033:
            this.menuPanel.clearEquipment();
            this.menuPanel.setIconWithDefault(new Sprite(5947012, 1));
            return;

        default:
            return;
        }

        // Shared tail reached only through break: from 2024 when the password was already on, and
        // from 2025 when the account was turned off while the password was on.
        this.passwordToggle.clearEquipment();
        this.passwordChecked = false;
        this.passwordMark.setVisible(true);
    }

    @Override
    protected final void init()
    {
        ItemSlot hintSlot;
        ItemSlot registerSlot;
        ItemSlot loginSlot;
        ItemSlot quickLoginSlot;
        ItemSlot backSlot;
        String saved;
        String account;
        String loginServer;

        // The menu panel shrinks by menuPadding on each side; for example, bounds 10,20 at 100x40
        // become 13,23 at 94x34.
        this.menuPanel = (ItemSlot)findWidget(2031);
        this.menuPanel.addFlags(16);
        this.menuPanel.setBounds(this.menuPanel.posX + this.menuPadding,
                this.menuPanel.posY + this.menuPadding,
                this.menuPanel.width - this.menuPadding * 2,
                this.menuPanel.height - this.menuPadding * 2);
        this.menuPanel.setIcons(new Sprite(5910000), new Sprite(5930000));
        this.menuPanel.addFlags(4096);
        this.menuPanel.setIconWithDefault(new Sprite(5947012, 1));
        this.menuItemOne = (ItemSlot)findWidget(2032);
        this.menuItemOne.addFlags(524288);
        this.menuItemOne.setIconWithDefault(new Sprite());
        this.menuItemTwo = (ItemSlot)findWidget(2033);
        this.menuItemTwo.addFlags(524288);
        this.menuItemTwo.setIconWithDefault(new Sprite(5900000));
        hintSlot = (ItemSlot)findWidget(2034);
        hintSlot.setIconWithDefault(new Sprite(2030000));
        // The menu panel, its two items and the hint show only when Colors.loginState is -1 and
        // are hidden for any other value.
        if (Colors.loginState == -1)
        {
            this.menuPanel.setVisible(true);
            this.menuItemOne.setVisible(true);
            this.menuItemTwo.setVisible(true);
            hintSlot.setVisible(true);
        }
        else
        {
            this.menuPanel.setVisible(false);
            this.menuItemOne.setVisible(false);
            this.menuItemTwo.setVisible(false);
            hintSlot.setVisible(false);
        }
        ((ItemSlot)findWidget(2004)).setIconWithDefault(new Sprite(2032714, 0));
        ((ItemSlot)findWidget(2005)).setIconWithDefault(new Sprite(2032714, 1));
        registerSlot = (ItemSlot)findWidget(2010);
        registerSlot.setIcons(this.normalColor, this.focusColor);
        registerSlot.setIconWithDefault(new Sprite(2036516, 7));
        loginSlot = (ItemSlot)findWidget(2006);
        loginSlot.setIcons(this.normalColor, this.focusColor);
        loginSlot.setIconWithDefault(new Sprite(2036516, 8));
        quickLoginSlot = (ItemSlot)findWidget(2029);
        quickLoginSlot.setIcons(this.normalColor, this.focusColor);
        // The quick-login icon shows whether both stored keys exist: frame 1 when both are
        // present, frame 9 otherwise. This matches the check in case 2029.
        saved = Storage.load("KEY_ACCOUNT");
        loginServer = Storage.load("KEY_LOGIN_SERVER");
        if (saved == null || loginServer == null)
        {
            quickLoginSlot.setIconWithDefault(new Sprite(2036516, 9));
        }
        else
        {
            quickLoginSlot.setIconWithDefault(new Sprite(2036516, 1));
        }
        backSlot = (ItemSlot)findWidget(2028);
        backSlot.setIcons(this.normalColor, this.focusColor);
        backSlot.setIconWithDefault(new Sprite(2036516, 10));
        this.accountField = (TextEditor)findWidget(2015);
        this.passwordField = (TextEditor)findWidget(2016);
        this.selectImage = new Sprite(3990000);
        this.accountToggle = (ItemSlot)findWidget(2025);
        this.passwordToggle = (ItemSlot)findWidget(2024);
        // Both toggles start selected here; findFocusable below replaces this with the state read
        // from storage.
        this.accountToggle.setIconWithDefault(this.selectImage);
        this.passwordToggle.setIconWithDefault(this.selectImage);
        this.accountToggle.addFlags(4);
        this.passwordToggle.addFlags(4);

        Sprite arrow = new Sprite(6030000);
        this.accountMark = (ItemSlot)findWidget(2026);
        this.passwordMark = (ItemSlot)findWidget(2027);
        this.accountMark.setIconWithDefault(arrow);
        this.passwordMark.setIconWithDefault(arrow);
        // A mark stays hidden while its flag is set; cases 2024 and 2025 show or hide the marks as
        // the flags change.
        this.accountMark.setVisible(false);
        this.passwordMark.setVisible(false);
        this.cursorImage = new Sprite(6040000);
        addFlag((byte)8);
        saved = Storage.load("KEY_ACCOUNT");
        // With no saved entry, both fields start empty and both remember flags are turned on.
        if (saved == null)
        {
            this.accountField.setCaption("");
            this.passwordField.setCaption("");
            this.accountChecked = true;
            this.passwordChecked = true;
            findFocusable();
        }
        else
        {
            // Saved entry: account|password|rememberAccount|rememberPassword
            String[] parts = PaintUtil.split(saved, "|");
            // An entry with fewer than four parts keeps the flags the instance already holds
            // (false on the first run) and leaves the fields untouched.
            if (parts.length < 4)
            {
                findFocusable();
            }
            else
            {
                try {
                    // A field is filled only when its remember flag is "1". Any exception here is
                    // swallowed: whatever was set before it stays, and findFocusable is skipped.
                    this.accountChecked = parts[2].equals("1");
                    this.passwordChecked = parts[3].equals("1");
                    if (this.accountChecked)
                    {
                        this.accountField.setCaption(parts[0]);
                    }
                    if (this.passwordChecked)
                    {
                        this.passwordField.setCaption(parts[1]);
                    }
                    findFocusable();
                } catch (Exception ex) {
                }
            }
        }

        // Focus goes to the first step still needed: the account field if it is empty, otherwise
        // the password field if that is empty, otherwise the login button.
        account = this.accountField.getCaption();
        if (account.length() == 0)
        {
            selectById(2015);
        }
        else if (this.passwordField.getCaption().length() == 0)
        {
            selectById(2016);
        }
        else
        {
            selectById(2006);
        }
    }

    @Override
    protected final void onChildClicked(Widget widgetEvent)
    {
        // Clicking the menu panel adds both menu items through addChildById; a click on any other
        // child dismisses the screen.
        if (widgetEvent.index == 2031)
        {
            addChildById(3, 2032);
            addChildById(2, 2033);
        }
        else
        {
            dismiss();
        }
    }
}

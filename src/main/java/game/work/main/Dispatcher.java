package game.work.main;

// Session state and the login flow: restarts at the main menu, login flags and the friend request.

import core.util.ByteValue;
import core.util.IntValue;
import core.util.StringValue;
import pmsj.work.items.PlayerData;
import pmsj.work.widget.WindowManager;

public final class Dispatcher {
    private static Dispatcher instance;

    /** Bit of pendingFlags: quick login; the 1077 reply goes to GameController.autoLogin. */
    public static final int screenLogin = 1;
    /** Bit of pendingFlags: role creation allowed without the role list (window 14). */
    public static final int pendingFlag = 2;
    private static int pendingFlags;

    /** Session stage; STATE_IDLE at the login menus. */
    public static int status;
    public static final int STATE_IDLE = 0;
    /** 1 after the 1077 login, 0 after the 5005 account requests. */
    public static int loginStep;
    public static boolean reconnecting;
    /** Last flag byte of 1051. */
    public static boolean useSavedAccount;
    /** Direct (CMNET) connection rather than the CMWAP proxy; stored as KEY_CONNECT_TYPE "1"/"0". */
    public static boolean useCmnet;
    /** Socket state, kept by Connection. */
    public static boolean connected;
    /** True once the first map has been entered. */
    public static boolean initialized;
    public static int errorCount;
    /** Name of the current role; "" outside the game. */
    public static String nickname = "";

    private Dispatcher() {
    }

    public static Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    /**
     * (Re)starts the session at the main menu (window 310): drops the connection, the windows and
     * the chat and auto-play state, reloads the settings, the saved server and the quick-bar tabs.
     * A non-empty msg is shown over the menu.
     */
    public static void start(String msg) {
        synchronized (GameCanvas.lock) {
            Connection.instance.close();
            Connection.instance.clear();
            status = 0;
            loginStep = 0;
            reconnecting = false;
            initialized = false;
            pendingFlags = 0;
            WindowManager.getInstance().clear();
            ChatManager.reset();
            AutoPlayState.resetInstance();
            GameSettings.load();
            LoginInfo.load();
            ActionMenu.initAllTabs();
            PlayerData.getInstance().loadSnapshot(core.util.Storage.load("KEY_PLAYER_STATE"));
            WindowManager.getInstance().getOrCreateWindow(310);
            GameCanvas.setWaiting(false, false);
            if (msg != null && msg.length() > 0) {
                WindowManager.getInstance().createLabel(msg);
            }
        }
        GameCanvas.refresh();
    }

    /** Informational platform name kept in Connection.platform. */
    public static String platformName(boolean savedAccount) {
        return savedAccount ? "android-saved" : "android";
    }

    /** Worker poll delay in ms: the proxy connection polls less often. */
    public static int getDelay(boolean cmnet) {
        return cmnet ? 50 : 100;
    }

    public static void setState(int state) {
        status = state;
    }

    public static void setNickname(String name) {
        nickname = name;
    }

    /** Drops the connection and everything queued on it. */
    public void reset() {
        Connection.instance.close();
        Connection.instance.clear();
    }

    public static void openScreen(int flag) {
        pendingFlags |= flag;
    }

    public static void clearPending(int flag) {
        pendingFlags &= ~flag;
    }

    public static boolean isPending(int flag) {
        return (pendingFlags & flag) != 0;
    }

    /** Clears the pending friend request. */
    public static void prepare() {
        MainGameScreen.requestArgs = null;
    }

    /** Friend request: 1019 {Byte 10, Int id, Str name} (sub-op 10 chosen, see PacketHandler). */
    public static void addFriend(int id, String name) {
        PacketBuilder.sendThreeRefs(1019, new ByteValue((byte) 10), new IntValue(id), new StringValue(name));
    }
}

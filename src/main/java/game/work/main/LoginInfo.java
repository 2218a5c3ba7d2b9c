package game.work.main;

// Saved login data: the account remembered in Storage and the address of the chosen server.

import core.util.Storage;
import engine.util.PaintUtil;

public final class LoginInfo {
    /** "name|key|n|0", built by GameController.saveServerAddress and stored as KEY_LOGIN_SERVER. */
    public static String serverAddress;
    /** serverAddress split on '|'; load() reads the saved one so ServerPicker can preselect the server. */
    public static String[] serverParts;


    /** Reads the server of the last login (KEY_LOGIN_SERVER) into serverParts. */
    public static void load() {
        String saved = Storage.load("KEY_LOGIN_SERVER");
        serverParts = saved == null ? null : PaintUtil.split(saved, "|");
    }

    /**
     * Stores KEY_ACCOUNT as "acc|pw|remAcc|remPw"; a field whose flag is 0 is stored blank.
     */
    public static void remember(String account, String password, int rememberAccount, int rememberPassword) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(rememberAccount != 0 ? account : "").append('|');
        buffer.append(rememberPassword != 0 ? password : "").append('|');
        buffer.append(rememberAccount).append('|').append(rememberPassword);
        Storage.save("KEY_ACCOUNT", buffer.toString());
    }
}

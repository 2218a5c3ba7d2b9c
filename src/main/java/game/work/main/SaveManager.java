package game.work.main;

// Keeps the local player's quick-bar and auto-battle configuration in Storage.

import core.util.Storage;

public final class SaveManager {

    /** Stores the configuration PlayerData hands over, in its text form, under KEY_PLAYER_STATE. */
    public static void save(Object state) {
        Storage.save("KEY_PLAYER_STATE", state == null ? "" : state.toString());
    }
}

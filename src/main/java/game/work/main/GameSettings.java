package game.work.main;

// Display and play options of the settings panel, saved in Storage under KEY_SYSTEM.

import core.util.Storage;
import engine.util.PaintUtil;

public final class GameSettings {
    public static boolean showClock = true;
    /** Quick bar on the map outside battle. */
    public static boolean outerShortcuts = true;
    /** Quick bar inside battle. */
    public static boolean innerShortcuts = true;
    public static boolean showMapNpc = true;
    public static boolean showBattleNames = true;
    public static boolean showHelp = true;
    public static boolean sparring = true;


    /**
     * Reads KEY_SYSTEM = "lines|sparring|battleNames|help|layer|inner|outer|clock|mapNpc", the order
     * SettingsPanel saves it in. A missing or short entry keeps the current values.
     */
    public static void load() {
        String saved = Storage.load("KEY_SYSTEM");
        if (saved == null) {
            return;
        }
        String[] parts = PaintUtil.split(saved, "|");
        if (parts.length < 9) {
            return;
        }
        try {
            MainGameScreen.messageLines = Integer.parseInt(parts[0]);
            sparring = parts[1].equals("true");
            showBattleNames = parts[2].equals("true");
            showHelp = parts[3].equals("true");
            MainGameScreen.defaultLayer = Integer.parseInt(parts[4]);
            innerShortcuts = parts[5].equals("true");
            outerShortcuts = parts[6].equals("true");
            showClock = parts[7].equals("true");
            showMapNpc = parts[8].equals("true");
        } catch (NumberFormatException e) {
        }
    }
}

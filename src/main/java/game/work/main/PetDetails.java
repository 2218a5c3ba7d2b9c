package game.work.main;

// Opens the pet tab panel (window 32) on a given pet.

import pmsj.work.items.PlayerStats;
import pmsj.work.panel.TabPanel;
import pmsj.work.widget.WindowManager;

public final class PetDetails {

    public static void show(PlayerStats pet) {
        TabPanel panel = WindowManager.openPetPanel(0);
        panel.setCharacter(pet);
        panel.refresh();
    }
}

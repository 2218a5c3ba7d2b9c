package pmsj.work.panel;

import core.util.Pair;
import pmsj.work.items.Equipment;
import pmsj.work.widget.Screen;

/** Window 355 (layout 328): the forge window for one recipe picked in ForgeScreen. */
public final class ForgeDetailScreen extends Screen {
    public final void setRecipe(Pair[] recipe) {
        setTitle(Equipment.getName(recipe[1].intValue()));
    }
}

package pmsj.work.panel;

import core.util.Pair;
import pmsj.work.items.Equipment;
import pmsj.work.widget.Screen;

/** Window 355 (layout 328): the forge window for one recipe picked in ForgeScreen. */
public final class ForgeDetailScreen extends Screen {
    /** The recipe record: [0] record id, [1] template id of the equipment, as in ForgeScreen. */
    private Pair[] recipe;

    public final void setRecipe(Pair[] recipe) {
        this.recipe = recipe;
        setTitle(Equipment.getName(recipe[1].intValue()));
    }
}

/*
 * Checks Inventory's two lookups: findItem by id in the bag, and getEquipped by slot in the worn
 * gear.
 */
package pmsj.work.items;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import game.work.main.GameTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The bag is searched by item id and the worn gear by slot. */
@RunWith(GameTestRunner.class)
public class InventoryTest {
    @Test
    public void itemsAreFoundByIdAndGearBySlot() {
        Item potion = new Item(7, 1);
        Equipment helmet = new Equipment(8, 2);
        helmet.slot = 3;
        // The unrelated item 6 sits ahead of the potion, so findItem has to pass over an id that
        // does not match.
        Inventory.getItems().addElement(new Item(6, 1));
        Inventory.getItems().addElement(potion);
        Inventory.getEquipment().addElement(helmet);
        assertSame(potion, Inventory.findItem(7));
        assertNull(Inventory.findItem(9));
        assertSame(helmet, Inventory.getEquipped((byte) 3));
        assertNull(Inventory.getEquipped((byte) 4));
        // Inventory's lists are reached statically, so they are emptied before any other test
        // runs.
        Inventory.getItems().removeAllElements();
        Inventory.getEquipment().removeAllElements();
    }
}

package pmsj.work.items;

import java.util.Vector;

/** The local player's bag and worn equipment (static). */
public final class Inventory {
    /** Item-menu mode that shows the bag in its five lists (the mode is the number of lists). */
    public static final byte bagType = 5;

    /** The bag's items, one per slot. */
    private static final Vector items = new Vector();
    /** The worn Equipment pieces. */
    private static final Vector equipment = new Vector();
    /** The bag's items that may be given away, refilled in place by getGiftItems. */
    private static final Vector gifts = new Vector();

    /** The live bag list. */
    public static Vector getItems() {
        return items;
    }

    /** The live list of worn pieces. */
    public static Vector getEquipment() {
        return equipment;
    }

    public static Item findItem(int id) {
        for (int i = 0; i < items.size(); ++i) {
            Item item = (Item)items.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** The piece worn in a slot, or null. */
    public static Equipment getEquipped(byte slot) {
        for (int i = 0; i < equipment.size(); ++i) {
            Equipment piece = (Equipment)equipment.elementAt(i);
            if (piece.slot == slot) {
                return piece;
            }
        }
        return null;
    }

    /** Bag slots in use. */
    public static int getSlotCount() {
        return items.size();
    }

    /** A new Item, or an Equipment when the template is gear; it is not put in the bag. */
    public static Item create(int id, int templateId) {
        return Item.isEquipment(templateId) ? new Equipment(id, templateId) : new Item(id, templateId);
    }

    /** Puts each item of src, quest items aside, in the list of its category (3 takes the rest). */
    public static void distribute(Vector src, Vector a, Vector b, Vector c, Vector d) {
        Vector[] lists = { a, b, c, d };
        for (int i = 0; i < src.size(); ++i) {
            Item item = (Item)src.elementAt(i);
            if (item.type != 51) {
                lists[Math.max(0, Math.min(3, item.category))].addElement(item);
            }
        }
    }

    /** The quest items of the bag. */
    public static Vector getSpecialItems() {
        Vector found = new Vector(2);
        for (int i = 0; i < items.size(); ++i) {
            Item item = (Item)items.elementAt(i);
            if (item.type == 51) {
                found.addElement(item);
            }
        }
        return found;
    }

    /**
     * The items that may be given away: no quest, gift, bound, untradable or activated item. One list, refilled from the
     * bag on each call, so the gift menu (11) that shows it follows a bag push.
     */
    public static Vector getGiftItems() {
        gifts.removeAllElements();
        for (int i = 0; i < items.size(); ++i) {
            Item item = (Item)items.elementAt(i);
            if (item.type != 51 && !item.hasFlag(1) && !item.hasFlag(4) && !item.hasAttr(32) && !item.hasFlag(8)) {
                gifts.addElement(item);
            }
        }
        return gifts;
    }
}

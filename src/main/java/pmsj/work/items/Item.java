package pmsj.work.items;

import java.util.Vector;

import pmsj.work.data.TextLayout;

/**
 * An item: a bag stack, shop goods or, as Equipment, a piece of gear. The template id says what it
 * is; its decimal digits hold the type (id / 10000000 % 100), the sub-type (id / 100000 % 100)
 * and the quality (id / 10000 % 10).
 */
public class Item {
    /** The type whose sub-types are the equipment slots. */
    public static final byte EQUIPMENT_TYPE = 10;

    /** Instance id: the id every request about this item sends. */
    public int id;
    public int templateId;
    public String name = "";
    public byte quality;
    public short level;
    public short count = 1;
    /** How many fit in one bag slot. */
    public short stackSize = 1;
    public int price;
    public byte kind;
    /** The bag list the item is shown in (0-3). */
    public byte category;
    /** The sub-type; 51 marks a quest item, and for equipment it gives the slot (slotOf). */
    public byte type;
    public int rank;
    /** Icon id of the item's picture. */
    public int iconName;
    /** State bits: 1 gift, 4 bound, 8 activated, 32 sealed, 64 teleport, 128 craftable (合成), 256 to be activated, 2048 mount. */
    public int flags;
    /** Rule bits: 1 no selling, 2 no storing, 4 valuable (confirm first), 32 no trading, 128 no discarding. */
    public int attrs;

    public Item(int id, int templateId) {
        this.id = id;
        this.templateId = templateId;
        this.type = (byte)(templateId / 100000 % 100);
        this.quality = (byte)getLevel(templateId);
    }

    public boolean hasFlag(int bit) {
        return (this.flags & bit) != 0;
    }

    public boolean hasAttr(int bit) {
        return (this.attrs & bit) != 0;
    }

    public boolean isEquipment() {
        return this instanceof Equipment;
    }

    public boolean isStackable() {
        return this.stackSize > 1;
    }

    public boolean isBound() {
        return hasFlag(4);
    }

    public boolean isLocked() {
        return hasFlag(8);
    }

    public int getLevel() {
        return this.level;
    }

    public int getPrice() {
        return this.price;
    }

    /** The bag menu: only the actions that apply to this item. */
    public String[] getMenuItems() {
        Vector options = new Vector(6);
        options.addElement("\u67e5\u770b");
        options.addElement(isEquipment() ? "\u88c5\u5907" : "\u4f7f\u7528");
        if (isStackable() && this.count > 1) {
            options.addElement("\u62c6\u5206");
        }
        if (isStackable() && this.count < this.stackSize) {
            options.addElement("\u5408\u5e76");
        }
        if (hasFlag(32)) {
            options.addElement("\u89e3\u5c01");
        }
        if (hasFlag(128)) {
            options.addElement("\u5408\u6210");
        }
        if (hasFlag(256)) {
            options.addElement("\u6fc0\u6d3b");
        }
        options.addElement("\u4e22\u5f03");
        String[] menu = new String[options.size()];
        options.copyInto(menu);
        return menu;
    }

    /** The icon box of a list row. */
    public String getPrefix() {
        return TextLayout.formatPosition(0, this.iconName, getLevel(this.templateId), 0);
    }

    /** The rest of a list row: the name in its quality colour, and the count of a stack. */
    public String getSuffix() {
        StringBuffer text = new StringBuffer(" ").append(Equipment.formatQuality(getLevel(this.templateId), this.name));
        if (this.count > 1) {
            text.append('x').append(this.count);
        }
        return text.toString();
    }

    /** The quality digit of a template id, 0 to 9. */
    public static int getLevel(int templateId) {
        return templateId / 10000 % 10;
    }

    public static boolean isType(byte type, int templateId) {
        return templateId / 10000000 % 100 == type;
    }

    /** True when the id names a type at all; a type-less id is a plain item. */
    public static boolean hasSubCategory(int templateId) {
        return templateId / 10000000 % 100 != 0;
    }

    public static boolean isEquipment(int templateId) {
        return isType(EQUIPMENT_TYPE, templateId);
    }

    /** The equipment slot of a sub-type: the sub-types of gear are numbered like the slots. */
    public static int slotOf(int type) {
        return type;
    }
}

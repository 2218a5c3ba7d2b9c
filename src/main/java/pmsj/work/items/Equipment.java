package pmsj.work.items;

import java.util.Vector;

import pmsj.work.data.Colors;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Widget;

/** A piece of gear: an Item with an equipment slot, a maker, and base and extra attributes. */
public class Equipment extends Item {
    /** Slot numbers run below this (1-11 the main slots, 16 coat, 17 mount, 20 and 21 the charms). */
    public static final int SLOT_COUNT = 22;

    /** The slot the piece is worn in. */
    public byte slot;
    public String craftedBy;
    public short status;
    /** The four base attributes. */
    public final short[] baseAttrs = new short[4];
    /** The five extra attributes. */
    public final short[] extraAttrs = new short[5];

    public Equipment(int id, int templateId) {
        super(id, templateId);
    }

    public void setAttribute(byte index, short value) {
        this.baseAttrs[index] = value;
    }

    public int getBaseAttr(byte index) {
        return this.baseAttrs[index];
    }

    public int getAttr(byte index) {
        return this.extraAttrs[index];
    }

    /** A sealed piece stays in its slot until it is unsealed. */
    public boolean canSwap() {
        return !hasFlag(32);
    }

    /** The weapon kind (6 is a sword). */
    public int getKind() {
        return this.kind;
    }

    /** The name in the colour of the piece's quality. */
    public String getDisplayName() {
        return formatName(this.templateId, this.name);
    }

    /** The level requirement line, highlighted when above playerLevel; null without a requirement. */
    public String getLevelHint(int playerLevel) {
        if (this.level <= 0) {
            return null;
        }
        StringBuffer text = new StringBuffer("\u7b49\u7ea7\u9700\u8981:");
        if (this.level > playerLevel) {
            text.append('*').append(Colors.alertColor);
        }
        return text.append(this.level).toString();
    }

    /** name in the text colour of a quality (colour code = quality, at most 9). */
    public static String formatQuality(int quality, String name) {
        return new StringBuffer("*").append(Math.min(9, Math.max(0, quality))).append(name).append("*0").toString();
    }

    /** name in the quality colour of a template id. */
    public static String formatName(int templateId, String name) {
        return formatQuality(getLevel(templateId), name);
    }

    /** The name of the first bag item or worn piece made from the template; "" when none is held. */
    public static String getName(int templateId) {
        Vector[] lists = { Inventory.getItems(), Inventory.getEquipment() };
        for (int i = 0; i < lists.length; ++i) {
            for (int j = 0; j < lists[i].size(); ++j) {
                Item item = (Item)lists[i].elementAt(j);
                if (item.templateId == templateId) {
                    return item.name;
                }
            }
        }
        return "";
    }

    /** A grid cell with the name in the quality colour of the template id. */
    public static Widget createEntry(int templateId, String name) {
        return new ItemSlot(name, Colors.getColor((byte)getLevel(templateId)));
    }
}

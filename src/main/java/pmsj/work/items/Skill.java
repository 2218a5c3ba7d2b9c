/*
 * Holds a skill's data as an array of Pair effect slots, addressed by the index constants, plus a
 * level value that SkillList uses as the skill's key. Text is derived from these slots. The cost
 * slot is read as a tier times ten plus a digit, and a non-zero digit marks the cost as required.
 * getUnusableReason checks that tier against what Inventory has equipped, and the static mappers
 * translate codes without touching any instance.
 */
package pmsj.work.items;

import core.util.Pair;

public class Skill
{
    public String      description;
    public String      extraText;
    public String      targetText;
    protected int      level;

    protected Pair[]   effects;

    public static byte NAME         = 0;
    /** The skill's id (SkillList.updateEffects, ItemSlot.setFromSkill and ItemListPanel read slot 1). */
    public static byte TYPE_ID      = 1;
    public static byte KIND_C       = 2;
    public static byte LEVEL        = 3;
    /** The picture (ItemSlot.setFromSkill reads slot 4). */
    public static byte ICON         = 4;
    public static byte MP_COST      = 5;
    public static byte HP_COST      = 6;
    public static byte FLAGS_INDEX  = 7;
    public static byte SLOT         = 8;
    public static byte COST_INDEX   = 9;
    public static byte RANK         = 10;
    public static byte KIND_L       = 10;
    public static byte MAX_LEVEL    = 11;
    public static byte KIND_DESCRIPTION = 12;
    public static byte KIND_O       = 13;
    public static byte FLAG_1       = 1;
    public static byte FLAG_2       = 2;
    public static byte FLAG_4       = 4;
    public static byte FLAG_8       = 8;
    public static byte FLAG_16      = 16;
    public static byte FLAG_HIDDEN  = 32;

    public Skill( int level, Pair[] effects )
    {
        super();
        this.level = level;
        this.effects = effects;
    }

    public final int getLevel()
    {
        return this.level;
    }

    public final void setEffects( Pair[] effects )
    {
        this.effects = effects;
    }

    public boolean hasFlag( int mask )
    {
        return( this.getEffectValue( FLAGS_INDEX ) & mask ) != 0;
    }

    public int getEffectValue( int index )
    {
        // Slots past the end of the array read as 0, so hasFlag and the cost methods treat a short
        // effect array as no flags and tier 0.
        return index >= this.effects.length ? 0 : this.effects[ index ].intValue();
    }

    public final boolean isMaxTier()
    {
        // True only for cost values 40 to 49; for example, 43 gives tier 4.
        return 4 == this.getEffectValue( COST_INDEX ) / 10;
    }

    public final String describeCost()
    {
        // Example: a cost value of 21 gives tier 2, and because 1 is above 0 the cost is required.
        // Tier 0 and tiers above 4 leave the buffer empty and return an empty string.
        int tier = this.getEffectValue( COST_INDEX ) / 10;
        int required = this.getEffectValue( COST_INDEX ) % 10 > 0 ? 1 : 0;
        StringBuffer buffer = new StringBuffer();
        switch ( tier )
        {
            case 1:
            case 2:
                if ( required != 0 )
                {
                    buffer.append( "必须" );
                }

                buffer.append( "消耗" );
                if ( 1 == tier )
                {
                    buffer.append( "红符" );
                }
                else
                {
                    buffer.append( "黄符" );
                }
                break;
            case 3:
            case 4:
                buffer.append( "必须装备剑" );
        }

        return buffer.toString();
    }

    public final String describeEffect( int index )
    {
        // Unlike getEffectValue, this has no bounds check, so index must lie inside the effect
        // array.
        return this.effects[index].toString();
    }

    public String getPrimaryDescription()
    {
        return this.effects[NAME].toString();
    }

    public static int mapCostKind( int level )
    {
        // Any level not listed keeps 1; for example, 13 maps to 3 and 7 maps to 1.
        byte result = 1;
        switch ( level )
        {
            case 2:
            case 3:
                result = 10;
                break;
            case 12:
            case 23:
            case 24:
                result = 2;
                break;
            case 13:
            case 25:
                result = 3;
                break;
            case 14:
            case 26:
                result = 4;
                break;
            case 22:
                result = 5;
        }

        return result;
    }

    public static byte mapKindCode( int kind )
    {
        // Only -1 keeps -1; 4 and every unlisted kind, including negatives other than -1, give 26.
        byte result = -1;
        switch ( kind )
        {
            case -1:
                break;
            case 0:
            case 1:
                result = 21;
                break;
            case 2:
                result = 24;
                break;
            case 3:
                result = 25;
                break;
            case 4:
            default:
                result = 26;
        }

        return result;
    }

    public final String getUnusableReason()
    {
        // Returns null when the skill can be used. Required tier 1 and tier 2 costs need equipment
        // in slot 20 or 21. Tiers 3 and 4 always need a slot-10 item of kind 6, whatever the
        // digit. Example: cost 11 with slot 20 empty returns the first message, while cost 10
        // checks nothing.
        int required = this.getEffectValue( COST_INDEX ) % 10 > 0 ? 1 : 0;
        int tier = this.getEffectValue( COST_INDEX ) / 10;
        if ( required != 0 )
        {
            if ( 1 == tier
                && Inventory.getEquipped( ( byte )20 ) == null )
            {
                return "该技能未装备红符不可使用";
            }

            if ( 2 == tier
                && Inventory.getEquipped( ( byte )21 ) == null )
            {
                return "该技能未装备黄符不可使用";
            }
        }

        if ( 3 == tier
            || 4 == tier )
        {
            Equipment sword = Inventory.getEquipped( ( byte )10 );
            if ( sword == null )
            {
                return "该技能未装备剑不可使用";
            }

            if ( 6 != sword.getKind() )
            {
                return "该技能未装备剑不可使用";
            }
        }

        return null;
    }
}

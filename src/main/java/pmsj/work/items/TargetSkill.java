/*
 * A Skill variant that tests flags against effect slot 2 and adds a name and a target count; its
 * getEffectValue returns 0 past the array end, as the base method does.
 */
package pmsj.work.items;

import core.util.Pair;

public final class TargetSkill extends Skill
{
    public static byte FLAG_6   = 6;

    public String      extraName;
    public int         targetCount;

    public TargetSkill( int id, Pair[] effects )
    {
        super( id, effects );
    }

    @Override
    public final boolean hasFlag( int mask )
    {
        return ( this.getEffectValue( 2 ) & mask ) != 0;
    }

    @Override
    public final int getEffectValue( int index )
    {
        return index >= this.effects.length ? 0 : this.effects[index]
            .intValue();
    }
}

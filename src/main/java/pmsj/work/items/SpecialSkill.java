/*
 * A Skill variant that reads its flags from effect slot 6 instead of FLAGS_INDEX, takes its
 * description from slot 0, and exposes slot 2 without a bounds check.
 */
package pmsj.work.items;

import core.util.Pair;

public final class SpecialSkill extends Skill
{

    public String extraName;

    public SpecialSkill( int level, Pair[] effects )
    {
        super( level, effects );
    }

    @Override
    public final boolean hasFlag( int mask )
    {
        return ( this.getEffectValue( 6 ) & mask ) != 0;
    }

    @Override
    public final String getPrimaryDescription()
    {
        return this.effects[0].toString();
    }

    public final int getThirdEffectValue()
    {
        return this.effects[2].intValue();
    }
}

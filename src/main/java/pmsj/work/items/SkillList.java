/*
 * Keeps skills in a Vector in insertion order and finds them by their getLevel value, which every
 * lookup treats as an id. Each lookup scans from the front and acts on the first match only.
 * addSkill allows duplicate ids, while setSkill replaces the first skill with the same id or
 * appends. The setters for extra text, target text and extra name match on id plus the value in
 * effect slot 2, and return the skill they changed or null.
 */
package pmsj.work.items;

import java.util.Vector;

import core.util.Pair;

public final class SkillList
{

    Vector skills = new Vector( 2 );

    public SkillList()
    {
        super();
    }

    public final int getCount()
    {
        return this.skills.size();
    }

    public final Skill getSkill( int index )
    {
        // Indexes at or past the size give null rather than an exception.
        return index >= this.skills.size() ? null
            : (Skill) this.skills.elementAt( index );
    }

    public final Skill assignExtraText( int idSequence, int kindValue,
        String newText )
    {
        Skill found = null;
        for ( int i = 0; i < this.skills.size(); i++ )
        {

            Skill skill = ( Skill )this.skills.elementAt( i );
            // 根据"序号"、"C"值以及尚未设置的文字找到技能
            if ( idSequence == skill.getLevel()
                && kindValue == skill.getEffectValue( Skill.KIND_C )
                && skill.extraText == null )
            {
                found = skill;
                skill.extraText = newText;
                break;
            }
        }

        return found;
    }

    public final void setSkill( int index, Skill skillType )
    {
        for ( int i = 0; i < this.skills.size(); i++ )
        {

            if ( index == ( (Skill) this.skills.elementAt( i ) ).getLevel() )
            {
                this.skills.setElementAt( skillType, i );
                return;
            }
        }

        this.skills.addElement( skillType );
    }

    public final void addSkill( Skill skill )
    {
        this.skills.addElement( skill );
    }

    public final void updateEffects( Pair[] effects )
    {
        for ( int i = 0; i < this.skills.size(); i++ )
        {

            Skill skill = (Skill) this.skills.elementAt( i );
            // The incoming array's slot 1 holds the id, so it needs at least two elements; when no
            // skill matches, nothing changes.
            if ( effects[1].intValue() == skill.getLevel() )
            {
                skill.setEffects( effects );
                break;
            }
        }
    }

    public final Skill findById( int index )
    {
        Skill found = null;
        for ( int i = 0; i < this.skills.size(); i++ )
        {

            Skill skill = (Skill) this.skills.elementAt( i );
            if ( index == skill.getLevel() )
            {
                found = skill;
                break;
            }
        }

        return found;
    }

    public final Skill setTargetText( int id, int kindValue, String newTargetText )
    {
        Skill found = null;
        for ( int i = 0; i < this.skills.size(); i++ )
        {

            Skill skill = ( Skill )this.skills.elementAt( i );
            if ( id == skill.getLevel()
                && kindValue == skill.getEffectValue( Skill.KIND_C ) )
            {
                found = skill;
                skill.targetText = newTargetText;
                break;
            }
        }

        return found;
    }

    public final void clear()
    {
        this.skills.removeAllElements();
    }

    public final SpecialSkill setExtraName( int idSequence, int kindValue,
        String newExtraName )
    {
        SpecialSkill found = null;
        for ( int i = 0; i < this.skills.size(); i++ )
        {

            // The cast runs on each element visited before the match test, so every skill up to
            // the one found must be a SpecialSkill.
            SpecialSkill skill = (SpecialSkill) this.skills.elementAt( i );
            if ( idSequence == skill.getLevel()
                && kindValue == skill.getEffectValue( 2 ) )
            {
                found = skill;
                skill.extraName = newExtraName; // 设置新名称
                break;
            }
        }

        return found;
    }

    public final boolean removeById( int index )
    {
        boolean removed = false;
        for ( int i = 0; i < this.skills.size(); i++ )
        {

            if ( index == ( (Skill) this.skills.elementAt( i ) ).getLevel() )
            {
                // Removes only the first skill with this id; any later duplicates stay.
                this.skills.removeElementAt( i );
                removed = true;
                break;
            }
        }

        return removed;
    }

    public final int indexOfId( int index )
    {
        // Stays -1 when no skill has the id.
        int position = -1;
        for ( int i = 0; i < this.skills.size(); i++ )
        {

            Skill skill = (Skill) this.skills.elementAt( i );
            if ( index == skill.getLevel() )
            {
                position = i;
                break;
            }
        }

        return position;
    }
}

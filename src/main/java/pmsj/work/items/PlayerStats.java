package pmsj.work.items;

import engine.graphics.Icon;
import pmsj.work.data.Sprite;

/** A pet or other combat unit: its stat tables (aptitudes from key 47, stored x100), unique id and skills. */
public class PlayerStats extends LevelInfo
{
    /** Key of the unique id in the int table. */
    public static final byte KEY_UID = 2;

    /** The unit's skills; null until they are asked for. */
    public SkillList skills;
    /** What a refine turns this pet into, as the server last showed it; null when unknown. */
    public PlayerStats refined;

    public PlayerStats( int uid )
    {
        this.levelKey = 7;
        this.hpKey = 38;
        this.setStat( KEY_UID, uid );
    }

    public int getUid()
    {
        return this.getStat( KEY_UID );
    }

    /** A separate copy of the stat tables; the skills are shared. */
    public PlayerStats copy()
    {
        PlayerStats c = new PlayerStats( this.getUid() );
        System.arraycopy( this.stats, 0, c.stats, 0, STAT_COUNT );
        System.arraycopy( this.strings, 0, c.strings, 0, STAT_COUNT );
        System.arraycopy( this.present, 0, c.present, 0, STAT_COUNT );
        c.flags = this.flags;
        c.tileX = this.tileX;
        c.tileY = this.tileY;
        c.templateId = this.templateId;
        c.skills = this.skills;
        c.refined = this.refined;
        return c;
    }

    public PlayerStats getRefined()
    {
        return this.refined;
    }

    /** The pet's portrait, from its template. */
    public Sprite getBadge()
    {
        if ( this.portrait == null && this.templateId != 0 ) {
            this.portrait = new Sprite( this.templateId );
        }
        return this.portrait;
    }

    /** Skill slots in use: one per learnt skill. */
    public int getOpenSlots()
    {
        return this.skills == null ? 0 : this.skills.getCount();
    }

    @Override
    public Icon getIcon()
    {
        if ( this.look == null && this.templateId != 0 ) {
            this.look = Icon.load( this.templateId, false );
        }
        return this.look;
    }
}

package pmsj.work.items;

import java.util.Hashtable;

import engine.graphics.Icon;
import pmsj.work.data.Sprite;

/** A role on the map, with the static tables that turn map, class, race, sect and duty codes into values. */
public class MapUtil extends LevelInfo
{
    /** Keys in the int table. */
    public static final byte KEY_GUILD_ID   = 9;
    public static final byte KEY_POPULARITY = 12;
    public static final byte KEY_RACE       = 14;
    public static final byte KEY_SECT       = 15;
    public static final byte KEY_TEAM       = 16;
    public static final byte KEY_CLASS      = 22;
    public static final byte KEY_SEAL_SLOTS = 75;
    /** Key of the guild name in the string table. */
    public static final byte KEY_GUILD_NAME = 10;

    /** The small bars drawn under the pet portrait. */
    public static Sprite smallHpBar  = new Sprite( 5583105, 0 );
    public static Sprite smallMpBar  = new Sprite( 5583105, 1 );
    public static Sprite smallExpBar = new Sprite( 5583105, 2 );

    private static final String[] RACES  = { "人族", "仙族", "魔族" };
    private static final String[] SECTS  = { "无", "剑宗", "道宗", "佛宗", "巫宗", "妖宗" };
    /** Map names seen so far, keyed by map id. */
    static final Hashtable mapNames = new Hashtable();

    public final boolean local;
    protected int classId;
    protected int imageId;
    /** Appearance parts set on the creation screen, slots 0 to 6 of the look. */
    protected final int[] parts = new int[7];
    /** Animation frame of the look. */
    public int frame;

    public MapUtil( int id, byte kind, int classId, int level, boolean local )
    {
        this.classId = classId;
        this.local = local;
        this.setStat( KEY_ID, id );
        this.setStat( this.levelKey, level );
    }

    /** The map type of a tile id, e.g. 101000 for 1013456. */
    public static int getMapType( int tileId )
    {
        return tileId / 10000 * 1000;
    }

    /** The look slot, from 32, that a tile id is drawn in. */
    public static int getMapLevel( int tileId )
    {
        return 32 + tileId % 10000 / 1000 % 3;
    }

    /** The name of a map, or its id when the map has not been entered yet. */
    public static String getMapName( short mapId )
    {
        String name = (String) mapNames.get( new Integer( mapId ) );
        return name == null ? String.valueOf( mapId ) : name;
    }

    /** The class index of a look id. */
    public static int classOf( int lookId )
    {
        return lookId % 100;
    }

    /** 0 for a male class, 1 for a female one. */
    public static int getGender( int classId )
    {
        return classId % 2;
    }

    public static String getRace( int race )
    {
        return race >= 0 && race < RACES.length ? RACES[race] : "";
    }

    public static String getSect( int sect )
    {
        return sect >= 0 && sect < SECTS.length ? SECTS[sect] : "";
    }

    /** The guild duty of a rank: 1000 leader, 200 member. */
    public static String getDuty( int rank )
    {
        if ( rank >= 1000 ) {
            return "帮主";
        }
        if ( rank > 200 ) {
            return "长老";
        }
        return "帮众";
    }

    public String getRace()
    {
        return getRace( this.getStat( KEY_RACE ) );
    }

    public String getSect()
    {
        return getSect( this.getStat( KEY_SECT ) );
    }

    public int getGuildId()
    {
        return this.getStat( KEY_GUILD_ID );
    }

    public String getGuildName()
    {
        return this.getString( KEY_GUILD_NAME );
    }

    public int getPopularity()
    {
        return this.getStat( KEY_POPULARITY );
    }

    /** True when the role is in a team. */
    public boolean hasTeam()
    {
        return this.getStat( KEY_TEAM ) != 0;
    }

    public boolean hasSealSlots()
    {
        return this.getStat( KEY_SEAL_SLOTS ) > 0;
    }

    public void setClass( int classId )
    {
        this.classId = classId;
    }

    public void setCharType( int type )
    {
    }

    public void setCharIndex( int index )
    {
    }

    public void setImageId( int imageId )
    {
        this.imageId = imageId;
        this.recalc();
    }

    public void setStatA( byte value )
    {
        this.setPart( 0, value );
    }

    public void setStatB( byte value )
    {
        this.setPart( 1, value );
    }

    public void setStatC( byte value )
    {
        this.setPart( 2, value );
    }

    public void setStatD( byte value )
    {
        this.setPart( 3, value );
    }

    public void setStatE( byte value )
    {
        this.setPart( 4, value );
    }

    public void setStatF( byte value )
    {
        this.setPart( 5, value );
    }

    public void setStatG( byte value )
    {
        this.setPart( 6, value );
    }

    private void setPart( int slot, int value )
    {
        this.parts[slot] = value;
        if ( this.look != null ) {
            this.look.set( slot, value );
        }
    }

    /** Rebuilds the look from the image id (else the look stat, else the class) and the appearance parts. */
    public void recalc()
    {
        int lookId = this.imageId != 0 ? this.imageId : this.stats[KEY_LOOK] != 0 ? this.stats[KEY_LOOK] : this.classId;
        if ( lookId == 0 ) {
            return;
        }
        this.look = Icon.load( lookId, this.local );
        for ( int i = 0; i < this.parts.length; ++i ) {
            this.look.set( i, this.parts[i] );
        }
        this.look.setFrame( this.frame );
    }

    public void setFrame( int frame )
    {
        this.frame = frame;
    }

    /** Shows the current frame on the look. */
    public void refreshFrame()
    {
        if ( this.look != null ) {
            this.look.setFrame( this.frame );
        }
    }

    @Override
    public Icon getIcon()
    {
        if ( this.look == null ) {
            this.recalc();
        }
        return this.look;
    }
}

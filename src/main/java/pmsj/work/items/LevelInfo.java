package pmsj.work.items;

import core.util.Pair;
import core.util.StringValue;
import engine.graphics.Icon;
import pmsj.work.data.Sprite;

/** Base of every unit on the map: id, name, tile position, flags and the int and string stat tables. */
public class LevelInfo
{
    /** Size of the stat tables; keys run from 0 to 95. */
    public static final int STAT_COUNT = 96;
    /** Key of the unit id in the int table. */
    public static final byte KEY_ID = 1;
    /** Key of the name in the string table. */
    public static final byte KEY_NAME = 3;
    /** Key of the look (icon id) in the int table. */
    public static final byte KEY_LOOK = 6;

    protected final int[] stats = new int[STAT_COUNT];
    protected final String[] strings = new String[STAT_COUNT];
    /** One bit per key that has been given a value. */
    protected final boolean[] present = new boolean[STAT_COUNT];

    /** Key of the level in the int table (11 for roles, 7 for pets). */
    protected byte levelKey = 11;
    /** First of the four hp/mp keys: hp, max hp, mp, max mp (40 for roles, 38 for pets). */
    protected byte hpKey = 40;

    /** State bits of the unit (8 = stall, 131072 = battle can be watched, ...). */
    public int flags;
    public byte tileX;
    public byte tileY;
    public int templateId;
    /** The unit's look; loaded from KEY_LOOK when first asked for. */
    public Icon look;
    protected Sprite portrait;

    public LevelInfo()
    {
    }

    public int getId()
    {
        return this.stats[KEY_ID];
    }

    public String getName()
    {
        return this.getString( KEY_NAME );
    }

    public void setName( String name )
    {
        this.setString( KEY_NAME, name );
    }

    public int getLevel()
    {
        return this.stats[this.levelKey];
    }

    public void setLevel( int level )
    {
        this.setStat( this.levelKey, level );
    }

    public boolean hasFlag( int mask )
    {
        return ( this.flags & mask ) != 0;
    }

    public int getStat( byte key )
    {
        return key < 0 || key >= STAT_COUNT ? 0 : this.stats[key];
    }

    public void setStat( byte key, int value )
    {
        if ( key >= 0 && key < STAT_COUNT ) {
            this.stats[key] = value;
            this.present[key] = true;
        }
    }

    /** The text stored under key, or "" when none came. */
    public String getString( byte key )
    {
        String s = key < 0 || key >= STAT_COUNT ? null : this.strings[key];
        return s == null ? "" : s;
    }

    public void setString( byte key, String value )
    {
        if ( key >= 0 && key < STAT_COUNT ) {
            this.strings[key] = value;
            this.present[key] = true;
        }
    }

    /** True once a value has been stored under key. */
    public boolean hasValue( byte key )
    {
        return key >= 0 && key < STAT_COUNT && this.present[key];
    }

    /** Stores a packet value under key: text goes to the string table, numbers to the int table. */
    public void setRefAttr( byte key, Pair value )
    {
        if ( value instanceof StringValue ) {
            this.setString( key, value.toString() );
        }
        else if ( value != null ) {
            this.setStat( key, value.intValue() );
        }
    }

    public int getHp()
    {
        return this.stats[this.hpKey];
    }

    public int getMaxHp()
    {
        return this.stats[this.hpKey + 1];
    }

    public int getMp()
    {
        return this.stats[this.hpKey + 2];
    }

    public int getMaxMp()
    {
        return this.stats[this.hpKey + 3];
    }

    public void setHp( int hp, int maxHp )
    {
        this.setStat( this.hpKey, hp );
        this.setStat( (byte) ( this.hpKey + 1 ), maxHp );
    }

    public void setMp( int mp, int maxMp )
    {
        this.setStat( (byte) ( this.hpKey + 2 ), mp );
        this.setStat( (byte) ( this.hpKey + 3 ), maxMp );
    }

    /** The unit's animated look, built from its look id. */
    public Icon getIcon()
    {
        if ( this.look == null && this.stats[KEY_LOOK] != 0 ) {
            this.look = Icon.load( this.stats[KEY_LOOK], false );
        }
        return this.look;
    }

    /** Height of a list row that shows this unit's look. */
    public int getMinHeight()
    {
        return 50;
    }

    /** The unit's portrait, from its look id. */
    public Sprite getPortrait()
    {
        if ( this.portrait == null && this.stats[KEY_LOOK] != 0 ) {
            this.portrait = new Sprite( this.stats[KEY_LOOK] );
        }
        return this.portrait;
    }
}

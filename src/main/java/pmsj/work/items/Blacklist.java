package pmsj.work.items;

import java.util.Vector;

import core.util.Pair;
import pmsj.work.data.PairEnumerator;

/** Static client state: the local role, pets and skills, friends, block list, chat history and caches. */
public final class Blacklist
{
    /** The local role; the same object as PlayerData.getInstance(). */
    public static PlayerData localPlayer = PlayerData.getInstance();
    /** The pet in battle; null when there is none. */
    public static PlayerStats currentPet;
    /** The second partner (AutoPlayState.KIND_THIRD); null when there is none. */
    public static PlayerStats partnerB;
    /** All pets of the local role. */
    public static Vector pets = new Vector();
    /** The local role's skills; empty until the server sends them. */
    public static SkillList playerSkills = new SkillList();
    /** The role the player last acted on. */
    public static MapUtil selectedTarget;

    /** Friends: rows of Pair (0 id, 1 name, 2 online). */
    public static Vector friends = new Vector();
    /** Names on the block list. */
    public static Vector blockedNames = new Vector();

    /** Lines of the GM, horn and top channels, each laid out on one line; the map runs them as tickers and drops each once shown. */
    public static Vector gmMessages = new Vector();
    public static Vector hornMessages = new Vector();
    public static Vector upMessages = new Vector();

    /** The spirit (cultivation) skills, TargetSkill each. */
    public static Vector entries;
    /** Help texts already fetched, keyed by row index. */
    public static PairEnumerator helpEntries = new PairEnumerator();
    /** The title and badge cells of the character panel: rows of Pair. */
    public static Vector titleCells;
    /** Recipe pages keyed by level. */
    public static PairEnumerator recipeCache;
    /** The special skills, SpecialSkill each. */
    public static SkillList skillTable;
    /** Skill texts already fetched: rows of Pair with the skill id in column 0. */
    public static Vector cachedInfo = new Vector();
    /** Spirit tasks (ServerInfo each) and the task lists per category. */
    public static Vector tasks = new Vector();
    public static Vector[] taskLists;
    /** Help rows fetched so far and how many there are in all. */
    public static Vector rows;
    public static short total;
    /** Ids answered by pending request dialogs. */
    public static int targetId;
    public static int pendingId;


    /** The pet's skills; null when there is no pet. */
    public static SkillList getPetSkills()
    {
        return currentPet == null ? null : currentPet.skills;
    }

    public static boolean isFriend( int id )
    {
        for ( int i = 0; i < friends.size(); ++i ) {
            if ( ( (Pair[]) friends.elementAt( i ) )[0].intValue() == id ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBlacklisted( String name )
    {
        return blockedNames.contains( name );
    }

    /** Adds name to the block list; false when it is there already. */
    public static boolean addToBlacklist( String name )
    {
        if ( blockedNames.contains( name ) ) {
            return false;
        }
        blockedNames.addElement( name );
        return true;
    }

    /** Takes name off the block list; false when it was not there. */
    public static boolean removeBlocked( String name )
    {
        return blockedNames.removeElement( name );
    }

    /** The pet with this id, or null. */
    public static PlayerStats findPet( int id )
    {
        for ( int i = 0; i < pets.size(); ++i ) {
            PlayerStats pet = (PlayerStats) pets.elementAt( i );
            if ( pet.getId() == id ) {
                return pet;
            }
        }
        return null;
    }

    public static int count()
    {
        return pets.size();
    }

    /** The spirit skill with this id, or null. */
    public static TargetSkill findSpiritSkill( int id )
    {
        for ( int i = 0; entries != null && i < entries.size(); ++i ) {
            TargetSkill skill = (TargetSkill) entries.elementAt( i );
            if ( skill.getLevel() == id ) {
                return skill;
            }
        }
        return null;
    }

    /** Index of the cached skill text with this id, or -1. */
    public static byte indexOfCached( int id )
    {
        for ( int i = 0; i < cachedInfo.size(); ++i ) {
            if ( ( (Pair[]) cachedInfo.elementAt( i ) )[0].intValue() == id ) {
                return (byte) i;
            }
        }
        return -1;
    }
}

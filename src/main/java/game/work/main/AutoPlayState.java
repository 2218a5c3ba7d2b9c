/*
 * Holds one shared auto-play state: a countdown of automatic turns, an enabled flag, and two
 * indexed slots, each with an int value and a short ratio. getUnit turns a slot's stored value
 * into a Skill through Blacklist lookups, using player skills for KIND_FIRST and pet skills for
 * KIND_SECOND. setAutoTurns loads or clears the countdown, decrementAutoTurns lowers it, and
 * hasAutoTurns and getAutoTurnsText report it. resetInstance drops the shared object, so the next
 * getInstance builds a fresh one that is enabled, with zero turns, zero values and ratios of 1.
 */
package game.work.main;

import pmsj.work.items.Blacklist;
import pmsj.work.items.Skill;

public final class AutoPlayState
{
    private static AutoPlayState instance = null;
    public static byte KIND_FIRST = 0;
    public static byte KIND_SECOND = 1;
    public static byte KIND_THIRD = 2;
    /**
     * Both arrays have two entries, so only indexes 0 and 1 work; KIND_THIRD (2) or any other
     * index throws ArrayIndexOutOfBoundsException.
     */
    private short[] ratios = {1, 1};
    private int[] values = new int[2];
    private byte autoTurns;
    private boolean enabled;
    
    private AutoPlayState()
    {
        enabled = true;
    }
    
    public static AutoPlayState getInstance()
    {
        if ( instance == null )
        {
        	instance = new AutoPlayState();
        }
        return instance;
    }

    public static void resetInstance()
    {
        instance = null;
    }

    public final short getRatio(byte index)
    {
        return ratios[index];
    }

    public final void setValue(byte index, int value)
    {
        values[index] = value;
    }

    public final void setRatio(byte index, short value)
    {
    	ratios[index] = value;
    }

    public final void setAutoTurns(boolean enabled)
    {
        // Enabling loads 30 turns and disabling clears them, replacing whatever count was left.
        autoTurns = (byte) (enabled ? 30 : 0);
    }

    public final int getValue(byte index)
    {
        return values[index];
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final int getAutoTurns()
    {
        return autoTurns;
    }

    public final Skill getUnit(byte index)
    {
        // The slot is read before the kind is checked, so an index outside 0..1 throws here rather
        // than returning null.
        int value = values[index];
        Skill unit = null;
        if (KIND_FIRST == index)
        {
            unit = Blacklist.playerSkills.findById(value);
        }
        else if(KIND_SECOND == index)
        {
            // No pet skills yield no unit instead of failing.
            if(Blacklist.getPetSkills() == null)
            {
                unit = null;
            }
            else
            {
                unit = Blacklist.getPetSkills().findById(value);
            }
        }
        return unit;
    }

    public final void decrementAutoTurns()
    {
        // The count is clamped at zero, so extra calls are harmless: 1 becomes 0, and 0 stays 0.
        autoTurns = (byte) Math.max(autoTurns-1, 0);
    }

    public final boolean hasAutoTurns()
    {
        return autoTurns > 0;
    }

    public final String getAutoTurnsText()
    {
    	// Puts the remaining count between a fixed prefix and suffix, e.g. 30 turns gives "自动剩
    	// 30回合,右键菜单恢复".
    	StringBuffer result = new StringBuffer( "自动" );
    	result.append('剩') ;
    	result.append(' ');
    	result.append(autoTurns);
    	result.append("回合");
    	result.append(',');
    	result.append("右键菜单恢复");
        return result.toString();
    }

    public final boolean isEnabled()
    {
        return enabled;
    }
}

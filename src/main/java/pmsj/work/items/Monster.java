package pmsj.work.items;

/** A monster on the map: attacking it starts a battle. */
public class Monster extends LevelInfo
{
}

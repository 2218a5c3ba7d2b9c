package pmsj.work.items;

/** A non-player character on the map; its action labels are in its string table. */
public class Npc extends LevelInfo
{
}

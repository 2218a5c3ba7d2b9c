package pmsj.work.items;

/** A hostile unit on the map that can be fought from its menu. */
public class Enemy extends LevelInfo
{
}

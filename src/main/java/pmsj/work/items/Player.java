package pmsj.work.items;

import java.util.Hashtable;
import java.util.Vector;

import engine.geom.Bounds;
import pmsj.work.data.Category;
import pmsj.work.model.Quest;
import pmsj.work.model.Shop;

/** The world the local role stands in: current map, walkability, map units, current target, shops. */
public final class Player
{
    /** Size of one map tile in pixels. */
    public static final int TILE_WIDTH  = 24;
    public static final int TILE_HEIGHT = 24;

    /** Debug switches set from chat commands: draw the tile grid, the ground layer, the objects. */
    public static boolean showCell;
    public static boolean showSurface = true;
    public static boolean showObj = true;

    private static Player instance;
    /** True from the arrival of a new map until the local role is attached to it. */
    private static boolean loading;

    private int mapId;
    private String mapName = "";
    private int mapFlags;
    private int mapWidth;
    private int mapHeight;
    /** One byte per tile, row by row; non-zero means the tile cannot be walked on. */
    private byte[] cells;

    /** Pixel position of the top-left corner of the visible part of the map. */
    public int viewX;
    public int viewY;

    /** Every unit on the map except the local role. */
    private final Vector units = new Vector();
    private PlayerData self;
    private LevelInfo currentTarget;
    /** The unit last chosen; talk and fight requests go to it. */
    private LevelInfo focus;

    /** Id of the NPC/shop the player deals with. */
    private int id;
    /** The role's level, sent with accepting and submitting a task. */
    private int currentLevel;
    /** The display mode last applied (MainGameScreen.defaultLayer: 0 all, 1 no names, 2 no pets, 3 none shown, 4). */
    private int displayMode;
    private boolean othersHidden;

    private final Hashtable shops = new Hashtable();
    private final Hashtable categories = new Hashtable();
    private Quest quest;

    private Player()
    {
    }

    public static Player getInstance()
    {
        if ( instance == null ) {
            instance = new Player();
        }
        return instance;
    }

    public static boolean isLoading()
    {
        return loading;
    }

    /** Takes a new map: its id, name, flags and the walkability of its width x height tiles. */
    public void setMap( int mapId, String name, int flags, int width, int height, byte[] cells )
    {
        this.mapId = mapId;
        this.mapName = name == null ? "" : name;
        MapUtil.mapNames.put( new Integer( mapId ), this.mapName );
        this.mapFlags = flags;
        this.mapWidth = width;
        this.mapHeight = height;
        this.cells = cells;
        this.units.removeAllElements();
        this.currentTarget = null;
        this.focus = null;
        loading = true;
    }

    /** True once the map data has arrived. */
    public boolean isReady()
    {
        return this.cells != null;
    }

    /** Puts the local role on the loaded map and centres the view on it. */
    public void attach( PlayerData role )
    {
        this.self = role;
        loading = false;
        this.update();
    }

    public int getMapId()
    {
        return this.mapId;
    }

    /** Size of the current map in tiles (0 before the first map). */
    public int getMapWidth()
    {
        return this.mapWidth;
    }

    public int getMapHeight()
    {
        return this.mapHeight;
    }

    public String getMapName()
    {
        return this.mapName;
    }

    public boolean hasMapFlag( int mask )
    {
        return ( this.mapFlags & mask ) != 0;
    }

    /** True when the tile cannot be walked on; tiles outside the map are blocked. */
    public boolean isBlocked( int x, int y )
    {
        if ( this.cells == null || x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight ) {
            return true;
        }
        return this.cells[y * this.mapWidth + x] != 0;
    }

    /** The tile under the screen point (x, y). */
    public Bounds getTileBounds( int x, int y )
    {
        return new Bounds( ( x + this.viewX ) / TILE_WIDTH, ( y + this.viewY ) / TILE_HEIGHT );
    }

    /** Walks the local role to the tile (x, y). */
    public void moveTo( int x, int y )
    {
        if ( this.self != null ) {
            this.self.travelTo( x, y, false );
        }
    }

    /** Any unit on the map by id, or null. */
    public LevelInfo getLevelInfo( int unitId )
    {
        for ( int i = 0; i < this.units.size(); ++i ) {
            LevelInfo unit = (LevelInfo) this.units.elementAt( i );
            if ( unit.getId() == unitId ) {
                return unit;
            }
        }
        return null;
    }

    /** Puts a unit on the map, in place of one with the same id. */
    public void addUnit( LevelInfo unit )
    {
        this.removeUnit( unit.getId() );
        this.units.addElement( unit );
    }

    /** Takes the unit with this id off the map; it stops being the current target. */
    public void removeUnit( int unitId )
    {
        LevelInfo unit = this.getLevelInfo( unitId );
        if ( unit != null ) {
            this.units.removeElement( unit );
            this.removeTarget( unitId );
        }
    }

    /** Every unit on the map except the local role. */
    public Vector getUnits()
    {
        return this.units;
    }

    public MapUtil findRole( int roleId )
    {
        LevelInfo unit = this.getLevelInfo( roleId );
        return unit instanceof MapUtil ? (MapUtil) unit : null;
    }

    public Monster findMonster( int monsterId )
    {
        LevelInfo unit = this.getLevelInfo( monsterId );
        return unit instanceof Monster ? (Monster) unit : null;
    }

    /** The units standing on the tile under the screen point (x, y). */
    public Vector findNearbyUnits( int x, int y )
    {
        Bounds tile = this.getTileBounds( x, y );
        Vector found = new Vector();
        for ( int i = 0; i < this.units.size(); ++i ) {
            LevelInfo unit = (LevelInfo) this.units.elementAt( i );
            if ( unit.tileX == tile.x && unit.tileY == tile.y && this.isShown( unit ) ) {
                found.addElement( unit );
            }
        }
        return found;
    }

    /** False for another role while the display mode 3 (全部屏蔽) or toggleVisibility hides the others. */
    public boolean isShown( LevelInfo unit )
    {
        return !( ( this.othersHidden || this.displayMode == 3 ) && unit instanceof MapUtil );
    }

    /** The other roles on the map. */
    public Vector getNearbyPlayers()
    {
        Vector found = new Vector();
        for ( int i = 0; i < this.units.size(); ++i ) {
            Object unit = this.units.elementAt( i );
            if ( unit instanceof MapUtil ) {
                found.addElement( unit );
            }
        }
        return found;
    }

    public LevelInfo getCurrentTarget()
    {
        return this.currentTarget;
    }

    /** Makes unit the current target; null clears it. The last chosen unit stays the focus. */
    public void setCurrent( LevelInfo unit )
    {
        this.currentTarget = unit;
        if ( unit != null ) {
            this.focus = unit;
        }
    }

    /** Drops the current target when it is the unit with this id. */
    public void removeTarget( int unitId )
    {
        if ( this.currentTarget != null && this.currentTarget.getId() == unitId ) {
            this.currentTarget = null;
        }
    }

    /** Id of the unit last chosen. */
    public int getPlayerId()
    {
        return this.focus == null ? 0 : this.focus.getId();
    }

    /** The unit last chosen, when it is an NPC. */
    public Npc getFocusNpc()
    {
        return this.focus instanceof Npc ? (Npc) this.focus : null;
    }

    public int getId()
    {
        return this.id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getCurrentLevel()
    {
        return this.currentLevel;
    }

    public void setCurrentLevel( int level )
    {
        this.currentLevel = level;
    }

    public Shop findShop( int shopId )
    {
        return (Shop) this.shops.get( new Integer( shopId ) );
    }

    /** A shop named by a menu entry (1067/0), under its thousand-rounded key as findShop is asked. */
    public void addShop( int entryId, String name )
    {
        this.shops.put( new Integer( entryId / 1000 * 1000 ), new Shop( name ) );
    }

    public Category getCategory( int categoryId )
    {
        return (Category) this.categories.get( new Integer( categoryId ) );
    }

    public Quest getQuest()
    {
        return this.quest;
    }

    /** Per tick: keeps the view centred on the local role, inside the map. */
    public void update()
    {
        if ( this.self == null ) {
            return;
        }
        int maxX = Math.max( 0, this.mapWidth * TILE_WIDTH - game.work.main.GameCanvas.screenWidth );
        int maxY = Math.max( 0, this.mapHeight * TILE_HEIGHT - game.work.main.GameCanvas.screenHeight );
        int x = this.self.tileX * TILE_WIDTH + TILE_WIDTH / 2 - game.work.main.GameCanvas.screenWidth / 2;
        int y = this.self.tileY * TILE_HEIGHT + TILE_HEIGHT / 2 - game.work.main.GameCanvas.screenHeight / 2;
        this.viewX = Math.max( 0, Math.min( maxX, x ) );
        this.viewY = Math.max( 0, Math.min( maxY, y ) );
    }

    /** Per tick: drops units that have left the map's bounds. */
    public void updateUnits()
    {
        for ( int i = this.units.size() - 1; i >= 0; --i ) {
            LevelInfo unit = (LevelInfo) this.units.elementAt( i );
            if ( unit.tileX < 0 || unit.tileY < 0 || unit.tileX >= this.mapWidth || unit.tileY >= this.mapHeight ) {
                this.units.removeElementAt( i );
                this.removeTarget( unit.getId() );
            }
        }
    }

    /** Per tick: drops the local role's effects whose animation has ended. */
    public void updateEffects()
    {
        if ( this.self != null ) {
            this.self.dropFinishedEffects();
        }
    }

    /** Applies the display mode just chosen in MainGameScreen.defaultLayer. */
    public void cycleDisplayMode()
    {
        this.displayMode = game.work.main.MainGameScreen.defaultLayer;
    }

    /** Shows or hides the other roles. */
    public void toggleVisibility()
    {
        this.othersHidden = !this.othersHidden;
    }
}

package pmsj.work.items;

import java.util.Vector;

import core.util.Pair;
import engine.graphics.Icon;
import game.work.main.ActionEntry;
import game.work.main.ActionMenu;
import game.work.main.AutoPlayState;
import game.work.main.MainGameScreen;
import game.work.main.PacketBuilder;
import pmsj.work.panel.EquipSlotPanel;

/** The local player's role (a singleton): money, team and status state, effects and navigation on the map. */
public final class PlayerData extends MapUtil
{
    /** Bit of stat 76 (the settings mask) set while battles are fought by hand. */
    public static final int FLAG_MANUAL_MODE = 1;
    /** Flag bits of the local role. */
    public static final int FLAG_GM         = 1;
    public static final int FLAG_PRIVILEGED = 2;

    /** Columns of a statusEffects row. */
    public static final int STATUS_ID          = 0;
    public static final int STATUS_NAME        = 1;
    public static final int STATUS_DESCRIPTION = 2;
    public static final int STATUS_DURATION    = 3;
    public static final int STATUS_START_TIME  = 4;

    /** Keys in the int table. */
    public static final byte KEY_MAX_PETS     = 25;
    public static final byte KEY_BAG_CAPACITY = 26;
    public static final byte KEY_GUILD_RANK   = 27;
    public static final byte KEY_STONES       = 49;
    public static final byte KEY_SILVER       = 50;
    public static final byte KEY_CRYSTALS     = 52;
    public static final byte KEY_SETTINGS     = 76;

    /** Look slots of the action, the mount and the helmet. */
    private static final int SLOT_MOUNT = 8;
    private static final int SLOT_ARMET = 9;
    /** Time one step along a path takes, in ms. */
    private static final int STEP_TIME = 150;

    private static PlayerData instance;

    /** The status effects on the role: rows of Pair (see STATUS_*). */
    public final Vector statusEffects = new Vector();
    /** Effect animations on the role, with their ids and whether each plays once. */
    private final Vector effects = new Vector();
    private final Vector effectIds = new Vector();
    private final Vector effectOnce = new Vector();

    /** True while the role follows its team leader. */
    public boolean followingTeam;
    /** True while a walk picked on the map panel is under way. */
    public boolean autoPathing;
    /** The unit the role hunts; null when not hunting. */
    public LevelInfo huntTarget;
    /** The unit to talk to on arrival. */
    public int pendingTarget;
    public int pendingMonsterId;
    public int pendingTargetId;

    /** The tiles still to walk, each packed as x << 16 | y. */
    private final Vector path = new Vector();
    private boolean actOnArrival;
    private boolean arrivedNow;
    private long nextStepTime;
    /** Pixel position of the role on the map, moving towards its tile. */
    private int pixelX;
    private int pixelY;

    private PlayerData()
    {
        super( 0, (byte) 0, 0, 0, true );
    }

    public static PlayerData getInstance()
    {
        if ( instance == null ) {
            instance = new PlayerData();
        }
        return instance;
    }

    /** The recharge currency, shown beside the bag and in the crystal shop. */
    public static int getRoleId()
    {
        return getInstance().getStat( KEY_CRYSTALS );
    }

    /** One line with 仙石 and 仙晶; 179 and 7 show 银 (or their shop's currency) on their own line beside it. */
    public static String getMoneyText()
    {
        PlayerData p = getInstance();
        return new StringBuffer( "*9\u4ed9\u77f3:*0" ).append( p.getStat( KEY_STONES ) )
            .append( " *9\u4ed9\u6676:*0" ).append( p.getStat( KEY_CRYSTALS ) ).toString();
    }

    public int getMoney()
    {
        return this.getStat( KEY_SILVER );
    }

    public int getMaxPets()
    {
        return this.getStat( KEY_MAX_PETS );
    }

    public int getBagCapacity()
    {
        return this.getStat( KEY_BAG_CAPACITY );
    }

    public int getGuildRank()
    {
        return this.getStat( KEY_GUILD_RANK );
    }

    /** Tests bits of the settings mask (stat 76). */
    public boolean isFlagSet( int mask )
    {
        return ( this.getStat( KEY_SETTINGS ) & mask ) != 0;
    }

    public boolean isGm()
    {
        return this.hasFlag( FLAG_GM );
    }

    public boolean isPrivileged()
    {
        return this.hasFlag( FLAG_PRIVILEGED );
    }

    /** From the class in stat 22. */
    public boolean isMale()
    {
        return getGender( this.getStat( KEY_CLASS ) ) == 0;
    }

    /** True unless battles are set to be fought by hand. */
    public boolean isAutoBattle()
    {
        return !this.isFlagSet( FLAG_MANUAL_MODE );
    }

    /** The role can walk on its own unless it follows its team. */
    public boolean canMove()
    {
        return !this.isFollowingTeam();
    }

    @Override
    public boolean hasTeam()
    {
        return ItemPicker.teamMembers.size() > 0;
    }

    public boolean isTeamLeader()
    {
        return this.hasTeam() && ItemPicker.getLeaderId() == this.getId();
    }

    public boolean isTeamMember()
    {
        return this.hasTeam() && ItemPicker.getLeaderId() != this.getId();
    }

    /** Only a leader or a role without a team may invite. */
    public boolean canInvite()
    {
        return !this.isTeamMember();
    }

    public boolean isFollowingTeam()
    {
        return this.followingTeam && this.isTeamMember();
    }

    /** The auto-battle and quick-slot configuration, in the text form kept in Storage. */
    public String getSnapshot()
    {
        AutoPlayState config = AutoPlayState.getInstance();
        StringBuffer buf = new StringBuffer();
        buf.append( config.isEnabled() ? 1 : 0 );
        for ( byte kind = AutoPlayState.KIND_FIRST; kind <= AutoPlayState.KIND_SECOND; ++kind ) {
            buf.append( '|' ).append( config.getRatio( kind ) ).append( ',' ).append( config.getValue( kind ) );
        }
        appendSlots( buf, EquipSlotPanel.slotSetA );
        appendSlots( buf, EquipSlotPanel.slotSetB );
        // the quick-bar tabs 0 (map) and 1 (battle): kind,code,globalId per entry, ';' between
        for ( byte tab = 0; tab < 2; ++tab ) {
            buf.append( '|' );
            Vector entries = ActionMenu.getTab( tab ).entries;
            for ( int i = 0; i < entries.size(); ++i ) {
                ActionEntry entry = (ActionEntry) entries.elementAt( i );
                buf.append( i > 0 ? ";" : "" ).append( entry.kind ).append( ',' ).append( entry.code ).append( ',' ).append( entry.globalId );
            }
        }
        return buf.toString();
    }

    /** Puts back what getSnapshot saved (null or "": nothing saved yet); the quick-bar tabs must exist. */
    public void loadSnapshot( String saved )
    {
        if ( saved == null || saved.length() == 0 ) {
            return;
        }
        String[] parts = engine.util.PaintUtil.split( saved, "|" );
        AutoPlayState config = AutoPlayState.getInstance();
        config.setEnabled( parts[0].equals( "1" ) );
        for ( byte kind = AutoPlayState.KIND_FIRST; kind <= AutoPlayState.KIND_SECOND; ++kind ) {
            String[] pair = engine.util.PaintUtil.split( parts[1 + kind], "," );
            config.setRatio( kind, Short.parseShort( pair[0] ) );
            config.setValue( kind, Integer.parseInt( pair[1] ) );
        }
        EquipSlotPanel.slotSetA = readSlots( parts[3] );
        EquipSlotPanel.slotSetB = readSlots( parts[4] );
        for ( byte tab = 0; tab < 2 && 5 + tab < parts.length; ++tab ) {
            String[] entries = engine.util.PaintUtil.split( parts[5 + tab], ";" );
            for ( int i = 0; i < entries.length && entries[i].length() > 0; ++i ) {
                String[] e = engine.util.PaintUtil.split( entries[i], "," );
                ActionMenu.getTab( tab ).setEntryValue( (byte) i, Integer.parseInt( e[0] ), Integer.parseInt( e[1] ) );
                ActionMenu.getTab( tab ).getEntry( i ).globalId = Integer.parseInt( e[2] );
            }
        }
    }

    private static int[] readSlots( String text )
    {
        if ( text.length() == 0 ) {
            return null;
        }
        String[] items = engine.util.PaintUtil.split( text, "," );
        int[] slots = new int[items.length];
        for ( int i = 0; i < items.length; ++i ) {
            slots[i] = Integer.parseInt( items[i] );
        }
        return slots;
    }

    private static void appendSlots( StringBuffer buf, int[] slots )
    {
        buf.append( '|' );
        for ( int i = 0; slots != null && i < slots.length; ++i ) {
            if ( i > 0 ) {
                buf.append( ',' );
            }
            buf.append( slots[i] );
        }
    }

    /** Plays effect id on the role; once = true plays it a single time. */
    public void addEffect( int id, boolean once )
    {
        this.removeEffect( id );
        this.effects.addElement( Icon.load( id, false ) );
        this.effectIds.addElement( new Integer( id ) );
        this.effectOnce.addElement( once ? Boolean.TRUE : Boolean.FALSE );
    }

    /** Plays effect id from the data files on the role, from the given frame, until removed. */
    public void addDatEffect( int id, int frame )
    {
        this.addEffect( id, false );
        ( (Icon) this.effects.lastElement() ).setFrame( frame );
    }

    public void removeEffect( int id )
    {
        int i = this.effectIds.indexOf( new Integer( id ) );
        if ( i >= 0 ) {
            this.effects.removeElementAt( i );
            this.effectIds.removeElementAt( i );
            this.effectOnce.removeElementAt( i );
        }
    }

    /** Drops the one-time effects whose animation has ended. */
    void dropFinishedEffects()
    {
        for ( int i = this.effects.size() - 1; i >= 0; --i ) {
            if ( this.effectOnce.elementAt( i ) == Boolean.TRUE && ( (Icon) this.effects.elementAt( i ) ).isFinished() ) {
                this.effects.removeElementAt( i );
                this.effectIds.removeElementAt( i );
                this.effectOnce.removeElementAt( i );
            }
        }
    }

    /** Shows the role doing action (a frame of its look). */
    public void setAction( int action )
    {
        if ( this.getIcon() != null ) {
            this.look.setFrame( action );
        }
    }

    public void setMount( int mount )
    {
        if ( this.getIcon() != null ) {
            this.look.set( SLOT_MOUNT, mount );
        }
    }

    public void setArmet( int armet )
    {
        if ( this.getIcon() != null ) {
            this.look.set( SLOT_ARMET, armet );
        }
    }

    // ---- movement and navigation ----

    /** Screen position of the role (the centre of its tile). */
    public int getScreenX()
    {
        return this.pixelX + Player.TILE_WIDTH / 2 - Player.getInstance().viewX;
    }

    public int getScreenY()
    {
        return this.pixelY + Player.TILE_HEIGHT / 2 - Player.getInstance().viewY;
    }

    /** True while there are tiles left to walk. */
    public boolean isNavigating()
    {
        return !this.path.isEmpty();
    }

    /**
     * Walks to the tile (x, y). With act set, the unit in pendingTarget is talked to on arrival.
     * When the role already stands next to the tile, it acts at once and isTaskReady is true.
     */
    public void travelTo( int x, int y, boolean act )
    {
        this.path.removeAllElements();
        this.actOnArrival = act;
        this.arrivedNow = false;
        if ( Math.abs( x - this.tileX ) <= 1 && Math.abs( y - this.tileY ) <= 1 ) {
            this.arrivedNow = true;
            this.finishNavigation();
            return;
        }
        this.findPath( x, y );
        this.nextStepTime = 0;
    }

    /** True when the last travelTo found the role already there and acted. */
    public boolean isTaskReady()
    {
        return this.arrivedNow;
    }

    /** Breadth-first search over the walkable tiles, 8 directions; fills path (empty when unreachable). */
    private void findPath( int toX, int toY )
    {
        Player world = Player.getInstance();
        int fromX = this.tileX;
        int fromY = this.tileY;
        if ( world.isBlocked( toX, toY ) ) {
            return;
        }
        int limit = 128;
        int size = limit * 2 + 1;
        int[] prev = new int[size * size];
        for ( int i = 0; i < prev.length; ++i ) {
            prev[i] = -1;
        }
        int[] queue = new int[size * size];
        int head = 0;
        int tail = 0;
        int start = limit * size + limit;
        prev[start] = start;
        queue[tail++] = start;
        int goal = ( toY - fromY + limit ) * size + ( toX - fromX + limit );
        if ( goal < 0 || goal >= prev.length ) {
            return;
        }
        while ( head < tail && prev[goal] < 0 ) {
            int cell = queue[head++];
            int cx = cell % size;
            int cy = cell / size;
            for ( int dy = -1; dy <= 1; ++dy ) {
                for ( int dx = -1; dx <= 1; ++dx ) {
                    int nx = cx + dx;
                    int ny = cy + dy;
                    if ( ( dx == 0 && dy == 0 ) || nx < 0 || ny < 0 || nx >= size || ny >= size ) {
                        continue;
                    }
                    int next = ny * size + nx;
                    if ( prev[next] >= 0 || world.isBlocked( fromX + nx - limit, fromY + ny - limit ) ) {
                        continue;
                    }
                    prev[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        if ( prev[goal] < 0 ) {
            return;
        }
        for ( int cell = goal; cell != start; cell = prev[cell] ) {
            int x = fromX + cell % size - limit;
            int y = fromY + cell / size - limit;
            this.path.insertElementAt( new Integer( x << 16 | y & 0xffff ), 0 );
        }
    }

    /**
     * Takes the next step along the path when its time has come. Returns true when a step was
     * taken; a blocked step ends the walk.
     */
    public boolean advanceNavigation()
    {
        if ( this.path.isEmpty() || System.currentTimeMillis() < this.nextStepTime ) {
            return false;
        }
        int packed = ( (Integer) this.path.elementAt( 0 ) ).intValue();
        int x = packed >> 16;
        int y = (short) packed;
        if ( Player.getInstance().isBlocked( x, y ) ) {
            this.resetNavigation();
            return false;
        }
        this.path.removeElementAt( 0 );
        this.tileX = (byte) x;
        this.tileY = (byte) y;
        this.nextStepTime = System.currentTimeMillis() + STEP_TIME;
        return true;
    }

    /** Arrival: ends the walk and, when asked to, talks to the pending unit. */
    public void finishNavigation()
    {
        this.path.removeAllElements();
        this.autoPathing = false;
        if ( this.actOnArrival && this.pendingTarget != 0 ) {
            PacketBuilder.sendByteAndInt( 2027, (byte) 1, this.pendingTarget );
        }
        this.actOnArrival = false;
        this.pendingTarget = 0;
    }

    /** Keeps walking towards the hunted unit while it moves. */
    public void updateNavTarget()
    {
        LevelInfo target = this.huntTarget;
        if ( !this.isNavigating() && ( Math.abs( target.tileX - this.tileX ) > 1 || Math.abs( target.tileY - this.tileY ) > 1 ) ) {
            this.pendingTargetId = target.getId();
            this.travelTo( target.tileX, target.tileY, false );
        }
    }

    /** Moves the drawn position one step towards the role's tile. */
    public void updatePosition()
    {
        int toX = this.tileX * Player.TILE_WIDTH;
        int toY = this.tileY * Player.TILE_HEIGHT;
        int step = Player.TILE_WIDTH / 4;
        boolean moving = this.pixelX != toX || this.pixelY != toY;
        this.pixelX += Math.max( -step, Math.min( step, toX - this.pixelX ) );
        this.pixelY += Math.max( -step, Math.min( step, toY - this.pixelY ) );
        if ( moving && this.pixelX == toX && this.pixelY == toY ) {
            // On the new tile: the map screen's coordinates and minimap follow.
            MainGameScreen.getInstance().refreshPosition();
        }
    }

    /**
     * One step to the tile (x, y) when it is next to the role, or a check that a farther tile can
     * be walked to. Returns false when the tile is blocked or the role may not move.
     */
    public boolean tryMoveTo( int x, int y, boolean act )
    {
        if ( !this.canMove() || Player.getInstance().isBlocked( x, y ) ) {
            return false;
        }
        this.actOnArrival = act;
        if ( Math.abs( x - this.tileX ) <= 1 && Math.abs( y - this.tileY ) <= 1 ) {
            this.path.removeAllElements();
            this.tileX = (byte) x;
            this.tileY = (byte) y;
        }
        return true;
    }

    /** Stops on the current tile, keeping what is to be done on arrival. */
    public void stopMoving()
    {
        this.path.removeAllElements();
    }

    /** Ends the walk picked on the map panel. */
    public void stopNavigation()
    {
        this.autoPathing = false;
    }

    /** Drops the path and what was to be done on arrival. */
    public void resetNavigation()
    {
        this.path.removeAllElements();
        this.actOnArrival = false;
        this.pendingTarget = 0;
    }

    /** After entering a map: no walk, the drawn position on the tile. */
    public void resetMoves()
    {
        this.resetNavigation();
        this.autoPathing = false;
        this.huntTarget = null;
        this.pixelX = this.tileX * Player.TILE_WIDTH;
        this.pixelY = this.tileY * Player.TILE_HEIGHT;
    }

    /** Centres the view on the role. */
    public void refreshView()
    {
        Player.getInstance().update();
    }
}

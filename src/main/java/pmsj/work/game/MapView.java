package pmsj.work.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.geom.Bounds;
import engine.graphics.Clip;
import pmsj.work.data.Colors;
import pmsj.work.items.LevelInfo;
import pmsj.work.items.Npc;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;

/**
 * A tile map of the current map (walkable tiles, the NPCs and the roles the display mode shows, and the local player)
 * scaled so the whole map is at most mapSize pixels wide, seen through a window of a fixed size,
 * with an optional tile cursor. It also keeps the world-map data the server sends.
 */
public class MapView {
    /** World-map records from the server, in the format of the bundled mapworld.o; null until sent. */
    public static byte[] mapData;
    /** True once mapData holds the current world map. */
    public static boolean preloaded;

    /** How far findEntrance looks around a blocked tile. */
    private static final int ENTRANCE_RANGE = 3;
    /** Roles are not white: the team list's white names and levels are drawn over them. */
    private static final int BLOCKED_COLOR = 0x203040, WALKABLE_COLOR = 0x6A8CA8, ROLE_COLOR = 0x8C5A2C,
            PLAYER_COLOR = 0xFF4040, CURSOR_COLOR = 0xFFFF00, NPC_COLOR = 0x40FF40;

    private final int mapSize;
    private final Bounds origin;
    private final int width, height;
    private final boolean hasCursor;
    private boolean visible = true;
    /** The map as of the last rebuild: size in tiles, pixels per tile, walkability. */
    private int tilesX, tilesY, scale = 1;
    private boolean[] blocked = new boolean[0];
    /** The map pixel at the window's top-left corner. */
    private int scrollX, scrollY;
    /** The tile under the cursor. */
    private final Bounds cursor = new Bounds(0, 0);

    /**
     * mapSize: pixels for the longest side of the whole map; origin: the window's top-left corner
     * on screen; width, height: the window; hasCursor: whether the cursor is drawn.
     */
    public MapView(int mapSize, Bounds origin, int width, int height, boolean hasCursor) {
        this.mapSize = mapSize;
        this.origin = origin;
        this.width = width;
        this.height = height;
        this.hasCursor = hasCursor;
        rebuild();
    }

    public void show() {
        this.visible = true;
    }

    public void hide() {
        this.visible = false;
    }

    /** Takes the current map's size and walkability again; call it when the map changes. */
    public void rebuild() {
        Player map = Player.getInstance();
        this.tilesX = map.getMapWidth();
        this.tilesY = map.getMapHeight();
        this.scale = Math.max(1, this.mapSize / Math.max(1, Math.max(this.tilesX, this.tilesY)));
        this.blocked = new boolean[this.tilesX * this.tilesY];
        for (int y = 0; y < this.tilesY; ++y) {
            for (int x = 0; x < this.tilesX; ++x) {
                this.blocked[y * this.tilesX + x] = map.isBlocked(x, y);
            }
        }
        scrollTo(this.scrollX, this.scrollY);
    }

    /** Puts the cursor on the local player's tile. */
    public void resetCursor() {
        this.cursor.set(PlayerData.getInstance().tileX, PlayerData.getInstance().tileY);
    }

    /** Scrolls so the local player is in the middle of the window. */
    public void centerOnPlayer() {
        scrollTo(PlayerData.getInstance().tileX * this.scale + this.scale / 2 - this.width / 2,
                PlayerData.getInstance().tileY * this.scale + this.scale / 2 - this.height / 2);
    }

    /** Scrolls only as far as needed to keep the local player inside the window. */
    public void followPlayer() {
        showTile(PlayerData.getInstance().tileX, PlayerData.getInstance().tileY);
    }

    public Bounds getCursor() {
        return this.cursor;
    }

    /**
     * Moves the cursor one step in the direction of a left, right, up or down key; a step is dx
     * (left, right) or dy (up, down) pixels of the map, and at least one tile. With keepVisible
     * the window follows the cursor. False when the cursor cannot move (map edge, other key).
     */
    public boolean moveCursor(int key, boolean keepVisible, int dx, int dy) {
        int stepX = Math.max(1, dx / this.scale), stepY = Math.max(1, dy / this.scale);
        int x = this.cursor.x, y = this.cursor.y;
        if (key == Colors.KEY_CODES[2]) {
            x -= stepX;
        } else if (key == Colors.KEY_CODES[3]) {
            x += stepX;
        } else if (key == Colors.KEY_CODES[4]) {
            y -= stepY;
        } else if (key == Colors.KEY_CODES[5]) {
            y += stepY;
        }
        x = Math.max(0, Math.min(this.tilesX - 1, x));
        y = Math.max(0, Math.min(this.tilesY - 1, y));
        if (x == this.cursor.x && y == this.cursor.y) {
            return false;
        }
        this.cursor.set(x, y);
        if (keepVisible) {
            showTile(x, y);
        }
        return true;
    }

    /** Puts the cursor on the tile under a screen point; false when the point is off the map. */
    public boolean pointerPressed(int x, int y) {
        x -= this.origin.x;
        y -= this.origin.y;
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return false;
        }
        int tileX = (x + this.scrollX) / this.scale, tileY = (y + this.scrollY) / this.scale;
        if (tileX >= this.tilesX || tileY >= this.tilesY) {
            return false;
        }
        this.cursor.set(tileX, tileY);
        return true;
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        int left = this.origin.x - this.scrollX, top = this.origin.y - this.scrollY;
        Clip.push(g, this.origin.x, this.origin.y, this.width, this.height);
        g.setColor(BLOCKED_COLOR);
        g.fillRect(this.origin.x, this.origin.y, this.width, this.height);
        // walkable tiles, one rectangle per run of a row
        g.setColor(WALKABLE_COLOR);
        int firstRow = Math.max(0, this.scrollY / this.scale);
        int lastRow = Math.min(this.tilesY, (this.scrollY + this.height) / this.scale + 1);
        for (int y = firstRow; y < lastRow; ++y) {
            int run = -1;
            for (int x = 0; x <= this.tilesX; ++x) {
                boolean walkable = x < this.tilesX && !this.blocked[y * this.tilesX + x];
                if (walkable && run < 0) {
                    run = x;
                } else if (!walkable && run >= 0) {
                    g.fillRect(left + run * this.scale, top + y * this.scale, (x - run) * this.scale, this.scale);
                    run = -1;
                }
            }
        }
        int dot = Math.max(2, this.scale);
        Vector units = Player.getInstance().getUnits();
        for (int i = 0; i < units.size(); ++i) {
            LevelInfo unit = (LevelInfo)units.elementAt(i);
            if (!Player.getInstance().isShown(unit)) {
                continue;
            }
            g.setColor(unit instanceof Npc ? NPC_COLOR : ROLE_COLOR);
            g.fillRect(left + unit.tileX * this.scale, top + unit.tileY * this.scale, dot, dot);
        }
        g.setColor(PLAYER_COLOR);
        g.fillRect(left + PlayerData.getInstance().tileX * this.scale, top + PlayerData.getInstance().tileY * this.scale, dot, dot);
        if (this.hasCursor) {
            g.setColor(CURSOR_COLOR);
            g.drawRect(left + this.cursor.x * this.scale - 1, top + this.cursor.y * this.scale - 1, this.scale + 1, this.scale + 1);
        }
        Clip.pop(g);
    }

    /**
     * The walkable tile nearest to a blocked tile (x, y), looking up to ENTRANCE_RANGE tiles
     * around it; null when (x, y) can be walked on itself or nothing near it can.
     */
    public static Bounds findEntrance(int x, int y) {
        Player map = Player.getInstance();
        if (!map.isBlocked(x, y)) {
            return null;
        }
        for (int range = 1; range <= ENTRANCE_RANGE; ++range) {
            for (int dy = -range; dy <= range; ++dy) {
                for (int dx = -range; dx <= range; ++dx) {
                    // only the ring at this range; the inner rings were tried already
                    if ((Math.abs(dx) == range || Math.abs(dy) == range) && !map.isBlocked(x + dx, y + dy)) {
                        return new Bounds(x + dx, y + dy);
                    }
                }
            }
        }
        return null;
    }

    /** Scrolls the least distance that brings a tile inside the window. */
    private void showTile(int tileX, int tileY) {
        int x = this.scrollX, y = this.scrollY;
        int px = tileX * this.scale, py = tileY * this.scale;
        if (px < x) {
            x = px;
        } else if (px + this.scale > x + this.width) {
            x = px + this.scale - this.width;
        }
        if (py < y) {
            y = py;
        } else if (py + this.scale > y + this.height) {
            y = py + this.scale - this.height;
        }
        scrollTo(x, y);
    }

    /** Scrolls to a map pixel, kept inside the map (a map smaller than the window stays at 0). */
    private void scrollTo(int x, int y) {
        this.scrollX = Math.max(0, Math.min(this.tilesX * this.scale - this.width, x));
        this.scrollY = Math.max(0, Math.min(this.tilesY * this.scale - this.height, y));
    }
}

/*
 * A world map of clickable region markers. The map data comes from MapView.mapData, or otherwise
 * from the mapworld.o resource; setIcon turns type 1 records into ItemSlot markers, registered as
 * children, and type 2 records into route points. onShow picks the marker for the player's current
 * map, selects it and shifts every marker and point so that it sits at the panel centre. onUpdate
 * then scrolls by at most 8 pixels per step toward the focused marker, and once that marker is
 * centred it shows the region's description as a popup. Activating a marker sends command 97 with
 * the region's map id.
 */
package pmsj.work.panel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.geom.Bounds;
import engine.util.DataReader;
import engine.util.PaintUtil;
import pmsj.work.data.Colors;
import pmsj.work.data.PairEnumerator;
import pmsj.work.data.Assets;
import pmsj.work.data.Sprite;
import pmsj.work.game.MapView;
import pmsj.work.items.Player;
import game.work.main.GameCanvas;
import game.work.main.PacketHandler;
import pmsj.work.widget.ItemSlot;
import pmsj.work.widget.Screen;
import pmsj.work.widget.Widget;

public final class WorldMapPanel extends Screen {
    private Vector markers;
    private Vector routePoints;
    private Widget currentMarker;
    /**
     * Maps a marker's widget index to its MapRegion, keyed by the last map id in that record.
     */
    private PairEnumerator markerTable;
    private Sprite markerIcon;
    private final byte typeLine = 1;
    private final byte typeArea = 2;
    private Sprite pointIcon;

    public WorldMapPanel() {
        this.markers = new Vector();
        this.routePoints = new Vector();
        this.markerTable = new PairEnumerator();
        this.markerIcon = new Sprite(5720707, 0);
        this.pointIcon = new Sprite(820909, 1);
    }

    // Reads map markers (type 1) and route points (type 2) from the world map data
    private void setIcon(final DataReader dataReader) {
        while (dataReader.available() > 0) {
            final byte type = (byte)dataReader.read();
            final int x = dataReader.readShort();
            final int y = dataReader.readShort();
            switch (type) {
                case 1: {
                    final Sprite icon = new Sprite(622016, (byte)dataReader.read());
                    final byte count = (byte)dataReader.read();
                    final MapRegion mapRegion = new MapRegion();
                    mapRegion.mapIds = new int[count];
                    int id = 0;
                    for (int i = 0; i < count; ++i) {
                        id = dataReader.readInt();
                        mapRegion.mapIds[i] = id;
                    }
                    // The region's mapId is the first id read, while the table key and the widget
                    // index use the last one. For example, ids 5, 7 and 9 give key 9 and mapId 5.
                    mapRegion.mapId = mapRegion.mapIds[0];
                    mapRegion.description = dataReader.readString();
                    this.markerTable.put(id, mapRegion);
                    final ItemSlot itemSlot = new ItemSlot("", 0);
                    itemSlot.addFlags(262144);
                    itemSlot.setIconWithDefault(icon);
                    itemSlot.index = id;
                    itemSlot.posX = (short)x;
                    itemSlot.posY = (short)y;
                    // Every marker is 25 by 20 and placed at its raw x and y; shiftMarkers later
                    // moves these positions.
                    itemSlot.resize(25, 20);
                    this.markers.addElement(itemSlot);
                    this.registerChild(itemSlot);
                    break;
                }
                case 2: {
                    // Route points are stored offset by 5 pixels on both axes from their record
                    // position.
                    final Bounds bounds = new Bounds(x + 5, y + 5);
                    this.routePoints.addElement(bounds);
                    break;
                }
            }
        }
    }

    /**
     * Moves markers and route points by the same delta, so the route stays in line with the
     * markers as the map scrolls.
     */
    private void shiftMarkers(final int dx, final int dy) {
        for (int i = this.markers.size() - 1; i >= 0; --i) {
            final ItemSlot itemSlot = (ItemSlot)this.markers.elementAt(i);
            itemSlot.posX += dx;
            itemSlot.posY += dy;
        }
        for (int j = this.routePoints.size() - 1; j >= 0; --j) {
            final Bounds bounds = (Bounds)this.routePoints.elementAt(j);
            bounds.x += dx;
            bounds.y += dy;
        }
    }

    @Override
    public final void onShow() {
        byte[] data = null;
        if (MapView.mapData != null) {
            data = MapView.mapData;
        }
        else {
            final InputStream stream = Assets.open(new StringBuffer(Colors.resourcePaths[0]).append("mapworld.o").toString());
            if (stream != null) {
                try {
                    // Takes the stream's available() value as the full file length and reads it
                    // with a single read call.
                    data = new byte[stream.available()];
                    stream.read(data);
                    stream.close();
                }
                catch (IOException ex) {}
            }
        }
        if (data != null) {
            this.setIcon(new DataReader(data));
            final int mapId = Player.getInstance().getMapId();
            // Markers use map ids as widget indexes, so this finds a marker only when the current
            // map has one of its own.
            this.currentMarker = this.findWidget(mapId);
            if (this.currentMarker == null) {
                // the current map has no own marker: use the marker of the region that contains it
                for (int count = this.markerTable.reset(), i = 0; i < count; ++i) {
                    final MapRegion mapRegion = (MapRegion)this.markerTable.nextKey();
                    for (int j = 0; j < mapRegion.mapIds.length; ++j) {
                        if (mapId == mapRegion.mapIds[j]) {
                            // A region holding the current map is shown by the marker indexed with
                            // its last id, the same id used as the table key.
                            this.currentMarker = this.findWidget(mapRegion.mapIds[mapRegion.mapIds.length - 1]);
                            break;
                        }
                    }
                    if (this.currentMarker != null) {
                        break;
                    }
                }
            }
            // Layout runs before the centring below, so the midpoints it uses are the laid-out
            // positions.
            this.layoutHorizontally();
            this.layoutVertically();
            if (this.currentMarker == null) {
                // When no marker matches, the widget with index 10000 is used if present; with no
                // such widget, nothing is selected or shifted.
                this.currentMarker = this.findWidget(10000);
            }
            if (this.currentMarker != null) {
                this.currentMarker.setSelected(true);
                // Shifts everything by the gap between the panel midpoint and the marker midpoint,
                // which puts the chosen marker at the centre.
                this.shiftMarkers(this.getMidX() - this.currentMarker.getMidX(), this.getMidY() - this.currentMarker.getMidY());
            }
        }
    }

    @Override
    protected final void init() {
        this.addFlag((byte)32);
        // When not preloaded, the local file size is sent with command 11 (0 if the file is
        // missing). Markers are built later through onShow.
        if (MapView.preloaded) {
            this.onShow();
        }
        else {
            final InputStream stream = Assets.open(new StringBuffer(Colors.resourcePaths[0]).append("mapworld.o").toString());
            int available = 0;
            if (stream != null) {
                available = 0;
                try {
                    available = stream.available();
                    stream.close();
                }
                catch (IOException ex) {}
            }
            PacketHandler.sendCommand((short)11, available);
        }
    }

    @Override
    public final void paintChildren(final Graphics graphics, final int x, final int y) {
        // Centres the map on screen when the panel is smaller than the screen; a panel as large as
        // or larger than the screen gets an offset of 0.
        int offsetX = GameCanvas.screenWidth - this.width >> 1;
        if (offsetX <= 0) {
            offsetX = 0;
        }
        int offsetY = GameCanvas.screenHeight - this.height >> 1;
        if (offsetY <= 0) {
            offsetY = 0;
        }
        // Route points are drawn before the children, so markers appear on top of them, and the
        // marker icon is drawn last, over the current marker.
        for (int i = this.routePoints.size() - 1; i >= 0; --i) {
            final Bounds bounds = (Bounds)this.routePoints.elementAt(i);
            this.pointIcon.draw(graphics, bounds.x + offsetX, bounds.y + offsetY);
        }
        super.paintChildren(graphics, x, y);
        if (this.currentMarker != null) {
            this.markerIcon.draw(graphics, this.currentMarker.getMidX() - 2, this.currentMarker.posY);
        }
    }

    @Override
    protected final void onChildDetached(final Widget widget) {
        // Widgets whose index has no region in the table are ignored.
        final MapRegion mapRegion = (MapRegion)this.markerTable.get(widget.index);
        if (mapRegion != null) {
            PacketHandler.sendCommand((short)97, mapRegion.mapId);
        }
    }

    @Override
    protected final void onChildSelected(final Widget widget) {
        // Passes no items at selection time; the description popup is added later by onUpdate,
        // once the marker is centred.
        this.showPopupDefault((String[])null);
    }

    @Override
    protected final void onUpdate() {
        if (this.focused != null) {
            final int dx = this.getMidX() - this.focused.getMidX();
            final int dy = this.getMidY() - this.focused.getMidY();
            // The popup is shown only when the marker is exactly centred and no popup items are
            // present yet, so it is not rebuilt on every frame.
            if (dx == 0 && dy == 0) {
                if (!this.hasPopupItems()) {
                    final MapRegion mapRegion = (MapRegion)this.markerTable.get(this.focused.index);
                    if (mapRegion != null) {
                        this.showPopupDefault(PaintUtil.split(mapRegion.description, "_"));
                    }
                }
            }
            else {
                // scroll toward the focused marker by at most 8 pixels per step
                this.shiftMarkers(Math.max(-8, Math.min(8, dx)), Math.max(-8, Math.min(8, dy)));
            }
        }
    }

    @Override
    protected final void onBackKey() {
        // Makes parent2 visible again before closing, when it is set.
        if (this.parent2 != null) {
            this.parent2.setVisible(true);
        }
        super.onBackKey();
    }

    @Override
    public final void onClose() {
    }
}

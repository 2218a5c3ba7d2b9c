package pmsj.work.panel;

/** One world-map marker: the maps it covers, the map a tap sends, and its popup text. */
public class MapRegion {
    /** Every map id the marker stands for. */
    public int[] mapIds;
    /** The map id sent when the marker is chosen (the first of mapIds). */
    public int mapId;
    /** Popup text, lines separated by '_'. */
    public String description;
}

package engine.geom;

/**
 * A point, or a width and height.
 */
public class Bounds {
    public int x;
    public int y;

    public Bounds(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

package pmsj.work.panel;

/** Free attribute points assigned on screen but not yet sent, one count per attribute. */
public class PointAllocator {
    /** Pending points of the five attributes, in the order they are sent. */
    public short[] points = new short[5];

    public void allocate(int index) {
        ++this.points[index];
    }

    public void deallocate(int index) {
        --this.points[index];
    }

    public int getPoints(int index) {
        return this.points[index];
    }

    public boolean hasPoints() {
        for (int i = 0; i < this.points.length; ++i) {
            if (this.points[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /** total minus every pending point. */
    public int getRemaining(int total) {
        for (int i = 0; i < this.points.length; ++i) {
            total -= this.points[i];
        }
        return total;
    }

    public void reset() {
        for (int i = 0; i < this.points.length; ++i) {
            this.points[i] = 0;
        }
    }
}

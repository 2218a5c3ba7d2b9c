package pmsj.work.data;

/** A forge category (a group of craftable equipment), as found by Player.getCategory(id). */
public class Category {
    private final String name;

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}

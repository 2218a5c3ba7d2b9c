package pmsj.work.model;

/** A shop the player can open, as found by Player.findShop(id). */
public class Shop {
    private final String name;

    public Shop(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}

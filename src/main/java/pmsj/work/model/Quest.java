package pmsj.work.model;

/** The player's current quest, as held by Player.getQuest(). */
public class Quest {
    private final String title;

    public Quest(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }
}

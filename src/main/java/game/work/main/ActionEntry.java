package game.work.main;

// One quick-bar entry of an ActionMenu tab: what it runs (kind and code) and its icon ids.

public final class ActionEntry {
    /** Function code (kind 0), item id (kind 1) or skill id (kind 2). */
    public int code;
    public int globalId;
    public int iconId;
    /** 0 = built-in function, 1 = item, 2 = skill (see ActionMenu.execute). */
    public int kind;

    /** Reassigns the entry (ActionMenu.setEntryValue). */
    public void setValue(int kind, int code) {
        this.kind = kind;
        this.code = code;
    }

    /** The id the quick-bar slot shows (ItemSlot.setActionId). */
    public int getActionId() {
        return this.globalId;
    }
}

package game.work.main;

// The server request (1509) a MainGameScreen dialog answers: its type and four values sent back.

public final class DialogData {
    final MainGameScreen owner;
    public byte type;
    public int[] values = new int[4];

    public DialogData(MainGameScreen owner) {
        this.owner = owner;
    }
}

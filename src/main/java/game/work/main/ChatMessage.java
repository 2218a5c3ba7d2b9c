package game.work.main;

// One chat history entry kept by ChatManager: its type, sender, raw text and rendered line.

public final class ChatMessage {
    public byte type;
    public String sender;
    public String text;
    public StringBuffer line;
}

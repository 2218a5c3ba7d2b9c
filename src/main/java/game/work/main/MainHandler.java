package game.work.main;

// Main-thread handler of MyMidlet: message 1 opens the text edit activity with the message's bundle.

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class MainHandler extends Handler {
    private final MyMidlet activity;

    public MainHandler(MyMidlet activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            Intent intent = new Intent(this.activity, EditActivity.class);
            intent.putExtras(msg.getData());
            this.activity.startActivity(intent);
        }
    }
}

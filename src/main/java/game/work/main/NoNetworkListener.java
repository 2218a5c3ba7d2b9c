package game.work.main;

// OK button of the "no network" dialog: closes the game activity.

import android.content.DialogInterface;

public final class NoNetworkListener implements DialogInterface.OnClickListener {
    private final MyMidlet activity;

    public NoNetworkListener(MyMidlet activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}

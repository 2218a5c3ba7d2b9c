package game.work.main;

// Cancel button of EditActivity: hands the original text back to MessageView and closes the activity.

import android.view.View;

import pmsj.work.dialog.MessageView;

public final class CancelClickListener implements View.OnClickListener {
    private final EditActivity activity;

    public CancelClickListener(EditActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        MessageView.setText(this.activity.originalText);
        MessageView.notifyClosed();
        this.activity.finish();
    }
}

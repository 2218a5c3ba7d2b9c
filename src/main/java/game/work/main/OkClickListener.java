package game.work.main;

// OK button of EditActivity: hands the typed text back to MessageView and closes the activity.

import android.view.View;
import android.widget.EditText;

import pmsj.work.dialog.MessageView;

public final class OkClickListener implements View.OnClickListener {
    private final EditActivity activity;

    public OkClickListener(EditActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        MessageView.setText(((EditText) this.activity.findViewById(R.id.input)).getText().toString());
        MessageView.notifyClosed();
        this.activity.finish();
    }
}

/*
 * Drives the text entry round trip under Robolectric: a touch on field 2015 of layout 2 starts
 * EditActivity through an intent, the test builds that activity from the intent, types into it and
 * clicks a button, then reads what the field's caption became. The before-method clears
 * MessageView.instance and gives the field the caption old, so each case can check that the box
 * opens holding it and what comes back.
 */
package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pmsj.work.dialog.MessageView;
import pmsj.work.widget.Screen;
import pmsj.work.widget.Widget;

/** The edit box: a tap on a text field opens EditActivity, whose buttons hand the text back. */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditBoxTest {
    private Screen screen;

    @Before
    public void window() {
        Robolectric.buildActivity(MyMidlet.class).get();
        // MessageView.instance is reset to null before each case so every test begins without one.
        MessageView.instance = null;
        screen = new Screen();
        screen.loadLayout(2);
        screen.findWidget(2015).setCaption("old");
    }

    /** Taps the account field, then types into the edit box that opened and presses a button. */
    private String edit(String typed, int button) {
        Widget field = screen.findWidget(2015);
        screen.handleTouch(field.posX + 5, field.posY + 5);
        // Idling the main looper runs the activity start queued by the touch before the next
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        EditActivity box = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        EditText input = (EditText) box.findViewById(R.id.input);
        assertEquals("old", input.getText().toString());
        input.setText(typed);
        ((Button) box.findViewById(button)).performClick();
        // The caption is read back from the screen's widget, so it shows what the button handed
        // back, not what was typed.
        return screen.findWidget(2015).getCaption();
    }

    @Test
    public void okHandsTheTypedTextBack() {
        assertEquals("hero", edit("hero", R.id.ok));
    }

    @Test
    public void cancelHandsTheOriginalBack() {
        // Cancel discards the typed hero and leaves the original caption.
        assertEquals("old", edit("hero", R.id.Cancel));
    }

    @Test
    public void aTextLongerThanTheLimitIsCut() {
        // Twenty of the 26 letters survive, so the field keeps at most 20 characters.
        assertEquals("abcdefghijklmnopqrst", edit("abcdefghijklmnopqrstuvwxyz", R.id.ok));
    }
}

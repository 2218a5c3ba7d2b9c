package game.work.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pmsj.work.widget.Screen;
import pmsj.work.widget.WindowManager;
import standin.GameServer;

/**
 * The host's part for tests and the play driver: the stand-in server on the port the client's
 * settings name, the activity started as Android starts it, keys, taps, the edit box, screenshots.
 */
public class GameHost {
    public GameServer server;
    public MyMidlet activity;

    public MyMidlet start() throws Exception {
        Properties settings = new Properties();
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("server.properties");
        settings.load(in);
        in.close();
        server = new GameServer(Integer.parseInt(settings.getProperty("port")), "stubs/standin/world.properties");
        pmsj.work.items.Player.getInstance().setId(0); // as in a new process: no NPC or shop dealt with yet
        pmsj.work.items.Blacklist.taskLists = null; // nor the task window (399) opened
        activity = Robolectric.buildActivity(MyMidlet.class).setup().get();
        return activity;
    }

    public void stop() throws Exception {
        GameCanvas.destroy();
        if (server != null) {
            server.close();
        }
    }

    /** One display refresh: the main thread's queue runs and the canvas is drawn. */
    public Bitmap frame() {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(GameCanvas.screenWidth, GameCanvas.screenHeight, Bitmap.Config.ARGB_8888);
        GameCanvas.getInstance().draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Lets the game loop and the display go on until the window is open, or fails. */
    public Screen waitForWindow(int id) throws Exception {
        for (int i = 0; i < 100; i++) {
            frame();
            Screen window = WindowManager.getInstance().findById(id);
            if (window != null) {
                return window;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("window " + id + " did not open");
    }

    /** Lets the game loop run a few frames. */
    public void settle() throws Exception {
        for (int i = 0; i < 6; i++) {
            frame();
            Thread.sleep(60);
        }
    }

    /** A key press as the activity receives it: by KeyEvent name without KEYCODE_, e.g. DPAD_DOWN. */
    public void key(String name) throws Exception {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
    }

    public void tap(int x, int y) throws Exception {
        GameCanvas canvas = GameCanvas.getInstance();
        long now = android.os.SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Types into the edit box the program opened and presses OK (or Cancel); false if none is open. */
    public boolean type(String text, boolean ok) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.input)).setText(text);
        ((Button) edit.findViewById(ok ? R.id.ok : R.id.Cancel)).performClick();
        settle();
        return true;
    }

    public File screenshot(String name) throws Exception {
        Bitmap bitmap = frame();
        File file = new File("target/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}

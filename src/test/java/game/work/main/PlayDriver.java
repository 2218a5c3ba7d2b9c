package game.work.main;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host as a user would and plays a script of inputs, one per line:
 * "key NAME" (a KeyEvent name without KEYCODE_, e.g. DPAD_DOWN or BACK), "tap X Y" (a press and
 * release), "text WORDS" (typed into the open edit box, then OK), "cancel" (the edit box's
 * Cancel), "wait MS". A PNG of the screen is written under target/play/ after each step.
 * Run: mvn test -Dtest=PlayDriver [-Dplay=script]
 */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayDriver {
    @Test
    public void play() throws Exception {
        String script = System.getProperty("play", "src/test/resources/play.txt");
        GameHost host = new GameHost();
        host.start();
        host.settle();
        int step = 0;
        host.screenshot("play/00-start");
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(script), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] word = line.split(" ", 2);
                if (word[0].equals("key")) {
                    host.key(word[1]);
                } else if (word[0].equals("tap")) {
                    String[] xy = word[1].trim().split(" +");
                    host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                } else if (word[0].equals("text")) {
                    host.type(word.length > 1 ? word[1] : "", true);
                } else if (word[0].equals("cancel")) {
                    host.type("", false);
                } else if (word[0].equals("wait")) {
                    long end = System.currentTimeMillis() + Long.parseLong(word[1].trim());
                    while (System.currentTimeMillis() < end) {
                        host.settle();
                    }
                } else {
                    throw new IllegalArgumentException("unknown step: " + line);
                }
                step++;
                String name = (step < 10 ? "0" : "") + step + "-" + line.replaceAll("[^A-Za-z0-9]+", "_");
                System.out.println("step " + step + ": " + line + " -> " + host.screenshot("play/" + name));
            }
        } finally {
            in.close();
            host.stop();
        }
    }
}

package scratch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import game.work.main.GameHost;
import game.work.main.GameTestRunner;
import pmsj.work.widget.Screen;
import pmsj.work.widget.WindowManager;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeadProbeTest {
    @Test
    public void probe() throws Exception {
        GameHost host = new GameHost();
        host.start();
        host.settle();
        host.tap(160,153); host.tap(160,153);
        host.tap(182,128); host.tap(182,128); host.type("test", true);
        host.tap(182,163); host.tap(182,163); host.type("secret", true);
        host.tap(90,235); host.tap(90,235);
        host.waitForWindow(10); host.settle();
        host.tap(160,55); host.tap(160,55);
        host.waitForWindow(14); host.settle();
        host.tap(160,80); host.tap(160,80); host.tap(250,104);
        host.waitForWindow(61);
        host.tap(250,104);
        for (int i = 0; i < 8; i++) {
            host.settle();
            StringBuilder sb = new StringBuilder();
            for (int id : new int[]{3, 61, 14, 10, 310, 50, 1}) { Screen s = WindowManager.getInstance().findById(id); if (s != null) sb.append(id).append(s.isVisible() ? "v " : "h "); }
            System.out.println("STACK " + sb + " top=" + WindowManager.getInstance().findTopVisible());
        }
        host.stop();
    }
}

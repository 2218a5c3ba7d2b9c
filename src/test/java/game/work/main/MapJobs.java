package game.work.main;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import pmsj.work.widget.Grid;
import pmsj.work.widget.Screen;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

/** What the job tests share: the host started and stopped around each test, and a user's way onto the map. */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MapJobs {
    protected final GameHost host = new GameHost();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** From the main menu: log in as test, pick the first server and enter the game with the first role. */
    protected void enterTheMap() throws Exception {
        Screen menu = host.waitForWindow(310);
        press(menu, 0x4bafa);
        Screen login = (Screen) menu.findWidget(2);
        press(login, 2015);
        host.type("test", true);
        press(login, 2016);
        host.type("secret", true);
        press(login, 2006);
        press(host.waitForWindow(10), 10016);
        host.waitForWindow(14);
        host.settle();
        Screen roleMenu = WindowManager.getInstance().getTop();
        host.tap(roleMenu.posX + roleMenu.width / 2, roleMenu.posY + 20); // 进入游戏
        host.waitForWindow(3);
        host.settle();
    }

    protected void tap(Widget w) throws Exception {
        host.tap(w.posX + w.width / 2, w.posY + w.height / 2);
    }

    protected void press(Screen window, int id) throws Exception {
        tap(window.findWidget(id));
        tap(window.findWidget(id));
    }

    /** True when a pixel in the widget's box has the colour rgb, e.g. a text colour code's. */
    protected boolean shows(Widget w, int rgb) throws Exception {
        android.graphics.Bitmap frame = host.frame();
        for (int x = w.posX; x < w.posX + w.width; x++) {
            for (int y = w.posY; y < w.posY + w.height; y++) {
                if (frame.getPixel(x, y) == (0xFF000000 | rgb)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The display's pixels in a box as it draws them now. */
    protected int[] pixels(int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        host.frame().getPixels(pixels, 0, width, x, y, width, height);
        return pixels;
    }

    /** The left soft key (bottom-left corner) opens the main menu; each choice is a cell of the top menu's grid. */
    protected void menu(int... cells) throws Exception {
        host.tap(10, GameCanvas.screenHeight - 10);
        for (int cell : cells) {
            Grid grid = (Grid) WindowManager.getInstance().getTop().findWidget(380001);
            host.tap(grid.columnLeft(cell, true), grid.rowTop(cell, true));
        }
    }
}

package game.work.main;

// The one game view: screen size, the game loop thread, painting of the window stack, keys, touch and the wait state.

import java.util.Vector;

import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.lcdui.Graphics;

import pmsj.work.game.MapView;
import pmsj.work.items.Player;
import pmsj.work.widget.ScrollBar;
import pmsj.work.widget.Widget;
import pmsj.work.widget.WindowManager;

public final class GameCanvas extends View implements Runnable {
    /** Taken around each loop tick and each paint; window, packet and widget code is not thread-safe. */
    static final Object lock = new Object();
    /** Loop period in ms. */
    private static final int FRAME_TIME = 60;
    /** A wait ends by itself after this many ms. */
    private static final int WAIT_TIMEOUT = 15000;

    private static GameCanvas instance;
    public static int screenWidth;
    public static int screenHeight;
    /** New mail or achievement: MainGameScreen blinks its "操作" label. */
    public static boolean hasMail;
    public static boolean hasAchievement;
    /** Opens window getInstance().target on the game thread (quick-bar codes 2, 4, 6 and 8). */
    public static Navigator navigator = new Navigator();
    /** The scene under the windows once a map is entered: the map, its roles and the player. */
    public static MapView mapDrawable;

    private static long waitStart;

    /** Window to open on the next tick when navigator.refresh() was called. */
    public int target;
    /** Name sent with the quick registration (5005 sub-op 2). */
    public String loginName = "";
    /** Raw key codes (Integer) waiting for the next tick. */
    public Vector eventQueue = new Vector();
    /** The wait state set by setWaiting; entering the map clears it. */
    public boolean active;
    /** GM switch: draw the frame rate. */
    public boolean showFrame;

    private volatile Thread loop;
    private int heldKey;
    private int touchX = -1;
    private int touchY = -1;
    private int dragX = -1;
    private int dragY = -1;
    private long lastFrameTime;
    private int frameRate;

    private GameCanvas(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Builds the view (a new activity gets a new one), takes the screen size and starts the game loop. */
    public static View create(Context context) {
        if (instance != null) {
            instance.loop = null;
        }
        instance = new GameCanvas(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Widget.initSharedResources();
        ScrollBar.init();
        instance.startLoop();
        return instance;
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /** Stops the loop and the connection. Safe to call more than once. */
    public static void destroy() {
        if (instance != null) {
            instance.loop = null;
        }
        Connection.instance.close();
    }

    /**
     * The one wait state: set after a request, cleared by (false, false) in its reply. While it is
     * set, keys and touches are dropped and the wait panel is drawn.
     */
    public static void setWaiting(boolean request, boolean transition) {
        waitStart = System.currentTimeMillis();
        if (instance != null) {
            instance.active = request || transition;
        }
    }

    /** Asks for a repaint. */
    public static void refresh() {
        if (instance != null) {
            instance.postInvalidate();
        }
    }

    /** Drops queued keys and the touch state, e.g. before the edit activity takes input. */
    public static void resetInput() {
        if (instance != null) {
            instance.eventQueue.removeAllElements();
            instance.touchX = -1;
            instance.touchY = -1;
            instance.dragX = -1;
            instance.dragY = -1;
        }
    }

    /** Queues the raw key code for the next tick. */
    public void keyPressed(int keyCode) {
        this.heldKey = keyCode;
        this.eventQueue.addElement(new Integer(keyCode));
    }

    /**
     * Queues the release of the held key as the negative key code; the top window acts on it. A
     * release without its press (MyMidlet already released the back key) is dropped.
     */
    public void keyReleased(int keyCode) {
        if (keyCode == this.heldKey) {
            this.heldKey = 0;
            this.eventQueue.addElement(new Integer(-keyCode));
        }
    }

    private void startLoop() {
        if (this.loop == null) {
            this.loop = new Thread(this, "game-loop");
            this.loop.setDaemon(true);
            this.loop.start();
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (this.loop == self) {
            long start = System.currentTimeMillis();
            tick();
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One loop step: queued keys, received packets, the navigator, the per-frame update of every
     * window, the wait timeout, then a repaint request.
     */
    public void tick() {
        synchronized (lock) {
            WindowManager windows = WindowManager.getInstance();
            while (!this.eventQueue.isEmpty()) {
                int key = ((Integer) this.eventQueue.elementAt(0)).intValue();
                this.eventQueue.removeElementAt(0);
                if (this.active) {
                    continue;
                }
                // A press gives the pressed look (onAction); the release acts (onSelect), as the
                // bottom corners do for touch.
                if (key < 0) {
                    windows.dispatchCommand(-key);
                } else {
                    windows.handleKey(key);
                }
            }
            byte[] frame;
            while ((frame = Connection.instance.nextFrame()) != null) {
                PacketHandler.handle(frame);
            }
            if (navigator.pending) {
                navigator.pending = false;
                windows.getOrCreateWindow(this.target);
            }
            windows.updateAll();
            if (this.active && System.currentTimeMillis() - waitStart > WAIT_TIMEOUT) {
                setWaiting(false, false);
            }
        }
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        screenWidth = w;
        screenHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Graphics g = new Graphics(canvas);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        synchronized (lock) {
            WindowManager windows = WindowManager.getInstance();
            if (mapDrawable != null && Dispatcher.initialized && !Player.isLoading()) {
                mapDrawable.centerOnPlayer();
                mapDrawable.paint(g);
            }
            windows.paintFrom(g, windows.findTopVisible(), this.touchX, this.touchY);
            ChatManager.getInstance().drawNotice(g);
            if (this.active) {
                int elapsed = (int) (System.currentTimeMillis() - waitStart);
                GameController.getInstance().drawProgressPanel(g, "请稍候...", WAIT_TIMEOUT - elapsed, WAIT_TIMEOUT);
            }
        }
        long now = System.currentTimeMillis();
        if (now > this.lastFrameTime) {
            this.frameRate = (int) (1000 / (now - this.lastFrameTime));
        }
        this.lastFrameTime = now;
        if (this.showFrame) {
            g.setColor(0xFFFFFF);
            g.drawString("FPS " + this.frameRate, 2, 2, 20);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        synchronized (lock) {
            if (this.active) {
                resetInput();
                return true;
            }
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.touchX = x;
                this.touchY = y;
                this.dragX = x;
                this.dragY = y;
                WindowManager.getInstance().forwardPointer(x, y); // press-and-hold widgets (flag 1048576), e.g. the +/- grid of 133
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.dragX >= 0 && WindowManager.getInstance().forwardRegion(this.dragX, this.dragY, x, y, y - this.dragY)) {
                    this.dragX = x;
                    this.dragY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                WindowManager.getInstance().handlePointer(x, y);
                this.touchX = -1;
                this.touchY = -1;
                this.dragX = -1;
                this.dragY = -1;
                break;
            default:
                break;
            }
        }
        postInvalidate();
        return true;
    }

    /** Defers opening the quick-bar target window to the game loop. */
    public static final class Navigator {
        boolean pending;

        public void refresh() {
            this.pending = true;
        }
    }
}

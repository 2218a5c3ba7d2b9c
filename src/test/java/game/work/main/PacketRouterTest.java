/*
 * Checks that frames written to a real socket pass through Connection and the game loop to the
 * window the route table names, and that no change happens when that window is closed. connect
 * listens on the port from the server.properties asset before it builds the activity and starts
 * Connection, then accepts that connection as the peer the test writes to. The statics that the
 * frames set are reset before each test. push writes a help frame and then a mail frame, and polls
 * for the mail flag.
 */
package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import core.util.OutPacket;
import pmsj.work.items.Blacklist;
import pmsj.work.widget.WindowManager;

/** Frames from the socket, through Connection and the game loop, to the windows the route table names. */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PacketRouterTest {
    private ServerSocket server;
    private Socket peer;

    @Before
    public void connect() throws Exception {
        Properties settings = new Properties();
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("server.properties");
        settings.load(in);
        in.close();
        // The socket must be listening before Connection starts, so that its connection attempt
        // finds a server.
        server = new ServerSocket(Integer.parseInt(settings.getProperty("port")));
        Robolectric.buildActivity(MyMidlet.class).setup();
        Connection.instance.start();
        // accept blocks until Connection has connected.
        peer = server.accept();
        GameCanvas.hasMail = false;
        // These statics outlive a test, so they are reset to values the assertions can tell apart
        // from what a frame sets.
        Blacklist.total = 0;
    }

    @After
    public void close() throws Exception {
        GameCanvas.destroy();
        peer.close();
        server.close();
    }

    /** Sends a 1167 frame (help list total), then a mail flag, and waits until the loop has run both. */
    private void push(int total) throws Exception {
        OutPacket help = new OutPacket(1167);
        help.writeByte(0);
        help.writeInt(total);
        help.writeInt(0);
        help.writeInt(0);
        OutPacket mail = new OutPacket(1201);
        mail.writeByte(1);
        OutputStream out = peer.getOutputStream();
        out.write(help.toBytes());
        out.write(mail.toBytes());
        out.flush();
        // Polls for up to 100 × 50 ms, or 5 s. The mail frame is written after the help frame, so
        // its flag marks that the loop has also run the earlier frame.
        for (int i = 0; i < 100 && !GameCanvas.hasMail; i++) {
            Thread.sleep(50);
        }
        assertTrue(GameCanvas.hasMail);
    }

    @Test
    public void aFrameReachesTheOpenWindowItIsRoutedTo() throws Exception {
        // Holding GameCanvas.lock keeps this window change from running alongside other code that
        // synchronizes on the same lock.
        synchronized (GameCanvas.lock) {
            WindowManager.getInstance().getOrCreateWindow(12);
        }
        push(7);
        // Window 12 is open, so the total of 7 in the frame is carried into Blacklist.total.
        assertEquals(7, Blacklist.total);
    }

    @Test
    public void aFrameForAClosedWindowChangesNothing() throws Exception {
        synchronized (GameCanvas.lock) {
            WindowManager.getInstance().closeWindow(12);
        }
        push(7);
        // The total keeps the 0 that connect set, and window 12 is still not reopened.
        assertEquals(0, Blacklist.total);
        assertEquals(null, WindowManager.getInstance().findById(12));
    }
}

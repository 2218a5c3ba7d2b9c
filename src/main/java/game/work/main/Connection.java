package game.work.main;

// The game server connection: one TCP socket, a worker thread and the send and receive frame queues.

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import engine.util.SessionState;

public final class Connection implements Runnable {
    public static Connection instance = new Connection();

    /** Frames waiting to go out, each as OutPacket.toBytes() gives it (int32 len | u16 opcode | values). */
    private final Vector sendQueue = new Vector();
    /** Whole received frames (length field included), drained by the game loop. */
    private final Vector receiveQueue = new Vector();
    /** Null while no worker runs. */
    public volatile Thread worker;
    /** Pause of the worker between polls, in ms. */
    public int delay = 50;
    /** Informational only; it never goes on the wire. */
    public String platform = "";
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    /**
     * Queues a frame. It may be called before start(): the frame goes out once the socket is open.
     */
    public static void send(byte[] frame) {
        if (frame == null) {
            return;
        }
        instance.sendQueue.addElement(frame);
        SessionState.sentCount++;
    }

    /**
     * Opens the socket to the host and port of assets/server.properties and starts the worker,
     * unless one already runs.
     */
    public synchronized void start() {
        if (this.worker != null) {
            return;
        }
        this.worker = new Thread(this, "connection");
        this.worker.setDaemon(true);
        this.worker.start();
    }

    /** Stops the worker and closes the socket. The queues are kept (see clear). */
    public synchronized void close() {
        Thread old = this.worker;
        this.worker = null;
        closeSocket();
        if (old != null && old != Thread.currentThread()) {
            old.interrupt();
        }
        Dispatcher.connected = false;
    }

    /** Empties both queues. */
    public void clear() {
        this.sendQueue.removeAllElements();
        this.receiveQueue.removeAllElements();
    }

    /** Takes the oldest received frame, or null when none waits. */
    public byte[] nextFrame() {
        synchronized (this.receiveQueue) {
            if (this.receiveQueue.isEmpty()) {
                return null;
            }
            byte[] frame = (byte[]) this.receiveQueue.elementAt(0);
            this.receiveQueue.removeElementAt(0);
            return frame;
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        try {
            Properties settings = settings();
            Socket s = new Socket(settings.getProperty("host"), Integer.parseInt(settings.getProperty("port").trim()));
            s.setTcpNoDelay(true);
            synchronized (this) {
                if (this.worker != self) {
                    s.close();
                    return;
                }
                this.socket = s;
                this.in = new DataInputStream(s.getInputStream());
                this.out = new DataOutputStream(s.getOutputStream());
            }
            Dispatcher.connected = true;
            while (this.worker == self) {
                flush();
                while (this.worker == self && this.in.available() >= 4) {
                    readFrame();
                }
                try {
                    Thread.sleep(this.delay > 0 ? this.delay : 10);
                } catch (InterruptedException e) {
                    // close() interrupts the sleep; the loop test ends the worker.
                }
            }
        } catch (Exception e) {
            if (this.worker == self) {
                Dispatcher.errorCount++;
            }
        } finally {
            synchronized (this) {
                if (this.worker == self) {
                    this.worker = null;
                    closeSocket();
                    Dispatcher.connected = false;
                }
            }
        }
    }

    private void flush() throws java.io.IOException {
        while (!this.sendQueue.isEmpty()) {
            byte[] frame = (byte[]) this.sendQueue.elementAt(0);
            this.sendQueue.removeElementAt(0);
            this.out.write(frame);
        }
        this.out.flush();
    }

    private void readFrame() throws java.io.IOException {
        int length = this.in.readInt();
        byte[] frame = new byte[length + 4];
        frame[0] = (byte) (length >>> 24);
        frame[1] = (byte) (length >>> 16);
        frame[2] = (byte) (length >>> 8);
        frame[3] = (byte) length;
        this.in.readFully(frame, 4, length);
        this.receiveQueue.addElement(frame);
        SessionState.receivedCount++;
    }

    private void closeSocket() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
        }
        this.socket = null;
        this.in = null;
        this.out = null;
    }

    /** The build's settings, assets/server.properties: host and port of the server, channel (Colors.channel). */
    static Properties settings() throws java.io.IOException {
        Properties props = new Properties();
        android.content.Context context = MyMidlet.instance != null ? MyMidlet.instance : GameCanvas.getInstance().getContext();
        InputStream stream = context.getAssets().open("server.properties");
        try {
            props.load(stream);
        } finally {
            stream.close();
        }
        return props;
    }
}

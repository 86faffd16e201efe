package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One app connection to a stand-in server: reads frames, echoes heartbeats (so the app always
 * hears from it within 30 s), prints every message and hands it to the server's handler.
 */
abstract class Link implements Runnable {

    final Socket socket;
    final String side;
    private final OutputStream out;
    volatile boolean closed;

    Link(Socket socket, String side) throws IOException {
        this.socket = socket;
        this.side = side;
        this.out = socket.getOutputStream();
    }

    void send(Wire.Message m) {
        StandIn.print(side + " ->", m.toString());
        write(Wire.frame(Wire.encode(m)));
    }

    void write(byte[] frame) {
        synchronized (out) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        StandIn.print(side + " --", "connected " + socket.getRemoteSocketAddress());
        try {
            onOpen();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!closed) {
                byte[] payload = Wire.readFrame(in);
                if (payload.length == 0) {
                    write(Wire.frame(payload));
                    continue;
                }
                Wire.Message m = Wire.decode(payload);
                StandIn.print(side + " <-", m.toString());
                try {
                    onMessage(m);
                } catch (RuntimeException e) {
                    StandIn.print(side + " !!", "handling " + m.name() + ": " + e);
                }
            }
        } catch (EOFException e) {
            // the app closed the link
        } catch (IOException e) {
            StandIn.print(side + " !!", e.toString());
        } finally {
            close();
            onClosed();
            StandIn.print(side + " --", "disconnected " + socket.getRemoteSocketAddress());
        }
    }

    interface Factory {
        Link open(Socket socket) throws IOException;
    }

    /** Accepts app connections until the server socket closes, each on its own thread. */
    static void accept(ServerSocket server, String name, Factory factory) {
        StandIn.thread(name + "-accept", () -> {
            while (!server.isClosed()) {
                try {
                    StandIn.thread(name + "-link", factory.open(server.accept()));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    abstract void onOpen();

    abstract void onMessage(Wire.Message m);

    abstract void onClosed();
}

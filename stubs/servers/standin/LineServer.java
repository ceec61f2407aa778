// Part of the stand-in top-up and money-transfer servers: what they share (a loopback listener, a thread a connection,
// UTF-8 lines of '|'-separated, URL-encoded fields); each server answers its own requests.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class LineServer<S extends LineServer.Session> {
    protected final Set<S> sessions = ConcurrentHashMap.newKeySet();
    protected ScheduledExecutorService timer;
    private final String name;
    private ServerSocket serverSocket;

    protected LineServer(String name) {
        this.name = name;
    }

    protected abstract S open(Socket socket) throws IOException;

    protected abstract void handle(S session, String[] fields);

    /** Listens on the loopback address; port 0 takes any free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        timer = Executors.newSingleThreadScheduledExecutor();
        Thread acceptor = new Thread(this::accept, name + "-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public synchronized int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        if (timer != null) timer.shutdownNow();
        for (S s : sessions) s.close();
    }

    private void accept() {
        ServerSocket server;
        synchronized (this) {
            server = serverSocket;
        }
        while (!server.isClosed()) {
            try {
                S s = open(server.accept());
                s.server = this;
                sessions.add(s);
                Thread t = new Thread(() -> serve(s), name + "-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(S s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\\|", -1);
                for (int i = 1; i < f.length; i++) f[i] = dec(f[i]);
                handle(s, f);
            }
        } catch (IOException ignored) {
        } finally {
            s.close();
        }
    }

    public static class Session {
        final Socket socket;
        private final Writer out;
        LineServer<?> server;

        protected Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        public synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        public void close() {
            server.sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    protected static String arg(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    public static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}

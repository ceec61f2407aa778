package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Another account registered with the in-process switch over a plain socket: the far end of calls and messages
public final class SwitchPeer {
    public final Socket socket;
    private final BufferedReader in;
    private final Writer out;
    private boolean closed;

    public SwitchPeer(int port, String user, String pass) throws Exception {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        send("REGISTER\nU=" + user + "\nP=" + pass + "\nOP=1234\nEXP=60\n");
        assertEquals("REGISTER_OK", read().get(0));
    }

    public void send(String text) throws Exception {
        out.write(text + "\n");
        out.flush();
    }

    // the next message's lines
    public List<String> read() throws Exception {
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = in.readLine()) != null && !(line.isEmpty() && !lines.isEmpty())) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        closed = line == null;
        return lines;
    }

    // the lines of the next message of that method, skipping others
    public List<String> readUntil(String method) throws Exception {
        while (true) {
            List<String> lines = read();
            assertFalse("switch closed", closed);
            if (lines.get(0).equals(method)) {
                return lines;
            }
        }
    }

    // the value of a KEY=value line of a message
    public static String field(List<String> lines, String key) {
        for (String line : lines) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }
}

// Stands in for the mobile top-up server: runs standin.topup.TopUpServer alone (java standin.topup.Main [port, 7063] [data file]).
package standin.topup;

import java.nio.file.Paths;

public final class Main {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7063;
        String file = args.length > 1 ? args[1] : "stubs/data/topup.txt";
        TopUpServer server = new TopUpServer(Paths.get(file));
        System.out.println("top-up stand-in on 127.0.0.1:" + server.start(port) + " with " + file);
        Thread.currentThread().join();
    }
}
